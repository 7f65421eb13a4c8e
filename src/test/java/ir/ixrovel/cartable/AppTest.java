package ir.ixrovel.cartable;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import java.util.Arrays;
import java.util.function.BooleanSupplier;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

/** The app's jobs, each run from MainActivity against the server's stand-in. */
@RunWith(RobolectricTestRunner.class)
public class AppTest {
    private final Context context = RuntimeEnvironment.getApplication();

    @Before public void startStandIn() throws Exception {
        StandIn.restart();
    }

    @Test public void passwordSignInShowsFirstPage() {
        Activity main = launch(null, null);
        click(main, Button.class, "ورود");
        assertTrue(shown(main, "نام کاربری و گذرواژه را وارد کنید."));
        type(main, "نام کاربری یا شماره موبایل", "site");
        type(main, "گذرواژه", "wrong");
        click(main, Button.class, "ورود");
        waitFor(() -> shown(main, "نام کاربری یا گذرواژه صحیح نیست."));
        type(main, "گذرواژه", "pass2");
        click(main, Button.class, "ورود");
        waitFor(() -> count(main) == 20);
    }

    @Test public void smsSignInWithTheSentCode() throws Exception {
        Activity main = launch(null, null);
        click(main, TextView.class, "ورود با پیامک");
        type(main, "شماره موبایل", "+98 912 000 0002");
        click(main, Button.class, "ارسال کد");
        waitFor(() -> shown(main, "کد تأیید به ۰۹۱۲۰۰۰۰۰۰۲ ارسال شد."));
        assertEquals("09120000002", find(main, EditText.class, "شماره موبایل").getText().toString());
        Button send = find(main, Button.class, "ارسال دوباره (۶۰)");
        assertFalse(send.isEnabled());
        String code = StandIn.smsCode("09120000002");
        type(main, "کد پیامکی", (code.charAt(0) == '1' ? "2" : "1") + code.substring(1));
        click(main, Button.class, "ورود");
        waitFor(() -> shown(main, "کد پیامکی صحیح نیست یا منقضی شده است."));
        type(main, "کد پیامکی", code);
        click(main, Button.class, "ورود");
        waitFor(() -> count(main) == 20);
    }

    @Test public void storedSessionOpensTheListAndRestoresRoles() throws Exception {
        new ApiClient(context).signIn("site", "pass2");
        context.getSharedPreferences("cartable_profile", Context.MODE_PRIVATE).edit().putString("user_json", "{\"id\":2,\"nickname\":\"علی کارگاه\"}").commit();
        Activity main = launch(null, null);
        waitFor(() -> count(main) == 20);
        assertTrue(shown(main, "علی کارگاه"));
        assertEquals(Arrays.asList("Site_Supervisor"), new ApiClient(context).getCachedUser().roles);
    }

    @Test public void unknownStoredTokenShowsLoginWithSessionExpired() {
        SecureTokenStore.saveToken(context, "not-a-token");
        Activity main = launch(null, null);
        waitFor(() -> shown(main, context.getString(R.string.session_expired)));
        assertNull(SecureTokenStore.getToken(context));
    }

    @Test public void listLoadsMoreAndRefreshes() {
        Activity main = launch("site", "pass2");
        waitFor(() -> count(main) == 20);
        Button more = find(main, Button.class, "بیشتر");
        more.performClick();
        waitFor(() -> count(main) == 24);
        assertEquals(View.GONE, more.getVisibility());
        click(main, Button.class, "بازخوانی");
        waitFor(() -> count(main) == 20 && more.getVisibility() == View.VISIBLE);
        more.performClick();
        click(main, Button.class, "بازخوانی");
        waitFor(() -> count(main) == 24);
    }

    @Test public void openingAStatementShowsItsFields() {
        Activity main = launch("sarparast", "pass1");
        waitFor(() -> count(main) == 20);
        Activity detail = openDetail(main, 3);
        Intent intent = detail.getIntent();
        assertEquals("4", intent.getStringExtra("record_id"));
        assertEquals("1", intent.getStringExtra("user_id"));
        assertEquals(Arrays.asList("sarparast_p"), intent.getStringArrayListExtra("roles"));
        waitFor(() -> shown(detail, "شماره: ۱۴۰۴"));
        for (String line : new String[] {"پروژه: پردیس", "کد پروژه: P-۱۰۱", "مبلغ ناخالص: ۱۳۰۰۰۰۰۰۰", "مبلغ خالص: ۱۱۷۰۰۰۰۰۰", "• بتن‌ریزی — ۴۰ — مترمکعب — ۶۵۰۰۰۰۰۰"}) assertTrue(line, shown(detail, line));
        assertNull("a user that may not act sees no button", find(detail, Button.class, null));
    }

