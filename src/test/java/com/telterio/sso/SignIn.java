/*
 * Shared test steps and the per-test Session rule used by the UI tests. The rule resets the
 * servers, reachability, the update offer and the stored sign-in before each test, and stops the
 * push service after it. Sign-in helpers fill LoginRegActivity's views, touch helpers send
 * MotionEvents computed from view sizes, and next and started poll through await. await allows at
 * most 20 seconds per call, then fails the test.
 */
package com.telterio.sso;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.TextView;

import com.qihoo.jia.R;
import com.telterio.d3.message.MessageService;
import com.telterio.d3.utils.AccUtil;

import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import org.junit.rules.ExternalResource;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowLooper;

import standin.AppStart;
import standin.cloud.CloudServer;
import standin.passport.PassportServer;
import standin.update.UpdateServer;

/** Test steps a user takes: sign-in on LoginRegActivity (against the passport and cloud stand-ins), drawing a pattern, touching a switch, a button or a list, following a started screen. */
public final class SignIn {
    private SignIn() {
    }

    /**
     * Around each test: the stand-ins run as at the start, the cloud is reachable, no app update is
     * published and no one is signed in; afterwards the push service the test started stops and the
     * account signs out (AccUtil and the push client are static and outlive the test).
     */
    public static final class Session extends ExternalResource {
        /**
         * Stays null until push is called, so after skips the destroy in tests that never start
         * the service.
         */
        private ServiceController<MessageService> push;

        @Override
        protected void before() {
            AppStart.startServers();
            CloudServer.reachable(true);
            UpdateServer.withdraw();
            signOut();
        }

        @Override
        protected void after() {
            if (push != null) {
                push.destroy();
            }
            signOut();
        }

        /** Starts MessageService, the push client, as the main tabs do. */
        public void push() {
            // startCommand(0, 1) passes flags 0 and start id 1. Calling push twice keeps only the
            // second controller for after to destroy.
            push = Robolectric.buildService(MessageService.class).create().startCommand(0, 1);
        }

        private static void signOut() {
            AccUtil.getInstance(RuntimeEnvironment.getApplication()).removeUserToken();
        }
    }

    /** The register screen with a phone typed in and checked (focus moved on to the password). */
    public static ActivityController<LoginRegActivity> registerScreen(String phone) {
        ActivityController<LoginRegActivity> controller = Robolectric.buildActivity(LoginRegActivity.class).setup();
        LoginRegActivity screen = controller.get();
        // btn_right switches to registration; idling the looper lets that finish before the phone
        // is typed.
        screen.findViewById(R.id.btn_right).performClick();
        ShadowLooper.idleMainLooper();
        ((TextView) screen.findViewById(R.id.phonenum_input)).setText(phone);
        // The phone is checked when focus leaves its field; register then waits for
        // get_captcha_btn to become enabled.
        screen.findViewById(R.id.password_input).requestFocus();
        return controller;
    }

    /**
     * Registers by phone and SMS code; afterwards the account is signed in and the finished screen
     * is destroyed, which ends its SMS countdown (a thread that else posts to the main looper for
     * two minutes, into later tests).
     */
    public static void register(String phone, String password) throws InterruptedException {
        ActivityController<LoginRegActivity> controller = registerScreen(phone);
        LoginRegActivity screen = controller.get();
        await(() -> screen.findViewById(R.id.get_captcha_btn).isEnabled());
        ((TextView) screen.findViewById(R.id.password_input)).setText(password);
        screen.findViewById(R.id.get_captcha_btn).performClick();
        // The wait needs both the code held by PassportServer and the captcha button disabled
        // again, which marks the countdown as running.
        await(() -> PassportServer.smsCode(phone) != null && !screen.findViewById(R.id.get_captcha_btn).isEnabled());
        ((TextView) screen.findViewById(R.id.captcha_input)).setText(PassportServer.smsCode(phone));
        ((CheckBox) screen.findViewById(R.id.agree_license_check)).setChecked(true);
        screen.findViewById(R.id.register_btn).performClick();
        // A non-null session id in AccUtil is the sign that registration finished.
        await(() -> AccUtil.getInstance(RuntimeEnvironment.getApplication()).getSessionId() != null);
        controller.pause().stop().destroy();
    }

    /** The login screen after the login button was pressed. */
    public static LoginRegActivity login(String user, String password) {
        LoginRegActivity screen = Robolectric.buildActivity(LoginRegActivity.class).setup().get();
        ((TextView) screen.findViewById(R.id.username_input)).setText(user);
        ((TextView) screen.findViewById(R.id.password_input)).setText(password);
        screen.findViewById(R.id.login_btn).performClick();
        return screen;
    }

