/*
 * Builds, places, animates and removes one in-app message on an activity's window, driven by a
 * JSON payload wrapped in InAppMessageData. InAppBuilder collects ids, trigger, screen, delay and
 * JSON, and build() creates the controller, whose constructor reads layoutStyle, type and
 * inappType. show() takes the window's decor view and, after a 200 ms post, inflates the style
 * layout, sizes it through createLayoutParams and computeBounds, and runs the setup steps in a
 * fixed order; setupContent then attaches the view and fades or slides it in. Button actions,
 * close clicks and web touches record a dismissType, and hiding ends in cleanup once the hide
 * animation finishes. buildSeenJson and buildInputJson later report impressions, dismiss type and
 * lead input.
 */
package com.pelteno.insider.inapps;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Typeface;
import android.net.Uri;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.webkit.WebView;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.pelteno.insider.Insider;
import com.pelteno.insider.R;
import com.pelteno.insider.InsiderConfig;
import com.pelteno.insider.ActivityConstants;
import com.pelteno.insider.InsiderUtils;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONObject;

/**
 * The controller is its own click, animation and button listener, so close clicks, button actions
 * and animation ends all come back to this instance and share shown, dismissType and cleanup.
 */
public class InAppController implements View.OnClickListener, Animation.AnimationListener, ButtonClickListener {
    private InAppBuilder config;
    private InAppMessageData properties;
    /**
     * Read from the JSON key "type". The value -1 draws nothing and only counts an impression in
     * show; 0 is a top banner, 2 a bottom banner, 1 a centered popup with an overlay and 3 full
     * screen.
     */
    private int displayType;
    private View inappView;
    private Activity activity;
    private LayoutInflater inflater;
    private ViewGroup rootView;
    /**
     * True from showWithAnimation until hideWithAnimation or dismiss. handleAction and onClick do
     * nothing while it is false, and onAnimationEnd only cleans up when it is false.
     */
    private boolean shown;
    /**
     * Raised in show for displayType -1 and in onAttach for event shows; buildSeenJson and
     * buildInputJson return empty JSON while it is 0.
     */
    private int impressionCount = 0;
    /**
     * Starts at 5 and is overwritten by handleAction with the action value, by a web touch with 6,
     * and by show with 8 for displayType -1; buildSeenJson reports the last value.
     */
    private int dismissType = 5;
    /**
     * Passed to ActionButton in setupContent; inflateLayout sets it to 3 or 5 by layout style.
     */
    private int actionSpacing = 5;
    private int animDuration;
    /**
     * Navigation bar height, set in show's posted runnable before any sizing. computeBounds
     * subtracts it from the usable height, and wrapInOverlay and bottom banners use it as a bottom
     * margin.
     */
    private int bottomOffset = 0;
    private int delayMillis = 0;
    private int layoutStyle;
    private int inappType = -1;
    private String userInput = "";
    private boolean userTouched = false;
    /**
     * Kept so cleanup can unregister the layout listener that listenKeyboard adds to the content
     * view.
     */
    private ViewTreeObserver.OnGlobalLayoutListener keyboardListener;

    /**
     * Holds {width, height, rootWidth, rootHeight} in pixels from computeBounds. It stays all
     * zeros until createLayoutParams runs, so every setup step that scales by it must come after
     * that call.
     */
    private int[] dimensions = new int[]{0, 0, 0, 0};
    /**
     * Set by setupCloseButton and subtracted from the ActionButton width in setupContent, so the
     * close button has to be set up first; it stays 0 when the typeface fails to load.
     */
    private float closeTextSize =  0;
    /**
     * computeDimensions passes this as the height percentage and widthPercent as the width
     * percentage for banners.
     */
    private float textSize = 12;
    private float widthPercent = 100;

    /**
     * Any exception is recorded and stops the remaining reads, so later fields keep their defaults
     * (inappType -1, displayType and layoutStyle 0). delaySeconds converts to milliseconds, e.g. 3
     * gives 3000.
     */
    private InAppController(InAppBuilder builder) {
        try {
            this.config = builder;
            this.properties = new InAppMessageData(builder.json);
            this.delayMillis = this.config.delaySeconds * 1000;
            this.layoutStyle = properties.getInt("layoutStyle");
            this.displayType = properties.getInt("type");
            this.inappType = properties.getInt("inappType");
            // Bottom banners of inappType 1 use a fixed 250 ms, the same case in which
            // showWithAnimation and hideWithAnimation slide instead of fade; every other message
            // uses the builder's duration, 400 by default.
            this.animDuration = (inappType == 1 && displayType == 2) ? 250 :
                    builder.animationDuration;
        } catch (Exception e) {
            Insider.Instance.putException(e);
        }
    }

    /**
     * Fluent setters each return the builder. build() also keeps the new controller in inapp,
     * which buildInputJson reads back through config.
     */
    public static class InAppBuilder {
        private String trigger;
        private String screen;
        private int animationDuration = 400;
        private JSONObject json;
        private int delaySeconds = 0;
        private InAppController inapp;
        private int variantId = 0;
        private int priority = 0;
        private int inappId = 0;
        /**
         * Stays -1 unless setPosition is called; getPosition returns it unchanged.
         */
        private int position = -1;

        public InAppBuilder setPosition(int position) {
            this.position = position;
            return this;
        }

