/*
 * Wraps a JSON HTTP API for the app's cartable: password or SMS sign-in, session check, user
 * loading, paged item lists, item details and workflow triggers. Every call goes through
 * requestJson and requestRaw, which add the common headers, a bearer token on authenticated calls
 * and, on POST, PUT and DELETE, a CSRF token read from the process-wide cookie store. The token
 * field is loaded from SecureTokenStore at construction and replaced on sign-in, and the signed-in
 * user is cached as JSON in private preferences. Sign-in calls first fetch the CSRF cookie
 * anonymously, and clearSession drops the token, the cached user and all cookies.
 */
package ir.ixrovel.cartable;

import android.content.Context;
import android.content.SharedPreferences;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.CookieHandler;
import java.net.CookieManager;
import java.net.CookiePolicy;
import java.net.HttpCookie;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public final class ApiClient {
    public static final String BASE_URL = "http://c.cartable.example:5010";

    /**
     * Used both as the requested page size and to judge whether more pages exist.
     */
    private static final int PAGE_SIZE = 20;
    private static final String PROFILE_PREFS = "cartable_profile";
    private static final String USER_JSON = "user_json";
    /**
     * Static, so every ApiClient instance shares one cookie jar; with a null store CookieManager
     * keeps cookies in memory, and ACCEPT_ALL keeps the CSRF cookie that getCsrfToken looks for.
     */
    private static final CookieManager COOKIES =
            new CookieManager(null, CookiePolicy.ACCEPT_ALL);

    static {
        try {
            // As the system default handler, HttpURLConnection stores and sends cookies through
            // COOKIES; an exception here is swallowed.
            CookieHandler.setDefault(COOKIES);
        } catch (Exception ignored) {
        }
    }

    /**
     * statusCode is the HTTP status, 401 when no token is held, or 0 when a response arrived but
     * lacked the expected data.
     */
    public static final class ApiException extends Exception {
        public final int statusCode;

        public ApiException(int statusCode, String message) {
            super(message);
            this.statusCode = statusCode;
        }
    }

    /**
     * One page from listCartable; total is -1 when the response meta gives no count.
     */
    public static final class ListResult {
        public final List<CartableItem> items;
        public final boolean hasMore;
        public final long total;

        private ListResult(List<CartableItem> items, boolean hasMore, long total) {
            this.items = items;
            this.hasMore = hasMore;
            this.total = total;
        }
    }

    /**
     * body is the empty string when the connection offered no stream.
     */
    private static final class Response {
        public final int code;
        public final String body;

        private Response(int code, String body) {
            this.code = code;
            this.body = body;
        }
    }

    private final Context context;
    private final SharedPreferences profilePrefs;
    /**
     * Null or empty means signed out; authenticated requests then throw before opening a
     * connection.
     */
    private String token;

    public ApiClient(Context context) {
        this.context = context.getApplicationContext();
        profilePrefs = this.context.getSharedPreferences(PROFILE_PREFS, Context.MODE_PRIVATE);
        // Restores a token saved by an earlier sign-in so the session survives restarts.
        token = SecureTokenStore.getToken(this.context);
    }

    public String getToken() {
        return token;
    }

    /**
     * Changes only the in-memory token; SecureTokenStore is not updated.
     */
    public void setToken(String value) {
        token = value;
    }

    /**
     * Returns null both when nothing is cached and when the stored text no longer parses.
     */
    public User getCachedUser() {
        String text = profilePrefs.getString(USER_JSON, null);
        if (text == null) return null;
        try {
            return User.fromJson(new JSONObject(text));
        } catch (Exception ignored) {
            return null;
        }
    }

    public User signIn(String account, String password) throws IOException, ApiException {
        // The anonymous GET lets the cookie store receive the CSRF cookie, which requestRaw then
        // attaches to this POST.
        fetchCsrfAnonymous();
        JSONObject body = new JSONObject();
        try {
            body.put("account", account);
            body.put("password", password);
        } catch (Exception ignored) {
            // Literal JSON construction cannot fail.
        }
        // The request is unauthenticated because no token exists yet; "basic" travels in the
        // X-Authenticator header.
        return consumeSignIn(requestJson("POST", "/api/auth:signIn", body, false, "basic"));
    }

    public void requestSmsCode(String uuid) throws IOException, ApiException {
        fetchCsrfAnonymous();
        JSONObject body = new JSONObject();
        try {
            body.put("action", "auth:signIn");
            body.put("verifier", "sms_login");
            body.put("uuid", uuid);
        } catch (Exception ignored) {
            // Literal JSON construction cannot fail.
        }
        // Only success matters here: the response body is discarded and a non-2xx status throws.
        requestJson("POST", "/api/smsOTP:publicCreate", body, false, null);
    }

    public User signInWithSms(String uuid, String code) throws IOException, ApiException {
        fetchCsrfAnonymous();
        JSONObject body = new JSONObject();
        try {
            body.put("uuid", uuid);
            body.put("code", code);
        } catch (Exception ignored) {
            // Literal JSON construction cannot fail.
        }
        return consumeSignIn(requestJson("POST", "/api/auth:signIn", body, false, "sms"));
    }

    /**
     * The token is stored in the field and in SecureTokenStore before loadUser runs, because
     * loadUser sends an authenticated request that needs it.
     */
    private User consumeSignIn(JSONObject json) throws IOException, ApiException {
        JSONObject data = json.optJSONObject("data");
        if (data == null) throw new ApiException(0, "پاسخ سرور معتبر نیست.");
        token = data.optString("token", "");
        if (token.isEmpty()) throw new ApiException(0, "توکن ورود دریافت نشد.");
        SecureTokenStore.saveToken(context, token);
        User user = User.fromJson(data.optJSONObject("user"));
        saveUser(user);
        // A user without roles is fetched again with roles appended; on failure the sign-in user,
        // already cached, is returned.
        if (user.roles.isEmpty() && user.id != null && !user.id.isEmpty()) {
            try {
                user = loadUser(user.id);
            } catch (Exception ignored) {
                // Keep the user returned by sign-in when loading roles fails.
            }
        }
        return user;
    }

    public User checkAuth() throws IOException, ApiException {
        JSONObject json = requestJson("GET", "/api/auth:check", null, true, null);
        JSONObject data = json.optJSONObject("data");
        if (data == null) throw new ApiException(0, "کاربر دریافت نشد.");
        JSONObject user = data.optJSONObject("user");
        // The user may be nested under data.user or be data itself.
        User parsed = User.fromJson(user != null ? user : data);
        if (parsed.id.isEmpty()) throw new ApiException(0, "کاربر دریافت نشد.");
        // Same role fallback as sign-in, but the user is cached only after the fallback, whichever
        // version wins.
        if (parsed.roles.isEmpty()) {
            try {
                parsed = loadUser(parsed.id);
            } catch (Exception ignored) {
                // Keep the user without roles when loading them fails.
            }
        }
        saveUser(parsed);
        return parsed;
    }

    public User loadUser(String id) throws IOException, ApiException {
        String path = "/api/users:get?filterByTk=" + encode(id) + "&appends[]=roles";
        JSONObject data = requestJson("GET", path, null, true, null).optJSONObject("data");
        if (data == null) throw new ApiException(0, "اطلاعات کاربر دریافت نشد.");
        User user = User.fromJson(data);
        // Keeps the requested id when the response omits it, so the cached user stays
        // identifiable.
        if (user.id.isEmpty()) user.id = id;
        saveUser(user);
        return user;
    }

    public ListResult listCartable(int page) throws IOException, ApiException {
        // The filter parameter is an encoded empty JSON object.
        String path = "/api/c_sv:list?pageSize=" + PAGE_SIZE + "&page=" + page
                + "&appends[]=project&appends[]=assignee&filter=" + encode("{}");
        JSONObject json = requestJson("GET", path, null, true, null);
        JSONArray data = json.optJSONArray("data");
        if (data == null) throw new ApiException(0, "فهرست کارتابل دریافت نشد.");
        List<CartableItem> items = new ArrayList<>();
        for (int i = 0; i < data.length(); i++) {
            JSONObject object = data.optJSONObject(i);
            if (object != null) items.add(CartableItem.fromJson(object));
        }
        JSONObject meta = json.optJSONObject("meta");
        // Prefers meta.total, falls back to meta.count, and uses -1 when neither or no meta
        // exists.
        long total = meta != null ? meta.optLong("total", meta.optLong("count", -1)) : -1;
        // With a total, page 2 of 45 gives 40 < 45, so more; page 3 gives 60 < 45, so none.
        // Without one, a full page of 20 implies more. The long cast keeps the product from
        // overflowing int.
        boolean hasMore = total >= 0 ? page * (long) PAGE_SIZE < total : data.length() == PAGE_SIZE;
        return new ListResult(items, hasMore, total);
    }

    public CartableItem getDetail(String itemId) throws IOException, ApiException {
        String path = "/api/c_sv:get?filterByTk=" + encode(itemId)
                + "&appends[]=project_name&appends[]=project&appends[]=assignee&appends[]=User"
                + "&appends[]=items&appends[]=user_signature&appends[]=sig_site"
                + "&appends[]=sig_manager&appends[]=sig_accounting&appends[]=sig_technical"
                + "&appends[]=sig_management&appends[]=sig_finance";
        JSONObject data = requestJson("GET", path, null, true, null).optJSONObject("data");
        if (data == null) throw new ApiException(0, "جزئیات صورت\u200cوضعیت دریافت نشد.");
        return CartableItem.fromJson(data);
    }

    public void trigger(String itemId, String workflow, String password)
            throws IOException, ApiException {
        // The trigger is a POST, so a CSRF cookie is obtained first if none is held.
        ensureCsrf();
        JSONObject body = new JSONObject();
        try {
            body.put("password", password);
        } catch (Exception ignored) {
            // Literal JSON construction cannot fail.
        }
        String path = "/api/c_sv:trigger?filterByTk=" + encode(itemId)
                + "&triggerWorkflows=" + encode(workflow);
        // The response body is not used; errors surface as ApiException.
        requestJson("POST", path, body, true, null);
    }

    public void clearSession() {
        token = null;
        SecureTokenStore.clear(context);
        profilePrefs.edit().remove(USER_JSON).apply();
        // Removing every cookie also drops the CSRF cookie, so the next POST fetches a fresh one.
        COOKIES.getCookieStore().removeAll();
    }

    private void saveUser(User user) {
        if (user == null) return;
        profilePrefs.edit().putString(USER_JSON, user.toJson().toString()).apply();
    }

    private void ensureCsrf() {
        // First tries the authenticated check, which can set the cookie, and ignores its errors,
        // including the 401 thrown when no token is held; only if still missing does it fall back
        // to the anonymous fetch.
        if (getCsrfToken() != null) return;
        try {
            requestRaw("GET", "/api/auth:check", null, true, null);
        } catch (Exception ignored) {
        }
        if (getCsrfToken() == null) fetchCsrfAnonymous();
    }

    private void fetchCsrfAnonymous() {
        try {
            requestRaw("GET", "/api/", null, false, null);
        } catch (Exception ignored) {
            // Only the CookieManager needs to receive nb_csrf_token.
        }
    }

    private String getCsrfToken() {
        for (HttpCookie cookie : COOKIES.getCookieStore().getCookies()) {
            // Matched by name prefix; the first matching cookie wins.
            if (cookie.getName().startsWith("nb_csrf_token_")) return cookie.getValue();
        }
        return null;
    }

    private JSONObject requestJson(
            String method,
            String path,
            JSONObject body,
            boolean authenticated,
            String credentialType
    ) throws IOException, ApiException {
        Response response = requestRaw(method, path, body, authenticated, credentialType);
        // An empty body becomes an empty object, so callers find no data and throw their own
        // message.
        if (response.body.trim().isEmpty()) return new JSONObject();
        try {
            return new JSONObject(response.body);
        } catch (Exception ignored) {
            // A 2xx body that is not JSON is reported with its real status code.
            throw new ApiException(response.code, "پاسخ سرور معتبر نیست.");
        }
    }

    private Response requestRaw(
            String method,
            String path,
            JSONObject body,
            boolean authenticated,
            String credentialType
    ) throws IOException, ApiException {
        // Checked before any connection is opened.
        if (authenticated && (token == null || token.isEmpty())) {
            throw new ApiException(401, "نشست کاربر معتبر نیست.");
        }
        HttpURLConnection connection =
                (HttpURLConnection) new URL(BASE_URL + path).openConnection();
        connection.setConnectTimeout(20000);
        connection.setReadTimeout(30000);
        connection.setRequestMethod(method);
        // Redirects are not followed, so a 3xx fails the 2xx check below.
        connection.setInstanceFollowRedirects(false);
        connection.setUseCaches(false);
        connection.setRequestProperty("Accept", "application/json");
        connection.setRequestProperty("Accept-Language", "fa-IR");
        connection.setRequestProperty("X-Requested-With", "XMLHttpRequest");
        connection.setRequestProperty("User-Agent", "CartableAndroid/1.0");
        connection.setRequestProperty("X-Role", "main");
        connection.setRequestProperty("Connection", "close");
        if (authenticated) {
            connection.setRequestProperty("Authorization", "Bearer " + token);
        }
        // An explicit credential type wins; otherwise authenticated calls send "auth" and
        // anonymous ones send no X-Authenticator.
        if (credentialType != null) {
            connection.setRequestProperty("X-Authenticator", credentialType);
        } else if (authenticated) {
            connection.setRequestProperty("X-Authenticator", "auth");
        }
        // The CSRF header is added only for state-changing methods, and omitted when no cookie is
        // held.
        if ("POST".equals(method) || "PUT".equals(method) || "DELETE".equals(method)) {
            String csrf = getCsrfToken();
            if (csrf != null && !csrf.isEmpty()) {
                connection.setRequestProperty("X-CSRF-Token", csrf);
            }
        }
        try {
            if (body != null) {
                connection.setDoOutput(true);
                connection.setRequestProperty(
                        "Content-Type",
                        "application/json; charset=utf-8"
                );
                byte[] bytes = body.toString().getBytes(StandardCharsets.UTF_8);
                // The byte count is known, so the body streams with a fixed Content-Length.
                connection.setFixedLengthStreamingMode(bytes.length);
                OutputStream output = connection.getOutputStream();
                output.write(bytes);
                output.close();
            }
            int code = connection.getResponseCode();
            // For 4xx and 5xx HttpURLConnection exposes the body only through getErrorStream;
            // getInputStream would throw.
            String responseBody = read(code >= 400
                    ? connection.getErrorStream()
                    : connection.getInputStream());
            // Any non-2xx status, including 1xx and 3xx, becomes an ApiException carrying the
            // server's message where one is found.
            if (code < 200 || code >= 300) {
                throw new ApiException(code, errorMessage(code, responseBody));
            }
            return new Response(code, responseBody);
        } finally {
            // Runs on success and on every exception, so each connection is released.
            connection.disconnect();
        }
    }

    static String read(InputStream stream) throws IOException {
        // A null stream, which getErrorStream can return, reads as an empty string.
        if (stream == null) return "";
        ByteArrayOutputStream buffer = new ByteArrayOutputStream();
        byte[] temp = new byte[8192];
        int count;
        while ((count = stream.read(temp)) != -1) buffer.write(temp, 0, count);
        stream.close();
        return new String(buffer.toByteArray(), StandardCharsets.UTF_8);
    }

    /**
     * Tries in order the first entry of errors (its message if an object, else its text), then a
     * top-level message, then the trimmed body cut to 300 characters. For example
     * {"errors":[{"message":"x"}]} yields x, while an HTML page at status 502 yields the generic
     * message with 502.
     */
    private static String errorMessage(int status, String body) {
        if (body == null || body.trim().isEmpty()) return "خطای سرور (" + status + ")";
        try {
            JSONObject json = new JSONObject(body);
            JSONArray errors = json.optJSONArray("errors");
            if (errors != null && errors.length() > 0) {
                Object first = errors.opt(0);
                if (first instanceof JSONObject) {
                    String message = ((JSONObject) first).optString("message", "");
                    if (!message.isEmpty()) return message;
                } else if (first != null && first != JSONObject.NULL) {
                    return String.valueOf(first);
                }
            }
            String message = json.optString("message", "");
            if (!message.isEmpty()) return message;
        } catch (Exception ignored) {
            // Non-JSON error pages are handled below.
        }
        // Also reached when the JSON parsed but held no usable message.
        String text = body.trim();
        if (text.length() > 300) text = text.substring(0, 300);
        return text.startsWith("<") ? "خطای سرور (" + status + ")" : text;
    }

    private static String encode(String value) {
        try {
            // Null is encoded as empty; "{}" becomes %7B%7D.
            return URLEncoder.encode(value == null ? "" : value, "UTF-8");
        } catch (Exception ignored) {
            return "";
        }
    }
}
