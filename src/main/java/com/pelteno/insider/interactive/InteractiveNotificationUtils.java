/*
 * Helpers for interactive push notifications: downloading, scaling and caching slide images to
 * disk, and loading cached files. They also colour RemoteViews, build the delete intent for a
 * dismissed notification, and parse the slide response JSON into ResponseData. Failures are
 * reported through Insider.Instance.putException and signalled by a null, an empty string or a
 * skipped change, not by an exception.
 */
package com.pelteno.insider.interactive;

import android.app.Notification;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.util.DisplayMetrics;

import com.pelteno.insider.Insider;
import com.pelteno.insider.InsiderUtils;
import com.pelteno.insider.f.ResponseData;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONArray;
import org.json.JSONObject;

public class InteractiveNotificationUtils {
    /**
     * Explicit broadcast to DeleteInteractiveReceiver carrying the campaign id, sent when the user
     * dismisses the notification.
     */
    public static Intent createDeleteIntent(Context context, String campId) {
        Intent deleteIntent = new Intent("delete_interactive_broadcast");
        deleteIntent.setClass(context, DeleteInteractiveReceiver.class);
        deleteIntent.putExtra("camp_id", campId);
        return deleteIntent;
    }

    public static int getNotificationIcon(Context context) {
        int notificationIcon = InsiderUtils.getDrawableResourceId(context, "insider_notification_icon");
        // A result of 0 means no drawable with that name was found, so the application icon is
        // used instead.
        if (notificationIcon == 0)
            notificationIcon = context.getApplicationInfo().icon;

        return notificationIcon;
    }

    public static PendingIntent getDeletePendingIntent(Context context, String campId) {
        PendingIntent deletePendingIntent = null;
        try {
            Intent deleteIntent = createDeleteIntent(context, campId);
            // The request code is the clock truncated to int, so delete intents made at different
            // moments stay separate.
            deletePendingIntent = PendingIntent.getBroadcast(context, (int) System.currentTimeMillis(), deleteIntent, PendingIntent.FLAG_UPDATE_CURRENT);
        } catch (Exception e) {
            Insider.Instance.putException(e);
        }
        return deletePendingIntent;
    }

    private static DisplayMetrics getScreenMetrics(Context context) {
        Resources resources = context.getResources();
        return resources.getDisplayMetrics();
    }

    /**
     * Target box by type. Type 0 is a square of ins_car_im_size. Type 1 is the screen width by
     * that height. Type 2 is half the screen width by ins_car_disc_size. Any other type leaves the
     * width 0 and returns null.
     */
    public static Bitmap getScaledBitmap(Context context, String url, int type) {
        Bitmap processedBitmap = null;
        try {
            float targetHeight = InsiderUtils.getDimension(context, "ins_car_im_size");
            float targetWidth = 0;

            switch (type) {
                case 0:
                    targetWidth = targetHeight;
                    break;
                case 1:
                    targetWidth = getScreenMetrics(context).widthPixels;
                    break;
                case 2:
                    targetWidth = getScreenMetrics(context).widthPixels / 2.0F;
                    targetHeight = InsiderUtils.getDimension(context, "ins_car_disc_size");
                    break;
            }

            Bitmap source = InsiderUtils.getBitmapFromUrl(url);
            // Returns null when the download fails or the type is unknown.
            if (source != null && targetWidth != 0) {
                float ratio = 1;

                float ratioHeight = targetHeight / source.getHeight();
                float ratioWidth = targetWidth / source.getWidth();

                // use the smaller ratio so the image fits both bounds
                if (ratioHeight > ratioWidth) {
                    ratio = ratioWidth;
                } else {
                    ratio = ratioHeight;
                }

                if (ratio != 1) {
                    processedBitmap = Bitmap.createScaledBitmap(source, (int) (source.getWidth() * ratio),
                            (int) (source.getHeight() * ratio), true);
                    // The source is recycled only when a new scaled copy exists. At a ratio of
                    // exactly 1, the source itself is returned.
                    source.recycle();
                } else {
                    processedBitmap = source;
                }
            }
        } catch (Exception e) {
            Insider.Instance.putException(e);
        }
        return processedBitmap;
    }