        public InAppBuilder setScreen(String screen) {
            this.screen = screen;
            return this;
        }

        public InAppBuilder setJson(JSONObject json) {
            this.json = json;
            return this;
        }

        public InAppController build() {
            this.inapp = new InAppController(this);
            return this.inapp;
        }

        public InAppBuilder setDelaySeconds(int seconds) {
            this.delaySeconds = seconds;
            return this;
        }

        public InAppBuilder setTrigger(String trigger) {
            this.trigger = trigger;
            return this;
        }

        public InAppBuilder setVariantId(int variantId) {
            this.variantId = variantId;
            return this;
        }

        public InAppBuilder setInappId(int inappId) {
            this.inappId = inappId;
            return this;
        }

        public InAppBuilder setPriority(int priority) {
            this.priority = priority;
            return this;
        }
    }

    /**
     * Starts from full-width, wrap-content params and fills dimensions, gravity and margins per
     * displayType. It must run after inflateLayout, because the popup case wraps inappView, and
     * after bottomOffset is set. Example: a popup of inappType 1 on a 1080x1920 root, with a 60 px
     * status bar and a 120 px navigation bar, gets width 810 and height (1920-180)*50/100 = 870.
     */
    private FrameLayout.LayoutParams createLayoutParams() {
        FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(FrameLayout
                .LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT);
        try {
            if (displayType != -1) {
                switch (displayType) {
                    case 1:
                        this.dimensions = inappType != 3 && inappType != 2 ? computeBounds(75f, 50f)
                                : computeBounds(80f, 45f);
                        layoutParams.gravity = Gravity.CENTER;
                        // inappView becomes a full-screen frame that holds the message. The
                        // returned params are later applied to insiderLayout inside it, not to the
                        // frame.
                        wrapInOverlay();
                        break;
                    case 0:
                        computeDimensions();
                        layoutParams.gravity = Gravity.TOP | Gravity.CENTER_HORIZONTAL;
                        // Top banners sit below the status bar, and inappType 1 is pushed down by
                        // a further two banner heights, e.g. 104 px high gives an extra 208 px.
                        layoutParams.setMargins(0, InsiderUtils.getStatusBarHeight(rootView) + (inappType == 1 ? (dimensions[1] * 2) : 0), 0, 0);
                        break;
                    case 2:
                        computeDimensions();
                        layoutParams.gravity = Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL;
                        // Bottom banners clear the navigation bar, plus half their height for
                        // inappType 1.
                        layoutParams.setMargins(0, 0, 0, bottomOffset + (inappType == 1 ? (dimensions[1] / 2) : 0));
                        break;
                    case 3:
                        // Full-screen messages take all of the usable height and start below the
                        // status bar.
                        this.dimensions = computeBounds(100f, 100f);
                        layoutParams.gravity = Gravity.TOP;
                        layoutParams.setMargins(0, InsiderUtils.getStatusBarHeight(rootView), 0, 0);
                        break;
                }
            }
            // Unless layoutStyle is 5, the params get the computed width and height, so the
            // message has a fixed size; style 5 keeps the wrap-content height and full width and
            // gets only gravity and margins.
            if (layoutStyle != 5 && (displayType != 0 || displayType != 2)) {
                layoutParams.width = dimensions[0];
                layoutParams.height = dimensions[1];
            }
        } catch (Exception e) {
            Insider.Instance.putException(e);
        }
        return layoutParams;
    }

    /**
     * inappType 2 and 3 get 100% width and 25% height, inappType 1 gets 80% and 6%, and others
     * keep 100% and 12%. Example: root 1080x1920, status bar 60, navigation bar 120, inappType 1
     * gives width 864 and height (1740*6/100) = 104 after truncation.
     */
    private void computeDimensions() {
        if (inappType == 2 || inappType == 3) {
            textSize = 25;
        } else if (this.inappType == 1) {
            textSize = 6;
            widthPercent = 80;
        }
        dimensions = computeBounds(widthPercent, textSize);
    }

