/*
 * Drives DisplayActivity's menu pages through Host with no PC session: it launches with missing or
 * bad extras, presses labels found by their text and reads back the TextViews now shown. Each test
 * starts from its own Host.launch call, so every case gets a fresh activity and a fresh decoder.
 */
package local.tabletusbdisplay;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.view.View;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MenuTest {
    /**
     * 48 upper-case hex characters. The launch cases below alter it by length or by case.
     */
    private static final String TOKEN = "0123456789ABCDEF0123456789ABCDEF0123456789ABCDEF";

    private static void assertHome(DisplayActivity activity) {
        List<String> texts = Host.texts(activity.getWindow().getDecorView());
        // containsAll allows other texts to be shown as well. On failure, the message is the whole
        // list of texts in screen order.
        assertTrue(texts.toString(), texts.containsAll(List.of("Экран рядом", "v1.0.0", "Выберите режим",
                "Второй экран", "Удалённое управление", "Проверить обновления")));
    }

    @Test
    public void launchWithoutValidExtrasShowsHome() {
        // These are four launches the test expects to land on home: no extras, a 47-character
        // token, the same token in lower case, and port 1023 with the full token.
        assertHome(Host.launch(null, null));
        assertHome(Host.launch(5000, TOKEN.substring(1)));
        assertHome(Host.launch(5000, TOKEN.toLowerCase()));
        assertHome(Host.launch(1023, TOKEN));
    }

    @Test
    public void usbCardShowsStepsAndReturnsHome() {
        DisplayActivity activity = Host.launch(null, null);
        View screen = activity.getWindow().getDecorView();
        Host.press(screen, "Второй экран");
        List<String> texts = Host.texts(screen);
        assertTrue(texts.toString(), texts.contains("Ожидание подключения по USB"));
        assertTrue(texts.toString(), texts.contains("1. Подключите устройство к ПК кабелем для передачи данных."));
        // Pressing the return button must bring back every home label, not just hide the card.
        Host.press(screen, "В меню");
        assertHome(activity);
    }

    @Test
    public void remotePageSummarisesInputDevicesAndRefreshes() {
        DisplayActivity activity = Host.launch(null, null);
        View screen = activity.getWindow().getDecorView();
        Host.press(screen, "Удалённое управление");
        String summary = "Клавиатура   ·   Не обнаружена\nМышь или тачпад   ·   Не обнаружено";
        assertTrue(Host.texts(screen).contains(summary));
        // The summary is one TextView whose two lines are joined by a newline. After the refresh,
        // the same text and the REMOTE page are expected, so refreshing does not leave the page.
        Host.press(screen, "Проверить устройства");
        assertTrue(Host.texts(screen).contains(summary));
        assertEquals(DisplayMenu.Page.REMOTE, Host.find(screen, DisplayMenu.class).page());
    }

    @Test
    public void backReturnsHomeThenFinishes() {
        DisplayActivity activity = Host.launch(null, null);
        Host.press(activity.getWindow().getDecorView(), "Второй экран");
        // The first back press from a card goes home and keeps the activity. Only the second one,
        // pressed from home, finishes it.
        activity.onBackPressed();
        assertHome(activity);
        assertFalse(activity.isFinishing());
        activity.onBackPressed();
        assertTrue(activity.isFinishing());
    }
}
