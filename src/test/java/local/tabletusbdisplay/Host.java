package local.tabletusbdisplay;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.SurfaceTexture;
import android.os.Looper;
import android.view.TextureView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowMediaCodec;

/**
 * The device's part under Robolectric, shared by the launcher and the tests: an H.264 decoder and
 * the window's SurfaceTexture, a running main looper, and reading or pressing what the screen
 * shows.
 */
final class Host {
    private Host() {}

    /** Starts DisplayActivity as Android does for the PC's launch intent (port and token, or none). */
    static DisplayActivity launch(Integer port, String token) {
        // The decoder's input buffers must hold a whole frame record (MAX_FRAME, 4 MiB).
        ShadowMediaCodec.addDecoder("video/avc",
                new ShadowMediaCodec.CodecConfig(4 * 1024 * 1024, 1024, (in, out) -> out.put(in.get(0))));
        Intent intent = new Intent(Intent.ACTION_MAIN).setClassName("local.tabletusbdisplay",
                DisplayActivity.class.getName());
        if (port != null) intent.putExtra("port", port.intValue());
        if (token != null) intent.putExtra("token", token);
        DisplayActivity activity = Robolectric.buildActivity(DisplayActivity.class, intent).setup()
                .windowFocusChanged(true).get();
        TextureView picture = find(activity.getWindow().getDecorView(), TextureView.class);
        picture.getSurfaceTextureListener().onSurfaceTextureAvailable(new SurfaceTexture(0),
                picture.getWidth(), picture.getHeight());
        return activity;
    }

    /** Runs the main looper, with its clock following real time, until done or the limit passes. */
    static boolean runUntil(BooleanSupplier done, long millis) {
        long end = System.currentTimeMillis() + millis;
        while (!done.getAsBoolean()) {
            if (System.currentTimeMillis() > end) return false;
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
            try {
                Thread.sleep(10);
            } catch (InterruptedException stopped) {
                throw new AssertionError(stopped);
            }
        }
        return true;
    }

    /** Texts of the TextViews now shown, in screen order. */
    static List<String> texts(View view) {
        List<String> texts = new ArrayList<>();
        if (!view.isShown()) return texts;
        if (view instanceof TextView) texts.add(((TextView) view).getText().toString());
        if (view instanceof ViewGroup) {
            for (int index = 0; index < ((ViewGroup) view).getChildCount(); index++) {
                texts.addAll(texts(((ViewGroup) view).getChildAt(index)));
            }
        }
        return texts;
    }

    /** Clicks the shown view whose text or description starts with label. */
    static void press(View root, String label) {
        ArrayList<View> found = new ArrayList<>();
        root.findViewsWithText(found, label, View.FIND_VIEWS_WITH_TEXT | View.FIND_VIEWS_WITH_CONTENT_DESCRIPTION);
        for (View view : found) {
            for (View target = view; target != null; target = target.getParent() instanceof View ? (View) target.getParent() : null) {
                if (target.isShown() && target.hasOnClickListeners()) {
                    target.performClick();
                    shadowOf(Looper.getMainLooper()).idle();
                    return;
                }
            }
        }
        throw new AssertionError("Nothing to press: " + label);
    }

    static <T extends View> T find(View view, Class<T> type) {
        if (type.isInstance(view)) return type.cast(view);
        if (view instanceof ViewGroup) {
            for (int index = 0; index < ((ViewGroup) view).getChildCount(); index++) {
                T found = find(((ViewGroup) view).getChildAt(index), type);
                if (found != null) return found;
            }
        }
        return null;
    }
}
