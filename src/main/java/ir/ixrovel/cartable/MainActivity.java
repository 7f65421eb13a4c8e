/*
 * Hosts both the sign-in screen and the paged cartable list in one activity, replacing the whole
 * content view whenever it switches between them. Login offers a password form and an SMS form;
 * either path ends in onSignedIn, which builds the list screen and fetches page one. Every network
 * call goes through runTask, which runs it on a single background thread and posts the success or
 * error callback back to the main thread. The paging fields, the items list and the view fields
 * are only touched on the main thread. A 401 from any list or auth call clears the session and
 * returns to the login screen.
 */
package ir.ixrovel.cartable;

import static android.view.ViewGroup.LayoutParams.MATCH_PARENT;
import static android.view.ViewGroup.LayoutParams.WRAP_CONTENT;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.InputType;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public final class MainActivity extends Activity {
    /**
     * Callback pair for runTask; both are always invoked on the main looper, so they may touch
     * views directly.
     */
    interface Success<T> { void onSuccess(T value); }
    interface Error { void onError(Throwable error); }

    /**
     * Backing list for CartableAdapter, shared by paging, logout and session expiry, which all
     * clear it before rebuilding.
     */
    private final List<CartableItem> items = new ArrayList<>();
    /**
     * A single worker thread means background calls run one at a time in submission order, never
     * concurrently.
     */
    private final ExecutorService executor = Executors.newSingleThreadExecutor();
    private final Handler mainHandler = new Handler(Looper.getMainLooper());

    private ApiClient api;
    private CartableAdapter adapter;
    private ListView listView;
    private TextView emptyText;
    private ProgressBar listProgress;
    private Button loadMoreButton;
    private Button loginButton;
    private EditText accountInput;
    private EditText passwordInput;
    private EditText phoneInput;
    private EditText codeInput;
    private Button sendCodeButton;
    private Button smsLoginButton;
    private TextView smsStatus;
    private LinearLayout passwordForm;
    private LinearLayout smsForm;
    private TextView tabPassword;
    private TextView tabSms;
    private TextView loginError;
    private ProgressBar loginProgress;
    private User currentUser;

    /**
     * Last page successfully loaded; loadNextPage asks for page + 1.
     */
    private int page;
    private boolean hasMore;
    /**
     * True while a list request is in flight; loadPage refuses to start a second one and the
     * footer shows a spinner.
     */
    private boolean loading;
    private boolean smsMode;
    /**
     * Seconds left before the send-code button re-enables; setLoginLoading reads it so finishing a
     * request does not re-enable the button mid-cooldown.
     */
    private int resendRemaining;
    /**
     * Pending cooldown callback, kept so cancelResendCooldown can remove it from mainHandler.
     */
    private Runnable resendTick;

    @Override protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        api = new ApiClient(this);
        currentUser = api.getCachedUser();
        // A missing or empty stored token means no session, so the login screen is shown without
        // any message.
        if (api.getToken() == null || api.getToken().isEmpty()) {
            showLogin(null);
        } else {
            showCartable();
            // A cached user with no roles is treated like no user: the profile is refetched before
            // loading so DetailActivity later receives real roles.
            if (currentUser == null || currentUser.roles.isEmpty()) restoreUserAndLoad();
            else loadFirstPage();
        }
        UpdateManager.check(this);
    }

    @Override protected void onDestroy() {
        // Removes the pending one-second tick so the handler does not keep calling into a
        // destroyed activity; shutdownNow also interrupts any running request.
        cancelResendCooldown();
        executor.shutdownNow();
        super.onDestroy();
    }

    /**
     * Rebuilds the entire login view tree on every call, replacing all form field references, and
     * resets the user, cooldown and tab to the password form; a null or empty message leaves the
     * error line hidden.
     */
    private void showLogin(String message) {
        currentUser = null;
        cancelResendCooldown();
        smsMode = false;
        ScrollView scroll = new ScrollView(this); scroll.setFillViewport(true); scroll.setBackgroundColor(getColor(R.color.background));
        LinearLayout page = new LinearLayout(this); page.setOrientation(LinearLayout.VERTICAL); page.setGravity(Gravity.CENTER_HORIZONTAL); page.setPadding(dp(24), dp(40), dp(24), dp(24));
        // The page fills the scroll view, and setFillViewport lets it stretch when the form is
        // shorter than the screen.
        scroll.addView(page, new FrameLayout.LayoutParams(MATCH_PARENT, MATCH_PARENT));
        ImageView logo = new ImageView(this); logo.setImageResource(R.drawable.ic_launcher); page.addView(logo, Ui.params(dp(84), dp(84)));
        TextView title = Ui.text(this, getString(R.string.login_title), 25, getColor(R.color.text), true); title.setGravity(Gravity.CENTER); title.setPadding(0,dp(18),0,dp(6)); page.addView(title);
        TextView subtitle = Ui.text(this, getString(R.string.login_subtitle), 14, getColor(R.color.muted), false); subtitle.setGravity(Gravity.CENTER); page.addView(subtitle);

        LinearLayout tabs = new LinearLayout(this); tabs.setOrientation(LinearLayout.HORIZONTAL);
        LinearLayout.LayoutParams tabsParams = Ui.matchWidth(); tabsParams.topMargin = dp(24);
        page.addView(tabs, tabsParams);
        tabPassword = loginTab(getString(R.string.login_tab_password));
        tabSms = loginTab(getString(R.string.login_tab_sms));
        // Width 0 with weight 1 makes the two tabs split the row equally, separated by the 6dp
        // margins on each side.
        LinearLayout.LayoutParams tabPassParams = new LinearLayout.LayoutParams(0, dp(44), 1);
        tabPassParams.setMarginEnd(dp(6));
        tabs.addView(tabPassword, tabPassParams);
        LinearLayout.LayoutParams tabSmsParams = new LinearLayout.LayoutParams(0, dp(44), 1);
        tabSmsParams.setMarginStart(dp(6));
        tabs.addView(tabSms, tabSmsParams);
        tabPassword.setOnClickListener(view -> switchLoginMode(false));
        tabSms.setOnClickListener(view -> switchLoginMode(true));

        passwordForm = new LinearLayout(this); passwordForm.setOrientation(LinearLayout.VERTICAL);
        accountInput = input(getString(R.string.username), InputType.TYPE_CLASS_TEXT); accountInput.setSingleLine(true); accountInput.setImeOptions(EditorInfo.IME_ACTION_NEXT);
        LinearLayout.LayoutParams accountParams = Ui.matchWidth(); accountParams.topMargin = dp(16);
        passwordForm.addView(accountInput, accountParams);
        passwordInput = input(getString(R.string.password), InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD); passwordInput.setSingleLine(true); passwordInput.setImeOptions(EditorInfo.IME_ACTION_DONE);
        LinearLayout.LayoutParams passwordParams = Ui.matchWidth(); passwordParams.topMargin = dp(12);
        passwordForm.addView(passwordInput, passwordParams);
        // Pressing Done on the keyboard in the password field submits the same way as the button.
        passwordInput.setOnEditorActionListener((view, action, event) -> { if (action == EditorInfo.IME_ACTION_DONE) { attemptLogin(); return true; } return false; });
        loginButton = Ui.button(this, getString(R.string.login), getColor(R.color.primary));
        LinearLayout.LayoutParams loginParams = Ui.matchWidth(); loginParams.topMargin = dp(20); loginParams.height = dp(50);
        passwordForm.addView(loginButton, loginParams);
        loginButton.setOnClickListener(view -> attemptLogin());
        page.addView(passwordForm, Ui.matchWidth());

        smsForm = new LinearLayout(this); smsForm.setOrientation(LinearLayout.VERTICAL);
        phoneInput = input(getString(R.string.phone), InputType.TYPE_CLASS_PHONE); phoneInput.setSingleLine(true); phoneInput.setImeOptions(EditorInfo.IME_ACTION_NEXT);
        LinearLayout.LayoutParams phoneParams = Ui.matchWidth(); phoneParams.topMargin = dp(16);
        smsForm.addView(phoneInput, phoneParams);
        sendCodeButton = secondaryButton(getString(R.string.send_code));
        LinearLayout.LayoutParams sendCodeParams = Ui.matchWidth(); sendCodeParams.topMargin = dp(12); sendCodeParams.height = dp(44);
        smsForm.addView(sendCodeButton, sendCodeParams);
        sendCodeButton.setOnClickListener(view -> sendSmsCode());
        smsStatus = Ui.text(this, "", 12, getColor(R.color.send), false);
        smsStatus.setPadding(0, dp(8), 0, 0);
        smsStatus.setVisibility(View.GONE);
        smsForm.addView(smsStatus);
        codeInput = input(getString(R.string.sms_code), InputType.TYPE_CLASS_NUMBER); codeInput.setSingleLine(true); codeInput.setImeOptions(EditorInfo.IME_ACTION_DONE);
        LinearLayout.LayoutParams codeParams = Ui.matchWidth(); codeParams.topMargin = dp(12);
        smsForm.addView(codeInput, codeParams);
        codeInput.setOnEditorActionListener((view, action, event) -> { if (action == EditorInfo.IME_ACTION_DONE) { attemptSmsLogin(); return true; } return false; });
        smsLoginButton = Ui.button(this, getString(R.string.login), getColor(R.color.primary));
        LinearLayout.LayoutParams smsLoginParams = Ui.matchWidth(); smsLoginParams.topMargin = dp(12); smsLoginParams.height = dp(50);
        smsForm.addView(smsLoginButton, smsLoginParams);
        smsLoginButton.setOnClickListener(view -> attemptSmsLogin());
        // The SMS form starts hidden; switchLoginMode toggles the two forms and updateTabs
        // restyles the tabs to match smsMode.
        smsForm.setVisibility(View.GONE);
        page.addView(smsForm, Ui.matchWidth());

        loginError = Ui.text(this, message == null ? "" : message, 13, getColor(R.color.danger), false); loginError.setPadding(0, dp(12), 0, 0);
        loginError.setVisibility(message == null || message.isEmpty() ? View.GONE : View.VISIBLE);
        page.addView(loginError);
        loginProgress = new ProgressBar(this);
        LinearLayout.LayoutParams progressParams = Ui.matchWidth(); progressParams.topMargin = dp(16);
        page.addView(loginProgress, progressParams); loginProgress.setVisibility(View.GONE);
        updateTabs();
        // Ui.applyFont runs after the tree is built so it reaches every child view.
        setContentView(scroll); Ui.applyFont(scroll);
    }

    private TextView loginTab(String text) {
        TextView tab = Ui.text(this, text, 14, getColor(R.color.muted), true);
        tab.setGravity(Gravity.CENTER);
        return tab;
    }

    private Button secondaryButton(String text) {
        Button button = new Button(this);
        button.setText(text);
        button.setAllCaps(false);
        button.setTextSize(14);
        button.setTypeface(Ui.bold(this));
        button.setTextColor(getColor(R.color.primary));
        button.setBackground(Ui.outlined(getColor(R.color.card), 1, 10, this));
        button.setStateListAnimator(null);
        return button;
    }

    /**
     * Also hides any earlier error so a message from one form does not linger on the other.
     */
    private void switchLoginMode(boolean sms) {
        smsMode = sms;
        if (passwordForm != null) passwordForm.setVisibility(sms ? View.GONE : View.VISIBLE);
        if (smsForm != null) smsForm.setVisibility(sms ? View.VISIBLE : View.GONE);
        if (loginError != null) loginError.setVisibility(View.GONE);
        updateTabs();
    }

    private void updateTabs() {
        styleTab(tabPassword, !smsMode);
        styleTab(tabSms, smsMode);
    }

    private void styleTab(TextView tab, boolean active) {
        if (tab == null) return;
        // The active tab gets white text on a filled primary background; the inactive one uses
        // muted text on an outlined card background.
        tab.setTextColor(active ? Color.WHITE : getColor(R.color.muted));
        tab.setBackground(active
                ? Ui.rounded(getColor(R.color.primary), 10, this)
                : Ui.outlined(getColor(R.color.card), 1, 10, this));
    }

    private int dp(float value) {
        return Ui.dp(this, value);
    }

    private EditText input(String hint, int type) {
        EditText edit = new EditText(this); edit.setHint(hint); edit.setInputType(type); edit.setTextSize(15); edit.setTextColor(getColor(R.color.text)); edit.setHintTextColor(getColor(R.color.muted)); edit.setTypeface(Ui.regular(this)); edit.setPadding(dp(14), dp(12), dp(14), dp(12)); edit.setBackgroundResource(R.drawable.bg_input); edit.setSingleLine(true); return edit;
    }

    private void attemptLogin() {
        // The account name is trimmed but the password is taken exactly as typed.
        String account = accountInput.getText().toString().trim(); String password = passwordInput.getText().toString();
        if (account.isEmpty() || password.isEmpty()) { showLoginError("نام کاربری و گذرواژه را وارد کنید."); return; }
        // The password field is cleared before the request is sent, so a failed attempt requires
        // typing it again.
        passwordInput.setText(""); setLoginLoading(true);
        // A 401 is mapped to a fixed wrong-credentials message; any other failure shows the
        // exception message, and a null message hides the error line.
        runTask(() -> api.signIn(account, password), user -> onSignedIn(user), error -> { setLoginLoading(false); showLoginError(error instanceof ApiClient.ApiException && ((ApiClient.ApiException)error).statusCode == 401 ? "نام کاربری یا گذرواژه صحیح نیست." : error.getMessage()); });
    }

    private void sendSmsCode() {
        // For example "+98 912 345 6789" normalizes to "09123456789", which passes the check of 09
        // followed by exactly nine digits.
        String phone = normalizePhone(phoneInput.getText().toString());
        if (!phone.matches("09\\d{9}")) { showLoginError("شماره موبایل معتبر نیست."); return; }
        // Writes the normalized number back into the field, so the user sees exactly what was
        // sent.
        phoneInput.setText(phone);
        setLoginLoading(true);
        // The task returns the phone only so the success callback has a value; the callback itself
        // uses the captured phone.
        runTask(() -> { api.requestSmsCode(phone); return phone; }, requestedPhone -> {
            setLoginLoading(false);
            smsStatus.setText("کد تأیید به "+Ui.persianDigits(phone)+" ارسال شد.");
            smsStatus.setVisibility(View.VISIBLE);
            // The cooldown starts only after the server accepts the request; a failed send leaves
            // the button available.
            startResendCooldown();
            codeInput.requestFocus();
        }, error -> {
            setLoginLoading(false);
            if (error instanceof ApiClient.ApiException) {
                int code = ((ApiClient.ApiException) error).statusCode;
                // 400 and 422 are reported as an invalid or unregistered number, 429 as too many
                // requests; every other failure falls through to the generic message.
                if (code == 400 || code == 422) {
                    showLoginError("شماره موبایل معتبر نیست یا در سامانه ثبت نشده است.");
                    return;
                }
                if (code == 429) {
                    showLoginError("تعداد درخواست‌ها زیاد است؛ کمی بعد دوباره تلاش کنید.");
                    return;
                }
            }
            showLoginError(error.getMessage() == null ? "ارسال کد ناموفق بود." : error.getMessage());
        });
    }

    private void attemptSmsLogin() {
        String phone = normalizePhone(phoneInput.getText().toString());
        // Persian or Arabic-Indic digits typed in the code field are converted to ASCII before the
        // length check.
        String code = normalizeDigits(codeInput.getText().toString()).trim();
        if (!phone.matches("09\\d{9}")) { showLoginError("شماره موبایل معتبر نیست."); return; }
        // Only a lower bound of four characters is checked here; the server decides whether the
        // code is correct.
        if (code.length() < 4) { showLoginError("کد پیامکی را وارد کنید."); return; }
        setLoginLoading(true);
        runTask(() -> api.signInWithSms(phone, code), this::onSignedIn, error -> {
            setLoginLoading(false);
            if (error instanceof ApiClient.ApiException) {
                int status = ((ApiClient.ApiException) error).statusCode;
                // 400, 401 and 403 are all shown as a wrong or expired code rather than as an
                // expired session.
                if (status == 400 || status == 401 || status == 403) {
                    showLoginError("کد پیامکی صحیح نیست یا منقضی شده است.");
                    return;
                }
            }
            showLoginError(error.getMessage() == null ? "ورود ناموفق بود." : error.getMessage());
        });
    }

    private void onSignedIn(User user) {
        // Paging state is reset before showCartable, so the list view and adapter exist by the
        // time loadFirstPage notifies them.
        currentUser = user; items.clear(); page = 1; hasMore = false; setLoginLoading(false); showCartable(); loadFirstPage();
    }

    private void showLoginError(String message) {
        if (loginError == null) return;
        loginError.setText(message == null ? "" : message);
        loginError.setVisibility(message == null || message.isEmpty() ? View.GONE : View.VISIBLE);
    }

    /**
     * Maps the Extended Arabic-Indic range ۰ to ۹ and the Arabic-Indic range ٠ to ٩ onto 0 to 9 by
     * offset, so '۵' becomes '5'; every other character is kept, and null gives an empty string.
     */
    private static String normalizeDigits(String value) {
        if (value == null) return "";
        StringBuilder out = new StringBuilder(value.length());
        for (int i = 0; i < value.length(); i++) {
            char ch = value.charAt(i);
            if (ch >= '۰' && ch <= '۹') ch = (char) ('0' + (ch - '۰'));
            else if (ch >= '٠' && ch <= '٩') ch = (char) ('0' + (ch - '٠'));
            out.append(ch);
        }
        return out.toString();
    }

    private static String normalizePhone(String value) {
        // After keeping only ASCII digits, three prefixes are rewritten to a leading 0:
        // "00989123456789" drops 0098 to give "09123456789", a 12-digit "989123456789" drops 98,
        // and a 10-digit "9123456789" gains a 0.
        String phone = normalizeDigits(value).replaceAll("[^0-9]", "");
        if (phone.startsWith("0098")) phone = "0" + phone.substring(4);
        else if (phone.startsWith("98") && phone.length() == 12) phone = "0" + phone.substring(2);
        else if (phone.length() == 10 && phone.startsWith("9")) phone = "0" + phone;
        return phone;
    }

    private void startResendCooldown() {
        // Sixty ticks: the label counts 60 down to 1, one second apart, and the tick after 1
        // re-enables the button.
        resendRemaining = 60;
        updateResendLabel();
    }

    private void updateResendLabel() {
        // Cleared first because this run is the callback that was pending; it is set again below
        // only if another tick is scheduled.
        resendTick = null;
        // A null button means the login screen was never built, so the countdown simply stops.
        if (sendCodeButton == null) return;
        if (resendRemaining <= 0) {
            sendCodeButton.setEnabled(true);
            sendCodeButton.setText(getString(R.string.send_code));
            return;
        }
        sendCodeButton.setEnabled(false);
        sendCodeButton.setText(getString(R.string.resend_code) + " ("+Ui.persianDigits(String.valueOf(resendRemaining))+")");
        // Decremented after display, so remaining 1 is shown and the following tick sees 0 and
        // restores the send label.
        resendRemaining--;
        resendTick = this::updateResendLabel;
        mainHandler.postDelayed(resendTick, 1_000);
    }

    private void cancelResendCooldown() {
        if (resendTick != null) {
            mainHandler.removeCallbacks(resendTick);
            resendTick = null;
        }
        // Zeroing the counter also lets setLoginLoading enable the send button on a freshly built
        // login screen.
        resendRemaining = 0;
    }

    /**
     * Disables every login input on both forms while a request runs, and shows the progress bar;
     * null checks allow it to run whichever fields exist.
     */
    private void setLoginLoading(boolean value) {
        if (loginButton != null) loginButton.setEnabled(!value);
        if (accountInput != null) accountInput.setEnabled(!value);
        if (passwordInput != null) passwordInput.setEnabled(!value);
        if (smsLoginButton != null) smsLoginButton.setEnabled(!value);
        if (phoneInput != null) phoneInput.setEnabled(!value);
        if (codeInput != null) codeInput.setEnabled(!value);
        // The send-code button stays disabled while loading or while the cooldown has seconds
        // left.
        if (sendCodeButton != null) sendCodeButton.setEnabled(!value && resendRemaining <= 0);
        if (loginProgress != null) loginProgress.setVisibility(value ? View.VISIBLE : View.GONE);
    }

    private void restoreUserAndLoad() {
        // Only a 401 from checkAuth is rethrown and ends the session; any other failure falls back
        // to the cached user so the list still loads offline, and the error callback repeats that
        // same split for errors that escape the task.
        runTask(() -> { try { return api.checkAuth(); } catch (ApiClient.ApiException e) { if (e.statusCode == 401) throw e; return api.getCachedUser(); } catch (Exception e) { return api.getCachedUser(); } }, user -> { currentUser = user; loadFirstPage(); }, error -> { if (error instanceof ApiClient.ApiException && ((ApiClient.ApiException) error).statusCode == 401) sessionExpired(); else { currentUser = api.getCachedUser(); loadFirstPage(); } });
    }

    private void showCartable() {
        // Rebuilds the list screen from scratch, replacing listView, adapter, emptyText and the
        // footer views that paging updates.
        LinearLayout root = new LinearLayout(this); root.setOrientation(LinearLayout.VERTICAL); root.setBackgroundColor(getColor(R.color.background));
        LinearLayout header = new LinearLayout(this); header.setOrientation(LinearLayout.VERTICAL); header.setBackgroundColor(getColor(R.color.primary_dark)); header.setPadding(dp(18), dp(16), dp(18), dp(16));
        LinearLayout row = new LinearLayout(this); row.setGravity(Gravity.CENTER_VERTICAL);
        row.addView(Ui.text(this, getString(R.string.cartable_title), 22, Color.WHITE, true), new LinearLayout.LayoutParams(0, WRAP_CONTENT, 1));
        Button refresh = Ui.button(this, getString(R.string.refresh), Color.TRANSPARENT); refresh.setTextSize(12); refresh.setMinWidth(0); refresh.setMinHeight(0); refresh.setPadding(dp(8),0,dp(8),0); refresh.setOnClickListener(v -> loadFirstPage()); row.addView(refresh, Ui.params(WRAP_CONTENT, dp(40)));
        Button logout = Ui.button(this, getString(R.string.logout), Color.TRANSPARENT); logout.setTextSize(12); logout.setMinWidth(0); logout.setMinHeight(0); logout.setPadding(dp(8),0,dp(8),0); logout.setOnClickListener(v -> confirmLogout()); row.addView(logout, Ui.params(WRAP_CONTENT, dp(40)));
        header.addView(row);
        // The user name line is read from currentUser only when the screen is built.
        if (currentUser != null) { TextView user = Ui.text(this, currentUser.displayName(), 13, Color.parseColor("#DCEBFF"), false); user.setPadding(0,dp(4),0,0); header.addView(user); }
        root.addView(header);
        // Height 0 with weight 1 lets the list area take whatever height the header and footer
        // leave.
        FrameLayout center = new FrameLayout(this); root.addView(center, new LinearLayout.LayoutParams(MATCH_PARENT, 0, 1));
        listView = new ListView(this); listView.setDivider(null); listView.setDividerHeight(0); listView.setPadding(dp(12), dp(12), dp(12), dp(4)); listView.setClipToPadding(false); adapter = new CartableAdapter(); listView.setAdapter(adapter); listView.setOnItemClickListener((parent, view, position, id) -> openDetail(position)); center.addView(listView, new FrameLayout.LayoutParams(MATCH_PARENT, MATCH_PARENT));
        // emptyText overlays the list in the same frame and covers it whenever there are no items.
        emptyText = Ui.text(this, getString(R.string.empty), 15, getColor(R.color.muted), false); emptyText.setGravity(Gravity.CENTER); emptyText.setPadding(dp(28), dp(28), dp(28), dp(28)); emptyText.setVisibility(View.GONE); center.addView(emptyText, new FrameLayout.LayoutParams(MATCH_PARENT, MATCH_PARENT));
        LinearLayout footer = new LinearLayout(this); footer.setGravity(Gravity.CENTER); footer.setPadding(dp(16), dp(8), dp(16), dp(12)); listProgress = new ProgressBar(this); footer.addView(listProgress, Ui.params(dp(28), dp(28))); loadMoreButton = Ui.button(this, getString(R.string.load_more), getColor(R.color.primary)); loadMoreButton.setVisibility(View.GONE); loadMoreButton.setOnClickListener(v -> loadNextPage()); footer.addView(loadMoreButton, Ui.params(MATCH_PARENT, dp(46))); root.addView(footer, Ui.matchWidth());
        // The footer and empty state are synced immediately so the spinner or empty text reflects
        // the current loading flag.
        setContentView(root); Ui.applyFont(root); updateEmptyState(); updateFooter();
    }

    /**
     * Only the positive button clears the stored session and items before returning to an empty
     * login screen; cancel does nothing.
     */
    private void confirmLogout() { new AlertDialog.Builder(this).setTitle("خروج از حساب").setMessage("از حساب کاربری خارج می‌شوید؟").setNegativeButton(getString(R.string.cancel),null).setPositiveButton(getString(R.string.logout), (d,w)->{ api.clearSession(); items.clear(); showLogin(null); }).show(); }

    /**
     * Ignores positions outside the list; passes the record id, the user id (empty string if
     * unknown) and a copy of the roles, and waits for a result under request code 100.
     */
    private void openDetail(int position) { if (position < 0 || position >= items.size()) return; CartableItem item = items.get(position); Intent i=new Intent(this, DetailActivity.class); i.putExtra("record_id", item.id); i.putExtra("user_id", currentUser==null?"":currentUser.id); i.putStringArrayListExtra("roles", currentUser==null?new ArrayList<String>():new ArrayList<>(currentUser.roles)); startActivityForResult(i,100); }

    /**
     * Only RESULT_OK from the detail screen matters: a session_expired flag sends the user to
     * login, otherwise the list is reloaded from page one.
     */
    @Override protected void onActivityResult(int requestCode,int resultCode,Intent data){ super.onActivityResult(requestCode,resultCode,data); if (requestCode==100 && resultCode==Activity.RESULT_OK) { if (data!=null && data.getBooleanExtra("session_expired", false)) sessionExpired(); else loadFirstPage(); } }

    private void loadFirstPage() {
        // Clears the list and notifies the adapter before the request, so the empty state shows
        // the loading text while page one is fetched; ignored while a request is in flight.
        if (loading) return;
        page = 1; hasMore = false; items.clear(); if (adapter != null) adapter.notifyDataSetChanged();
        loadPage(1, false);
    }

    private void loadNextPage() {
        // Ignored while a request is in flight or after the server reported no further pages.
        if (loading || !hasMore) return;
        loadPage(page + 1, true);
    }

    /**
     * append false replaces the items with the page, true adds to them; page advances only on
     * success, so a failed next page can be retried with the same number.
     */
    private void loadPage(int targetPage, boolean append) {
        if (loading) return;
        loading=true; updateFooter(); updateEmptyState();
        // On failure with no items, emptyText shows the error plus a retry hint and becomes
        // clickable to reload page one; with items already shown, the error goes to a toast and
        // the list stays.
        runTask(() -> api.listCartable(targetPage), list -> { if(!append) items.clear(); items.addAll(list.items); hasMore=list.hasMore; page=targetPage; loading=false; adapter.notifyDataSetChanged(); updateFooter(); updateEmptyState(); }, error -> { loading=false; updateFooter(); if (error instanceof ApiClient.ApiException && ((ApiClient.ApiException)error).statusCode==401) { sessionExpired(); return; } if (items.isEmpty()) { emptyText.setText(error.getMessage() + "\n\n" + getString(R.string.retry)); emptyText.setVisibility(View.VISIBLE); emptyText.setOnClickListener(v -> loadFirstPage()); } else Toast.makeText(this, error.getMessage(), Toast.LENGTH_LONG).show(); });
    }

    /**
     * The load-more button appears only when idle and the last page reported more; the spinner
     * replaces it during a request.
     */
    private void updateFooter() { if (listProgress==null || loadMoreButton==null) return; listProgress.setVisibility(loading?View.VISIBLE:View.GONE); loadMoreButton.setVisibility(!loading&&hasMore?View.VISIBLE:View.GONE); }
    /**
     * When empty, the text reads loading or empty according to the flag and its retry click
     * listener is removed, so only the error path leaves it clickable.
     */
    private void updateEmptyState(){ if (emptyText==null) return; boolean empty=items.isEmpty(); emptyText.setVisibility(empty?View.VISIBLE:View.GONE); if(empty){ emptyText.setText(getString(loading?R.string.loading:R.string.empty)); emptyText.setOnClickListener(null);} }
    /**
     * Clears the stored session and list, then shows login with the session-expired message.
     */
    private void sessionExpired(){ api.clearSession(); items.clear(); showLogin(getString(R.string.session_expired)); }
    /**
     * Catches Throwable, not just Exception, so any failure in the task reaches the error callback
     * on the main thread instead of killing the worker.
     */
    private <T> void runTask(Callable<T> task, Success<T> success, Error error) { executor.execute(() -> { try { T result = task.call(); mainHandler.post(() -> success.onSuccess(result)); } catch (Throwable throwable) { mainHandler.post(() -> error.onError(throwable)); } }); }

    /**
     * Reads straight from the activity's items list; callers must call notifyDataSetChanged after
     * every change to it.
     */
    private final class CartableAdapter extends BaseAdapter {
        @Override public int getCount() { return items.size(); }
        @Override public CartableItem getItem(int position) { return items.get(position); }
        /**
         * Uses the position as the id, so ids are not stable across reloads.
         */
        @Override public long getItemId(int position) { return position; }
        /**
         * Builds a new card on every call and ignores convertView, so no view is ever reused.
         */
        @Override public View getView(int position, View convertView, ViewGroup parent) {
            CartableItem item = getItem(position);
            LinearLayout card=new LinearLayout(MainActivity.this); card.setOrientation(LinearLayout.VERTICAL); card.setPadding(dp(14), dp(13), dp(14), dp(13)); card.setBackgroundResource(R.drawable.bg_card);
            LinearLayout row=new LinearLayout(MainActivity.this); row.setGravity(Gravity.CENTER_VERTICAL);
            TextView title=Ui.text(MainActivity.this,item.title,16,getColor(R.color.text),true); row.addView(title,new LinearLayout.LayoutParams(0,-2,1));
            // Masking with 0x18ffffff keeps the status colour's RGB but limits its alpha to at
            // most 0x18, so 0xFF2E7D32 becomes 0x182E7D32, a faint tint of the badge text colour.
            TextView badge=Ui.text(MainActivity.this,item.statusLabel(),11,Ui.statusColor(MainActivity.this,item.status),true); badge.setGravity(Gravity.CENTER); badge.setPadding(dp(9), dp(4), dp(9), dp(4)); badge.setBackground(Ui.rounded(Ui.statusColor(MainActivity.this,item.status) & 0x18ffffff, 8, MainActivity.this)); row.addView(badge); card.addView(row);
            // Empty project, assignee or number fields show a dash instead of a blank.
            TextView project=Ui.text(MainActivity.this,"پروژه: "+(item.projectName.isEmpty()?"—":item.projectName),13,getColor(R.color.muted),false); project.setPadding(0,dp(7),0,0); card.addView(project);
            TextView stage=Ui.text(MainActivity.this,"مرحله: "+item.stageLabel(),13,getColor(R.color.text),false); stage.setPadding(0,dp(4),0,0); card.addView(stage);
            TextView assignee=Ui.text(MainActivity.this,"مسئول: "+(item.assigneeName.isEmpty()?"—":item.assigneeName),12,getColor(R.color.muted),false); assignee.setPadding(0,dp(4),0,0); card.addView(assignee);
            LinearLayout bottom=new LinearLayout(MainActivity.this); bottom.setGravity(Gravity.CENTER_VERTICAL);
            TextView num=Ui.text(MainActivity.this,"شماره: "+(item.svNumber.isEmpty()?"—":Ui.persianDigits(item.svNumber)),11,getColor(R.color.muted),false); bottom.addView(num,new LinearLayout.LayoutParams(0,-2,1)); TextView date=Ui.text(MainActivity.this,Ui.date(item.createdAt),11,getColor(R.color.muted),false); bottom.addView(date); bottom.setPadding(0,dp(8),0,0); card.addView(bottom);
            // Layout params are set on the card itself, giving each card full width and a 10dp gap
            // below it.
            LinearLayout.LayoutParams p=Ui.matchWidth(); p.bottomMargin=dp(10); card.setLayoutParams(p); Ui.applyFont(card); return card;
        }
    }
}
