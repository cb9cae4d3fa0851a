/*
 * Shows a video stream received over a local TCP socket as a full-screen picture and sends touch
 * input back over the same socket. A launch intent supplies a port and token, and the TextureView
 * supplies a Surface; startIfReady creates a Session only once both exist, and that Session runs
 * on its own thread. The Session reads a header and then length-prefixed records, feeds H.264
 * frames to a MediaCodec that draws straight onto the Surface, and starts renderer and
 * input-writer threads as needed. Session threads hand UI work back through runOnUiThread and
 * check session == this first, so a replaced session cannot change the screen. CursorLayer draws
 * the remote cursor and the touch point over the picture, and DisplayMenu covers everything while
 * no video is showing.
 */
package local.tabletusbdisplay;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Insets;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.graphics.SurfaceTexture;
import android.media.MediaCodec;
import android.media.MediaFormat;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.Surface;
import android.view.SurfaceView;
import android.view.TextureView;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.WindowInsets;
import android.view.WindowInsetsController;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.window.OnBackInvokedDispatcher;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.EOFException;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.concurrent.LinkedBlockingDeque;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Acts as its own SurfaceTextureListener, so the decoder's output Surface follows the
 * TextureView's lifetime.
 */
public final class DisplayActivity extends Activity implements TextureView.SurfaceTextureListener {
    private static final String TAG = "TabletUsbDisplay";
    /**
     * First int of the stream header; the second value asks for a single byte 1 to be sent back
     * once the first frame is on screen (see render).
     */
    private static final int MAGIC = 0x54554433;
    private static final int MAGIC_FIRST_FRAME = 0x54554434;
    /**
     * Upper bound in bytes on one encoded frame record; also the decoder's max input size and the
     * cap when the read buffer grows.
     */
    private static final int MAX_FRAME = 4 * 1024 * 1024;

    private TextureView picture;
    private CursorLayer cursor;
    private Surface surface;
    private DisplayMenu menu;
    private Session session;
    private int port;
    private String token;
    private LinearLayout controls;
    /**
     * Part of the view, in view pixels, covered by the letterboxed video; empty until both sizes
     * are known, so contains() fails and no gesture starts. It maps touches to video pixels and
     * places the cursor.
     */
    private final RectF videoRect = new RectF();
    private int touchSlop;
    /**
     * Start of the current gesture; tap and scroll coordinates are computed from this point, not
     * from the latest move.
     */
    private float downX;
    private float downY;
    /**
     * tracking is true while a one-finger gesture that began inside videoRect is live; scrolling
     * once it has been accepted as a vertical scroll.
     */
    private boolean tracking;
    private boolean scrolling;
    /**
     * Incremented on every ACTION_DOWN and sent with each scroll message, so queueScroll can tell
     * successive gestures apart.
     */
    private int gestureId;
    private int videoWidth;
    private int videoHeight;
    /**
     * Orientation picked with the rotate button; UNSPECIFIED lets updateVideoGeometry follow the
     * video's shape.
     */
    private int manualOrientation = ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED;
    private final Runnable hideControls = () -> controls.setVisibility(View.GONE);
    /**
     * Posted at ACTION_DOWN for the long-press timeout; if the gesture has not become a scroll by
     * then, it is dropped and the buttons are shown through the long-click listener.
     */
    private final Runnable holdForRotation = () -> {
        if (tracking && !scrolling) {
            cancelSwipe();
            picture.performLongClick();
        }
    };

