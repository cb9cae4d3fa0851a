/*
 * Builds the app's full-screen menu as a scrollable view tree that is rebuilt from scratch on
 * every state change. drawPage reads a handful of fields (current page, USB status text,
 * update-check result and download link, and the wide flag) and recreates all child views. open,
 * onSizeChanged, the update check and the download error path change those fields and then call
 * drawPage again. A nested Symbol view draws small line icons on a 24-unit grid, and helper
 * methods create text, rows, columns, rounded backgrounds and clickable surfaces in
 * density-independent sizes.
 */
package local.tabletusbdisplay;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.ColorStateList;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.RippleDrawable;
import android.net.Uri;
import android.view.Gravity;
import android.view.InputDevice;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

final class DisplayMenu extends ScrollView {
    private static final int TEXT = 0xfff2f6ff;
    private static final int MUTED = 0xffacbcd2;
    private static final int MINT = 0xff7ee3ca;
    private static final int BLUE = 0xff96caff;

    /**
     * The screen the menu shows. drawPage picks its layout from this value, and check redraws only
     * while HOME is showing.
     */
    enum Page {
        HOME,
        USB,
        REMOTE
    }

    /**
     * Supplied by the owner and run by the "В меню" button shown on every non-HOME page.
     */
    private final Runnable home;
    /**
     * This app's own package info. It supplies the version label in the toolbar and is passed to
     * UpdateCheck.fetch.
     */
    private final PackageInfo installed;
    private final LinearLayout content;
    private Page page = Page.HOME;
    /**
     * Status text from the caller for the USB page. Null means nothing is connected yet, so the
     * page shows the waiting title and the numbered setup steps.
     */
    private String usbStatus;
    /**
     * True while a background update check runs. check uses it to ignore repeated taps, and
     * drawPage uses it to disable the button and change its label.
     */
    private boolean checking;
    /**
     * Switches between the two-column and the single-column layout. It is seeded from the
     * configuration here and recomputed from the real width in onSizeChanged.
     */
    private boolean wide;
    /**
     * Message from the last update check. An empty string hides the message row.
     */
    private String result = "";
    /**
     * Link from the last update check. When it is non-null, a download button is shown.
     */
    private Uri download;

