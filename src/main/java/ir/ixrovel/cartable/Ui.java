package ir.ixrovel.cartable;

import static android.view.ViewGroup.LayoutParams.MATCH_PARENT;
import static android.view.ViewGroup.LayoutParams.WRAP_CONTENT;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.icu.util.Calendar;
import android.icu.util.ULocale;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.time.Instant;
import java.util.Locale;

/**
 * Small view helpers shared by the screens, which are built in code. No font file ships with the
 * app, so regular and bold are the system typefaces.
 */
public final class Ui {
    private Ui() {
    }

    public static int dp(Context context, float value) {
        return Math.round(value * context.getResources().getDisplayMetrics().density);
    }

    public static Typeface regular(Context context) {
        return Typeface.DEFAULT;
    }

    public static Typeface bold(Context context) {
        return Typeface.DEFAULT_BOLD;
    }

    public static TextView text(Context context, String value, float size, int color, boolean bold) {
        TextView view = new TextView(context);
        view.setText(value);
        view.setTextSize(size);
        view.setTextColor(color);
        view.setTypeface(bold ? bold(context) : regular(context));
        return view;
    }

    /**
     * A filled button with white text; Color.TRANSPARENT leaves it unfilled, as on the dark list
     * header. A disabled button turns to the muted colour.
     */
    public static Button button(Context context, String value, int color) {
        Button button = new Button(context);
        button.setText(value);
        button.setAllCaps(false);
        button.setTextSize(15);
        button.setTextColor(Color.WHITE);
        button.setTypeface(bold(context));
        GradientDrawable background = rounded(color, 10, context);
        if (color != Color.TRANSPARENT) {
            int[][] states = {{-android.R.attr.state_enabled}, {}};
            background.setColor(new ColorStateList(states, new int[]{context.getColor(R.color.muted), color}));
        }
        button.setBackground(background);
        button.setStateListAnimator(null);
        return button;
    }

    public static LinearLayout.LayoutParams params(int width, int height) {
        return new LinearLayout.LayoutParams(width, height);
    }

    public static LinearLayout.LayoutParams matchWidth() {
        return params(MATCH_PARENT, WRAP_CONTENT);
    }

    /** Sets the regular or bold typeface on every TextView under view, keeping each one's weight. */
    public static void applyFont(View view) {
        if (view instanceof TextView) {
            TextView text = (TextView) view;
            boolean bold = text.getTypeface() != null && text.getTypeface().isBold();
            text.setTypeface(bold ? bold(view.getContext()) : regular(view.getContext()));
        } else if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) applyFont(group.getChildAt(i));
        }
    }

    public static GradientDrawable rounded(int color, int radius, Context context) {
        GradientDrawable drawable = new GradientDrawable();
        drawable.setColor(color);
        drawable.setCornerRadius(dp(context, radius));
        return drawable;
    }

    public static GradientDrawable outlined(int color, int stroke, int radius, Context context) {
        GradientDrawable drawable = rounded(color, radius, context);
        drawable.setStroke(dp(context, stroke), context.getColor(R.color.muted) & 0x66ffffff);
        return drawable;
    }

    public static String persianDigits(String value) {
        if (value == null) return "";
        StringBuilder out = new StringBuilder(value.length());
        for (int i = 0; i < value.length(); i++) {
            char ch = value.charAt(i);
            out.append(ch >= '0' && ch <= '9' ? (char) ('۰' + (ch - '0')) : ch);
        }
        return out.toString();
    }

    /** An ISO timestamp as a short Jalali date, such as ۱۴۰۵/۰۵/۱۰; empty input gives "". */
    public static String date(String iso) {
        if (iso == null || iso.isEmpty()) return "";
        try {
            Calendar calendar = Calendar.getInstance(new ULocale("fa_IR@calendar=persian"));
            calendar.setTimeInMillis(Instant.parse(iso).toEpochMilli());
            return persianDigits(String.format(Locale.US, "%d/%02d/%02d", calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH) + 1, calendar.get(Calendar.DAY_OF_MONTH)));
        } catch (Exception ignored) {
            return persianDigits(iso);
        }
    }

    public static int statusColor(Context context, String status) {
        if ("approved".equals(status)) return 0xFF2E7D32;
        if ("rejected".equals(status)) return context.getColor(R.color.danger);
        if ("returned".equals(status)) return 0xFFEF6C00;
        if ("in_review".equals(status)) return context.getColor(R.color.primary);
        return context.getColor(R.color.muted);
    }
}
