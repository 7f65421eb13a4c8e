package ir.ixrovel.cartable;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.net.Uri;

import java.net.HttpURLConnection;
import java.net.URL;

import org.json.JSONObject;

/**
 * Asks the server for the latest release at launch and offers it when it is newer than the
 * installed one; any failure leaves the app as it is.
 */
public final class UpdateManager {
    private UpdateManager() {
    }

    public static void check(Activity activity) {
        new Thread(() -> {
            try {
                JSONObject release = new JSONObject(fetch(ApiClient.BASE_URL + "/update.json"));
                long installed = activity.getPackageManager().getPackageInfo(activity.getPackageName(), 0).versionCode;
                if (release.getLong("versionCode") <= installed) return;
                String name = release.optString("versionName", "");
                String url = release.getString("url");
                activity.runOnUiThread(() -> show(activity, name, url));
            } catch (Exception ignored) {
                // No answer or a bad answer: the app goes on without offering an update.
            }
        }).start();
    }

    private static void show(Activity activity, String name, String url) {
        if (activity.isFinishing()) return;
        new AlertDialog.Builder(activity).setTitle("نسخهٔ تازه").setMessage("نسخهٔ " + Ui.persianDigits(name) + " برنامه آماده است. به‌روزرسانی می‌کنید؟").setNegativeButton("بعداً", null).setPositiveButton("به‌روزرسانی", (d, w) -> activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)))).show();
    }

    private static String fetch(String address) throws Exception {
        HttpURLConnection connection = (HttpURLConnection) new URL(address).openConnection();
        connection.setConnectTimeout(10000);
        connection.setReadTimeout(10000);
        try {
            return ApiClient.read(connection.getInputStream());
        } finally {
            connection.disconnect();
        }
    }
}
