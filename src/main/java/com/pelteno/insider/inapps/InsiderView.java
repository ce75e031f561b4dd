/*
 * A WebView that shows in-app HTML on a transparent background with rounded corners. loadContent
 * enables JavaScript, loads the HTML and sends every link tap to the listener. onSizeChanged
 * records the size, a new path and the bounds, and onDraw then erases the pixels outside a rounded
 * rectangle shaped by the radius array. invalidate fires onReady once the content has height.
 * Callbacks must be set before the page loads or is drawn, and radius before the first draw,
 * otherwise the resulting exceptions are only reported.
 */
package com.pelteno.insider.inapps;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.RectF;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.pelteno.insider.Insider;

public class InsiderView extends WebView {
    private Path path;
    private float width;
    /**
     * Corner radii for Path.addRoundRect, which expects eight values: an x and a y radius for each
     * corner, clockwise from top-left.
     */
    private float[] radius;
    private float height;
    /**
     * Set the first time the content has height, so onReady fires at most once per view.
     */
    private boolean loaded = false;
    private RectF bounds;
    private Callbacks callbacks;

    public InsiderView(Context context) {
        super(context);
    }

    public InsiderView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public InsiderView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    /**
     * The CLEAR transfer mode erases whatever the drawn path covers and leaves those pixels
     * transparent. A new Paint is created on every draw.
     */
    private Paint createClearPaint() {
        Paint paint = new Paint();
        try {
            paint.setColor(Color.TRANSPARENT);
            paint.setStyle(Paint.Style.FILL);
            paint.setAntiAlias(true);
            paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.CLEAR));
        } catch (Exception e) {
            Insider.Instance.putException(e);
        }
        return paint;
    }

    public void loadContent(String contentHtml, final ButtonClickListener buttonClickListener) {
        try {
            this.setLayerType(LAYER_TYPE_HARDWARE, null);
            // A transparent background keeps the corners erased in onDraw see-through, instead of
            // filled with the view's default colour.
            this.setBackgroundColor(Color.TRANSPARENT);
            final WebSettings settings = this.getSettings();
            this.setVerticalScrollBarEnabled(false);
            this.setHorizontalScrollBarEnabled(false);
            settings.setJavaScriptEnabled(true);
            this.setWebChromeClient(new WebChromeClient());
            this.loadDataWithBaseURL(null, contentHtml, "text/html", "UTF-8", null);
            this.setWebViewClient(new WebViewClient() {

                @Override
                public void onPageFinished(WebView view, String url) {
                    super.onPageFinished(view, url);
                    // Applies the hardware layer again once the page has finished, then tells the
                    // owner the page is loaded.
                    view.setLayerType(LAYER_TYPE_HARDWARE, null);
                    callbacks.onPageLoaded();
                }

                @Override
                public boolean shouldOverrideUrlLoading(WebView view, String url) {
                    // Every navigation with a URL goes to the listener with fixed action codes and
                    // is blocked in the view, so links never open inside it. Only a null URL lets
                    // the WebView continue.
                    if (url != null) {
                        buttonClickListener.handleAction(6, 3, url);
                        return true;
                    }
                    return false;
                }
            });
        } catch (Exception e) {
            Insider.Instance.putException(e);
        }
    }

    @Override
    public void invalidate() {
        super.invalidate();
        try {
            // Every redraw request passes through here. The first one after the page has non-zero
            // content height posts onReady to the main thread 100 ms later, and later calls only
            // redraw.
            if (this.getContentHeight() > 0 && !loaded) {
                loaded = true;
                new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            callbacks.onReady();
                        } catch (Exception e) {
                            Insider.Instance.putException(e);
                        }
                    }
                }, 100);
            }
        } catch (Exception e) {
            Insider.Instance.putException(e);
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        try {
            // The web view is paused when it leaves the window. A failure is only reported.
            onPause();
        } catch (Exception e) {
            Insider.Instance.putException(e);
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        try {
            // Path and bounds come from onSizeChanged, so before the first size change this step
            // throws and is reported. INVERSE_WINDING fills the area outside the rounded
            // rectangle, and that area is what gets erased.
            path.setFillType(Path.FillType.INVERSE_WINDING);
            path.addRoundRect(bounds, radius, Path.Direction.CW);
            canvas.drawPath(path, createClearPaint());
        } catch (Exception e) {
            Insider.Instance.putException(e);
        }
    }

    @Override
    protected void onSizeChanged(int width, int height, int oldWidth, int oldHeight) {
        super.onSizeChanged(width, height, oldWidth, oldHeight);
        try {
            this.width = width;
            this.height = height;
            path = new Path();
            // Bounds start at the current vertical scroll offset. For example, a 300 by 500 view
            // scrolled by 40 gets a rectangle from y=40 to y=540.
            bounds = new RectF(0, this.getScrollY(), this.width, this.getScrollY() + this.height);
        } catch (Exception e) {
            Insider.Instance.putException(e);
        }
    }

    public void setCallbacks(Callbacks callbacks) {
        this.callbacks = callbacks;
    }

    public void setRadius(float[] radius) {
        this.radius = radius;
    }

    /**
     * Implemented by the view's owner: onPageLoaded runs when the page finishes loading, and
     * onReady runs about 100 ms after the content first has height.
     */
    interface Callbacks {
        void onReady();

        void onPageLoaded();
    }
}
