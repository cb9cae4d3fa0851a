package local.tabletusbdisplay;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

/**
 * The start: does the host's part and nothing more. Launches DisplayActivity as the PC does
 * (-Dport and -Dtoken, or no extras), presses the label given in -Dpress if any, keeps the main
 * looper running and prints what the screen shows each time it changes, until the activity
 * finishes, the session ends or -Dseconds (30) pass. Not part of the normal test run:
 * mvn -B test -Dtest=Launcher -Dsurefire.failIfNoSpecifiedTests=false [-Dport=… -Dtoken=…]
 */
@RunWith(RobolectricTestRunner.class)
public class Launcher {
    private List<String> shown;
    private boolean connected;

    @Test
    public void run() {
        DisplayActivity activity = Host.launch(Integer.getInteger("port"), System.getProperty("token"));
        if (System.getProperty("press") != null) {
            Host.press(activity.getWindow().getDecorView(), System.getProperty("press"));
        }
        Host.runUntil(() -> {
            List<String> texts = Host.texts(activity.getWindow().getDecorView());
            if (!texts.equals(shown)) {
                shown = texts;
                System.out.println(texts.isEmpty() ? "(menu hidden: video full screen)" : "Screen: " + texts);
            }
            boolean live = ReflectionHelpers.getField(activity, "session") != null;
            boolean ended = connected && !live;
            connected |= live;
            return activity.isFinishing() || ended;
        }, Long.getLong("seconds", 30) * 1000);
        System.out.println("Screen at the end: " + Host.texts(activity.getWindow().getDecorView()));
    }
}