    /**
     * Returns null when the file does not exist, cannot be decoded, or path is null, because the
     * File constructor throws and the catch handles it.
     */
    public static Bitmap loadBitmapFromPath(String path) {
        Bitmap bitmap = null;
        try {
            File file = new File(path);

            if (file.exists()) {
                FileInputStream fis = new FileInputStream(file);
                bitmap = BitmapFactory.decodeStream(fis);
                InsiderUtils.closeQuietly(fis);
            }
        } catch (Exception e) {
            Insider.Instance.putException(e);
        }
        return bitmap;
    }

    /**
     * Writes the bitmap as PNG, where the quality value has no effect because PNG is lossless.
     * Returns the absolute path on success, or an empty string if opening, compressing or closing
     * fails.
     */
    public static String saveBitmap(Bitmap bitmapImage, File directory, String path) {
        String fileUrl = "";
        try {
            fileUrl = directory.getAbsolutePath() + "/" + path;
            File file = new File(directory, path);

            FileOutputStream fos = null;
            try {
                fos = new FileOutputStream(file);
                bitmapImage.compress(Bitmap.CompressFormat.PNG, 100, fos);
            } catch (Exception e) {
                fileUrl = "";
                Insider.Instance.putException(e);
            } finally {
                try {
                    if (fos != null) {
                        fos.close();
                    }
                } catch (Exception e) {
                    fileUrl = "";
                    Insider.Instance.putException(e);
                }
            }
        } catch (Exception e) {
            fileUrl = "";
            Insider.Instance.putException(e);
        }
        return fileUrl;
    }

    /**
     * method names a RemoteViews int setter such as setBackgroundColor or setTextColor. A missing
     * color key leaves the view as it is. An unparseable color string throws inside
     * Color.parseColor and is caught, so the view is likewise unchanged.
     */
    public static void setColorAttribute(Context context, Notification notification, ConcurrentHashMap<String, String> parameters,
                                           String method, String view, String color) {
        try {
            if (parameters.containsKey(color)) {
                notification.bigContentView.setInt(InsiderUtils.getViewId(context, view), method,
                        Color.parseColor(parameters.get(color)));
            }
        } catch (Exception e) {
            Insider.Instance.putException(e);
        }
    }

    /**
     * Only the contents are targeted; the directory passed in is never deleted itself, which lets
     * cacheSlideImages reuse it.
     */
    public static void deleteRecursively(File fileOrDirectory) {
        try {
            if (fileOrDirectory.isDirectory()) {
                for (File child : fileOrDirectory.listFiles()) {
                    child.delete();
                    deleteRecursively(child);
                }
            }
        } catch (Exception e) {
            Insider.Instance.putException(e);
        }
    }

    /**
     * Flattens each slide into a string map and stores the JSON "type" through setType. Returns
     * null only if parsing fails before the ResponseData exists. A bad "type" or "details" still
     * returns the object with its slides.
     */
    public static ResponseData parseSlides(String responseStr) {
        ResponseData responseData = null;
        try {
            JSONObject json = new JSONObject(responseStr);
            JSONArray slideJson = json.getJSONArray("slides");
            int slideCount = slideJson.length();
            ArrayList<ConcurrentHashMap<String, String>> contents = new ArrayList<>();
            ConcurrentHashMap<String, String> map;
            for (int i = 0; i < slideCount; i++) {
                JSONObject slide = slideJson.getJSONObject(i);
                map = new ConcurrentHashMap<>();
                Iterator<String> iterator = slide.keys();
                while (iterator.hasNext()) {
                    String key = iterator.next();
                    // Entries inside deep_links are lifted into the same flat map as the slide's
                    // other keys.
                    if (key.equals("deep_links")) {
                        // deep links are flattened into the slide map
                        JSONObject deepLinks = slide.getJSONObject(key);
                        Iterator<String> deepLinkKeys = deepLinks.keys();
                        while (deepLinkKeys.hasNext()) {
                            key = deepLinkKeys.next();
                            map.put(key, deepLinks.getString(key));
                        }
                    } else {
                        // getString turns non-string values such as numbers into their text form,
                        // so every map value is a String.
                        map.put(key, slide.getString(key));
                    }
                }
                contents.add(map);

            }
            responseData = new ResponseData(contents);
            responseData.setType(json.getInt("type"));
            if (json.has("details")) {
                responseData.loadFromJson(json.getJSONObject("details"));
            }
        } catch (Exception e) {
            Insider.Instance.putException(e);
        }
        return responseData;
    }
}
