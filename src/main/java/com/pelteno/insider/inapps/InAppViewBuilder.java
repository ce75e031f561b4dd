/*
 * Builds parts of an in-app message dialog in code: a dashed-border coupon text, a terms row with
 * a checkbox, a lead input field and a set of buttons. Sizes, margins and text sizes are
 * percentages of a three-element dims array: dims[0] for widths and side margins, dims[1] for
 * heights and dims[2] for text sizes and corner scale. Each add method inflates or looks up a
 * layout, styles it from InAppMessageData and attaches it to a container found by id in the dialog
 * view passed in. addButtons can put buttons into the coupon or lead layout by id, so for those
 * message kinds that layout must already be in the dialog. Most methods catch failures and pass
 * them to Insider.Instance.putException rather than throwing.
 */
package com.pelteno.insider.inapps;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.graphics.DashPathEffect;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.graphics.drawable.PaintDrawable;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.shapes.RectShape;
import android.os.Build;
import android.text.Html;
import android.text.InputType;
import android.text.Spanned;
import android.util.TypedValue;
import android.view.ContextThemeWrapper;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.pelteno.insider.Insider;
import com.pelteno.insider.R;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Stateless helpers, all static; the only state involved is the view tree the caller passes in.
 */
public class InAppViewBuilder {

