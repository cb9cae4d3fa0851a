/*
 * Runs the app's session against a loopback ServerSocket that plays the PC. connect launches the
 * activity at the socket's port, or sends it a new intent, and then reads the token. The tests
 * then write int records and read the bytes the app sends back. Video starts with a header and one
 * frame record; after that the tests send cursor (-1) and revision (-2, -3) records, dispatch
 * touches to the TextureView, and check the tap (3), scroll (2), first-frame ack (1) and leave (4)
 * messages. Host.runUntil keeps the main looper running in real time while the app's socket work
 * goes on.
 */
package local.tabletusbdisplay;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.RectF;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.TextureView;
import android.view.View;
import android.view.ViewConfiguration;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

/** A ServerSocket in each test plays the PC. */
@RunWith(RobolectricTestRunner.class)
public class SessionTest {
    private static final String TOKEN = "0123456789ABCDEF0123456789ABCDEF0123456789ABCDEF";
    private static final byte[] FRAME = {0, 0, 0, 1, 0x67, 0x42, 0, 0x1f, 0, 0, 0, 1, 0x68, (byte) 0xce, 0, 0, 1, 0x65, 1};

    /**
     * server, in and out are replaced on each connect, so they always belong to the latest
     * accepted socket. activity persists across connects within one test.
     */
    private ServerSocket server;
    private DataInputStream in;
    private DataOutputStream out;
    private DisplayActivity activity;

    /** Launches the app at this PC, accepts it and checks the token it sends. */
    private void connect() throws IOException {
        // Port 0 picks a free port, and backlog 1 on the loopback address keeps it to one local
        // connection. The 10-second timeouts make accept and reads fail the test instead of
        // hanging.
        server = new ServerSocket(0, 1, InetAddress.getLoopbackAddress());
        server.setSoTimeout(10_000);
        if (activity == null) {
            activity = Host.launch(server.getLocalPort(), TOKEN);
        } else {
            // A second connect in the same test goes through onNewIntent. newIntentReplacesSession
            // expects this to close the previous socket.
            activity.onNewIntent(new Intent().putExtra("port", server.getLocalPort()).putExtra("token", TOKEN));
        }
        Socket socket = server.accept();
        socket.setSoTimeout(10_000);
        in = new DataInputStream(socket.getInputStream());
        out = new DataOutputStream(socket.getOutputStream());
        // The token arrives as 48 ASCII bytes with no length prefix.
        byte[] token = new byte[48];
        in.readFully(token);
        assertEquals(TOKEN, new String(token, StandardCharsets.US_ASCII));
    }

    private void send(int... values) throws IOException {
        for (int value : values) out.writeInt(value);
        out.flush();
    }

    /** Header asking for the first-frame ack, then one frame: the menu hides and byte 1 returns. */
    private void startVideo(int width, int height) throws IOException {
        connect();
        // The header is the first-frame signature, width, height and 30 fps. It is followed by the
        // frame record's length and then its bytes.
        send(0x54554434, width, height, 30, FRAME.length);
        out.write(FRAME);
        out.flush();
        View menu = Host.find(activity.getWindow().getDecorView(), DisplayMenu.class);
        // The test waits for the menu to become GONE before reading, and only then expects the ack
        // byte 1.
        assertTrue(Host.runUntil(() -> menu.getVisibility() == View.GONE, 10_000));
        assertEquals(1, in.read());
    }

    private void waitForScreen(String text) {
        assertTrue(text, Host.runUntil(() -> Host.texts(activity.getWindow().getDecorView()).contains(text), 10_000));
    }