    /**
     * Text sizes are percentages of the root width, e.g. headerSize 5 on a 1080 px root gives 54
     * px. Side margins are percentages of the message width: 4% for types other than 2 and 3, 5%
     * for type 2 banners, and 10% for type 2 popups and for type 3; 810 px at 4% gives 32.
     */
    private void setupTextViews() {
        try {
            TextView headerTv = this.inappView.findViewById(R.id.headerTv);
            if (headerTv != null) {
                if (properties.has("headerText") && properties.getString("headerText").length() > 0) {
                    InAppViewBuilder.setTextStyle(headerTv, properties.getString("headerText"), Color
                                    .parseColor(properties.getString("headerColor")), (dimensions[2] *
                                    properties.getFloat("headerSize")) / 100f,
                            properties.getInt("headerWeight"));
                    if (inappType != 2 && inappType != 3) {
                        InAppViewBuilder.setViewMargins(headerTv, (int) (dimensions[0] * 4f / 100f), 0);
                    } else {
                        switch (inappType) {
                            case 2:
                                if (displayType == 0 || displayType == 2) {
                                    InAppViewBuilder.setViewMargins(headerTv, (int) (dimensions[0] * 5f / 100f), 0);
                                } else {
                                    InAppViewBuilder.setViewMargins(headerTv, (int) (dimensions[0] * 10f / 100f), 0);
                                }
                                break;
                            case 3:
                                InAppViewBuilder.setViewMargins(headerTv, (int) (dimensions[0] * 10f / 100f), 0);
                                break;
                        }
                    }
                } else {
                    // The header is hidden when the key is absent or its text is empty, so the
                    // layout does not keep space for it.
                    headerTv.setVisibility(View.GONE);
                }
            }
            TextView bodyTv = inappView.findViewById(R.id.bodyTv);
            if (bodyTv != null) {
                if (properties.getString("bodyText").length() > 0) {
                    InAppViewBuilder.setTextStyle(bodyTv, properties.getString("bodyText"), Color
                            .parseColor(properties.getString("bodyColor")), (dimensions[2] *
                            properties.getFloat("bodySize")) / 100f, properties.getInt("bodyWeight"));
                    if (inappType != 2 && inappType != 3) {
                        InAppViewBuilder.setViewMargins(bodyTv, (int) (dimensions[0] * 4f / 100f), 0);
                    } else {
                        switch (inappType) {
                            case 2:
                                if (displayType == 0 || displayType == 2) {
                                    InAppViewBuilder.setViewMargins(bodyTv, (int) (dimensions[0] * 5f / 100f), 0);
                                } else {
                                    InAppViewBuilder.setViewMargins(bodyTv, (int) (dimensions[0] * 10f / 100f), 0);
                                }
                                break;
                            case 3:
                                InAppViewBuilder.setViewMargins(bodyTv, (int) (dimensions[0] * 10f / 100f), 0);
                                break;
                        }
                    }
                } else {
                    // The body is hidden when its text is empty.
                    bodyTv.setVisibility(View.GONE);
                }
            }
        } catch (Exception e) {
            Insider.Instance.putException(e);
        }
    }