    public static float applyCornerBackground(
            float cornerMagnifier,
            View view,
            String color,
            float cornerRadius) {
        // Corner radius scales with the magnifier: a magnifier of 800 and a radius of 5 give 800 *
        // 5 / 100 = 40 px.
        float cornerRate = cornerMagnifier * cornerRadius / 100;
        try {
            // An empty color leaves the current background untouched, but the scaled radius is
            // still returned. A color string Color.parseColor rejects is caught below, and the
            // radius is returned the same way.
            if (!color.equals("")) {
                PaintDrawable shape = new PaintDrawable(Color.parseColor(color));
                shape.setCornerRadius(cornerRate);
                // setBackground exists only from Jelly Bean on, so older devices use the older
                // setBackgroundDrawable.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                    view.setBackground(shape);
                } else {
                    view.setBackgroundDrawable(shape);
                }
            }
        } catch (Exception e) {
            Insider.Instance.putException(e);
        }
        return cornerRate;
    }


    public static float dpToPx(Context context, float dp) {
        // Starts at 0 so a failure in the conversion returns 0 instead of throwing.
        float result = 0;
        try {
            result = TypedValue.applyDimension(
                    TypedValue.COMPLEX_UNIT_DIP,
                    dp,
                    context.getResources().getDisplayMetrics());
        } catch (Exception e) {
            Insider.Instance.putException(e);
        }
        return result;
    }

    @SuppressWarnings("deprecation")
    private static Spanned fromHtml(String text) {
        // Compact mode is only available from Android N; older versions use the single-argument
        // parse.
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.N ? Html.fromHtml(text, Html.FROM_HTML_MODE_COMPACT) : Html.fromHtml(text);
    }

    public static void hideKeyboard(Activity activity) {
        try {
            // Without a focused view there is no window token to pass, so nothing is done.
            if (activity != null && activity.getCurrentFocus() != null) {
                InputMethodManager inputManager = (InputMethodManager) activity
                        .getSystemService(Context.INPUT_METHOD_SERVICE);
                inputManager.hideSoftInputFromWindow(activity.getCurrentFocus()
                        .getWindowToken(), 0);
            }
        } catch (Exception e) {
            Insider.Instance.putException(e);
        }
    }

    public static void setViewMargins(View v, int sideMargin, int topMargin) {
        try {
            LinearLayout.LayoutParams p = (LinearLayout.LayoutParams) v.getLayoutParams();
            // The bottom margin is always set to 0, and left and right get the same value. The
            // cast assumes the view sits in a LinearLayout; anything else throws and is caught.
            p.setMargins(sideMargin, topMargin, sideMargin, 0);
        } catch (Exception e) {
            Insider.Instance.putException(e);
        }
    }

    private static void applyLayoutParams(View view, int width, int height, int sideMargin, int topMargin) {
        // This method has no catch, so a failed cast or null params is passed on to the caller.
        LinearLayout.LayoutParams llp = (LinearLayout.LayoutParams) view.getLayoutParams();
        llp.height = height;
        llp.width = width;
        // Gravity is set on the child's params, so the view is centered inside its LinearLayout
        // parent.
        llp.gravity = Gravity.CENTER;
        // When sideMargin is 0, the existing margins are kept and topMargin is ignored.
        if (sideMargin != 0) {
            llp.setMargins(sideMargin, topMargin, sideMargin, 0);
        }

        // Reassigning the params makes the view use the new width, height and margins.
        view.setLayoutParams(llp);
    }

    public static void addCouponContent(
            View activeDialog,
            Activity activity,
            InAppMessageData pushMessage, int[] dims) {
        // Base for the percentages below, with dims[0] = 1000: the side margin is 50 px.
        int layoutWidth = 0;
        int layoutHeight = 0;
        int textWidth = 0;
        int sideMargin = 0;
        int layoutTopMargin = 0;

        // The 5% side margin is also the top margin for types 0 and 2, and is doubled for type 1.
        sideMargin = (int) (dims[0] * (5F) / (100F));
        LayoutInflater inflater = LayoutInflater.from(activity);

        LinearLayout couponLayout = null;
        // Types 0 and 2 share the bottom/top coupon layout; type 1 uses the other one. Any other
        // type leaves couponLayout null and adds nothing.
        switch (pushMessage.getInt("type")) {
            case 0:
            case 2:
                // The coupon text gets 60% of dims[0] while its container gets 90%. With dims[0] =
                // 1000 that is 600 px of text in a 900 px row, 250 px tall if dims[1] = 1000.
                layoutWidth = (int) (dims[0] * (60F) / (100F));
                textWidth = layoutWidth;
                layoutWidth = (int) (dims[0] * (90F) / (100F));

                layoutHeight = (int) (dims[1] * (25F) / (100F));
                couponLayout = (LinearLayout)
                        inflater.inflate(R.layout.ins_lay_xcv_cou_bot_top, null);
                layoutTopMargin = sideMargin;
                break;
            case 1:
                // For type 1 the text and its container are both 80% of dims[0], with a height of
                // 15% of dims[1].
                layoutWidth = (int) (dims[0] * (80F) / (100F));
                textWidth = layoutWidth;
                layoutWidth = (int) (dims[0] * (80F) / (100F));

                layoutHeight = (int) (dims[1] * (15F) / (100F));
                couponLayout = (LinearLayout) inflater.inflate(R.layout.ins_lay_xcv_cou_dir, null);
                layoutTopMargin = sideMargin * 2;
                break;
        }
        if (couponLayout != null) {
            InAppMessageData.CouponData couponData = pushMessage.getCoupon();
            // Text size is a percentage of dims[2]; for example 5 of 600 is 30 px.
            float txtHeight = dims[2] * couponData.getTextSize() / (100F);
            TextView tv = couponLayout.findViewById(R.id.insider_coupon_content);
            setTextStyle(tv, couponData.getText(), Color.parseColor(couponData.getColor()), txtHeight, Typeface.NORMAL);

            // The border uses the coupon's own text color and is dashed.
            applyBorder(tv, couponData.getColor(), true);
            // The text stays hidden until it has been shrunk to fit on one line.
            shrinkTextToFit(tv, txtHeight);
            LinearLayout contentLayout = activeDialog.findViewById(
                    R.id.contentLayout);
            // The layout is inflated with no parent and so has no layout params. It must be added
            // here first so the LinearLayout gives it params before applyLayoutParams reads them.
            contentLayout.addView(couponLayout);
            applyLayoutParams(couponLayout, layoutWidth, layoutHeight, sideMargin, layoutTopMargin);
            // A side margin of 0 leaves the text view's margins as they are.
            applyLayoutParams(tv, textWidth, layoutHeight, 0, 0);
        }
    }

    public static void addTermsContent(
            View activeDialog,
            Activity activity,
            InAppMessageData pushMessage,
            int[] dims,
            final ButtonClickListener buttonClickListener) {
        try {
            int layoutWidth = 0;
            int sideMargin = 0;
            int type = pushMessage.getInt("type");

            // Type 1 takes 80% of dims[0] and every other type takes 90%; with dims[0] = 1000 that
            // is 800 or 900 px.
            layoutWidth = (int) ((type == 1 ? 80F : 90F) * dims[0] / (100F));

            // This 6% margin is only used for type 1.
            sideMargin = (int) (dims[0] * (6F) / (100F));
            LayoutInflater inflater = LayoutInflater.from(activity);
            LinearLayout termsLayout = null;

            final InAppMessageData.TermsConfig terms = pushMessage.getTermsConfig();
            final float txtHeight = dims[2] * terms.getTextSize() / (100F);
            termsLayout = (LinearLayout) inflater.inflate(R.layout.ins_lay_ter_con, null);
            final TextView termsContentTV = termsLayout.findViewById(R.id.isTermsOkTv);
            LinearLayout.LayoutParams tvParams = (LinearLayout.LayoutParams) termsContentTV.getLayoutParams();
            // The text height follows its content, so longer HTML terms wrap and grow the row.
            tvParams.height = LinearLayout.LayoutParams.WRAP_CONTENT;
            termsContentTV.setLayoutParams(tvParams);
            // The checkbox is built with the activity wrapped in Insider.activityTheme, so it is
            // styled by that theme rather than the activity's own.
            ContextThemeWrapper ctw = new ContextThemeWrapper(activity, Insider.activityTheme);
            CheckBox cb = new CheckBox(ctw);
            cb.setId(R.id.isTermsOkCb);
            // Index 0 puts the checkbox before the terms text in the row. It is given a fixed id
            // so other code can find it.
            termsLayout.addView(cb, 0);
            // Terms text is parsed as HTML, so markup in the configured text is rendered.
            setStyledText(termsContentTV, fromHtml(terms.getText()), Color.parseColor(terms.getColor()), txtHeight);


            termsContentTV.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Tapping the text, not the checkbox, reports position 5 and action 10
                    // together with the terms action helper.
                    buttonClickListener.handleAction(5, 10, terms.getActionHelper());
                }
            });

            // Only types 0 to 2 attach the row. For any other type it has no parent, its params
            // stay null, and the next read throws into the catch below.
            switch (type) {
                case 0:
                case 1:
                case 2:
                    LinearLayout contentLayout = activeDialog.findViewById(
                            R.id.contentLayout);
                    contentLayout.addView(termsLayout);
                    break;
            }
            LinearLayout.LayoutParams termsParams = (LinearLayout.LayoutParams) termsLayout.getLayoutParams();
            termsParams.height = LinearLayout.LayoutParams.WRAP_CONTENT;
            termsParams.width = layoutWidth;

            switch (type) {
                case 0:
                case 2:
                    int leftMargin = (int) (dims[0] * (3F) / (100F));
                    // Types 0 and 2 get a 3% margin on the left and right and none at the top or
                    // bottom.
                    termsParams.setMargins(leftMargin, 0, leftMargin, 0);
                    break;
                case 1:
                    // Type 1 gets a top margin of half the side margin; with dims[0] = 1000 that
                    // is 60 px at the sides and 30 px on top.
                    termsParams.setMargins(sideMargin, sideMargin / 2, sideMargin, 0);
                    break;
            }
            termsLayout.setGravity(Gravity.LEFT | Gravity.CENTER_VERTICAL);
            termsLayout.setLayoutParams(termsParams);
        } catch (Exception ex) {
            Insider.Instance.putException(ex);
        }
    }

    private static void applyBorder(View view, String color, boolean dashed) {
        // A rectangle drawn in stroke style gives a 3 px outline with no fill.
        ShapeDrawable shape = new ShapeDrawable(new RectShape());
        Paint shapePaint = shape.getPaint();
        shapePaint.setColor(Color.parseColor(color));
        shapePaint.setStyle(Paint.Style.STROKE);
        shapePaint.setStrokeWidth(3.0f);
        // Dashed borders alternate 4 px on and 4 px off; with dashed false, zero-length intervals
        // are passed instead.
        float[] intervals = dashed ? new float[]{4.0f, 4.0f} : new float[]{0.0f, 0.0f};
        shapePaint.setPathEffect(new DashPathEffect(intervals, 0.0f));
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            view.setBackground(shape);
        } else {
            view.setBackgroundDrawable(shape);
        }
    }


    /**
     * Hides the view and shrinks its pixel text size by 0.5 on every layout pass until it fits on
     * one line or is down to 1px, then shows it and removes the listener so later layouts leave
     * the size alone. For example, a 20px text that wraps is retried at 19.5, 19.0 and so on.
     */
    private static void shrinkTextToFit(final TextView tv, final float size) {
        tv.setVisibility(View.INVISIBLE);
        ViewTreeObserver vto = tv.getViewTreeObserver();

        vto.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            // The size is kept in the listener, so each layout pass continues from the last
            // reduced value instead of the starting one.
            private float textSize = size;

            @Override
            public void onGlobalLayout() {
                // Both a wrapped line and a size above 1 px are needed to shrink again, so the
                // loop always ends.
                if (tv.getLineCount() > 1 && textSize > 1f) {
                    textSize -= 0.5f;
                    tv.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize);
                } else {
                    tv.setVisibility(View.VISIBLE);
                    // Before Jelly Bean the removal method has its older name.
                    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
                        tv.getViewTreeObserver().removeGlobalOnLayoutListener(this);
                    } else {
                        tv.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                    }
                }
            }
        });
    }

    public static void setStyledText(TextView textView, Spanned text, int fontColor, float textSize) {
        try {
            textView.setText(text);
            textView.setTextColor(fontColor);
            // Sizes here are in raw pixels, since callers have already scaled them from dims[2].
            textView.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize);
        } catch (Exception ex) {
            Insider.Instance.putException(ex);
        }
    }

    public static void setTextStyle(TextView textView, String text, int fontColor, float textSize, int style) {
        try {
            textView.setText(text);
            textView.setTextColor(fontColor);
            textView.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize);
            // A null typeface with a style keeps the default font family and applies only the
            // style, such as bold.
            textView.setTypeface(null, style);
        } catch (Exception ex) {
            Insider.Instance.putException(ex);
        }
    }

    public static void addLeadContent(
            View activeDialog,
            Activity activity,
            InAppMessageData pushMessage, int[] dims) {
        try {
            int layoutWidth = 0;
            int layoutHeight = 0;
            int sideMargin = 0;
            int type = pushMessage.getInt("type");

            // Type 1 keeps this 10% side margin; types 0 and 2 replace it with 5% further down.
            sideMargin = (int) (dims[0] * (10F) / (100F));

            LayoutInflater inflater = LayoutInflater.from(activity);
            LinearLayout leadLayout = null;

            switch (type) {
                case 0:
                case 2:
                    // Types 0 and 2 size the input field at 60% of dims[0] by 25% of dims[1]; type
                    // 1 uses 80% by 15%.
                    layoutWidth = (int) (dims[0] * (60F) / (100F));
                    layoutHeight = (int) (dims[1] * (25F) / (100F));
                    leadLayout = (LinearLayout) inflater.inflate(R.layout.ins_lay_xcv_bot_top, null);
                    break;
                case 1:
                    layoutWidth = (int) (dims[0] * (80F) / (100F));
                    layoutHeight = (int) (dims[1] * (15F) / (100F));
                    leadLayout = (LinearLayout) inflater.inflate(R.layout.ins_lay_xcv_lead, null);
                    break;
            }
            if (null != leadLayout) {
                InAppMessageData.LeadConfig lead = pushMessage.getLeadConfig();
                // Terms are read only to choose type 1's top margin.
                InAppMessageData.TermsConfig terms = pushMessage.getTermsConfig();
                EditText leadET = leadLayout.findViewById(R.id.insider_lead_content);

                leadET.setHint(lead.getHint());
                leadET.setHintTextColor(Color.parseColor("#cccccc"));
                // The input gets a light grey border that is not dashed.
                applyBorder(leadET, "#d3d3d3", false);
                LinearLayout contentLayout = activeDialog.findViewById(
                        R.id.contentLayout);
                // Added before its params are read, so the inflated layout has LinearLayout params
                // to change.
                contentLayout.addView(leadLayout);

                LinearLayout.LayoutParams llp = (LinearLayout.LayoutParams) leadET.getLayoutParams();
                llp.height = layoutHeight;
                llp.width = layoutWidth;
                // Only left padding is set, 4% of dims[0], so typed text starts inside the border
                // and the other sides have none.
                int padding = (int) (dims[0] * (4F) / (100F));
                leadET.setLayoutParams(llp);
                leadET.setPadding(padding, 0, 0, 0);
                // Input type 2 switches the field to a phone-number keyboard; every other value
                // keeps the layout's input type.
                if (lead.getInputType() == 2) {
                    leadET.setInputType(InputType.TYPE_CLASS_PHONE);
                }

                LinearLayout.LayoutParams leadParams = (LinearLayout.LayoutParams) leadLayout.getLayoutParams();

                int topBottomMargin = 0;
                switch (type) {
                    case 0:
                    case 2:
                        // The 1% top and bottom margin is also taken from dims[0], not dims[1].
                        topBottomMargin = (int) (dims[0] * (1F) / (100F));
                        sideMargin = (int) (dims[0] * (5F) / (100F));
                        leadParams.setMargins(sideMargin, topBottomMargin, sideMargin, topBottomMargin);
                        break;
                    case 1:
                        leadParams = (LinearLayout.LayoutParams) leadLayout.getLayoutParams();
                        leadParams.width = layoutWidth;
                        leadLayout.setLayoutParams(leadParams);
                        // With no terms config above the field, the top margin is the full side
                        // margin; otherwise it is half. With dims[0] = 1000 that is 100 or 50 px.
                        leadParams.setMargins(sideMargin, terms == null ? sideMargin : sideMargin / 2, sideMargin, 0);
                        break;
                }
                leadLayout.setLayoutParams(leadParams);
            }
        } catch (Exception ex) {
            Insider.Instance.putException(ex);
        }
    }

    public static void addButtons(View activeDialog, Activity activity, InAppMessageData pushMessage, int[] dims, final ButtonClickListener buttonClickListener) {
        try {

            int buttonsHeight = 0;
            int buttonWidth = 0;
            // The shared 4% spacing between buttons; with dims[0] = 1000 it is 40 px.
            int marginSize = (int) (dims[0] * (4F) / (100F));
            buttonsHeight = (int) (dims[1] * (9F) / (100F));
            boolean addMargin = false;

            LayoutInflater inflater = LayoutInflater.from(activity);
            // The button layout selects single (0), stacked (1) or adjacent (2); any other value
            // builds no buttons.
            int buttonsLayoutType = pushMessage.getInt("buttonLayout");
            int inAppType = pushMessage.getInt("inappType");
            int pushType = pushMessage.getInt("type");
            LinearLayout buttonsLayout = null;
            switch (buttonsLayoutType) {
                case 0:
                    // For in-app types 2 and 3 shown as type 0 or 2, the buttons are not inflated.
                    // They are the existing children of the coupon layout (in-app type 3) or the
                    // lead layout (in-app type 2) already in the dialog.
                    if (inAppType == 2 || inAppType == 3) {
                        switch (pushType) {
                            case 0:
                            case 2:
                                buttonWidth = (int) (dims[0] * (30F) / (100F));
                                LinearLayout contentLayout = activeDialog.findViewById(
                                        inAppType == 3 ? R.id.insider_coupon_layout : R.id.insider_lead_layout);
                                buttonsLayout = contentLayout;
                                break;
                            case 1:
                                // Type 1 coupon or lead messages use a single button 60% wide and
                                // 15% of dims[1] tall.
                                buttonsHeight = (int) (dims[1] * (15F) / (100F));
                                buttonWidth = (int) (dims[0] * (60F) / (100F));
                                buttonsLayout = (LinearLayout) inflater.inflate(R.layout.ins_but_xcv_single, null);
                                addMargin = true;
                                break;
                        }
                    } else {
                        // Every other single-button message gets a button 92% of dims[0] wide.
                        buttonWidth = (int) (dims[0] * (92F) / (100F));
                        buttonsLayout = (LinearLayout) inflater.inflate(R.layout.ins_but_xcv_single, null);
                    }
                    break;

                case 1:
                    buttonWidth = (int) (dims[0] * (92F) / (100F));
                    buttonsLayout = (LinearLayout) inflater.inflate(R.layout.ins_but_xcv_stacked, null);
                    addMargin = true;
                    break;
                case 2:
                    buttonWidth = (int) (dims[0] * (44F) / (100F));
                    buttonsLayout = (LinearLayout) inflater.inflate(R.layout.ins_but_xcv_adjacent, null);
                    addMargin = true;
                    break;
            }
            if (buttonsLayout != null) {
                for (InAppMessageData.ButtonData buttonData : pushMessage.getButtons()) {
                    int buttonType = buttonData.getPosition();
                    // Positions 2 and 4, and banner types, use the second child of the layout
                    int buttonIndex = 0;
                    // Positions 2 and 4, and message types 0 and 2, take child 1; everything else
                    // takes child 0. For example, position 1 in a type 1 message fills the first
                    // button.
                    if (buttonType == 2 || buttonType == 4 || pushType == 2 || pushType == 0) {
                        buttonIndex = 1;
                    }
                    float txtHeight = dims[2] * buttonData.getTextSize() / (100F);
                    Button button = (Button) buttonsLayout.getChildAt(buttonIndex);
                    button.setText(buttonData.getText());
                    button.setTextColor(Color.parseColor(buttonData.getTextColor()));

                    // A text size of 0 leaves the size set in the layout file.
                    if (txtHeight > 0) {
                        button.setTextSize(TypedValue.COMPLEX_UNIT_PX, txtHeight);
                    }
                    // Button data is stored in tags so the shared click handler reads it from the
                    // clicked view instead of holding the loop variable.
                    button.setTag(R.id.button_position, buttonType);
                    button.setTag(R.id.action, buttonData.getAction());
                    button.setTag(R.id.action_helper, buttonData.getActionHelper());
                    button.setTag(R.id.button_event, buttonData.getEvent());
                    button.setTag(R.id.button_attribute, buttonData.getAttributes());
                    button.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(final View view) {
                            // The event and attribute updates run 800 ms after the click, so they
                            // come after handleAction below has been called.
                            view.getHandler().postDelayed(
                                    new Runnable() {
                                        public void run() {
                                            try {
                                                final String buttonEventName = (String) view.getTag(R.id.button_event);
                                                if (buttonEventName != null && buttonEventName.length() > 0) {
                                                    Insider.Instance.tagEvent((String) view.getTag(R.id.button_event));
                                                }

                                                final Object buttonAttr = view.getTag(R.id.button_attribute);
                                                if (buttonAttr != null) {
                                                    // The attribute tag is cast to ConcurrentHashMap;
                                                    // any other map type throws and is caught below, so
                                                    // no attributes are set.
                                                    Map<String, String> concurrentMap = (ConcurrentHashMap) buttonAttr;
                                                    for (String key : concurrentMap.keySet()) {
                                                        Insider.Instance.setCustomAttributeWithString(key, concurrentMap.get(key));
                                                    }
                                                }
                                            } catch (Exception e) {
                                                Insider.Instance.putException(e);
                                            }
                                        }
                                    }, 800
                            );
                            // Called at once with the position, action and helper saved in the
                            // tags.
                            buttonClickListener.handleAction((Integer) view.getTag(R.id.button_position), (Integer) view.getTag(R.id.action), (String) view.getTag(R.id.action_helper));
                        }
                    });
                    // The corner radius is scaled by dims[2], the same base used for text sizes.
                    InAppViewBuilder.applyCornerBackground(dims[2], button, buttonData.getBackgroundColor(), buttonData.getCornerRadius());

                    // Buttons reused from the coupon or lead layout keep their layout params, so
                    // only their width is set.
                    if ((inAppType == 2 || inAppType == 3) && (pushType == 2 || pushType == 0)) {
                        button.setWidth(buttonWidth);
                    } else {
                        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(buttonWidth, buttonsHeight);
                        // With spacing on, position 2 has no top margin and position 4 has no left
                        // margin, so adjacent buttons do not double the gap between them. Other
                        // buttons get margins on all sides unless the in-app type is 2.
                        if (addMargin && buttonType == 2) {
                            params.setMargins(marginSize, 0, marginSize, marginSize);
                        } else if (addMargin && buttonType == 4) {
                            params.setMargins(0, marginSize, marginSize, marginSize);
                        } else if (inAppType != 2) {
                            params.setMargins(marginSize, marginSize, marginSize, marginSize);
                        }
                        button.setLayoutParams(params);
                    }
                }
                int pushLayoutStyle = pushMessage.getInt("layoutStyle");
                // Layout style 4 pins the buttons to the bottom of the dialog's RelativeLayout
                // button container. This branch is checked first and applies to every type.
                if (pushLayoutStyle == 4) {
                    RelativeLayout contentLayout = activeDialog.findViewById(
                            R.id.buttonContainer);
                    contentLayout.addView(buttonsLayout);
                    RelativeLayout.LayoutParams rllp = (RelativeLayout.LayoutParams) buttonsLayout.getLayoutParams();
                    rllp.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
                    buttonsLayout.setLayoutParams(rllp);
                } else if ((inAppType == 2 || inAppType == 3) && pushType == 1) {
                    LinearLayout contentLayout = activeDialog.findViewById(
                            R.id.contentLayout);
                    contentLayout.addView(buttonsLayout);
                    int topMargin = marginSize;
                    // Coupon messages (in-app type 3) get twice the top gap that lead messages do.
                    if (inAppType == 3) {
                        topMargin = marginSize * 2;
                    }

                    LinearLayout.LayoutParams llp = (LinearLayout.LayoutParams) buttonsLayout.getLayoutParams();
                    llp.topMargin = topMargin;
                    llp.height = buttonsHeight;
                    // The button row spans all of dims[0], with the buttons inside it sized as
                    // above.
                    llp.width = dims[0];
                    buttonsLayout.setLayoutParams(llp);
                } else if (pushType != 2 && pushType != 0) {
                    LinearLayout parentOfInapp = activeDialog.findViewById(
                            R.id.parentOfInapp);
                    parentOfInapp.addView(buttonsLayout);
                }
            }
        } catch (Exception ex) {
            Insider.Instance.putException(ex);
        }
    }

    public static boolean removeTermsView(Activity activity) {
        if (activity != null) {
            ViewGroup decorView = (ViewGroup) activity.getWindow().getDecorView();
            if (decorView != null) {
                // Searches the whole window's view tree, not just the dialog, for the terms view.
                FrameLayout termsViewLayout = decorView.findViewById(R.id.termsViewLayout);
                if (termsViewLayout != null) {
                    decorView.removeView(termsViewLayout);
                    // True only when a terms view was found and removed; false for a null activity
                    // or when there is nothing to remove.
                    return true;
                }
            }
        }
        return false;
    }
}