    private void touch(int action, long down, float x, float y) {
        TextureView picture = Host.find(activity.getWindow().getDecorView(), TextureView.class);
        // Each event carries the shared down time and the current uptime. The looper is idled so
        // that the app's handlers run before the next event.
        picture.dispatchTouchEvent(MotionEvent.obtain(down, SystemClock.uptimeMillis(), action, x, y, 0));
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void videoShowsThenStreamEndIsReported() throws IOException {
        startVideo(1280, 720);
        // Closing the PC's output gives the app an end of stream, and the test expects the
        // ended-connection text rather than the broken-connection one.
        out.close();
        waitForScreen("Соединение с ПК завершено.");
    }

    @Test
    public void badSignatureOrSizeBreaksConnection() throws IOException {
        connect();
        // An unknown signature, sent with no frame length after it.
        send(0x12345678, 1280, 720, 30);
        waitForScreen("Соединение прервано. Проверьте USB и подключитесь заново на ПК.");
        connect();
        // The second header's signature differs from the first-frame one in its last digit, and
        // its width is 2881. The test expects this to break the connection too.
        send(0x54554433, 2881, 720, 30);
        waitForScreen("Соединение прервано. Проверьте USB и подключитесь заново на ПК.");
    }

    @Test
    public void cursorRecordMovesArrow() throws IOException {
        startVideo(1280, 720);
        send(-1, 640, 360);
        Object cursor = ReflectionHelpers.getField(activity, "cursor");
        // The cursor record is handled asynchronously, so x is polled. Once x is 640, the same
        // record's y must already be 360.
        assertTrue(Host.runUntil(() -> (int) ReflectionHelpers.getField(cursor, "x") == 640, 10_000));
        assertEquals(360, (int) ReflectionHelpers.getField(cursor, "y"));
    }

    @Test
    public void tapsAndScrollsFollowRevisions() throws IOException {
        startVideo(1280, 720);
        // Revision 1 is sent for both records, and the 200 ms wait lets the app read them before
        // any touch.
        send(-2, 1, -3, 1);
        Host.runUntil(() -> false, 200);
        RectF video = ReflectionHelpers.getField(activity, "videoRect");
        // The view's video center maps to 640,360 in the 1280x720 frame, as the tap message below
        // checks.
        float x = video.centerX();
        float y = video.centerY();
        long down = SystemClock.uptimeMillis();
        touch(MotionEvent.ACTION_DOWN, down, x, y);
        touch(MotionEvent.ACTION_UP, down, x, y);
        DataInputStream message = in;
        // A tap message is byte 3 followed by the revision, x and y as ints.
        assertEquals(3, message.read());
        assertArrayEquals(new int[]{1, 640, 360}, new int[]{message.readInt(), message.readInt(), message.readInt()});

        // A quarter of the view's height is 180 frame pixels at a frame height of 720, so the drag
        // ends at y 360 + 180 = 540.
        float step = video.height() / 4;
        down = SystemClock.uptimeMillis();
        touch(MotionEvent.ACTION_DOWN, down, x, y);
        touch(MotionEvent.ACTION_MOVE, down, x, y + step);
        Host.runUntil(() -> false, 100);
        touch(MotionEvent.ACTION_UP, down, x, y + step);
        // A tap after the drag marks the end of its scroll messages, which may merge in the queue.
        touch(MotionEvent.ACTION_DOWN, down, x, y);
        touch(MotionEvent.ACTION_UP, down, x, y);
        Integer gesture = null;
        int type;
        // Each scroll message is byte 2, then revision 1, a gesture id that must stay the same
        // through the drag, the start x and y, and the current y of 540. The loop stops at the
        // first byte that is not a scroll; that byte must be the tap's 3, and the tap's three ints
        // are then skipped.
        while ((type = message.read()) == 2) {
            assertEquals(1, message.readInt());
            int id = message.readInt();
            assertEquals(gesture == null ? id : gesture, id);
            gesture = id;
            assertArrayEquals(new int[]{640, 360, 540}, new int[]{message.readInt(), message.readInt(), message.readInt()});
        }
        assertTrue(gesture != null && type == 3);
        message.skipBytes(12);

        // With revision 2 for both records, the tap and the drag that follow add nothing to the
        // stream.
        send(-2, 2, -3, 2);
        Host.runUntil(() -> false, 200);
        down = SystemClock.uptimeMillis();
        touch(MotionEvent.ACTION_DOWN, down, x, y);
        touch(MotionEvent.ACTION_UP, down, x, y);
        touch(MotionEvent.ACTION_DOWN, down, x, y);
        touch(MotionEvent.ACTION_MOVE, down, x, y + step);
        touch(MotionEvent.ACTION_UP, down, x, y + step);
        // Back during the video leaves: byte 4 is the next thing sent.
        activity.onBackPressed();
        Host.runUntil(() -> false, 200);
        assertEquals(4, message.read());
    }

    @Test
    public void longPressOffersRotateAndMenu() throws IOException {
        startVideo(720, 1280);
        // A 720x1280 stream is taller than it is wide, and the app is expected to request sensor
        // portrait for it.
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT, activity.getRequestedOrientation());
        RectF video = ReflectionHelpers.getField(activity, "videoRect");
        touch(MotionEvent.ACTION_DOWN, SystemClock.uptimeMillis(), video.centerX(), video.centerY());
        // Advancing the looper past the long-press timeout, with no up event sent, fires the long
        // press that shows the rotate option.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ViewConfiguration.getLongPressTimeout() + 50));
        View screen = activity.getWindow().getDecorView();
        assertTrue(Host.texts(screen).contains("Повернуть экран на 90°"));
        Host.press(screen, "Повернуть экран на 90°");
        // Rotating switches the requested orientation to sensor landscape.
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE, activity.getRequestedOrientation());
        Host.press(screen, "В меню");
        Host.runUntil(() -> false, 200);
        // Leaving through the menu button also sends byte 4, and the home page's prompt comes
        // back.
        assertEquals(4, in.read());
        assertTrue(Host.texts(screen).contains("Выберите режим"));
    }

    @Test
    public void newIntentReplacesSession() throws IOException {
        startVideo(1280, 720);
        DataInputStream old = in;
        connect();
        // A read of -1 means end of stream on the old socket: the new intent closed the previous
        // session.
        assertEquals(-1, old.read());
    }
}