    DisplayMenu(Context context, Runnable home) {
        super(context);
        this.home = home;
        try {
            PackageManager pm = context.getPackageManager();
            // Looking up the app's own package is expected to succeed, so a NameNotFoundException
            // is rethrown as an unchecked IllegalStateException.
            installed = pm.getPackageInfo(context.getPackageName(), 0);
        } catch (PackageManager.NameNotFoundException error) {
            throw new IllegalStateException(error);
        }

        // Stretches the content to at least the viewport height, so the gradient background fills
        // short pages too.
        setFillViewport(true);
        setBackground(new GradientDrawable(
                GradientDrawable.Orientation.TL_BR,
                new int[] {0xff162438, 0xff101928, 0xff0f1723}
        ));
        // Caps the column width at dp(846). At density 2 on a 2000 px screen the frame is forced
        // to exactly 1692 px, and the scroll view then centers it.
        FrameLayout frame = new FrameLayout(context) {
            @Override
            protected void onMeasure(int width, int height) {
                int maxWidth = Math.min(MeasureSpec.getSize(width), dp(846));
                super.onMeasure(MeasureSpec.makeMeasureSpec(maxWidth, MeasureSpec.EXACTLY), height);
            }
        };
        content = column();
        frame.addView(content, new FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT, Gravity.CENTER));
        addView(frame, new FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT, Gravity.CENTER_HORIZONTAL));
        // First guess from the configuration, so the first drawPage can pick a layout before any
        // size is known.
        wide = getResources().getConfiguration().screenWidthDp >= 720;
    }

    Page page() {
        return page;
    }

    /**
     * Sets the page and status, shows the menu, rebuilds it and scrolls back to the top so the new
     * page does not keep the old scroll offset.
     */
    void open(Page next, String status) {
        page = next;
        usbStatus = status;
        setVisibility(VISIBLE);
        drawPage();
        scrollTo(0, 0);
    }

    @Override
    protected void onSizeChanged(int width, int height, int oldWidth, int oldHeight) {
        super.onSizeChanged(width, height, oldWidth, oldHeight);
        // The threshold is 720 dp of usable width. At density 2, a width of 1500 px with no
        // padding gives 1500 >= 1440, so the layout is wide.
        boolean nextWide = width - getPaddingLeft() - getPaddingRight() >= dp(720);
        if (wide != nextWide) {
            wide = nextWide;
            // Only a change of the flag triggers a rebuild. It is posted so the children are not
            // replaced while the current layout pass is still assigning sizes.
            post(this::drawPage);
        }
    }

    /**
     * Discards every child and rebuilds the current page from the fields, so any state a page
     * needs must live in fields and not in views.
     */
    private void drawPage() {
        content.removeAllViews();
        int side = dp(wide ? 36 : 22);
        content.setPadding(side, dp(26), side, dp(26));
        LinearLayout toolbar = row();
        if (page == Page.HOME) {
            toolbar.addView(new Symbol(0, BLUE), dp(40), dp(40));
            TextView title = text("Экран рядом", 20, TEXT, true);
            title.setPadding(dp(12), 0, 0, 0);
            toolbar.addView(title, new LinearLayout.LayoutParams(0, LayoutParams.WRAP_CONTENT, 1));
        } else {
            toolbar.addView(action("В меню", 4, home), new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
            toolbar.addView(new View(getContext()), new LinearLayout.LayoutParams(0, 1, 1));
        }
        toolbar.addView(text("v" + installed.versionName, 14, MUTED, false));
        content.addView(toolbar);

        if (page == Page.HOME) {
            add(content, text("Выберите режим", wide ? 34 : 28, TEXT, true), 30);
            // In wide mode the children are card, spacer, card, so indexes 0 and 2 are the cards.
            // If they measure 300 and 360 px, both are re-measured at exactly 360, and the row
            // takes that height.
            LinearLayout modes = wide ? new LinearLayout(getContext()) {
                // Give both cards the height of the taller one.
                @Override
                protected void onMeasure(int width, int height) {
                    super.onMeasure(width, height);
                    int cardHeight = Math.max(getChildAt(0).getMeasuredHeight(), getChildAt(2).getMeasuredHeight());
                    for (int index = 0; index < getChildCount(); index += 2) {
                        View child = getChildAt(index);
                        child.measure(MeasureSpec.makeMeasureSpec(child.getMeasuredWidth(), MeasureSpec.EXACTLY),
                                MeasureSpec.makeMeasureSpec(cardHeight, MeasureSpec.EXACTLY));
                    }
                    setMeasuredDimension(getMeasuredWidth(), cardHeight);
                }
            } : column();
            // Each card opens its page with a null status. For USB, that shows the waiting
            // instructions.
            View usb = card(1, BLUE, "Второй экран",
                    "Расширьте рабочий стол Windows по USB.",
                    () -> open(Page.USB, null));
            View remote = card(2, MINT, "Удалённое управление",
                    "Доступ к основному экрану ПК через интернет.",
                    () -> open(Page.REMOTE, null));
            if (wide) {
                modes.addView(usb, new LinearLayout.LayoutParams(0, LayoutParams.WRAP_CONTENT, 1));
                modes.addView(new View(getContext()), dp(18), 1);
                modes.addView(remote, new LinearLayout.LayoutParams(0, LayoutParams.WRAP_CONTENT, 1));
            } else {
                modes.addView(usb);
                add(modes, remote, 14);
            }
            add(content, modes, 22);

            LinearLayout update = row();
            update.addView(action(checking ? "Проверяем…" : "Проверить обновления", 3, this::check), LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
            // Disabling the button while a check runs, together with the guard in check, keeps a
            // single check running.
            update.getChildAt(0).setEnabled(!checking);
            add(content, update, 24);

            if (!result.isEmpty()) {
                TextView message = text(result, 15, MUTED, false);
                // Polite live region, so accessibility services announce the update result when it
                // appears.
                message.setAccessibilityLiveRegion(ACCESSIBILITY_LIVE_REGION_POLITE);
                add(content, message, 12);
            }
            if (download != null) {
                LinearLayout action = row();
                action.addView(action("Скачать обновление", 5, () -> {
                    try {
                        getContext().startActivity(new Intent(Intent.ACTION_VIEW, download));
                    } catch (RuntimeException error) {
                        result = "Не удалось открыть ссылку. Проверьте, установлен ли браузер.";
                        drawPage();
                    }
                }));
                add(content, action, 12);
            }
        } else {
            boolean usb = page == Page.USB;
            add(content, text(usb ? "Второй экран" : "Удалённое управление", wide ? 32 : 26, TEXT, true), 26);
            LinearLayout panel = column();
            panel.setPadding(side, dp(23), side, dp(23));
            panel.setBackground(box(0xff1d2b3f, 0xff364a62, 22));
            if (usb) {
                panel.addView(text(usbStatus == null ? "Ожидание подключения по USB" : usbStatus, 19, BLUE, true));
                if (usbStatus == null) {
                    add(panel, text("1. Подключите устройство к ПК кабелем для передачи данных.",
                            16, TEXT, false), 18);
                    add(panel, text("2. Разрешите отладку по USB для своего компьютера.",
                            16, TEXT, false), 12);
                    add(panel, text("3. В приложении «Экран рядом» на ПК выберите устройство и нажмите «Подключить».",
                            16, TEXT, false), 12);
                    add(panel, text("Во время трансляции нажмите «Назад» или удерживайте палец на экране, чтобы выйти в меню.",
                            15, MUTED, false), 18);
                }
            } else {
                panel.addView(text("Подключение через интернет в разработке", 19, MINT, true));
                add(panel, text("Здесь можно будет выбрать свой ПК и управлять им с планшета. Сейчас можно проверить, какие устройства ввода видит Android.", 16, TEXT, false), 14);
                TextView status = text(inputs(), 16, MUTED, false);
                add(panel, status, 18);
                LinearLayout refresh = row();
                // The device summary is refreshed in place on this TextView rather than by
                // redrawing the whole page.
                refresh.addView(action("Проверить устройства", 3, () -> status.setText(inputs())));
                add(panel, refresh, 18);
            }
            add(content, panel, 20);
        }
    }

    /**
     * Builds a two-line summary of attached hardware. Null and virtual devices are skipped, and
     * each flag is OR-ed across devices, so a single physical alphabetic keyboard, or a single
     * mouse or touchpad, is enough to report it as present.
     */
    private String inputs() {
        boolean keyboard = false;
        boolean pointer = false;
        for (int id : InputDevice.getDeviceIds()) {
            InputDevice device = InputDevice.getDevice(id);
            if (device == null || device.isVirtual()) continue;
            keyboard |= device.getKeyboardType() == InputDevice.KEYBOARD_TYPE_ALPHABETIC;
            pointer |= device.supportsSource(InputDevice.SOURCE_MOUSE)
                    || device.supportsSource(InputDevice.SOURCE_TOUCHPAD);
        }
        return "Клавиатура   ·   " + (keyboard ? "Подключена" : "Не обнаружена")
                + "\nМышь или тачпад   ·   " + (pointer ? "Подключено" : "Не обнаружено");
    }

    /**
     * Clears the old result, redraws to show the busy state, then fetches on a named background
     * thread. The result is posted back to the UI thread before any field or view is touched.
     */
    private void check() {
        if (checking) return;
        checking = true;
        result = "";
        download = null;
        drawPage();
        new Thread(() -> {
            UpdateCheck.Response response = UpdateCheck.fetch(installed);
            post(() -> {
                checking = false;
                result = response.message;
                download = response.download;
                // The fields are updated even if the user has left HOME or the view is detached.
                // The redraw happens only when the result would be visible, and opening HOME later
                // shows the stored result.
                if (page == Page.HOME && isAttachedToWindow()) drawPage();
            });
        }, "Nearby update check").start();
    }

    /**
     * Builds a mode card. kind selects the icon and the colors: 1 gets the blue fill, any other
     * value gets the green fill. kind 2 also adds an "in development" badge, which is included in
     * the spoken description.
     */
    private View card(int kind, int color, String title, String body, Runnable click) {
        LinearLayout card = column();
        int padding = dp(wide ? 24 : 20);
        card.setPadding(padding, padding, padding, padding);
        LinearLayout top = row();
        top.addView(new Symbol(kind, color), dp(48), dp(48));
        top.addView(new View(getContext()), new LinearLayout.LayoutParams(0, 1, 1));
        if (kind == 2) {
            TextView status = text("В разработке", 13, MINT, true);
            status.setPadding(0, 0, dp(12), 0);
            top.addView(status);
        }
        // Symbol 5 falls through to the default right-pointing arrow branch.
        top.addView(new Symbol(5, color), dp(28), dp(28));
        card.addView(top);
        add(card, text(title, wide ? 22 : 20, TEXT, true), wide ? 24 : 12);
        add(card, text(body, 16, MUTED, false), 7);
        clickable(card, click, kind == 1 ? 0xff1e324d : 0xff192f37, kind == 1 ? 0xff38577a : 0xff325453, 22);
        card.setContentDescription(title + (kind == 2 ? ". В разработке. " : ". ") + body);
        return card;
    }

    /**
     * A pill button with an icon and a label. The 48 dp minimum height keeps the touch target
     * large enough even with the small padding.
     */
    private View action(String title, int icon, Runnable click) {
        LinearLayout button = row();
        button.setPadding(dp(15), dp(11), dp(17), dp(11));
        button.setMinimumHeight(dp(48));
        button.addView(new Symbol(icon, BLUE), dp(22), dp(22));
        TextView label = text(title, 15, BLUE, true);
        label.setPadding(dp(9), 0, 0, 0);
        button.addView(label);
        clickable(button, click, 0xff1a2a3e, 0xff354a64, 15);
        button.setContentDescription(title);
        return button;
    }

    /**
     * Wraps the rounded box in a ripple for touch feedback and makes the view focusable, so
     * keyboard users can reach it. The Runnable ignores which view was clicked.
     */
    private void clickable(View view, Runnable click, int fill, int stroke, int radius) {
        view.setBackground(new RippleDrawable(ColorStateList.valueOf(0x337ac3ff),
                box(fill, stroke, radius), null));
        view.setFocusable(true);
        view.setOnClickListener(ignored -> click.run());
    }

    private GradientDrawable box(int fill, int stroke, int radius) {
        GradientDrawable shape = new GradientDrawable();
        shape.setColor(fill);
        shape.setStroke(dp(1), stroke);
        shape.setCornerRadius(dp(radius));
        return shape;
    }

    private TextView text(String value, int size, int color, boolean bold) {
        TextView view = new TextView(getContext());
        view.setText(value);
        view.setTextSize(size);
        view.setTextColor(color);
        // Both weights use Typeface.NORMAL. Boldness comes from choosing the medium font family
        // instead.
        view.setTypeface(Typeface.create(bold ? "sans-serif-medium" : "sans-serif", Typeface.NORMAL));
        // Adds dp(2) of extra spacing to every line, with the line-height multiplier left at 1.
        view.setLineSpacing(dp(2), 1);
        return view;
    }

    /**
     * Converts dp to pixels with rounding. At density 1.5, dp(22) is 33 and dp(1) rounds from 1.5
     * up to 2.
     */
    private int dp(int value) {
        return Math.round(value * getResources().getDisplayMetrics().density);
    }

    private LinearLayout column() {
        LinearLayout view = new LinearLayout(getContext());
        view.setOrientation(LinearLayout.VERTICAL);
        return view;
    }

    private LinearLayout row() {
        LinearLayout view = new LinearLayout(getContext());
        view.setGravity(Gravity.CENTER_VERTICAL);
        return view;
    }

    /**
     * Appends the child at full width and wrap-content height, with a top margin given in dp, for
     * the vertical stacks.
     */
    private void add(LinearLayout parent, View child, int top) {
        LinearLayout.LayoutParams parameters = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
        parameters.topMargin = dp(top);
        parent.addView(child, parameters);
    }

    /**
     * Draws one line icon in a 24 by 24 unit space that is scaled to the view's size, so the same
     * coordinates work at 22, 28, 40 or 48 dp.
     */
    private final class Symbol extends View {
        private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        private final int icon;

        Symbol(int icon, int color) {
            super(DisplayMenu.this.getContext());
            this.icon = icon;
            paint.setColor(color);
            paint.setStyle(Paint.Style.STROKE);
            // Icons 0 to 2 are drawn at 40 or 48 dp, so they get a thinner stroke in grid units
            // than the small action icons.
            paint.setStrokeWidth(icon < 3 ? 1.55f : 2f);
            paint.setStrokeCap(Paint.Cap.ROUND);
            paint.setStrokeJoin(Paint.Join.ROUND);
        }

        @Override
        protected void onDraw(Canvas canvas) {
            canvas.scale(getWidth() / 24f, getHeight() / 24f);
            if (icon == 0) {
                canvas.drawRoundRect(2, 3, 17, 15, 2, 2, paint);
                canvas.drawRoundRect(8, 9, 22, 21, 2, 2, paint);
            } else if (icon == 1) {
                canvas.drawRoundRect(1, 4, 17, 16, 2, 2, paint);
                canvas.drawLine(9, 16, 9, 20, paint);
                canvas.drawLine(5, 20, 13, 20, paint);
                // The filled rectangle uses the blue card's fill color to hide the monitor lines
                // behind the smaller screen. Style and color are then reset for the outline on
                // top.
                paint.setStyle(Paint.Style.FILL);
                paint.setColor(0xff1e324d);
                canvas.drawRect(13, 9, 23, 18, paint);
                paint.setStyle(Paint.Style.STROKE);
                paint.setColor(BLUE);
                canvas.drawRoundRect(13, 9, 23, 21, 1.5f, 1.5f, paint);
                canvas.drawPoint(18, 19, paint);
            } else if (icon == 2) {
                canvas.drawCircle(11, 11, 9, paint);
                canvas.drawOval(7, 2, 15, 20, paint);
                canvas.drawLine(2, 11, 20, 11, paint);
                paint.setStyle(Paint.Style.FILL);
                // Same masking as icon 1, using the green card's fill color under the pointer
                // shape.
                paint.setColor(0xff192f37);
                canvas.drawCircle(18, 18, 6, paint);
                paint.setStyle(Paint.Style.STROKE);
                paint.setColor(MINT);
                canvas.drawLine(13, 13, 22, 16, paint);
                canvas.drawLine(13, 13, 16, 22, paint);
                canvas.drawLine(22, 16, 18, 18, paint);
                canvas.drawLine(16, 22, 18, 18, paint);
                canvas.drawLine(18, 18, 22, 22, paint);
            } else if (icon == 3) {
                // A 290-degree arc starting at -45 degrees leaves a gap at the upper right, where
                // the two short lines form the arrowhead.
                canvas.drawArc(4, 4, 20, 20, -45, 290, false, paint);
                canvas.drawLine(17.7f, 6.3f, 17.7f, 1.8f, paint);
                canvas.drawLine(17.7f, 6.3f, 13.2f, 6.3f, paint);
            } else {
                // Icon 4 mirrors the arrow around the center (12, 12) so it points left. Every
                // other value, including 5, draws it pointing right.
                if (icon == 4) canvas.scale(-1, 1, 12, 12);
                canvas.drawLine(4, 12, 20, 12, paint);
                canvas.drawLine(14, 6, 20, 12, paint);
                canvas.drawLine(14, 18, 20, 12, paint);
            }
        }
    }
}
