/*
 * Prepares and fills the expanded RemoteViews of interactive push notifications. cacheSlideImages
 * must run first: it downloads each slide image, stores it as a file in a private per-campaign
 * directory and replaces the slide's image_url with that local path. The populate methods later
 * read those paths from the ResponseData serialized in the intent's interactivePush extra. Each
 * populate call lays out the current page and attaches two kinds of pending intent. Activity
 * intents take a slide's deep links to InsiderActivity, and direction intents send the whole
 * intent back to InteractiveDirectionReceiver with a new insCurrentPage. Exceptions are reported
 * through Insider.Instance.putException and are not thrown.
 */
package com.pelteno.insider.interactive;

import android.app.Notification;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.view.View;
import android.widget.RemoteViews;

import com.pelteno.insider.Insider;
import com.pelteno.insider.InsiderActivity;
import com.pelteno.insider.InsiderUtils;
import com.pelteno.insider.R;
import com.pelteno.insider.f.ResponseData;

import java.io.File;
import java.util.ArrayList;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

public class InteractiveNotificationHelper {

    /** Seeded from the clock and counted up for each pending intent, so no two share a request code. */
    private static final AtomicInteger requestCode = new AtomicInteger((int) System.currentTimeMillis());

    /**
     * Every extra of the current intent is copied, including interactivePush and notificationId,
     * so the receiver can rebuild the same notification at the given page. Returns null if
     * creation throws.
     */
    private static PendingIntent createDirectionPendingIntent(Context context, Intent intent, int currentPage) {
        PendingIntent pendingIntent = null;
        try {
            Intent newIntent = new Intent("direction_clicked");
            newIntent.setClass(context, InteractiveDirectionReceiver.class);
            newIntent.putExtras(intent);
            newIntent.putExtra("insCurrentPage", currentPage);
            // PendingIntents that differ only in extras count as one, and FLAG_UPDATE_CURRENT
            // would rewrite the earlier one's page, so each gets its own request code.
            pendingIntent = PendingIntent.getBroadcast(context, requestCode.incrementAndGet(), newIntent, PendingIntent.FLAG_UPDATE_CURRENT);
        } catch (Exception e) {
            Insider.Instance.putException(e);
        }
        return pendingIntent;
    }

    /**
     * Removes "id" from deepLinks, so callers pass a copy of the slide map, never the stored item.
     * The slide id goes under the extra key trackerValue. The remaining map entries become extras.
     * Returns null if creation throws.
     */
    private static PendingIntent createActivityPendingIntent(Context context, Intent intent, ConcurrentHashMap<String, String> deepLinks, String trackerValue) {
        PendingIntent pendingIntent = null;
        try {
            Intent activityIntent = new Intent(context, InsiderActivity.class);
            // the slide id is stored under the interaction type as key
            activityIntent.putExtra(trackerValue, deepLinks.remove("id"));
            // The intent's extras are added after the slide id, so a same-named extra there would
            // replace it. Deep-link entries are added last and override both.
            activityIntent.putExtras(intent);
            if (deepLinks.size() > 0) {
                for (String key : deepLinks.keySet()) {
                    activityIntent.putExtra(key, deepLinks.get(key));
                }
            }
            pendingIntent = PendingIntent.getActivity(context, requestCode.incrementAndGet(), activityIntent, PendingIntent.FLAG_UPDATE_CURRENT);
        } catch (Exception e) {
            Insider.Instance.putException(e);
        }
        return pendingIntent;
    }

    /**
     * Mutates responseData in place. If any image fails to download, scale or save, the item list
     * is cleared, so the campaign ends up with no slides rather than a partial set. Files left
     * from an earlier run for the same campaign are removed first.
     */
    public static void cacheSlideImages(Context ctx, ResponseData responseData, String campaignID) {
        try {
            ArrayList<ConcurrentHashMap<String, String>> items = responseData.getItems();
            // getDir creates the directory when it is missing, so the isDirectory check only
            // decides whether old contents must be cleared.
            File directory = ctx.getDir("interactive_push-" + campaignID, Context.MODE_PRIVATE);
            if (directory.isDirectory()) {
                InteractiveNotificationUtils.deleteRecursively(directory);
            }
            for (int i = 0, itemCount = items.size(); i < itemCount; i++) {
                ConcurrentHashMap<String, String> item = items.get(i);
                // getType() selects the target size used by getScaledBitmap.
                Bitmap bitmap = InteractiveNotificationUtils.getScaledBitmap(ctx, item.get("image_url"), responseData.getType());
                if (bitmap == null) {
                    // Clearing stops the loop and leaves an empty list, which populate methods
                    // later treat as zero slides.
                    items.clear();
                    break;
                } else {
                    // Each image file is named by its slide index, for example "0", "1", "2", so a
                    // later cache of the same campaign overwrites the same names.
                    String url = InteractiveNotificationUtils.saveBitmap(bitmap, directory, String.valueOf(i));
                    // saveBitmap signals failure with an empty string.
                    if (url.equals("")) {
                        bitmap.recycle();
                        items.clear();
                        break;
                    } else {
                        // The remote URL is replaced with the absolute local path that
                        // loadBitmapFromPath reads when the notification is drawn.
                        item.put("image_url", url);
                    }
                }
            }
            responseData.setItems(items);
        } catch (Exception e) {
            Insider.Instance.putException(e);
        }
    }