    /** Draws a pattern through the given cells (0-8, row by row) on the screen's lock grid. */
    public static void draw(Activity screen, int... cells) {
        View grid = screen.findViewById(R.id.pattern_lock);
        // The grid is drawn once onto a bitmap of its own size before the touches. Its width and
        // height must be above zero, since createBitmap throws otherwise.
        grid.draw(new Canvas(Bitmap.createBitmap(grid.getWidth(), grid.getHeight(), Bitmap.Config.ARGB_8888)));
        int w = grid.getWidth() - grid.getPaddingLeft() - grid.getPaddingRight();
        int h = grid.getHeight() - grid.getPaddingTop() - grid.getPaddingBottom();
        // The cells form a square of the smaller inner side, centred within the padding. For
        // example, a 600 by 800 inner area gives side 600, left at the left padding and top at the
        // top padding plus 100.
        int side = Math.min(w, h), left = grid.getPaddingLeft() + (w - side) / 2, top = grid.getPaddingTop() + (h - side) / 2;
        // Offsets per column and per row: 2 px from the near edge, the middle, and 2 px from the
        // far edge. For example, cell 5 (row 1, column 2) is touched at left+side-2, top+side/2.
        int[] at = { 2, side / 2, side - 2 };
        long t = SystemClock.uptimeMillis();
        // Sends cells.length + 1 events, all stamped t: DOWN on the first cell, MOVE through each
        // further cell, then UP repeating the last. For example, cells 0,4,8 give DOWN 0, MOVE 4,
        // MOVE 8, UP 8. At least one cell is needed; with none, index -1 throws.
        for (int i = 0; i <= cells.length; i++) {
            int cell = cells[Math.min(i, cells.length - 1)];
            int action = i == 0 ? MotionEvent.ACTION_DOWN : i == cells.length ? MotionEvent.ACTION_UP : MotionEvent.ACTION_MOVE;
            grid.dispatchTouchEvent(MotionEvent.obtain(t, t, action, left + at[cell % 3], top + at[cell / 3], 0));
        }
    }

    /** A finger on the row's switch, then the click (the settings switches heed only a user's touch). */
    public static void toggle(View row) {
        View s = row.findViewById(R.id.setting_switch);
        // Only a DOWN is sent, never an UP; performClick then does the toggle.
        s.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 1, 1, 0));
        s.performClick();
    }

    /** Clicks the view on the screen that shows this text. */
    public static void click(Activity screen, int text) {
        clickable(screen.getWindow().getDecorView(), screen.getString(text)).performClick();
    }

    /** The clickable view under root that shows text (a button without an id). */
    public static View clickable(View root, String text) {
        // Searches depth first: the root is returned if it is a clickable TextView with exactly
        // this text, otherwise its children are searched in order; null if none matches.
        if (root.isClickable() && root instanceof TextView && text.equals(((TextView) root).getText().toString())) {
            return root;
        }
        for (int i = 0; root instanceof ViewGroup && i < ((ViewGroup) root).getChildCount(); i++) {
            View found = clickable(((ViewGroup) root).getChildAt(i), text);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    /** A finger drags the list up past its end. */
    public static void scrollToEnd(ListView list) {
        long t = SystemClock.uptimeMillis();
        // The drag starts 10 px above the list's bottom and moves up 300 px every 10 ms. For
        // example, in a 500 px list it goes from y 490 to -2510 at the UP.
        float x = list.getWidth() / 2f, y = list.getHeight() - 10;
        list.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        for (int i = 1; i <= 10; i++) {
            list.dispatchTouchEvent(MotionEvent.obtain(t, t + i * 10, MotionEvent.ACTION_MOVE, x, y - i * 300, 0));
        }
        list.dispatchTouchEvent(MotionEvent.obtain(t, t + 110, MotionEvent.ACTION_UP, x, y - 3000, 0));
    }

    /** The next activity intent the app starts, once it has started one. */
    public static Intent next() throws InterruptedException {
        // peek waits without consuming; getNextStartedActivity then removes the intent, so
        // successive calls return successive started activities.
        await(() -> shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity() != null);
        return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
    }

    /** Builds the next activity the app starts, which must be of this type. */
    public static <T extends Activity> T started(Class<T> type) throws InterruptedException {
        Intent intent = next();
        assertEquals(type.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(type, intent).setup().get();
    }

    /** Runs the main looper, its clock keeping up with real time, until done holds (replies come on worker threads). */
    public static void await(BooleanSupplier done) throws InterruptedException {
        // Allows 20 seconds of wall time. Each round idles the looper for 5 ms and sleeps 5 ms, so
        // worker threads can answer.
        long end = System.currentTimeMillis() + 20000;
        while (!done.getAsBoolean() && System.currentTimeMillis() < end) {
            ShadowLooper.idleMainLooper(5, TimeUnit.MILLISECONDS);
            Thread.sleep(5);
        }
        // done is evaluated once more here, so a condition met just at the deadline still passes.
        assertTrue("timed out", done.getAsBoolean());
    }
}
