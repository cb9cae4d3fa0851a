/*
 * Fetches a JSON manifest from the update server over HTTPS, checks it against the installed
 * package, and returns a user-facing message with an optional download link. fetch opens one
 * connection, reads a body capped at LIMIT bytes, parses and validates the manifest, then compares
 * its versionCode with the installed one. Every failure collapses into one generic message, and
 * the connection is closed in finally.
 */
package local.tabletusbdisplay;

import android.content.pm.PackageInfo;
import android.net.Uri;
import android.os.Build;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import javax.net.ssl.HttpsURLConnection;

import org.json.JSONObject;

final class UpdateCheck {
    private static final String SITE = System.getProperty("update.site", "https://updates.example");
    /**
     * Upper bound in bytes on the manifest body; reading fails once the accumulated size would
     * exceed it.
     */
    private static final int LIMIT = 8192;

    static final class Response {
        final String message;
        final Uri download;

        Response(String message, Uri download) {
            this.message = message;
            this.download = download;
        }
    }

    static Response fetch(PackageInfo info) {
        HttpsURLConnection connection = null;
        try {
            connection = (HttpsURLConnection) new URL(SITE + "/latest.json").openConnection();
            // Redirects are not followed, so a 3xx response reaches the non-200 error branch.
            connection.setInstanceFollowRedirects(false);
            connection.setUseCaches(false);
            connection.setConnectTimeout(8000);
            connection.setReadTimeout(8000);
            int status = connection.getResponseCode();
            if (status == 404) return new Response("На сервере пока нет опубликованных версий.", null);
            if (status != 200) throw new IOException("Unexpected HTTP status");
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            try (InputStream in = connection.getInputStream()) {
                byte[] buffer = new byte[1024]; int read;
                while ((read = in.read(buffer)) != -1) {
                    // Checked before writing, so a body of exactly 8192 bytes passes and 8193 is
                    // rejected.
                    if (out.size() + read > LIMIT) throw new IOException("Manifest too large");
                    out.write(buffer, 0, read);
                }
            }
            JSONObject manifest = new JSONObject(new String(out.toByteArray(), StandardCharsets.UTF_8));
            long latest = manifest.getLong("versionCode");
            String name = manifest.getString("versionName");
            // Expected path is rebuilt from versionCode, e.g. 42 gives
            // /releases/42/DisplayNearby-42.apk, and the manifest's path must equal it exactly.
            String path = "/releases/" + latest + "/DisplayNearby-" + latest + ".apk";
            // Reject manifests for another package, with malformed versions, paths, hashes or sizes
            if (!info.packageName.equals(manifest.getString("packageName")) || latest < 1 || latest > Integer.MAX_VALUE
                    || !name.matches("[0-9]{1,5}\\.[0-9]{1,5}\\.[0-9]{1,5}") || !path.equals(manifest.getString("path"))
                    || !manifest.getString("sha256").matches("[a-fA-F0-9]{64}")
                    || manifest.getLong("size") < 1 || manifest.getLong("size") > 200L * 1024 * 1024) throw new IOException("Invalid update metadata");
            // getLongVersionCode exists from API 28; older devices use the int versionCode.
            long installed = Build.VERSION.SDK_INT >= Build.VERSION_CODES.P ? info.getLongVersionCode() : info.versionCode;
            // Only a strictly newer versionCode yields a link; an equal one reports no update.
            if (latest > installed) return new Response("Доступна версия " + name + ". Загрузка откроется в браузере.", Uri.parse(SITE + path));
            return new Response("Обновлений нет. Установлена версия " + info.versionName + ".", null);
        } catch (Exception ignored) {
            return new Response("Не удалось проверить обновления. Проверьте интернет и повторите попытку.", null);
        } finally {
            if (connection != null) connection.disconnect();
        }
    }

}