    /**
     * Returns false when any cached image cannot be loaded or building fails, so the receiver
     * cancels the notification.
     */
    public static boolean populateDiscoveryNotification(Context context, Notification notification, Intent intent, int notificationIcon) {
        try {
            ResponseData responseData = (ResponseData) intent.getSerializableExtra("interactivePush");
            // Defaults to page 0 on the first display, before any direction tap has set the extra.
            int currentPage = intent.getIntExtra("insCurrentPage", 0);

            ArrayList<ConcurrentHashMap<String, String>> items = responseData.getItems();

            int displayCount = items.size();

            notification.bigContentView = new RemoteViews(context.getPackageName(), InsiderUtils.getLayoutId(context, "ins_lay_xcv_discovery"));
            ConcurrentHashMap<String, String> params = responseData.getParameters();

            notification.bigContentView.setTextViewText(InsiderUtils.getViewId(context, "ins_direction_bt"), params.get("button_text"));

            InteractiveNotificationUtils.setColorAttribute(context, notification, params, "setBackgroundColor", "ins_discovery_background", "background_color");
            InteractiveNotificationUtils.setColorAttribute(context, notification, params, "setBackgroundColor", "ins_direction_bt", "button_background_color");
            InteractiveNotificationUtils.setColorAttribute(context, notification, params, "setTextColor", "ins_direction_bt", "button_color");
            InteractiveNotificationUtils.setColorAttribute(context, notification, params, "setTextColor", "ins_dis_title", "text_color");

            for (int i = 0; i < displayCount; i++) {
                // Copied so the removals below do not change the item inside the serialized
                // ResponseData.
                ConcurrentHashMap<String, String> item = new ConcurrentHashMap<>(items.get(i));
                String imageUrl = item.remove("image_url");
                Bitmap bitmap = InteractiveNotificationUtils.loadBitmapFromPath(imageUrl);
                if (bitmap == null) {
                    return false;
                }
                // Every thumbnail border and inner area first gets background_color. The selected
                // one is recoloured below.
                InteractiveNotificationUtils.setColorAttribute(context, notification, params, "setBackgroundColor", String.format("bord_%d", i), "background_color");
                InteractiveNotificationUtils.setColorAttribute(context, notification, params, "setBackgroundColor", String.format("inner_color_%d", i), "background_color");
                // Only the slide whose index equals currentPage fills the main image, title and
                // click targets. If currentPage is outside 0..n-1, none of them are set.
                if (currentPage == i) {
                    notification.bigContentView.setImageViewBitmap(InsiderUtils.getViewId(context, "img_main"), bitmap);
                    notification.bigContentView.setTextViewText(InsiderUtils.getViewId(context, "ins_dis_title"), item.remove("headline"));
                    // By this point the copy holds only deep-link and other slide keys, because
                    // image_url and headline were removed. The id is removed inside the callee.
                    PendingIntent pendingIntent = createActivityPendingIntent(context, intent, item, "discovery");
                    notification.bigContentView.setOnClickPendingIntent(InsiderUtils.getViewId(context, "img_main"), pendingIntent);
                    notification.bigContentView.setOnClickPendingIntent(InsiderUtils.getViewId(context, "ins_direction_bt"), pendingIntent);
                    // Runs after the bord_i background_color above, so the selected thumbnail's
                    // border shows highlight_color.
                    InteractiveNotificationUtils.setColorAttribute(context, notification, params, "setBackgroundColor", String.format("bord_%d", i), "highlight_color");
                }
                notification.bigContentView.setImageViewBitmap(InsiderUtils.getViewId(context, String.format("img_%d", i)), bitmap);
                // Tapping thumbnail i re-sends the intent with insCurrentPage = i, so the receiver
                // redraws with that slide as the main one.
                notification.bigContentView.setOnClickPendingIntent(InsiderUtils.getViewId(context, String.format("img_%d", i)),
                        createDirectionPendingIntent(context, intent, i));
                notification.bigContentView.setImageViewResource(R.id.discoveryIconIv, notificationIcon);
            }
        } catch (Exception e) {
            Insider.Instance.putException(e);
            return false;
        }
        return true;
    }