    @Override
    public void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        FrameLayout root = new FrameLayout(this);
        root.setBackgroundColor(Color.BLACK);
        picture = new TextureView(this);
        picture.setSurfaceTextureListener(this);
        picture.setContentDescription("Изображение с Windows. Удерживайте палец для поворота или выхода в меню.");
        // Distance a finger may move before the gesture counts as a swipe; handleTouch compares
        // the straight-line movement against it.
        touchSlop = ViewConfiguration.get(this).getScaledTouchSlop();
        picture.setOnTouchListener(this::handleTouch);
        // Reached from holdForRotation or from a slow lift in handleTouch; shows both buttons and
        // arms their five-second auto-hide.
        picture.setOnLongClickListener(view -> {
            controls.setVisibility(View.VISIBLE);
            scheduleHideControls();
            return true;
        });
        root.addView(picture, new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT,
                FrameLayout.LayoutParams.MATCH_PARENT,
                Gravity.CENTER));
        // Added after the picture, so it is drawn above the video.
        cursor = new CursorLayer();
        root.addView(cursor, new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT,
                FrameLayout.LayoutParams.MATCH_PARENT,
                Gravity.CENTER));

        controls = new LinearLayout(this);
        controls.setOrientation(LinearLayout.VERTICAL);
        controls.setVisibility(View.GONE);
        Button rotate = new Button(this);
        rotate.setText("Повернуть экран на 90°");
        rotate.setAllCaps(false);
        rotate.setOnClickListener(view -> rotateScreen());
        controls.addView(rotate);
        Button home = new Button(this);
        home.setText("В меню");
        home.setAllCaps(false);
        home.setOnClickListener(view -> goHome());
        controls.addView(home);
        // 16 dp in pixels; at density 2.0 the buttons sit 32 px from the bottom and end edges.
        int margin = Math.round(16 * getResources().getDisplayMetrics().density);
        FrameLayout.LayoutParams controlsLayout = new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.WRAP_CONTENT,
                FrameLayout.LayoutParams.WRAP_CONTENT,
                Gravity.BOTTOM | Gravity.END);
        controlsLayout.setMargins(margin, margin, margin, margin);
        root.addView(controls, controlsLayout);

        // Added last, so it covers the picture and buttons; its home action is goHome.
        menu = new DisplayMenu(this, this::goHome);
        // From API 30 the window draws behind the system bars, so the menu pads itself by the bar
        // and cutout insets while the video underneath stays unpadded.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            menu.setOnApplyWindowInsetsListener((view, insets) -> {
                Insets bars = insets.getInsets(
                        WindowInsets.Type.systemBars() | WindowInsets.Type.displayCutout());
                view.setPadding(bars.left, bars.top, bars.right, bars.bottom);
                return insets;
            });
            getWindow().setDecorFitsSystemWindows(false);
        }
        root.addView(menu, new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT,
                FrameLayout.LayoutParams.MATCH_PARENT));
        setContentView(root);
        // On API 33+ back arrives through this callback instead of onBackPressed; both end in
        // handleBack.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            getOnBackInvokedDispatcher().registerOnBackInvokedCallback(
                    OnBackInvokedDispatcher.PRIORITY_DEFAULT,
                    this::handleBack);
        }
        // An invalid launch with nothing connected goes straight to the menu.
        acceptLaunch(getIntent());
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Storing the new intent lets resetLaunch later strip the extras from the intent that
        // actually started this connection.
        setIntent(intent);
        acceptLaunch(intent);
    }

    /**
     * Accepts a port from 1024 to 65535 and a token of exactly 48 uppercase hex characters. A
     * valid launch closes the old session first, then connects as soon as a surface exists; an
     * invalid one leaves a running session alone and only returns to the menu when nothing is
     * connected or pending.
     */
    private void acceptLaunch(Intent intent) {
        int nextPort = intent.getIntExtra("port", 0);
        String nextToken = intent.getStringExtra("token");
        if (nextPort >= 1_024 && nextPort <= 65_535
                && nextToken != null && nextToken.matches("[A-F0-9]{48}")) {
            cancel();
            // -1 hides the arrow, since onDraw skips negative coordinates.
            cursor.setPosition(-1, -1);
            port = nextPort;
            token = nextToken;
            // The screen stays on from a valid launch until resetLaunch clears the flag.
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
            showStatus("Подключаюсь к ПК…");
            startIfReady();
        } else if (session == null && port == 0) {
            goHome();
        }
    }

    @Override
    public void onBackPressed() {
        handleBack();
    }

    private void handleBack() {
        // Back on the menu's home page leaves the activity; from the video or any other page it
        // returns to the home page.
        if (menu.getVisibility() == View.VISIBLE && menu.page() == DisplayMenu.Page.HOME) {
            finish();
        } else {
            goHome();
        }
    }

    /**
     * Ends the session through leave rather than close, so byte 4 is sent first. Clearing the
     * field before that makes every later callback of the old session fail its session == this
     * check.
     */
    private void goHome() {
        cancelSwipe();
        Session current = session;
        session = null;
        if (current != null) {
            current.leave();
        }
        resetLaunch();
        cursor.setPosition(-1, -1);
        showSystemBars();
        menu.open(DisplayMenu.Page.HOME, null);
    }

    /**
     * With port 0, startIfReady does nothing, and the removed extras keep getIntent() from
     * replaying the old token. Zero video size makes updateAspect and the cursor treat the video
     * as unknown, and orientation goes back to free.
     */
    private void resetLaunch() {
        port = 0;
        token = null;
        getIntent().removeExtra("port");
        getIntent().removeExtra("token");
        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        manualOrientation = ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED;
        videoWidth = 0;
        videoHeight = 0;
        videoRect.setEmpty();
        requestOrientation(manualOrientation);
    }

    @Override
    public void onSurfaceTextureAvailable(SurfaceTexture texture, int width, int height) {
        // The decoder renders into this Surface; if a launch is already waiting, startIfReady
        // connects now.
        surface = new Surface(texture);
        Log.i(TAG, "Display surface created");
        startIfReady();
    }

    @Override
    public void onSurfaceTextureSizeChanged(SurfaceTexture texture, int width, int height) {
        // A new view size changes the letterbox, so videoRect and the transform are rebuilt.
        updateAspect();
    }

    @Override
    public boolean onSurfaceTextureDestroyed(SurfaceTexture texture) {
        Log.i(TAG, "Display surface closed");
        // port and token survive cancel, so when a new surface becomes available startIfReady
        // opens a fresh session with the same launch. Returning true lets the TextureView release
        // the SurfaceTexture.
        cancel();
        surface.release();
        surface = null;
        return true;
    }

    @Override
    public void onSurfaceTextureUpdated(SurfaceTexture texture) {}

    @Override
    public void onConfigurationChanged(Configuration configuration) {
        super.onConfigurationChanged(configuration);
        cancelSwipe();
        // Posted so updateAspect reads the picture's size after layout for the new configuration;
        // full screen is restored only while the video is showing.
        picture.post(this::updateAspect);
        if (menu.getVisibility() == View.GONE) {
            enterFullScreen();
        }
    }

    @Override
    protected void onPause() {
        // A paused activity drops any half-finished gesture and its queued input.
        cancelSwipe();
        super.onPause();
    }

    @Override
    public void onWindowFocusChanged(boolean focused) {
        super.onWindowFocusChanged(focused);
        // Losing focus drops any half-finished gesture and its queued input.
        if (!focused) {
            cancelSwipe();
        }
    }

    @Override
    protected void onDestroy() {
        // Removes a pending auto-hide so it cannot run after teardown.
        controls.removeCallbacks(hideControls);
        cancel();
        super.onDestroy();
    }

    private void showStatus(String message) {
        // Shows the menu's USB page with the message, with system bars visible and the buttons
        // hidden.
        cancelSwipe();
        showSystemBars();
        menu.open(DisplayMenu.Page.USB, message);
    }

    private void showSystemBars() {
        controls.removeCallbacks(hideControls);
        controls.setVisibility(View.GONE);
        // API 30+ uses the insets controller; older versions, or a window without one, fall back
        // to system UI flags on the picture.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R && getWindow().getInsetsController() != null) {
            getWindow().getInsetsController().show(WindowInsets.Type.systemBars());
        } else {
            picture.setSystemUiVisibility(View.SYSTEM_UI_FLAG_VISIBLE);
        }
    }

    private void enterFullScreen() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R && getWindow().getInsetsController() != null) {
            // Bars come back briefly on an edge swipe and hide again by themselves.
            getWindow().getInsetsController().setSystemBarsBehavior(
                    WindowInsetsController.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE);
            getWindow().getInsetsController().hide(WindowInsets.Type.systemBars());
        } else {
            picture.setSystemUiVisibility(View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                    | View.SYSTEM_UI_FLAG_FULLSCREEN
                    | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY);
        }
    }

    /**
     * Fits the video inside the view and centres it, keeping its aspect ratio. For 1920x1080 in a
     * 1200x1000 view, scale = min(0.625, 0.926) = 0.625, so the video is 1200x675 and videoRect is
     * (0, 162.5, 1200, 837.5). The TextureView stretches content to the full view, so the matrix
     * scales by 1.0 and 0.675 around the centre. Any gesture is cancelled first because the
     * rectangle it was mapped against may move.
     */
    private void updateAspect() {
        cancelSwipe();
        int viewWidth = picture.getWidth();
        int viewHeight = picture.getHeight();
        videoRect.setEmpty();
        if (viewWidth == 0 || viewHeight == 0 || videoWidth == 0 || videoHeight == 0) {
            return;
        }
        double scale = Math.min((double) viewWidth / videoWidth, (double) viewHeight / videoHeight);
        float left = (float) ((viewWidth - videoWidth * scale) / 2);
        float top = (float) ((viewHeight - videoHeight * scale) / 2);
        videoRect.set(left, top, viewWidth - left, viewHeight - top);
        Matrix matrix = new Matrix();
        matrix.setScale((float) (videoWidth * scale / viewWidth), (float) (videoHeight * scale / viewHeight),
                viewWidth / 2f, viewHeight / 2f);
        picture.setTransform(matrix);
        cursor.invalidate();
    }

    /**
     * Clears the gesture flags, the pending long-press check and the touch circle, and discards
     * input messages still queued for the writer, so a stale scroll or tap is not sent later.
     */
    private void cancelSwipe() {
        scrolling = false;
        tracking = false;
        if (picture != null) {
            picture.removeCallbacks(holdForRotation);
        }
        if (cursor != null) {
            cursor.setTouch(-1f, -1f);
        }
        if (session != null) {
            session.pendingInput.clear();
        }
    }

    /**
     * Turns one-finger touches on the video into either a vertical scroll or a tap in video
     * pixels. While no live session exists, the menu is up or the window lacks focus, touches are
     * consumed and ignored.
     */
    private boolean handleTouch(View view, MotionEvent event) {
        if (session == null || session.closed
                || menu.getVisibility() != View.GONE || !hasWindowFocus()) {
            return true;
        }
        float x = event.getX();
        float y = event.getY();
        int action = event.getActionMasked();
        // Only a gesture that starts inside videoRect is followed, but every down takes a new id.
        if (action == MotionEvent.ACTION_DOWN) {
            tracking = videoRect.contains(x, y);
            scrolling = false;
            downX = x;
            downY = y;
            gestureId += 1;
            if (tracking) {
                picture.postDelayed(holdForRotation, ViewConfiguration.getLongPressTimeout());
            }
        }
        if (!tracking) {
            return true;
        }
        // A second finger, a cancel, or leaving the video area ends the gesture with nothing more
        // sent.
        if (event.getPointerCount() > 1 || action == MotionEvent.ACTION_CANCEL || !videoRect.contains(x, y)) {
            cancelSwipe();
            return true;
        }
        // Past the slop, the gesture must be vertical (y movement at least as large as x) and
        // scrolling must be enabled by an odd revision. Otherwise it is dropped, and neither a tap
        // nor a long press follows.
        if (!scrolling && Math.hypot(x - downX, y - downY) > touchSlop) {
            boolean canScroll = (session.scrollRevision & 0x1) != 0;
            boolean vertical = Math.abs(y - downY) >= Math.abs(x - downX);
            if (canScroll && vertical) {
                scrolling = true;
                picture.removeCallbacks(holdForRotation);
                controls.setVisibility(View.GONE);
            } else {
                cancelSwipe();
                return true;
            }
        }
        // Example: videoRect (0, 162.5, 1200, 837.5) for 1920x1080 and a down at (600, 500) give
        // (600*1920/1200, 337.5*1080/675) = (960, 540).
        int videoStartX = (int) ((downX - videoRect.left) * videoWidth / videoRect.width());
        int videoStartY = (int) ((downY - videoRect.top) * videoHeight / videoRect.height());
        if (scrolling) {
            // Each event while scrolling, the lift included, sends the fixed start point and the
            // current y in video pixels; x movement is never reported.
            session.queueScroll(gestureId, videoStartX, videoStartY,
                    (int) ((y - videoRect.top) * videoHeight / videoRect.height()));
        }
        // If the lift comes after the long-press timeout but before holdForRotation ran, the
        // buttons open here. A shorter press becomes a tap only if taps are enabled.
        if (action == MotionEvent.ACTION_UP) {
            picture.removeCallbacks(holdForRotation);
            if (!scrolling) {
                if (event.getEventTime() - event.getDownTime() >= ViewConfiguration.getLongPressTimeout()) {
                    view.performLongClick();
                } else if ((session.tapRevision & 0x1) != 0) {
                    session.queueTap(videoStartX, videoStartY);
                }
            }
            scrolling = false;
            tracking = false;
            cursor.setTouch(-1f, -1f);
        } else {
            // The circle follows the finger in view coordinates until the lift or cancelSwipe
            // clears it.
            cursor.setTouch(x, y);
        }
        return true;
    }

    /**
     * Records the stream size and, unless the user picked an orientation, locks sensor landscape
     * or portrait to match the frame. A manual choice is dropped when the shape flips between wide
     * and tall, as in 1920x1080 followed by 1080x1920.
     */
    private void updateVideoGeometry(int width, int height) {
        boolean wideFrame = width >= height;
        // Relational operators bind tighter than !=, so this compares the old frame's wideness
        // with the new one; videoWidth > 0 skips the check on the first size after resetLaunch.
        if (videoWidth > 0 && videoWidth >= videoHeight != wideFrame) {
            manualOrientation = ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED;
        }
        videoWidth = width;
        videoHeight = height;
        if (manualOrientation == ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED) {
            requestOrientation(wideFrame
                    ? ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE
                    : ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT);
        }
        updateAspect();
    }

    private void rotateScreen() {
        // With no manual choice yet, the current configuration decides, so the first press turns
        // away from whatever is shown; later presses alternate.
        boolean landscape = manualOrientation == ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED
                ? getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE
                : manualOrientation == ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE;
        manualOrientation = landscape
                ? ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT
                : ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE;
        requestOrientation(manualOrientation);
        scheduleHideControls();
    }

    private void requestOrientation(int orientation) {
        // Skips setRequestedOrientation when the requested value would not change.
        if (getRequestedOrientation() != orientation) {
            setRequestedOrientation(orientation);
        }
    }

    private void scheduleHideControls() {
        // Restarts the five-second timer, so each rotate press keeps the buttons up five more
        // seconds.
        controls.removeCallbacks(hideControls);
        controls.postDelayed(hideControls, 5_000);
    }

    private void startIfReady() {
        // Called from both acceptLaunch and onSurfaceTextureAvailable, since either may come
        // first; it needs a surface, a launch port and no current session.
        if (surface == null || port == 0 || session != null) {
            return;
        }
        session = new Session(surface, port, token);
        new Thread(session, "USB video decoder").start();
    }

    private void cancel() {
        cancelSwipe();
        if (session != null) {
            session.close();
            session = null;
        }
    }

    /**
     * One connection. The thread running run reads the socket and feeds the decoder, render shows
     * decoded frames and sendInput writes touch messages. closed is the shared stop flag, and
     * closing the socket unblocks the reading thread.
     */
    private final class Session implements Runnable {
        private final Surface target;
        private final int connectionPort;
        private final String connectionToken;
        private final Socket socket = new Socket();
        /**
         * Capacity 16; offerLast drops a new message when full.
         */
        private final LinkedBlockingDeque<byte[]> pendingInput = new LinkedBlockingDeque<>(16);
        /**
         * True while a cursor redraw is posted, so a burst of cursor records schedules one redraw
         * that shows the latest position.
         */
        private final AtomicBoolean cursorPosted = new AtomicBoolean();
        private final Runnable applyCursor = this::drawLatestCursor;
        /**
         * x in the upper 32 bits and y in the lower 32, so both are published by one volatile
         * write and read together.
         */
        private volatile long cursorPosition;
        private volatile boolean closed;
        private MediaCodec decoder;
        private Thread renderer;
        private Thread inputWriter;
        /**
         * Microseconds between frames for synthetic timestamps; 60 fps gives 16666.
         */
        private int frameInterval;
        private long presentationTime;
        private int rendered;
        /**
         * Written before the renderer thread starts, so render sees it without more
         * synchronization.
         */
        private boolean acknowledgeFirstFrame;
        /**
         * Last revisions from the other side; an odd value enables that input kind. Written and
         * read on the UI thread.
         */
        private int scrollRevision;
        private int tapRevision;

        Session(Surface target, int port, String token) {
            this.target = target;
            this.connectionPort = port;
            this.connectionToken = token;
        }

        @Override
        public void run() {
            try (socket) {
                socket.connect(new InetSocketAddress("127.0.0.1", connectionPort), 5_000);
                // The header read times out after 10 seconds; after the timeout is lifted, only
                // end of stream, an error or close stops a read.
                socket.setSoTimeout(10_000);
                socket.setTcpNoDelay(true);
                // Sent as raw ASCII with no length or terminator: the 48 characters checked in
                // acceptLaunch.
                socket.getOutputStream().write(connectionToken.getBytes(StandardCharsets.US_ASCII));
                Log.i(TAG, "USB session accepted");
                BufferedInputStream buffered = new BufferedInputStream(socket.getInputStream(), 32 * 1024);
                DataInputStream input = new DataInputStream(buffered);
                int signature = input.readInt();
                if (signature != MAGIC && signature != MAGIC_FIRST_FRAME) {
                    throw new IOException("Unknown stream format");
                }
                acknowledgeFirstFrame = signature == MAGIC_FIRST_FRAME;
                int width = input.readInt();
                int height = input.readInt();
                int fps = input.readInt();
                // Each side from 2 to 2880 and 1 to 90 fps are accepted; anything else ends the
                // session with an error message.
                if (width < 2 || width > 2880 || height < 2 || height > 2880 || fps < 1 || fps > 90) {
                    throw new IOException("Invalid video dimensions");
                }
                frameInterval = 1_000_000 / fps;
                socket.setSoTimeout(0);
                runOnUiThread(() -> {
                    if (session == this) {
                        updateVideoGeometry(width, height);
                    }
                });
                // Reused frame buffer, starting at 128 KiB and at least doubling when too small,
                // never above MAX_FRAME: a 200 000-byte frame grows 131 072 to 262 144.
                byte[] encoded = new byte[128 * 1024];
                while (!closed) {
                    final int length;
                    try {
                        // A clean end of stream between records is a normal disconnect; an EOF
                        // inside a record throws and is reported as an error.
                        length = input.readInt();
                    } catch (EOFException stopped) {
                        break;
                    }
                    // -1 carries a cursor position, -2 and -3 carry scroll and tap revisions.
                    if (length == -1) {
                        updateCursor(input.readInt(), input.readInt());
                        continue;
                    }
                    if (length == -2 || length == -3) {
                        boolean isTap = length == -3;
                        int revision = input.readInt();
                        // The writer starts on the first odd revision of either kind and then runs
                        // for the rest of the session.
                        if (inputWriter == null && (revision & 0x1) != 0) {
                            inputWriter = new Thread(this::sendInput, "USB input");
                            inputWriter.start();
                        }
                        runOnUiThread(() -> {
                            if (session == this) {
                                // The current gesture and its queued messages are dropped before
                                // the new revision is stored.
                                cancelSwipe();
                                if (isTap) {
                                    tapRevision = revision;
                                } else {
                                    scrollRevision = revision;
                                }
                            }
                        });
                        continue;
                    }
                    // Other negative values, zero and anything above MAX_FRAME end the session.
                    if (length <= 0 || length > MAX_FRAME) {
                        throw new IOException("Invalid frame length");
                    }
                    if (length > encoded.length) {
                        encoded = new byte[Math.min(MAX_FRAME, Math.max(length, encoded.length * 2))];
                    }
                    input.readFully(encoded, 0, length);
                    // The decoder is created from the first frame that holds both an SPS (NAL type
                    // 7) and a PPS (type 8); frames before that are read and discarded.
                    if (decoder == null) {
                        ByteBuffer spsBuffer = parameter(encoded, length, 7);
                        ByteBuffer ppsBuffer = parameter(encoded, length, 8);
                        if (spsBuffer == null || ppsBuffer == null) {
                            continue;
                        }
                        MediaFormat format = MediaFormat.createVideoFormat(
                                MediaFormat.MIMETYPE_VIDEO_AVC, width, height);
                        format.setByteBuffer("csd-0", spsBuffer);
                        format.setByteBuffer("csd-1", ppsBuffer);
                        format.setInteger(MediaFormat.KEY_MAX_INPUT_SIZE, MAX_FRAME);
                        format.setInteger(MediaFormat.KEY_FRAME_RATE, fps);
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                            format.setInteger(MediaFormat.KEY_LOW_LATENCY, 1);
                        }
                        decoder = MediaCodec.createDecoderByType(MediaFormat.MIMETYPE_VIDEO_AVC);
                        decoder.configure(format, target, null, 0);
                        decoder.start();
                        // Decoded output is drained on a separate thread while this one keeps
                        // reading and queuing input.
                        renderer = new Thread(this::render, "USB frame renderer");
                        renderer.start();
                        Log.i(TAG, "Decoder " + decoder.getName() + " for " + width + "x" + height + " up to " + fps + " fps");
                    }
                    // Blocks until the decoder has a free input buffer or the session closes.
                    queue(encoded, length);
                }
                // If this session was already replaced or cleared, report does nothing.
                report("Соединение с ПК завершено.");
            } catch (IOException | RuntimeException exception) {
                // Errors after close() are expected, because closing the socket aborts the
                // blocking read, and stay silent.
                if (!closed) {
                    Log.e(TAG, "USB video stopped", exception);
                    report("Соединение прервано. Проверьте USB и подключитесь заново на ПК.");
                }
            } finally {
                // Teardown order: mark closed, interrupt the writer blocked in takeFirst, and wait
                // for the renderer, which checks closed every 10 ms. Only then is the decoder it
                // uses released.
                closed = true;
                if (inputWriter != null) {
                    inputWriter.interrupt();
                }
                if (renderer != null) {
                    try {
                        renderer.join();
                    } catch (InterruptedException stopped) {
                        Thread.currentThread().interrupt();
                    }
                }
                if (decoder != null) {
                    decoder.release();
                }
            }
        }

        private void queueScroll(int gesture, int startX, int startY, int currentY) {
            // 21 bytes: type byte 2, then revision, gesture id, start x, start y and current y as
            // big-endian ints.
            ByteBuffer message = ByteBuffer.allocate(21);
            message.put((byte) 2).putInt(scrollRevision);
            message.putInt(gesture).putInt(startX).putInt(startY).putInt(currentY);
            byte[] bytes = message.array();
            // A newer position of the same gesture replaces the one still waiting to be sent.
            byte[] previous = pendingInput.peekLast();
            // The gesture id sits at offset 5, after the type byte and revision. Only the newest
            // queued message is compared, so any message queued after it stops the merge.
            if (previous != null && previous[0] == 2
                    && ByteBuffer.wrap(previous).getInt(5) == gesture) {
                pendingInput.removeLastOccurrence(previous);
            }
            pendingInput.offerLast(bytes);
        }

        private void queueTap(int x, int y) {
            // 13 bytes: type byte 3, then revision, x and y as big-endian ints.
            ByteBuffer message = ByteBuffer.allocate(13);
            message.put((byte) 3).putInt(tapRevision).putInt(x).putInt(y);
            pendingInput.offerLast(message.array());
        }

        /**
         * Writes queued messages in order until closed. An interrupt from run's teardown ends it
         * quietly; a write failure on a live session reports and closes it.
         */
        private void sendInput() {
            try {
                while (!closed) {
                    send(pendingInput.takeFirst());
                }
            } catch (InterruptedException stopped) {
                Thread.currentThread().interrupt();
            } catch (IOException exception) {
                if (!closed) {
                    report("Соединение с ПК прервано. Подключитесь заново.");
                    close();
                }
            }
        }

        /**
         * Synchronized because this writer, the renderer's acknowledgements and leave share one
         * output stream, and interleaved writes would split messages.
         */
        private synchronized void send(byte[] bytes) throws IOException {
            socket.getOutputStream().write(bytes);
        }

        /**
         * Copies one frame into a decoder input buffer, retrying every 10 ms until one is free.
         * Each frame is stamped with presentationTime, which then advances by frameInterval; at 30
         * fps the stamps are 0, 33333 and 66666 µs.
         */
        private void queue(byte[] encoded, int length) throws IOException {
            while (!closed) {
                int index = decoder.dequeueInputBuffer(10_000);
                if (index < 0) {
                    continue;
                }
                ByteBuffer buffer = decoder.getInputBuffer(index);
                if (buffer == null || buffer.capacity() < length) {
                    throw new IOException("Video frame too large");
                }
                buffer.clear();
                buffer.put(encoded, 0, length);
                decoder.queueInputBuffer(index, 0, length, presentationTime, 0);
                presentationTime += frameInterval;
                return;
            }
        }

        private void updateCursor(int x, int y) {
            // Called on the reading thread. x = 5, y = -1 packs to 0x00000005FFFFFFFF; the mask
            // stops a negative y from filling the upper half with ones.
            cursorPosition = ((long) x << 32) | (y & 0xffff_ffffL);
            if (cursorPosted.compareAndSet(false, true)) {
                cursor.postOnAnimation(applyCursor);
            }
        }

        private void drawLatestCursor() {
            // Runs on the UI thread. The flag is cleared before the position is read, so a record
            // arriving later posts a new redraw instead of being lost.
            cursorPosted.set(false);
            long position = cursorPosition;
            if (session != this || closed) {
                return;
            }
            cursor.setPosition((int) (position >> 32), (int) position);
        }

        /**
         * Renders the newest decoded frame and releases older ones unshown. The first rendered
         * frame hides the menu and enters full screen, and sends byte 1 if the header asked for
         * it; the sixtieth sends byte 60.
         */
        private void render() {
            MediaCodec.BufferInfo output = new MediaCodec.BufferInfo();
            while (!closed) {
                try {
                    int index = decoder.dequeueOutputBuffer(output, 10_000);
                    if (index < 0) {
                        continue;
                    }
                    // Skip up to three older frames so only the newest one is shown.
                    for (int discarded = 0; discarded < 3; discarded++) {
                        int newer = decoder.dequeueOutputBuffer(output, 0);
                        if (newer < 0) {
                            break;
                        }
                        decoder.releaseOutputBuffer(index, false);
                        index = newer;
                    }
                    decoder.releaseOutputBuffer(index, true);
                    rendered += 1;
                    if (rendered == 1) {
                        Log.i(TAG, "First frame rendered");
                        if (acknowledgeFirstFrame) {
                            send(new byte[]{1});
                        }
                        runOnUiThread(() -> {
                            if (session == this) {
                                menu.setVisibility(View.GONE);
                                enterFullScreen();
                            }
                        });
                    } else if (rendered == 60) {
                        Log.i(TAG, "60 frames rendered");
                        send(new byte[]{60});
                    }
                } catch (IOException | RuntimeException exception) {
                    // Closing on error also stops the reading thread, because its socket read
                    // fails.
                    if (!closed) {
                        Log.e(TAG, "USB frame rendering stopped", exception);
                        report("Вывод изображения прерван. Подключитесь заново на ПК.");
                        close();
                    }
                    break;
                }
            }
        }

        /**
         * Only the current session may reset the launch and show the message; after cancel or
         * goHome has cleared the field, this stays silent.
         */
        private void report(String message) {
            runOnUiThread(() -> {
                if (session == this) {
                    session = null;
                    resetLaunch();
                    cursor.setPosition(-1, -1);
                    showStatus(message);
                }
            });
        }

        /**
         * Called on the UI thread, so sending byte 4 and half-closing the socket happen on a
         * separate thread; the socket is closed after one second either way. A closed or
         * never-connected session is closed at once.
         */
        void leave() {
            if (closed || !socket.isConnected()) {
                close();
                return;
            }
            new Thread(() -> {
                try {
                    send(new byte[]{4});
                    socket.shutdownOutput();
                } catch (IOException ignored) {
                    close();
                }
            }, "USB exit").start();
            picture.postDelayed(this::close, 1_000);
        }

        /**
         * May run on any thread and more than once. Closing the socket makes the blocking read in
         * run fail, and run's finally block then stops the other threads.
         */
        void close() {
            closed = true;
            try {
                socket.close();
            } catch (IOException ignored) {
            }
        }
    }

    /**
     * Overlay above the video: a translucent circle at the finger and an arrow at the remote
     * cursor, whose position arrives in video pixels.
     */
    private final class CursorLayer extends View {
        private final Path arrow = new Path();
        private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        private int x = -1;
        private int y = -1;
        private float touchX = -1;
        private float touchY = -1;

        CursorLayer() {
            super(DisplayActivity.this);
            // Arrow outline with its tip at the origin, so translating to the cursor point puts
            // the tip there.
            arrow.moveTo(0, 0);
            arrow.lineTo(0, 28);
            arrow.lineTo(7, 21);
            arrow.lineTo(12, 31);
            arrow.lineTo(17, 29);
            arrow.lineTo(12, 18);
            arrow.lineTo(23, 18);
            arrow.close();
            paint.setStrokeWidth(2.2f);
            paint.setStrokeJoin(Paint.Join.ROUND);
        }

        void setPosition(int nextX, int nextY) {
            x = nextX;
            y = nextY;
            postInvalidateOnAnimation();
        }

        void setTouch(float nextX, float nextY) {
            // Skips redraws when nothing changed, such as repeated (-1, -1) clears from
            // cancelSwipe.
            if (touchX == nextX && touchY == nextY) {
                return;
            }
            touchX = nextX;
            touchY = nextY;
            postInvalidateOnAnimation();
        }

        @Override
        protected void onDraw(Canvas canvas) {
            if (touchX >= 0) {
                float radius = 12 * getResources().getDisplayMetrics().density;
                paint.setStyle(Paint.Style.FILL);
                paint.setColor(0x669CCEFF);
                canvas.drawCircle(touchX, touchY, radius, paint);
                paint.setStyle(Paint.Style.STROKE);
                paint.setColor(0xFF9CCEFF);
                canvas.drawCircle(touchX, touchY, radius, paint);
            }
            // No arrow for positions outside the current video, including -1 and every position
            // while the size is zero.
            if (x < 0 || y < 0 || x >= videoWidth || y >= videoHeight) {
                return;
            }
            // One scale for both axes, since videoRect keeps the aspect. 1920 wide in a 1200 px
            // rect gives 0.625, so cursor (960, 540) lands at (600, 162.5 + 337.5) = (600, 500).
            float scale = videoRect.width() / videoWidth;
            canvas.save();
            canvas.translate(videoRect.left + x * scale, videoRect.top + y * scale);
            // The arrow scales with density / 1.5, so at density 3 it is twice as large.
            canvas.scale(getResources().getDisplayMetrics().density / 1.5f,
                    getResources().getDisplayMetrics().density / 1.5f);
            paint.setStyle(Paint.Style.FILL);
            paint.setColor(Color.WHITE);
            canvas.drawPath(arrow, paint);
            paint.setStyle(Paint.Style.STROKE);
            paint.setColor(Color.BLACK);
            canvas.drawPath(arrow, paint);
            canvas.restore();
        }
    }

    /**
     * Splits a raw H.264 Annex B byte stream into access units, using access unit delimiters (NAL
     * type 9) as boundaries. Bytes are copied one at a time while counting zeroes to find start
     * codes. The first delimiter only arms the split; each later one ends the unit, which stops
     * before that delimiter's start code.
     */
    private static final class AccessUnits {
        private final BufferedInputStream input;
        private final ByteArrayOutputStream unit = new ByteArrayOutputStream(64 * 1024);
        private boolean hasDelimiter;
        private boolean end;

        AccessUnits(BufferedInputStream input) {
            this.input = input;
        }

        byte[] next() throws IOException {
            if (end) {
                return null;
            }
            int zeroes = 0;
            while (true) {
                int value = input.read();
                // At end of stream, whatever is buffered is returned once, then null.
                if (value < 0) {
                    end = true;
                    return unit.size() == 0 ? null : unit.toByteArray();
                }
                if (value == 1 && zeroes >= 2) {
                    int header = input.read();
                    if (header < 0) {
                        end = true;
                        return unit.size() == 0 ? null : unit.toByteArray();
                    }
                    // This start code's zeroes are already in unit; up to three are trimmed from
                    // the finished unit, and a longer zero run leaves the extras behind.
                    int prefixZeroes = zeroes >= 3 ? 3 : 2;
                    boolean delimiter = (header & 0x1F) == 9;
                    // A second access unit delimiter ends the current unit; its start code opens the next one.
                    if (delimiter && hasDelimiter) {
                        byte[] complete = unit.toByteArray();
                        int length = complete.length - prefixZeroes;
                        unit.reset();
                        unit.write(0);
                        unit.write(0);
                        unit.write(0);
                        unit.write(1);
                        unit.write(header);
                        return Arrays.copyOf(complete, length);
                    }
                    // Other NAL units, and the first delimiter, stay in the current unit.
                    hasDelimiter |= delimiter;
                    unit.write(1);
                    unit.write(header);
                    zeroes = 0;
                } else {
                    unit.write(value);
                    zeroes = value == 0 ? zeroes + 1 : 0;
                }
                // The 2 MiB cap stops a stream without delimiters from growing the buffer without
                // bound.
                if (unit.size() > 2 * 1024 * 1024) {
                    throw new IOException("H.264 access unit exceeded limit");
                }
            }
        }
    }

    // Returns the first NAL unit of the requested type, prefixed with a 4-byte start code.
    private static ByteBuffer parameter(byte[] bytes, int length, int requestedType) {
        // Walks start codes in order; next points at the NAL header byte. For 00 00 00 01 67, next
        // = start + 4 and 0x67 & 0x1F = 7. Each NAL unit ends where the next start code begins, or
        // at length.
        int start = findPrefix(bytes, length, 0);
        while (start >= 0) {
            // findPrefix reports both 3- and 4-byte start codes; the third byte tells them apart.
            int next = start + (bytes[start + 2] == 1 ? 3 : 4);
            if (next >= length) {
                return null;
            }
            int following = findPrefix(bytes, length, next + 1);
            int end = following < 0 ? length : following;
            if ((bytes[next] & 0x1F) == requestedType) {
                // The result always carries a 4-byte start code, since putInt(1) writes 00 00 00
                // 01, whatever prefix the stream used.
                ByteBuffer buffer = ByteBuffer.allocate(4 + end - next);
                buffer.putInt(1).put(bytes, next, end - next).flip();
                return buffer;
            }
            start = following;
        }
        return null;
    }

    /**
     * Returns the index of the first 00 00 01 or 00 00 00 01 at or after offset, or -1. A 4-byte
     * code is reported at its first zero, and the loop bound keeps index + 2 below length.
     */
    private static int findPrefix(byte[] bytes, int length, int offset) {
        for (int index = offset; index + 2 < length; index += 1) {
            if (bytes[index] == 0 && bytes[index + 1] == 0) {
                if (bytes[index + 2] == 1) {
                    return index;
                }
                if (bytes[index + 2] == 0 && index + 3 < length && bytes[index + 3] == 1) {
                    return index;
                }
            }
        }
        return -1;
    }

    /**
     * SurfaceView that measures to the largest size with the video's aspect ratio inside the space
     * offered; 1920x1080 in 1200x1000 measures 1200x675. Until setAspect gives a non-zero size, it
     * takes all the space.
     */
    private static final class ScreenView extends SurfaceView {
        private int videoWidth;
        private int videoHeight;

        ScreenView(Context context) {
            super(context);
        }

        void setAspect(int width, int height) {
            videoWidth = width;
            videoHeight = height;
            requestLayout();
        }

        @Override
        protected void onMeasure(int widthSpec, int heightSpec) {
            int maxWidth = MeasureSpec.getSize(widthSpec);
            int maxHeight = MeasureSpec.getSize(heightSpec);
            int width = maxWidth;
            int height = maxHeight;
            if (videoWidth != 0 && videoHeight != 0) {
                double scale = Math.min((double) maxWidth / videoWidth, (double) maxHeight / videoHeight);
                width = (int) (videoWidth * scale);
                height = (int) (videoHeight * scale);
            }
            setMeasuredDimension(width, height);
        }
    }
}
