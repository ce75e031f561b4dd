/*
 * Static helpers shared by the SDK. Resource lookups go by name through getIdentifier in the app's
 * own package and fall back to 0 or an empty string when a name is absent; getEndpoint builds a
 * URL string from such string resources. sendRequest merges the default parameters into the body,
 * sends it and returns the response text. Both sendRequest and getBitmapFromUrl report failures to
 * Insider.Instance.putException and return null. The rest cover JSON copying, system bar sizes,
 * input checks, links, a web overlay, asset fonts and a Play services check.
 */
package com.pelteno.insider;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Build;
import android.util.Patterns;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.FrameLayout;

import com.pelteno.insider.config.ActionType;

import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONObject;

public class InsiderUtils {

    /**
     * The id of the named resource in the app's package, or 0 when there is none.
     */
    private static int getResourceId(Context context, String name, String type) {
        // getIdentifier returns 0 when the app has no resource of that name and type; the callers
        // below either pass that 0 on or map it to an empty value.
        return context.getResources().getIdentifier(name, type, context.getPackageName());
    }

    public static String getResourceString(Context context, String name) {
        int id = getResourceId(context, name, "string");
        // An empty result means no such resource, which getEndpoint relies on to choose its
        // fallback.
        return id == 0 ? "" : context.getString(id);
    }

    public static int getViewId(Context context, String name) {
        return getResourceId(context, name, "id");
    }

    public static int getLayoutId(Context context, String name) {
        return getResourceId(context, name, "layout");
    }

    public static int getDrawableResourceId(Context context, String name) {
        return getResourceId(context, name, "drawable");
    }

    public static int getColorResourceId(Context context, String name) {
        return getResourceId(context, name, "color");
    }

    public static int getIntegerResource(Context context, String name) {
        int id = getResourceId(context, name, "integer");
        // A missing resource and one whose value is 0 both give 0.
        return id == 0 ? 0 : context.getResources().getInteger(id);
    }

    public static float getDimension(Context context, String name) {
        int id = getResourceId(context, name, "dimen");
        // getDimension returns the value already converted to pixels for the current display.
        return id == 0 ? 0 : context.getResources().getDimension(id);
    }

    public static boolean hasRawResource(Context context, String name) {
        return getResourceId(context, name, "raw") != 0;
    }

    public static int getColor(Context context, int colorId) {
        return context.getResources().getColor(colorId, null);
    }

    public static Uri resolveSoundUri(Context context, String sound) {
        return Uri.parse(sound);
    }

    public static JSONObject mapToJson(Map<String, Object> map) {
        return new JSONObject(map);
    }

    /**
     * Copies every key of source into target, replacing what target held under it.
     */
    public static void mergeJson(JSONObject target, JSONObject source) throws Exception {
        // Source wins on shared keys, e.g. target {a:1} and source {a:2,b:3} leave target as
        // {a:2,b:3}.
        Iterator<String> keys = source.keys();
        while (keys.hasNext()) {
            String key = keys.next();
            target.put(key, source.get(key));
        }
    }

