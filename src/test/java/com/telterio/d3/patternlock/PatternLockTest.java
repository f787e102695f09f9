/*
 * Runs the pattern lock through whole user flows. signInWithPattern registers an account and draws
 * the same cells twice on the lock screen to store a pattern. Tests then bring up the lock by
 * backdating the last active time or by building the unlock screen directly. They cover misses,
 * the password fallback, switching accounts, and the settings that change or disable the lock.
 * setPattern clears queued start intents, so getNextStartedActivity sees only what later steps
 * open.
 */
package com.telterio.d3.patternlock;

import static com.telterio.sso.SignIn.await;
import static com.telterio.sso.SignIn.started;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.qihoo.jia.R;
import com.telterio.d3.net.TelterioHttpApi;
import com.telterio.d3.ui.MoreActivity;
import com.telterio.d3.utils.AccUtil;
import com.telterio.sso.LoginRegActivity;
import com.telterio.sso.SignIn;

import org.json.JSONObject;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** The pattern lock after sign-in: unlock, the way back to the password, change and switch off. */
@RunWith(RobolectricTestRunner.class)
public class PatternLockTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private final AccUtil acc = AccUtil.getInstance(app);

    @Rule
    public final SignIn.Session session = new SignIn.Session();

    @Test
    public void unlocksAfterTheTimeoutWithThePattern() throws Exception {
        signInWithPattern("13900000101", 0, 1, 2, 5);
        ActivityController<MoreActivity> more = Robolectric.buildActivity(MoreActivity.class,
                new Intent(app, MoreActivity.class).putExtra("fragmentId", MoreActivity.ABOUT_FARGMENT)).setup();
        // Opening a screen right after the pattern is set starts no lock screen.
        assertNull(shadowOf(app).getNextStartedActivity());
        more.pause();
        // Backdating the last active time by 11 seconds makes the next resume count as a timeout
        // and start the lock.
        PatternLockControl.getInstance(app).saveLastTime(System.currentTimeMillis() - 11000);
        more.resume();

        PatternLockActivity lock = started(PatternLockActivity.class);
        // The hint masks the middle of the phone number: 13900000101 becomes 139****0101.
        assertEquals("139****0101", hint(lock));
        SignIn.draw(lock, 0, 3, 6, 7);
        // After one wrong pattern the hint reports 4 tries left.
        assertEquals(lock.getString(R.string.pwd_input_error, 4), hint(lock));
        SignIn.draw(lock, 0, 1, 2, 5);
        assertTrue(lock.isFinishing());
        assertNull(shadowOf(app).getNextStartedActivity());
    }

    @Test
    public void fiveMissesOrForgettingAskForThePasswordAgain() throws Exception {
        signInWithPattern("13900000102", 0, 1, 2, 5);
        PatternLockActivity lock = unlockScreen();
        // Five wrong patterns use up the tries and raise the dialog whose positive button asks for
        // the password again.
        for (int i = 0; i < 5; i++) {
            SignIn.draw(lock, 0, 3, 6, 7);
        }
        ShadowDialog.getLatestDialog().findViewById(R.id.positive_btn).performClick();
        // getVerify stays true until a correct password is entered on the login screen.
        assertTrue(acc.getVerify());

        LoginRegActivity login = started(LoginRegActivity.class);
        TextView account = (TextView) login.findViewById(R.id.username_input);
        assertEquals("13900000102", account.getText().toString());
        // The account field is prefilled and disabled, so only the same account can verify.
        assertFalse(account.isEnabled());
        assertTrue(login.findViewById(R.id.relogin).isShown());
        ((TextView) login.findViewById(R.id.password_input)).setText("Wrong#77");
        login.findViewById(R.id.login_btn).performClick();
        // A wrong password shows the retry toast and leaves verification pending.
        await(() -> login.getString(R.string.login_pwd_error_please_again_input).equals(ShadowToast.getTextOfLatestToast()));
        assertTrue(acc.getVerify());
        ((TextView) login.findViewById(R.id.password_input)).setText("Secret#77");
        login.findViewById(R.id.login_btn).performClick();
        await(() -> !acc.getVerify());
        // A successful password leads straight into setting a new pattern.
        setPattern(started(PatternLockActivity.class), 2, 5, 8, 7);

        lock = unlockScreen();
        ((ViewGroup) lock.findViewById(R.id.relogin)).getChildAt(0).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.positive_btn).performClick();
        assertTrue(acc.getVerify());
        started(LoginRegActivity.class);

        // Any other screen resumed now hands over to the login screen and closes.
        ActivityController<MoreActivity> more = Robolectric.buildActivity(MoreActivity.class,
                new Intent(app, MoreActivity.class).putExtra("fragmentId", MoreActivity.ABOUT_FARGMENT)).setup();
        assertTrue(more.get().isFinishing());
        assertEquals(LoginRegActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
        more.pause().stop().destroy();
    }

    @Test
    public void anotherAccountSignsOutFromTheLockScreen() throws Exception {
        signInWithPattern("13900000104", 0, 1, 2, 5);
        // Captures the session before signing out, so it can be replayed afterwards.
        JSONObject session = new JSONObject().put("q", acc.getQ()).put("t", acc.getT()).put("qid", acc.getQID()).put("sid", acc.getSessionId());
        ((ViewGroup) unlockScreen().findViewById(R.id.relogin)).getChildAt(1).performClick();
        assertNull(acc.getUserToken());
        started(LoginRegActivity.class);
        // the cloud refuses the ended session (the reply is then dropped)
        await(() -> new TelterioHttpApi(app).doGesture(session) == null);
    }

    @Test
    public void changingOrSwitchingOffTheLockNeedsThePassword() throws Exception {
        signInWithPattern("13900000103", 0, 1, 2, 5);
        MoreActivity account = Robolectric.buildActivity(MoreActivity.class,
                new Intent(app, MoreActivity.class).putExtra("fragmentId", MoreActivity.ACCOUNT_MANAGER)).setup().get();
        View change = account.findViewById(R.id.change_pattern_pwd);
        // The change entry is shown only while the lock is on.
        assertTrue(change.isShown());

        change.performClick();
        Dialog verify = ShadowDialog.getLatestDialog();
        // A too-short password gets the format hint; a wrong but well-formed one gets the retry
        // hint.
        assertEquals(account.getString(R.string.account_pwd_input_error), confirmPassword(verify, "Se#7"));
        assertEquals(account.getString(R.string.login_pwd_error_please_again_input), confirmPassword(verify, "Wrong#77"));
        confirmPassword(verify, "Secret#77");
        PatternLockActivity lock = started(PatternLockActivity.class);
        setPattern(lock, 3, 4, 5, 8);
        assertEquals(lock.getString(R.string.pattern_lock_setting_success), ShadowToast.getTextOfLatestToast());
        // A pattern is checked as the list text of its cell numbers, here "[3, 4, 5, 8]".
        assertTrue(PatternLockControl.getInstance(app).isPwdCorrect("[3, 4, 5, 8]"));

        // Switching the lock off also asks for the password first.
        SignIn.toggle(account.findViewById(R.id.open_close_pattern_pwd));
        confirmPassword(ShadowDialog.getLatestDialog(), "Secret#77");
        assertFalse(PatternLockControl.getInstance(app).getOpenPatternLock());
        assertFalse(change.isShown());
    }

    /** Types the password into the verification dialog, confirms, and returns its hint. */
    private static String confirmPassword(Dialog dialog, String password) throws Exception {
        TextView hint = (TextView) dialog.findViewById(R.id.hint);
        // Cleared first, so the wait below sees only the hint this confirmation writes.
        hint.setText("");
        ((TextView) dialog.findViewById(R.id.pwd_edittext)).setText(password);
        dialog.findViewById(R.id.positive_btn).performClick();
        // Ends when an error hint appears or the dialog closes on success; a success returns an
        // empty hint.
        await(() -> hint.length() > 0 || !dialog.isShowing());
        return hint.getText().toString();
    }

    private PatternLockActivity unlockScreen() {
        return Robolectric.buildActivity(PatternLockActivity.class,
                new Intent(app, PatternLockActivity.class).putExtra("mode", PatternLockActivity.NORMAL_UNLOCK_MODE)).setup().get();
    }

    /** Registers, then sets the pattern on the screen sign-in opens. */
    private void signInWithPattern(String phone, int... cells) throws Exception {
        SignIn.register(phone, "Secret#77");
        setPattern(started(PatternLockActivity.class), cells);
    }

    private void setPattern(PatternLockActivity lock, int... cells) {
        // The first draw enters the pattern and the second confirms it, after which the screen
        // finishes.
        SignIn.draw(lock, cells);
        SignIn.draw(lock, cells);
        assertTrue(lock.isFinishing());
        shadowOf(app).clearNextStartedActivities();
    }

    private static String hint(PatternLockActivity lock) {
        return ((TextView) lock.findViewById(R.id.hint)).getText().toString();
    }
}