    /**
     * Slot i shows item (i + currentPage) mod n. With n = 3 and currentPage = 1, the slots show
     * items 1, 2, 0. Returns false when an image is missing or building fails, so the receiver
     * cancels.
     */
    public static boolean populateCarouselNotification(Context context, Notification notification, Intent intent,
                                                       int notificationIcon) {
        // Stays true unless an image fails to load. The arrows and icon are still set before the
        // false result is returned.
        boolean allImagesLoaded = true;
        try {
            ResponseData responseData = (ResponseData) intent.getSerializableExtra("interactivePush");

            ArrayList<ConcurrentHashMap<String, String>> items = responseData.getItems();

            int displayCount = items.size();
            int currentPage = intent.getIntExtra("insCurrentPage", 0);
            // With no items, the modulo by zero throws, and the catch returns false. Example: n =
            // 3 and currentPage = 5 give pageIndex 2.
            int pageIndex = currentPage % displayCount;
            // page 0 wraps to the last page when moving left
            int realPage = pageIndex;
            // Left arrow target: pageIndex 0 gives realPage 3, so left sends page 2; pageIndex 1
            // sends page 0. The right arrow sends pageIndex + 1, for example 3, which the modulo
            // above turns back into 0 on the next draw.
            if (realPage == 0) {
                realPage = displayCount;
            }

            String layoutName = "slider";
            // A type of 0 selects the carousel layout, anything else the slider. The name is also
            // the extra key that holds the slide id.
            if (responseData.getType() == 0) {
                layoutName = "carousel";
            }

            notification.bigContentView = new RemoteViews(context.getPackageName(), InsiderUtils.getLayoutId(context, String.format("ins_lay_xcv_%s", layoutName)));

            int layoutIndex;

            for (int i = 0; i < displayCount; i++) {
                layoutIndex = (i + currentPage) % displayCount;
                ConcurrentHashMap<String, String> item = new ConcurrentHashMap<>(items.get(layoutIndex));
                String imageUrl = item.remove("image_url");
                Bitmap bitmap = InteractiveNotificationUtils.loadBitmapFromPath(imageUrl);
                // Stopping here leaves the later slots unfilled, and the receiver cancels the
                // notification on the false result.
                if (bitmap == null) {
                    allImagesLoaded = false;
                    break;
                }
                int layout = InsiderUtils.getViewId(context, String.format("layout_%d", i));
                // Slots are made visible only once they are filled, so a layout with more slots
                // than items shows just the filled ones.
                notification.bigContentView.setViewVisibility(layout, View.VISIBLE);
                notification.bigContentView.setImageViewBitmap(InsiderUtils.getViewId(context, String.format("img_%d", i)), bitmap);
                notification.bigContentView.setTextViewText(InsiderUtils.getViewId(context, String.format("title_%d", i)), item.remove("headline"));
                notification.bigContentView.setTextViewText(InsiderUtils.getViewId(context, String.format("content_%d", i)), item.remove("description"));
                notification.bigContentView.setOnClickPendingIntent(layout, createActivityPendingIntent(context, intent, item, layoutName));
            }

            // With a single slide there is nowhere to move, so both arrows are hidden and no
            // direction intents are created.
            if (displayCount == 1) {
                notification.bigContentView.setViewVisibility(R.id.leftBt, View.GONE);
                notification.bigContentView.setViewVisibility(R.id.rightBt, View.GONE);
            } else {
                notification.bigContentView.setOnClickPendingIntent(R.id.leftBt, createDirectionPendingIntent(context, intent, realPage - 1));
                notification.bigContentView.setOnClickPendingIntent(R.id.rightBt, createDirectionPendingIntent(context, intent, pageIndex + 1));
            }
            notification.bigContentView.setImageViewResource(R.id.carouselIconIv, notificationIcon);
            return allImagesLoaded;
        } catch (Exception e) {
            Insider.Instance.putException(e);
            return false;
        }
    }


}