    /**
     * Builds a full-screen frame, tinted with overlayColor at alpha 179 of 255 (about 70% opaque),
     * with a bottom margin that keeps it above the navigation bar. It needs activity to be set
     * already, which show does before posting the runnable.
     */
    private void wrapInOverlay() {
        try {
            FrameLayout root = new FrameLayout(activity);
            FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(FrameLayout
                    .LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT);
            if (properties.has("overlayColor")) {
                int color = Color.parseColor(properties.getString("overlayColor"));
                root.setBackgroundColor(Color.argb(179, Color
                        .red(color), Color.green(color), Color.blue(color)));
            }
            layoutParams.setMargins(0, 0, 0, bottomOffset);
            root.setLayoutParams(layoutParams);
            root.addView(inappView);
            // Returning true consumes touches that the message itself does not handle, so taps
            // outside it never reach the app underneath.
            root.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View view, MotionEvent motionEvent) {
                    return true;
                }
            });
            // From here on inappView is the frame, so later findViewById calls search through it
            // and cleanup removes the whole frame from the window.
            inappView = root;
        } catch (Exception e) {
            Insider.Instance.putException(e);
        }
    }

    /**
     * Sets the final visibility before starting, so the view stays visible or hidden after the
     * animation ends. The listener is this controller, so the end of a hide animation leads to
     * cleanup; the XML duration is replaced by animDuration.
     */
    private void animate(int anim, int visibility) {
        try {
            if (inappView != null) {
                inappView.setVisibility(visibility);
                Animation animation = AnimationUtils.loadAnimation(activity, anim);
                animation.setAnimationListener(this);
                animation.setDuration(animDuration);
                inappView.setAnimation(animation);
                animation.start();
            }
        } catch (Exception e) {
            Insider.Instance.putException(e);
        }
    }

    /**
     * Applies the params to insiderLayout, adds the optional action button, paints the rounded
     * background, then fills the html view. When an html view exists, attaching and showing wait
     * for its onReady and onPageLoaded callbacks; without one both happen at once.
     */
    private void setupContent(FrameLayout.LayoutParams layoutParams, final ViewCallback
            viewCallback) {
        try {
            FrameLayout insiderLayout = inappView.findViewById(R.id.insiderLayout);
            insiderLayout.setLayoutParams(layoutParams);
            if (properties.has("action")) {
                String actionHelper = "";
                if (properties.has("actionHelper")) {
                    actionHelper = properties.getString("actionHelper");
                }
                // The action button is as wide as the message less the close icon size, e.g. 810 -
                // 45 = 765 px.
                insiderLayout.addView(new ActionButton(activity, (int) (dimensions[0] -
                        closeTextSize), actionSpacing, properties.getInt("action"),
                        actionHelper, this));
            }
            View parentOfInapp;
            // Style 4 puts the background and corners on the button container; all other styles
            // use parentOfInapp.
            switch (layoutStyle) {
                case 4:
                    parentOfInapp = inappView.findViewById(R.id.buttonContainer);
                    break;
                default:
                    parentOfInapp = inappView.findViewById(R
                            .id.parentOfInapp);
                    break;
            }
            float originalRadius = 0f;
            if (properties.has("borderRadius")) {
                originalRadius = properties.getFloat("borderRadius");
            }
            // The returned radius is reused for the web view corners and the HTML border-radius,
            // so both match the painted background.
            final float radius = InAppViewBuilder.applyCornerBackground(dimensions[2], parentOfInapp,
                    properties.getString("backgroundColor"), originalRadius);
            InsiderView iv = inappView.findViewById(R.id.htmlView);
            if (iv != null) {
                iv.setCallbacks(new InsiderView.Callbacks() {
                    @Override
                    public void onReady() {
                        viewCallback.onAttach(inappView);
                    }

                    @Override
                    public void onPageLoaded() {
                        viewCallback.onShow();
                    }
                });
                // Converts device pixels to CSS pixels for the HTML sizes, e.g. density 2.625
                // gives a ratio of about 0.381, so an 810 px width becomes about 308.6 CSS px.
                float ratio = 1f / activity.getResources().getDisplayMetrics().density;
                String html = "";
                // An image is drawn as a CSS cover background. Style 4 rounds all eight radius
                // entries, inappType 1 with style 1 rounds the first two and last two, other
                // inappType 1 styles round the middle four, and other types round the first four.
                if (properties.has("image")) {
                    if (layoutStyle == 4) {
                        html = "<style>html {background: url(" + properties.getString("image") +
                                ") no-repeat center center fixed; -webkit-background-size: cover;" +
                                "background-size: cover;}</style>";
                        iv.setRadius(new float[]{radius, radius, radius, radius, radius, radius, radius, radius});
                    } else {
                        html = "<style>html {background: url(" + properties.getString("image") +
                                ") no-repeat center center fixed; -webkit-background-size: cover;" +
                                "background-size: cover;}</style>";
                        if (inappType == 1) {
                            if (layoutStyle == 1) {
                                iv.setRadius(new float[]{radius, radius, 0f, 0f, 0f, 0f, radius, radius});
                            } else {
                                iv.setRadius(new float[]{0f, 0f, radius, radius, radius, radius, 0f, 0f});
                            }
                        } else {
                            iv.setRadius(new float[]{radius, radius, radius, radius, 0f, 0f, 0f, 0f});
                        }
                    }
                } else {
                    // Banners get a reset-margin fragment centered in a div; popups and
                    // full-screen messages get a full document whose box is sized to the message
                    // in CSS pixels and clipped to the converted radius.
                    if (displayType == 0 || displayType == 2) {
                        html = "<style>*{margin:0;padding:0;" +
                                "-webkit-tap-highlight-color:rgba(255,255,255,0);}</style><div style='margin:0 auto;'>" + properties
                                .getString("html") +
                                "</div>";
                    } else {
                        html = "<!DOCTYPE html><html><head><meta charset='UTF-8' /></head>" +
                                "<body><style>*{margin:0;padding:0;-webkit-tap-highlight-color:rgba" +
                                "(255,255,255,0);}#wrapper{position:absolute;}#middle{border-radius:" +
                                "" + (radius * ratio) + "px;overflow:hidden;}#box{width:" + (dimensions[0] * ratio) + "px;" +
                                "height:" + (dimensions[1] * ratio) + "px;background-color: #FFFFFF;" +
                                "}</style>" +
                                "<div id='wrapper'><div id='middle'><div id='box'>" + properties.getString("html") +
                                "</div></div></div></body></html>";
                    }
                    // Every action other than a move (down, up and others) sets dismissType 6 and
                    // userTouched and returns false, so the web view still handles taps; moves
                    // return true and are consumed, so the content does not scroll.
                    iv.setOnTouchListener(new View.OnTouchListener() {
                        @Override
                        public boolean onTouch(View view, MotionEvent motionEvent) {
                            boolean isUp = motionEvent.getAction() != MotionEvent.ACTION_MOVE;
                            if (isUp) {
                                dismissType = 6;
                                userTouched = true;
                            }
                            return !isUp;
                        }
                    });
                }
                iv.loadContent(html, this);
            } else {
                // Without an html view the message is attached and animated in at once.
                viewCallback.onAttach(inappView);
                viewCallback.onShow();
            }
        } catch (
                Exception e) {
            Insider.Instance.putException(e);
        }
    }

    /**
     * Pins the message to the top, below the status bar, plus 15 dp for covers. It is used when
     * the content area shrinks.
     */
    private void applyTopMargin(FrameLayout insiderLayout, boolean isCover) {
        try {
            FrameLayout.LayoutParams layoutParams = (FrameLayout.LayoutParams) insiderLayout
                    .getLayoutParams();
            layoutParams.gravity = Gravity.TOP | Gravity.CENTER_HORIZONTAL;
            layoutParams.setMargins(0, InsiderUtils.getStatusBarHeight(rootView) + (isCover ? (int) InAppViewBuilder
                    .dpToPx(activity, 15f) : 0), 0, 0);
            insiderLayout.setLayoutParams(layoutParams);
        } catch (Exception e) {
            Insider.Instance.putException(e);
        }
    }

    // Repositions the in-app when the content height changes, e.g. when the keyboard opens or closes.
    private void listenKeyboard(final boolean isCover) {
        // The listener hangs on the content view, not the decor view, so its height drops when the
        // window resizes. The first callback only records lastHeight; after that a smaller height
        // moves the message to the top and a larger one restores it, e.g. 1800 to 1100 calls
        // applyTopMargin.
        final View root = activity.findViewById(android.R.id.content);
        root.getViewTreeObserver().addOnGlobalLayoutListener(keyboardListener = new ViewTreeObserver.OnGlobalLayoutListener() {
            private int lastHeight;

            @Override
            public void onGlobalLayout() {
                try {
                    int newHeight = root.getHeight();
                    if (lastHeight != 0 && activity != null) {
                        FrameLayout insiderLayout = activity.findViewById(R.id.insiderLayout);
                        if (insiderLayout != null) {
                            if (lastHeight > newHeight) {
                                applyTopMargin(insiderLayout, isCover);
                            } else if (lastHeight < newHeight) {
                                positionCenterOrBottom(insiderLayout, isCover);
                            }
                        }
                    }
                    lastHeight = newHeight;
                } catch (Exception e) {
                    Insider.Instance.putException(e);
                }
            }
        });
    }

    /**
     * Width is a percentage of the root width; height is a percentage of the root height less the
     * status bar and bottomOffset. Slots 2 and 3 hold the raw root size. An exception leaves the
     * result all zeros.
     */
    private int[] computeBounds(float wPercent, float hPercent) {
        int[] bounds = new int[4];
        try {
            int rootWidth = rootView.getWidth();
            int rootHeight = rootView.getHeight();
            float width = (rootWidth * wPercent) / 100f;
            float height = ((rootHeight - (InsiderUtils.getStatusBarHeight(rootView) +
                    bottomOffset)) * hPercent) / 100f;
            bounds = new int[]{(int) width, (int) height, rootWidth, rootHeight};
        } catch (
                Exception e) {
            Insider.Instance.putException(e);
        }
        return bounds;
    }

    /**
     * The html view becomes a square whose side is the message height, aligned by htmlRule, and
     * the scroll view takes the remaining width on the opposite side, e.g. 810x200 gives a 200x200
     * image and a 610x200 text area.
     */
    private void layoutHtmlAndScroll(int htmlRule, int scrollRule) {
        try {
            WebView htmlView = inappView.findViewById(R.id.htmlView);
            RelativeLayout.LayoutParams htmlLp = new RelativeLayout.LayoutParams(dimensions[1],
                    dimensions[1]);
            htmlLp.addRule(htmlRule);
            htmlView.setLayoutParams(htmlLp);
            ScrollView scroll = inappView.findViewById(R.id.bottomContentSv);
            RelativeLayout.LayoutParams tvLp = new RelativeLayout.LayoutParams(dimensions[0] -
                    dimensions[1], dimensions[1]);
            tvLp.addRule(scrollRule);
            scroll.setLayoutParams(tvLp);
        } catch (Exception e) {
            Insider.Instance.putException(e);
        }
    }

    /**
     * Centers covers and bottom-aligns the rest, clearing every margin, including the top margin
     * set by applyTopMargin.
     */
    private void positionCenterOrBottom(FrameLayout frame, boolean center) {
        try {
            FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) frame.getLayoutParams();
            params.gravity = center ? Gravity.CENTER : Gravity.BOTTOM;
            params.setMargins(0, 0, 0, 0);
            frame.setLayoutParams(params);
        } catch (Exception e) {
            Insider.Instance.putException(e);
        }
    }

    /**
     * True only when a window is known and no insiderLayout is in it yet. show checks it, then the
     * posted runnable, then onAttach, so a message attached during the 200 ms delay blocks this
     * one.
     */
    private boolean needsAttach() {
        try {
            return !(rootView == null || rootView.findViewById(R.id.insiderLayout) != null);
        } catch (Exception e) {
            Insider.Instance.putException(e);
            return false;
        }
    }

    /**
     * shown is set before animating, so the onAnimationEnd of this fade-in or slide-up finds shown
     * true and does not clean up.
     */
    private void showWithAnimation() {
        try {
            if (inappView != null) {
                shown = true;
                animate((inappType == 1 && displayType == 2) ? R.anim.ins_anim_xcv_slideup
                        : R.anim.ins_anim_xcv_fadein, View.VISIBLE);
            }
        } catch (Exception e) {
            Insider.Instance.putException(e);
        }
    }

    /**
     * The layout name comes from the style number, e.g. style 4 loads "ins_lay_xcv_sty_4".
     * Inflating with a null parent drops the root's XML layout params; createLayoutParams provides
     * them later. Styles 0, 1, 3, 4 and 5 use spacing 3 and any other style uses 5.
     */
    private void inflateLayout() {
        try {
            String styleLayout = "ins_lay_xcv_sty_" + layoutStyle;
            int layoutId = InsiderUtils.getLayoutId(this.activity, styleLayout);
            this.inappView = inflater.inflate(layoutId, null);
            if (this.layoutStyle == 0 ||
                    this.layoutStyle == 1 ||
                    this.layoutStyle == 3 ||
                    this.layoutStyle == 4 ||
                    this.layoutStyle == 5) {
                this.actionSpacing = 3;
            } else {
                this.actionSpacing = 5;
            }
        } catch (Exception e) {
            Insider.Instance.putException(e);
        }
    }

    /**
     * Removes the view and the keyboard listener and drops the window, activity and inflater
     * references. A second call finds them null and only runs the activity check. A host activity
     * whose name contains the in-app activity name is finished with no transition.
     */
    private void cleanup() {
        try {
            if (inappView != null && rootView != null) {
                rootView.removeView(inappView);
            }
            if (keyboardListener != null && rootView != null) {
                rootView.getViewTreeObserver().removeOnGlobalLayoutListener(keyboardListener);
            }
            // The fields are cleared even when rootView is already null, so later calls do not try
            // to remove anything again.
            keyboardListener = null;
            inappView = null;
            rootView = null;
            if (activity != null && activity.getLocalClassName().contains(ActivityConstants.INAPP_ACTIVITY_NAME)) {
                activity.finish();
                activity.overridePendingTransition(0, 0);
            }
            activity = null;
            inflater = null;
        } catch (Exception e) {
            Insider.Instance.putException(e);
        }
    }

    /**
     * Size, typeface, color and symbol are applied only when the typeface loads. The size is
     * closeSize percent of the root width times 5/6, e.g. 5 on 1080 px gives 54 * 5/6 = 45 px.
     */
    private void setupCloseButton() {
        try {
            TextView closeTv = inappView.findViewById(R.id.closeBt);
            closeTv.setOnClickListener(this);
            Typeface typeface = InsiderUtils.getTypeface(activity, "insider.ttf");
            if (typeface != null) {
                closeTextSize = (dimensions[2] * properties.getFloat("closeSize") / 100f) *
                        5f / 6f;
                closeTv.setTextSize(android.util.TypedValue.COMPLEX_UNIT_PX, closeTextSize);
                closeTv.setTypeface(typeface);
                if (properties.has("closeColor")) {
                    closeTv.setTextColor(Color.parseColor(properties.getString("closeColor")));
                }
                if (properties.has("closeStyle")) {
                    // Picks one of three characters from the typeface: two named closeStyle values
                    // have their own, and any other value uses the first.
                    String closeStyle = "\uE802";
                    switch (properties.getString("closeStyle")) {
                        case "fa-times-circle":
                            closeStyle = "\uE801";
                            break;
                        case "fa-times-circle-o":
                            closeStyle = "\uE800";
                            break;
                    }
                    closeTv.setText(closeStyle);
                }
                // Raised above the siblings present at this point so the icon is drawn over the
                // content.
                closeTv.bringToFront();
            }
        } catch (Exception e) {
            Insider.Instance.putException(e);
        }
    }

    /**
     * Only for inappType 2. The keyboard listener is skipped for top banners (type 0), and type 1
     * popups are treated as covers: they go back to the center instead of the bottom and get an
     * extra 15 dp top margin.
     */
    private void setupTypeTwoLayout() {
        try {
            if (inappType == 2) {
                // Same "type" key the constructor stored in displayType.
                int type = properties.getInt("type");
                if (type != 0) {
                    listenKeyboard(type == 1);
                }
                InAppViewBuilder.addLeadContent(inappView, activity, properties, dimensions);
            }
        } catch (Exception e) {
            Insider.Instance.putException(e);
        }
    }

    private void setupTypeThreeLayout() {
        try {
            if (inappType == 3) {
                InAppViewBuilder.addCouponContent(inappView, activity, properties, dimensions);
            }
        } catch (Exception e) {
            Insider.Instance.putException(e);
        }
    }

    private void setupButtons() {
        try {
            // Buttons are added only when buttonLayout is present and not 3.
            if (properties.has("buttonLayout") && properties.getInt("buttonLayout") != 3) {
                InAppViewBuilder.addButtons(inappView, activity, properties, dimensions, this);
            }
        } catch (Exception e) {
            Insider.Instance.putException(e);
        }
    }

    private void setupTerms() {
        try {
            if (properties.has("terms")) {
                InAppViewBuilder.addTermsContent(inappView, activity, properties,
                        dimensions, this);
            }
        } catch (Exception e) {
            Insider.Instance.putException(e);
        }
    }

    /**
     * Styles 1 and 2 put the square image on the left and right sides; style 3 makes the image
     * half the message height; styles 0 to 3 then style the texts. Other styles skip text setup.
     */
    private void setupLayoutStyle() {
        try {
            if (layoutStyle != -1) {
                switch (layoutStyle) {
                    case 0:
                        setupTextViews();
                        break;
                    case 1:
                        layoutHtmlAndScroll(RelativeLayout.ALIGN_PARENT_LEFT, RelativeLayout
                                .ALIGN_PARENT_RIGHT);
                        setupTextViews();
                        break;
                    case 2:
                        layoutHtmlAndScroll(RelativeLayout.ALIGN_PARENT_RIGHT, RelativeLayout
                                .ALIGN_PARENT_LEFT);
                        setupTextViews();
                        break;
                    case 3:
                        WebView htmlView = inappView.findViewById(R.id.htmlView);
                        htmlView.getLayoutParams().height = (int) (dimensions[1] * 50f / 100f);
                        setupTextViews();
                        break;
                }
            }
        } catch (Exception e) {
            Insider.Instance.putException(e);
        }
    }

    /**
     * Ignored unless the message is showing. dismissType takes the action value first, the
     * actionType picks the effect, and the message is then hidden, except when lead validation
     * fails or web content opens. Any exception also hides it.
     */
    @Override
    public void handleAction(int action, int actionType, String data) {
        try {
            if (shown) {
                dismissType = action;
                switch (actionType) {
                    case 0:
                        InsiderUtils.openLink(activity, data);
                        break;
                    case 1:
                    // Opens this app's details screen, and falls back to the general application
                    // list if that fails.
                    case 2:
                        try {
                            Intent intent = new Intent(android.provider.Settings
                                    .ACTION_APPLICATION_DETAILS_SETTINGS, Uri
                                    .parse("package:" + activity.getPackageName()));
                            activity.startActivity(intent);
                        } catch (Exception e) {
                            Insider.Instance.putException(e);
                            Intent intent = new Intent(android.provider.Settings
                                    .ACTION_MANAGE_APPLICATIONS_SETTINGS);
                            activity.startActivity(intent);
                        }
                        break;
                    // data is parsed as JSON and each value is read as a string. On react-native
                    // the pairs go to performInappButtonAction as one map; otherwise each is
                    // stored as deep-link data and redirectActivity is started. Data that fails to
                    // parse is opened as a URI instead.
                    case 3:
                        try {
                            Map<String, Object> map = new HashMap<String, Object>();
                            JSONObject jsonObject = new JSONObject(data);
                            Iterator<String> iterator = jsonObject.keys();
                            while (iterator.hasNext()) {
                                String key = iterator.next();
                                if (InsiderConfig.platform.equals("react-native")) {
                                    map.put(key, jsonObject.getString(key));
                                } else {
                                    Insider.Instance.putDeepLinkingData(key, jsonObject.getString(key));
                                }
                            }
                            if (InsiderConfig.platform.equals("react-native")) {
                                Insider.Instance.performInappButtonAction(map);
                            } else {
                                Intent redirect = new Intent(activity, InsiderConfig.redirectActivity);
                                activity.startActivity(redirect);
                            }
                        } catch (Exception e) {
                            Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(data));
                            activity.startActivity(browserIntent);
                        }
                        break;
                    // Checks run in order: terms checkbox, empty input, then email for inputType 1
                    // or phone for inputType 2. Each failure shows a toast and returns with the
                    // message still open, though dismissType already holds the action.
                    case 6:
                        EditText leadEt = inappView.findViewById(R.id.insider_lead_content);
                        CheckBox termsCb = inappView.findViewById(R.id.isTermsOkCb);
                        InAppMessageData.LeadConfig leadConfig = properties.getLeadConfig();
                        InAppMessageData.TermsConfig termsConfig = properties.getTermsConfig();
                        String formInput;
                        if (termsCb != null && !termsCb.isChecked()) {
                            Toast.makeText(activity, termsConfig.getErrorMessage(), Toast.LENGTH_SHORT).show();
                            return;
                        }
                        if (leadEt.getText() != null && leadEt.getText().toString().length() == 0) {
                            Toast.makeText(activity, leadConfig.getErrorMessage(), Toast.LENGTH_SHORT).show();
                            return;
                        }
                        formInput = leadEt.getText().toString();
                        if (leadConfig.getInputType() == 1) {
                            if (!InsiderUtils.isValidEmail(formInput)) {
                                Toast.makeText(activity, leadConfig.getErrorMessage(), Toast.LENGTH_SHORT)
                                        .show();
                                return;
                            }
                        }
                        if (leadConfig.getInputType() == 2) {
                            if (!InsiderUtils.isValidPhone(formInput)) {
                                Toast.makeText(activity, leadConfig.getErrorMessage(), Toast.LENGTH_SHORT)
                                        .show();
                                return;
                            }
                        }
                        if (!leadConfig.getAttributeName().equals("")) {
                            Insider.Instance.setCustomAttributeWithString(leadConfig.getAttributeName(), formInput);
                        }
                        // Kept for buildInputJson.
                        this.userInput = formInput;
                        break;
                    case 10:
                        // Opens web content and returns without hiding, so the message stays up
                        // underneath.
                        InsiderUtils.openWebContent(activity, "url", data, hasOverlay());
                        return;
                }
                hideWithAnimation();
            }
        } catch (Exception e) {
            hideWithAnimation();
            Insider.Instance.putException(e);
        }
    }

    /**
     * rootView is set before the attach check. With displayType -1 nothing is drawn and only
     * dismissType 8 and an impression are recorded. Otherwise the posted runnable runs its steps
     * in a fixed order: bottomOffset before sizing, inflate before params because the popup wraps
     * the view, params before setup because setup scales by dimensions, and the close button
     * before content because of closeTextSize.
     */
    public void show(Activity activity, final boolean isEvent) {
        if (activity != null) {
            try {
                rootView = (ViewGroup) activity.getWindow().getDecorView();
                if (needsAttach()) {
                    if (isEvent) {
                        if (isEventShown()) {
                            return;
                        }
                    }
                    if (displayType == -1) {
                        dismissType = 8;
                        this.impressionCount++;
                    } else {
                        this.activity = activity;
                        this.inflater = LayoutInflater.from(activity);
                        InAppViewBuilder.hideKeyboard(this.activity);
                        rootView.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                try {
                                    if (needsAttach()) {
                                        bottomOffset = InsiderUtils.getNavigationBarHeight(rootView);
                                        inflateLayout();
                                        FrameLayout.LayoutParams layoutParams = createLayoutParams();
                                        setupLayoutStyle();
                                        setupCloseButton();
                                        setupTypeTwoLayout();
                                        setupTypeThreeLayout();
                                        setupButtons();
                                        setupTerms();
                                        setupContent(layoutParams, new ViewCallback() {
                                            @Override
                                            public void onShow() {
                                                try {
                                                    showWithAnimation();
                                                } catch (Exception e) {
                                                    Insider.Instance.putException(e);
                                                }
                                            }

                                            @Override
                                            public void onAttach(View backgroundView) {
                                                try {
                                                    if (needsAttach()) {
                                                        InAppViewBuilder.hideKeyboard(InAppController.this.activity);
                                                        // Impressions of drawn messages are counted here
                                                        // only for event shows.
                                                        if (isEvent) {
                                                            impressionCount++;
                                                        }
                                                        // Added invisible so it does not flash before onShow
                                                        // runs the fade-in or slide-up.
                                                        inappView.setVisibility(View.INVISIBLE);
                                                        rootView.addView(backgroundView);
                                                    }
                                                } catch (Exception e) {
                                                    Insider.Instance.putException(e);
                                                }
                                            }
                                        });
                                    }
                                } catch (Exception e) {
                                    Insider.Instance.putException(e);
                                }
                            }
                        }, 200);
                    }
                }
            } catch (Exception e) {
                Insider.Instance.putException(e);
            }
        }
    }

    public void updateProperties(String data) {
        try {
            // Only the message data changes; layoutStyle, displayType, inappType and the other
            // fields read in the constructor keep their values.
            this.properties.update(data);
        } catch (Exception e) {
            Insider.Instance.putException(e);
        }
    }

    public boolean hasOverlay() {
        return displayType == 1 || displayType == 3;
    }

    public int getPriority() {
        return this.config.priority;
    }

    public int getPosition() {
        return this.config.position;
    }

    public String getTrigger() {
        return this.config.trigger;
    }

    public String getScreen() {
        return this.config.screen;
    }

    public boolean isEventShown() {
        // Returns false whenever the trigger is "event"; for any other trigger it is true once an
        // impression has been counted. show consults it only for event shows.
        if (config.trigger.equals("event")) {
            return false;
        }
        return impressionCount > 0;
    }

    public Activity getActivity() {
        return this.activity;
    }

    /**
     * Clearing shown before animating makes onAnimationEnd run cleanup. With no view, animate does
     * nothing, so no cleanup follows.
     */
    public void hideWithAnimation() {
        try {
            shown = false;
            animate((inappType == 1 && displayType == 2) ? R.anim.ins_anim_xcv_slidedown
                    : R.anim.ins_anim_xcv_fadeout, View.INVISIBLE);
        } catch (Exception e) {
            Insider.Instance.putException(e);
        }
    }

    /**
     * Removes the view at once without an animation and marks it not showing.
     */
    public void dismiss() {
        try {
            this.shown = false;
            cleanup();
        } catch (Exception e) {
            Insider.Instance.putException(e);
        }
    }

    /**
     * Same removal as dismiss but leaves shown unchanged.
     */
    public void destroy() {
        try {
            cleanup();
        } catch (Exception e) {
            Insider.Instance.putException(e);
        }
    }

    public boolean isShowing() {
        return this.shown;
    }

    /**
     * Empty unless an impression was counted and inappId is non-zero. Each such call also tags an
     * "inapp_seen" event, then returns inapp_id, variant_id, dismiss_type and impression_count.
     */
    public JSONObject buildSeenJson() {
        JSONObject parameters = new JSONObject();
        try {
            if (impressionCount > 0) {
                try {
                    if (this.config.inappId != 0) {
                        Map<String, Object> map = new ConcurrentHashMap<String, Object>();
                        map.put("inapp_id", this.config.inappId);
                        map.put("variant_id", this.config.variantId);
                        map.put("dismiss_type", this.dismissType);
                        Insider.Instance.tagEventWithParameters("inapp_seen", map);
                        parameters = InsiderUtils.mapToJson(map);
                        parameters.put("impression_count", impressionCount);
                    }
                } catch (Exception e) {
                    Insider.Instance.putException(e);
                }
            }
        } catch (
                Exception e) {
            Insider.Instance.putException(e);
        }
        return parameters;
    }

    public JSONObject buildInputJson() {
        JSONObject inputJson = new JSONObject();
        try {
            if (impressionCount > 0) {
                try {
                    // Only lead messages (inappType 2) report input; config.inapp is this
                    // controller once build() has run.
                    if (this.config.inappId != 0 && this.config.inapp.inappType == 2) {
                        inputJson.put("inapp_id", this.config.inappId);
                        inputJson.put("variant_id", this.config.variantId);
                        inputJson.put("input", userInput);
                    }
                } catch (Exception e) {
                    Insider.Instance.putException(e);
                }
            }
        } catch (
                Exception e) {
            Insider.Instance.putException(e);
        }
        return inputJson;
    }

    public int getDelayMillis() {
        return delayMillis;
    }

    public int getInappId() {
        return config.inappId;
    }

    /**
     * Runs after both show and hide animations; only a hide, with shown false, removes the view.
     */
    @Override
    public void onAnimationEnd(Animation animation) {
        try {
            if (!shown) {
                cleanup();
            }
        } catch (Exception e) {
            Insider.Instance.putException(e);
        }
    }

    @Override
    public void onAnimationRepeat(Animation animation) {
    }

    @Override
    public void onAnimationStart(Animation animation) {
    }

    /**
     * The close button records dismissType 5, unless the web content was touched, in which case 6
     * stays.
     */
    @Override
    public void onClick(View view) {
        try {
            if (shown) {
                if (!userTouched) {
                    dismissType = 5;
                }
                hideWithAnimation();
            }
        } catch (Exception e) {
            Insider.Instance.putException(e);
        }
    }

    public int getVariantId() {
        return config.variantId;
    }
}