    @Test public void assigneeApprovesAStatement() throws Exception {
        Activity main = launch("acct", "pass3");
        waitFor(() -> count(main) == 20);
        Activity detail = openDetail(main, 3);
        waitFor(() -> find(detail, Button.class, "تأیید حسابداری پروژه") != null);
        approve(detail, "wrong");
        waitFor(() -> shown(detail, "گذرواژه صحیح نیست."));
        assertEquals("accounting_review", new ApiClient(context).getDetail("4").stage);
        approve(detail, "pass3");
        waitFor(detail::isFinishing);
        ShadowActivity shadowDetail = shadowOf(detail);
        assertEquals(Activity.RESULT_OK, shadowDetail.getResultCode());
        shadowOf(main).receiveResult(detail.getIntent(), shadowDetail.getResultCode(), shadowDetail.getResultIntent());
        waitFor(() -> count(main) == 20 && "manager_review".equals(((CartableItem) list(main).getAdapter().getItem(3)).stage));
    }

    @Test public void logoutAsksThenClearsTheSession() {
        Activity main = launch("site", "pass2");
        waitFor(() -> count(main) == 20);
        click(main, Button.class, "خروج");
        dialog("خروج از حساب").getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        assertTrue(find(main, EditText.class, "نام کاربری یا شماره موبایل").isShown());
        assertNull(SecureTokenStore.getToken(context));
    }

    @Test public void launchOffersTheNewerRelease() {
        Activity main = launch(null, null);
        waitFor(() -> dialog("نسخهٔ تازه") != null);
        AlertDialog update = dialog("نسخهٔ تازه");
        assertTrue(shadowOf(update).getMessage().toString().contains("۱.۱"));
        update.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        Intent view = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals("http://c.cartable.example:5010/download/cartable-1.1.apk", view.getDataString());
    }

    /** Signs in through ApiClient first when an account is given, as a stored session. */
    private Activity launch(String account, String password) {
        if (account != null) {
            try {
                new ApiClient(context).signIn(account, password);
            } catch (Exception e) {
                throw new AssertionError(e);
            }
        }
        return Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    private Activity openDetail(Activity main, int position) {
        shadowOf(list(main)).performItemClick(position);
        ShadowActivity.IntentForResult started = shadowOf(main).getNextStartedActivityForResult();
        assertEquals(100, started.requestCode);
        return Robolectric.buildActivity(DetailActivity.class, started.intent).setup().get();
    }

    private void approve(Activity detail, String password) {
        click(detail, Button.class, "تأیید حسابداری پروژه");
        AlertDialog ask = dialog("تأیید حسابداری پروژه");
        ((EditText) shadowOf(ask).getView()).setText(password);
        ask.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
    }

    private static AlertDialog dialog(String title) {
        for (Dialog shown : ShadowDialog.getShownDialogs()) {
            if (shown instanceof AlertDialog && shown.isShowing() && title.contentEquals(shadowOf((AlertDialog) shown).getTitle())) return (AlertDialog) shown;
        }
        return null;
    }

    private static ListView list(Activity activity) {
        return find(activity, ListView.class, null);
    }

    private static int count(Activity activity) {
        ListView list = list(activity);
        return list == null ? -1 : list.getAdapter().getCount();
    }

    private static void type(Activity activity, String hint, String value) {
        find(activity, EditText.class, hint).setText(value);
    }

    private static void click(Activity activity, Class<? extends TextView> type, String text) {
        find(activity, type, text).performClick();
        idle();
    }

    private static boolean shown(Activity activity, String text) {
        TextView view = find(activity, TextView.class, text);
        return view != null && view.isShown();
    }

    /** The first shown view of the type whose text (or, for an EditText, hint) is text; null matches any. */
    private static <T extends View> T find(Activity activity, Class<T> type, String text) {
        return find(activity.getWindow().getDecorView(), type, text);
    }

    private static <T extends View> T find(View view, Class<T> type, String text) {
        if (!view.isShown()) return null;
        if (type.isInstance(view)) {
            TextView textView = view instanceof TextView ? (TextView) view : null;
            CharSequence label = textView instanceof EditText ? textView.getHint() : textView == null ? null : textView.getText();
            if (text == null || (label != null && text.contentEquals(label))) return type.cast(view);
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                T found = find(((ViewGroup) view).getChildAt(i), type, text);
                if (found != null) return found;
            }
        }
        return null;
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Lets the background requests answer, running what they post to the main thread. */
    private static void waitFor(BooleanSupplier condition) {
        for (int i = 0; i < 500 && !condition.getAsBoolean(); i++) {
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
            idle();
        }
        assertTrue(condition.getAsBoolean());
    }
}