    /**
     * Null for null or malformed text.
     */
    public static JSONObject parseJson(String text) {
        try {
            // A null text also fails in the constructor and so also yields null.
            return new JSONObject(text);
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * names holds the custom base, the custom path and the default URL, as string resource names.
     * A non-empty custom base gives base + custom path, else the default URL.
     */
    public static String getEndpoint(Context context, String[] names) {
        // e.g. names resolving to base B and path P give B followed by P; a missing or empty base
        // resource gives the third resource, which is itself empty if missing.
        String customBase = getResourceString(context, names[0]);
        if (customBase.length() > 0) {
            return customBase + getResourceString(context, names[1]);
        }
        return getResourceString(context, names[2]);
    }

    public static JSONObject getDefaultRequestParameters(Context context, boolean unused) throws Exception {
        JSONObject parameters = new JSONObject();
        // These four keys overwrite same-named keys of a request body when sendRequest merges them
        // in.
        parameters.put("partner_name", InsiderConfig.partnerName);
        parameters.put("platform", InsiderConfig.platform);
        parameters.put("package_name", context.getPackageName());
        parameters.put("os_version", Build.VERSION.RELEASE);
        return parameters;
    }

    /**
     * RECOMMENDATION is a GET; every other action POSTs the JSON body. Returns the response body,
     * or null when the request fails.
     */
    public static String sendRequest(String url, JSONObject body, Context context, boolean addDefaultParameters, ActionType type) {
        HttpURLConnection connection = null;
        try {
            if (addDefaultParameters) {
                // The caller's body is changed in place; body may be null only for a
                // RECOMMENDATION call without default parameters.
                mergeJson(body, getDefaultRequestParameters(context, false));
            }
            connection = (HttpURLConnection) new URL(url).openConnection();
            // Each timeout bounds its own phase; a stalled request fails with a timeout exception,
            // which is recorded, and null is returned.
            connection.setConnectTimeout(10000);
            connection.setReadTimeout(10000);
            if (type != ActionType.RECOMMENDATION) {
                connection.setRequestMethod("POST");
                // Output must be enabled before getOutputStream is called; the body is written as
                // UTF-8 JSON.
                connection.setDoOutput(true);
                connection.setRequestProperty("Content-Type", "application/json; charset=UTF-8");
                OutputStream out = connection.getOutputStream();
                out.write(body.toString().getBytes("UTF-8"));
                closeQuietly(out);
            }
            // HttpURLConnection throws here for error statuses such as 404 or 500, so those return
            // null and leave an exception entry.
            InputStream in = connection.getInputStream();
            ByteArrayOutputStream response = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            // Copies in 4096-byte chunks until read reports the end of the stream with -1.
            for (int read; (read = in.read(buffer)) != -1; ) {
                response.write(buffer, 0, read);
            }
            closeQuietly(in);
            return response.toString("UTF-8");
        } catch (Exception e) {
            Insider.Instance.putException(e);
            return null;
        } finally {
            // Runs on success and on failure, after the return value has been computed.
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    public static Bitmap getBitmapFromUrl(String url) {
        try {
            InputStream in = new URL(url).openStream();
            // decodeStream gives null for data it cannot decode, so null here can also mean an
            // undecodable image with nothing recorded.
            Bitmap bitmap = BitmapFactory.decodeStream(in);
            closeQuietly(in);
            return bitmap;
        } catch (Exception e) {
            Insider.Instance.putException(e);
            return null;
        }
    }

    public static void closeQuietly(Closeable closeable) {
        try {
            if (closeable != null) {
                closeable.close();
            }
        } catch (Exception ignored) {
        }
    }

    private static int getSystemDimension(View view, String name) {
        Resources resources = view.getResources();
        // Looks in the platform's own "android" package; gives 0 if that dimension is not defined
        // there.
        int id = resources.getIdentifier(name, "dimen", "android");
        return id == 0 ? 0 : resources.getDimensionPixelSize(id);
    }

    public static int getStatusBarHeight(View view) {
        return getSystemDimension(view, "status_bar_height");
    }

    public static int getNavigationBarHeight(View view) {
        return getSystemDimension(view, "navigation_bar_height");
    }

    public static boolean isValidEmail(String text) {
        return Patterns.EMAIL_ADDRESS.matcher(text).matches();
    }

    public static boolean isValidPhone(String text) {
        return Patterns.PHONE.matcher(text).matches();
    }

    public static void openLink(Activity activity, String url) {
        // With no app to handle the link, startActivity throws ActivityNotFoundException to the
        // caller.
        activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
    }

    /**
     * Lays a web view that loads the URL over the activity; InAppViewBuilder.removeTermsView takes
     * it away.
     */
    public static void openWebContent(Activity activity, String type, String url, boolean hasOverlay) {
        FrameLayout termsViewLayout = new FrameLayout(activity);
        // The fixed id lets the overlay be found in the decor view and removed later; as a child
        // of the decor view it covers the whole window, not just the content view.
        termsViewLayout.setId(R.id.termsViewLayout);
        WebView webView = new WebView(activity);
        termsViewLayout.addView(webView, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT,
                FrameLayout.LayoutParams.MATCH_PARENT));
        webView.loadUrl(url);
        ((ViewGroup) activity.getWindow().getDecorView()).addView(termsViewLayout);
    }

    public static Typeface getTypeface(Context context, String name) {
        try {
            // A missing or unreadable asset gives null instead of throwing.
            return Typeface.createFromAsset(context.getAssets(), name);
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Google Play services' package is installed on the device.
     */
    public static boolean isPlayServicesAvailable(Context context) {
        try {
            // Only checks that the package is installed, not its version or whether it is enabled.
            context.getPackageManager().getPackageInfo("com.google.android.gms", 0);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }
}
