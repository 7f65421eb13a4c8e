package ir.ixrovel.cartable;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Keeps the sign-in token in a private SharedPreferences file of its own, apart from the cached
 * profile.
 */
public final class SecureTokenStore {
    private static final String PREFS = "cartable_session";
    private static final String TOKEN = "token";

    private SecureTokenStore() {
    }

    public static String getToken(Context context) {
        return prefs(context).getString(TOKEN, null);
    }

    public static void saveToken(Context context, String token) {
        prefs(context).edit().putString(TOKEN, token).apply();
    }

    public static void clear(Context context) {
        prefs(context).edit().remove(TOKEN).apply();
    }

    private static SharedPreferences prefs(Context context) {
        return context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }
}
