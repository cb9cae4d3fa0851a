/*
 * Exercises the home page's update check against a local MockWebServer over HTTPS. Each case
 * queues one response, presses the check button and waits for the expected status text. The
 * server's address goes into the update.site system property, and HttpsURLConnection's default
 * socket factory is set to trust the server's own certificate, so each check makes a real TLS
 * handshake. Manifests are built as JSON strings; the valid ones tie the path and the package to
 * the version code.
 */
package local.tabletusbdisplay;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;

import java.io.IOException;

import javax.net.ssl.HttpsURLConnection;

import mockwebserver3.MockResponse;
import mockwebserver3.MockWebServer;
import okhttp3.tls.HandshakeCertificates;
import okhttp3.tls.HeldCertificate;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.ConscryptMode;

/** A local HTTPS server, trusted like an installed certificate, stands in for the update server. */
// With Robolectric's Conscrypt first among providers, the JVM's HTTPS client fails to start.
@ConscryptMode(ConscryptMode.Mode.OFF)
@RunWith(RobolectricTestRunner.class)
public class UpdateTest {
    /**
     * The text expected for every rejected manifest in manifestBreakingARuleFails.
     */
    private static final String FAILED = "Не удалось проверить обновления. Проверьте интернет и повторите попытку.";
    private static MockWebServer server;

    @BeforeClass
    public static void startServer() throws IOException {
        // A fresh RSA certificate whose subject alternative name matches the host in the URL, so
        // the hostname check passes.
        HeldCertificate localhost = new HeldCertificate.Builder().addSubjectAlternativeName("localhost").rsa2048().build();
        server = new MockWebServer();
        server.useHttps(new HandshakeCertificates.Builder().heldCertificate(localhost).build().sslSocketFactory());
        server.start();
        // This setting is process-wide: every HttpsURLConnection made after it, in any test of
        // this class, uses this trust.
        HttpsURLConnection.setDefaultSSLSocketFactory(new HandshakeCertificates.Builder()
                .addTrustedCertificate(localhost.certificate()).build().sslSocketFactory());
        System.setProperty("update.site", "https://localhost:" + server.getPort());
    }

    /**
     * The size and versionName fields are fixed at 1000 and 1.1.0; only the arguments vary.
     */
    private static String manifest(String packageName, int code, String path, String sha256) {
        return "{\"packageName\":\"" + packageName + "\",\"versionCode\":" + code + ",\"versionName\":\"1.1.0\","
                + "\"path\":\"" + path + "\",\"sha256\":\"" + sha256 + "\",\"size\":1000}";
    }

    private static String valid(int code) {
        // Both the folder and the file name carry the code, and the hash is 64 hex characters.
        return manifest("local.tabletusbdisplay", code, "/releases/" + code + "/DisplayNearby-" + code + ".apk", "ab".repeat(32));
    }

    /** Answers the next request with the body (or 404 for null) and presses the HOME page's button. */
    private static void check(View screen, String body, String expected) {
        // A null body queues a 404, so the missing-manifest case runs through the same path.
        server.enqueue(body == null ? new MockResponse.Builder().code(404).build()
                : new MockResponse.Builder().body(body).build());
        Host.press(screen, "Проверить обновления");
        // The screen is polled, with the looper running, for up to 20 seconds until the expected
        // text shows.
        assertTrue(expected, Host.runUntil(() -> Host.texts(screen).contains(expected), 20_000));
    }

    @Test
    public void missingOrCurrentVersion() {
        View screen = Host.launch(null, null).getWindow().getDecorView();
        check(screen, null, "На сервере пока нет опубликованных версий.");
        // The test expects code 1 to count as the installed version, which is shown as 1.0.0.
        check(screen, valid(1), "Обновлений нет. Установлена версия 1.0.0.");
    }

    @Test
    public void newerVersionOpensDownload() {
        DisplayActivity activity = Host.launch(null, null);
        View screen = activity.getWindow().getDecorView();
        check(screen, valid(2), "Доступна версия 1.1.0. Загрузка откроется в браузере.");
        Host.press(screen, "Скачать обновление");
        Intent view = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        // The link is the server's base URL followed by the manifest's path.
        assertEquals("https://localhost:" + server.getPort() + "/releases/2/DisplayNearby-2.apk", view.getDataString());
        // From here on, Robolectric only starts intents that resolve to an activity. Nothing
        // resolves this one, so the second press must show the can't-open-link text.
        shadowOf(activity.getApplication()).checkActivities(true);
        Host.press(screen, "Скачать обновление");
        assertTrue(Host.texts(screen).contains("Не удалось открыть ссылку. Проверьте, установлен ли браузер."));
    }

    @Test
    public void manifestBreakingARuleFails() {
        View screen = Host.launch(null, null).getWindow().getDecorView();
        check(screen, manifest("other.package", 2, "/releases/2/DisplayNearby-2.apk", "ab".repeat(32)), FAILED);
        // Each case alters one field of valid(2): first the package name, then the path's folder
        // (3 against code 2), then the hash, which is no longer hex.
        check(screen, manifest("local.tabletusbdisplay", 2, "/releases/3/DisplayNearby-2.apk", "ab".repeat(32)), FAILED);
        check(screen, manifest("local.tabletusbdisplay", 2, "/releases/2/DisplayNearby-2.apk", "xy".repeat(32)), FAILED);
        String large = valid(2);
        // Padding with spaces makes the body exactly 8193 characters, one more than 8192, while it
        // stays valid JSON.
        check(screen, large + " ".repeat(8193 - large.length()), FAILED);
    }
}
