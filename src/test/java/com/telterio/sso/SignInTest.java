/*
 * Drives the sign-in screens as a user would under Robolectric, clicking views and typing text,
 * then checks what AccUtil stored: the account, QID, token and session id. SignIn's helpers open
 * the screens or register and log in an account first, and await blocks the test until a condition
 * about the screen or AccUtil holds, since the answers arrive asynchronously. The codes a user
 * would receive are read back from PassportServer (smsCode, captchaText), so the test types
 * exactly what the server expects. State carries across steps through the AccUtil instance, the
 * latest Robolectric dialog and toast, and the queue of started activities. Each test that starts
 * an SMS countdown destroys its activity at the end.
 */
package com.telterio.sso;

import static com.telterio.sso.SignIn.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.CheckBox;
import android.widget.TextView;

import com.qihoo.jia.R;
import com.qihoo360.accounts.core.auth.model.CaptchaData;
import com.telterio.d3.patternlock.PatternLockActivity;
import com.telterio.d3.ui.SplashActivity;
import com.telterio.d3.ui.TabMainActivity;
import com.telterio.d3.utils.AccUtil;
import com.telterio.d3.widget.CamAlertDialog;

import java.io.ByteArrayOutputStream;
import java.lang.reflect.Field;
import java.util.concurrent.TimeUnit;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import standin.passport.PassportServer;

/** Sign-in as the user does it on LoginRegActivity, against the passport and cloud stand-ins. */
@RunWith(RobolectricTestRunner.class)
public class SignInTest {
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Every test judges its outcome through this object: a session id appearing marks a finished
     * sign-in, and removeUserToken signs out an account registered only as setup.
     */
    private final AccUtil acc = AccUtil.getInstance(app);

    @Rule
    public final SignIn.Session session = new SignIn.Session();

    @Test
    public void registrationChecksThePhoneCountsDownAndNeedsTheAgreement() throws Exception {
        // Registers the first number and then drops its token, so the screen starts signed out
        // while the number is already taken; taken keeps that account's QID to compare later.
        SignIn.register("13900000001", "Secret#77");
        String taken = acc.getQID();
        acc.removeUserToken();

        ActivityController<LoginRegActivity> controller = SignIn.registerScreen("13900000001");
        LoginRegActivity screen = controller.get();
        TextView phoneError = (TextView) screen.findViewById(R.id.account_error);
        // The screen is opened with the taken number already filled in, so the check runs without
        // typing and shows the error while the captcha button stays disabled.
        await(() -> phoneError.getVisibility() == View.VISIBLE);
        assertEquals("account exists", phoneError.getText().toString());
        assertFalse(screen.findViewById(R.id.get_captcha_btn).isEnabled());

        ((TextView) screen.findViewById(R.id.phonenum_input)).setText("13900000002");
        // Focus moves from the phone field to the password field, which is what makes the form
        // check the new number; the error must then hide and the captcha button become enabled.
        screen.findViewById(R.id.phonenum_input).requestFocus();
        screen.findViewById(R.id.password_input).requestFocus();
        await(() -> screen.findViewById(R.id.get_captcha_btn).isEnabled());
        assertFalse(phoneError.isShown());
        ((TextView) screen.findViewById(R.id.password_input)).setText("Secret#77");
        screen.findViewById(R.id.get_captcha_btn).performClick();
        // The button's text must equal the countdown string formatted with 120, the first tick
        // after the SMS request, and it stays disabled while counting.
        await(() -> screen.getString(R.string.sms_count_down, 120).equals(((TextView) screen.findViewById(R.id.get_captcha_btn)).getText().toString()));
        assertFalse(screen.findViewById(R.id.get_captcha_btn).isEnabled());

        ((TextView) screen.findViewById(R.id.captcha_input)).setText(PassportServer.smsCode("13900000002"));
        screen.findViewById(R.id.register_btn).performClick();
        // Without the licence tick, registering stops before any request and only shows this error
        // dialog.
        assertEquals(screen.getString(R.string.error_must_agree_license), dialogMessage());
        ((CheckBox) screen.findViewById(R.id.agree_license_check)).setChecked(true);
        screen.findViewById(R.id.register_btn).performClick();
        await(() -> acc.getSessionId() != null);
        // A different QID proves a new account was made and not the taken one signed in again.
        assertFalse(taken.equals(acc.getQID()));
        assertEquals("13900000002", acc.getAccount());
        assertTrue(screen.isFinishing());
        controller.pause().stop().destroy(); // ends the SMS countdown
    }

    @Test
    public void theCodeInTheIncomingSmsRegistersAndSignsIn() throws Exception {
        // No captcha is typed and no register button is clicked in this test, so the session
        // appearing shows that the received SMS alone completed registration.
        ActivityController<LoginRegActivity> controller = SignIn.registerScreen("13900000009");
        LoginRegActivity screen = controller.get();
        await(() -> screen.findViewById(R.id.get_captcha_btn).isEnabled());
        ((TextView) screen.findViewById(R.id.password_input)).setText("Secret#77");
        screen.findViewById(R.id.get_captcha_btn).performClick();
        await(() -> !screen.findViewById(R.id.get_captcha_btn).isEnabled()); // the SMS is on its way

        // The broadcast carries the standard "pdus" extra, an array holding one byte[] per message
        // part, in the form smsPdu builds.
        Intent sms = new Intent("android.provider.Telephony.SMS_RECEIVED");
        sms.putExtra("pdus", new Object[] {smsPdu("10690000000", "Your code is " + PassportServer.smsCode("13900000009"))});
        app.sendBroadcast(sms);
        await(() -> acc.getSessionId() != null);
        assertEquals("13900000009", acc.getAccount());
        controller.pause().stop().destroy(); // ends the SMS countdown
    }

    @Test
    public void aRebuiltRegisterFormAsksForANewCodeBeforeRegistering() throws Exception {
        ActivityController<LoginRegActivity> controller = SignIn.registerScreen("13900000010");
        LoginRegActivity screen = controller.get();
        await(() -> screen.findViewById(R.id.get_captcha_btn).isEnabled());
        ((TextView) screen.findViewById(R.id.password_input)).setText("Secret#77");
        screen.findViewById(R.id.get_captcha_btn).performClick();
        // Both conditions are awaited, so the first code is already known to PassportServer before
        // it is read below.
        await(() -> PassportServer.smsCode("13900000010") != null && !screen.findViewById(R.id.get_captcha_btn).isEnabled());
        String first = PassportServer.smsCode("13900000010");
        // Each btn_right click switches forms, and idling the main looper runs the pending switch
        // before the next click.
        screen.findViewById(R.id.btn_right).performClick(); // to the login form and back: the register form is built anew
        ShadowLooper.idleMainLooper();
        screen.findViewById(R.id.btn_right).performClick();
        ShadowLooper.idleMainLooper();
        ((TextView) screen.findViewById(R.id.phonenum_input)).setText("13900000010");
        // Focusing the password field makes the rebuilt form check the number again, which is what
        // re-enables the captcha button awaited below.
        screen.findViewById(R.id.password_input).requestFocus();
        ((TextView) screen.findViewById(R.id.password_input)).setText("Secret#77");
        ((TextView) screen.findViewById(R.id.captcha_input)).setText(first);
        ((CheckBox) screen.findViewById(R.id.agree_license_check)).setChecked(true);
        // An enabled captcha button shows the new form has no countdown running, so it does not
        // know about the code requested before the rebuild.
        await(() -> screen.findViewById(R.id.get_captcha_btn).isEnabled());
        screen.findViewById(R.id.register_btn).performClick();
        // Although the first code is still a valid one at the server, the rebuilt form refuses to
        // register until it has requested a code itself.
        assertEquals(screen.getString(R.string.error_get_captcha_first), dialogMessage());

        screen.findViewById(R.id.get_captcha_btn).performClick();
        // Waits for a code different from the first, so the text typed next is the fresh one.
        await(() -> !first.equals(PassportServer.smsCode("13900000010")) && !screen.findViewById(R.id.get_captcha_btn).isEnabled());
        ((TextView) screen.findViewById(R.id.captcha_input)).setText(PassportServer.smsCode("13900000010"));
        screen.findViewById(R.id.register_btn).performClick();
        await(() -> acc.getSessionId() != null);
        assertEquals("13900000010", acc.getAccount());
        controller.pause().stop().destroy(); // ends the SMS countdown
    }

    /** A GSM SMS-DELIVER PDU as the radio hands it over: sender number and 7-bit text. */
    private static byte[] smsPdu(String from, String body) {
        ByteArrayOutputStream pdu = new ByteArrayOutputStream();
        pdu.write(0); // no service centre
        pdu.write(0x04); // SMS-DELIVER
        // The address length counts digits, not bytes: an 11-digit sender gives 11, then six bytes
        // follow.
        pdu.write(from.length());
        pdu.write(0x81);
        // Digits go two to a byte, so an odd count is padded with F; an 11-digit number becomes 12
        // nibbles.
        String digits = from.length() % 2 == 1 ? from + "F" : from;
        for (int i = 0; i < digits.length(); i += 2) {
            // Each pair is swapped, the second digit in the high nibble: the pair "10" is written
            // as 0x01.
            pdu.write(Character.digit(digits.charAt(i + 1), 16) << 4 | Character.digit(digits.charAt(i), 16));
        }
        pdu.write(0); // protocol
        pdu.write(0); // GSM 7-bit alphabet
        pdu.write(new byte[] {0x62, 0x21, 0x51, 0x01, 0x00, 0x00, 0x00}, 0, 7); // time stamp
        // The user data length is the number of 7-bit characters, not of bytes written after it.
        pdu.write(body.length());
        // Packs each character's 7 bits after the previous ones, lowest bits first, writing a byte
        // whenever 8 bits are pending. For "Yo": 'Y' (0x59) leaves 7 bits; 'o' (0x6F) shifted by 7
        // makes 0x37D9 with 14 bits, so 0xD9 is written and 0x37 stays with 6 bits. Characters go
        // in as their Java values, which match the GSM default alphabet for letters, digits and
        // space.
        int bits = 0, acc = 0;
        for (char c : body.toCharArray()) {
            acc |= c << bits;
            for (bits += 7; bits >= 8; bits -= 8, acc >>>= 8) {
                pdu.write(acc & 0xFF);
            }
        }
        // The leftover bits of the last character become a final byte; write keeps only the low 8
        // bits of acc.
        if (bits > 0) {
            pdu.write(acc);
        }
        return pdu.toByteArray();
    }

    @Test
    public void loginStoresTheTokenThenAPatternIsSetAndTheNextLaunchOpensTheTabs() throws Exception {
        SignIn.register("13900000003", "Secret#77");
        String qid = acc.getQID();
        acc.removeUserToken();
        // Clears activities started during registration, so the next one read is the one the login
        // starts.
        shadowOf(app).clearNextStartedActivities();

        LoginRegActivity screen = SignIn.login("13900000003", "Secret#77");
        await(() -> acc.getSessionId() != null);
        assertEquals(qid, acc.getQID());
        assertTrue(screen.isFinishing());
        Intent setup = shadowOf(app).getNextStartedActivity();
        // The first sign-in on this device goes on to pattern setup, not straight to the tabs.
        assertEquals(PatternLockActivity.class.getName(), setup.getComponent().getClassName());

        PatternLockActivity lock = Robolectric.buildActivity(PatternLockActivity.class, setup).setup().get();
        SignIn.draw(lock, 0, 1, 2, 5);
        // The first drawing only asks for the pattern to be confirmed; the same four points drawn
        // again save it and open the tabs.
        assertEquals(lock.getString(R.string.affirm_pattern_lock), ((TextView) lock.findViewById(R.id.hint)).getText().toString());
        SignIn.draw(lock, 0, 1, 2, 5);
        assertEquals(TabMainActivity.class.getName(), shadowOf(lock).getNextStartedActivity().getComponent().getClassName());
        assertTrue(lock.isFinishing());

        PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("first", true).commit();
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        // Runs the splash screen's delayed work, up to three seconds, so its start of the next
        // screen has happened before it is read.
        ShadowLooper.idleMainLooper(3, TimeUnit.SECONDS);
        // With a token and a saved pattern, the launch opens the tabs directly.
        assertEquals(TabMainActivity.class.getName(), shadowOf(splash).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void wrongPasswordsShowTheErrorThenACaptchaIsAskedForAndSent() throws Exception {
        SignIn.register("13900000004", "Secret#77");
        acc.removeUserToken();

        LoginRegActivity screen = SignIn.login("13900000004", "Wrong#77");
        // SignIn.login already made the first attempt. Each pass reads the error dialog, dismisses
        // it, checks that no token was stored and tries again, so the loop ends after a fourth
        // attempt, which is answered by the captcha view.
        for (int i = 0; i < 3; i++) {
            await(() -> ShadowDialog.getLatestDialog() instanceof CamAlertDialog && ShadowDialog.getLatestDialog().isShowing());
            assertEquals("wrong password", dialogMessage());
            ShadowDialog.getLatestDialog().dismiss();
            assertNull(acc.getUserToken());
            screen.findViewById(R.id.login_btn).performClick();
        }
        View captcha = screen.findViewById(R.id.captcha_view);
        await(() -> captcha.isShown());
        // With the captcha field empty, the click is refused locally with a toast.
        screen.findViewById(R.id.login_btn).performClick();
        assertEquals(screen.getString(R.string.qihoo_accounts_image_captcha_null), ShadowToast.getTextOfLatestToast());

        ((TextView) screen.findViewById(R.id.password_input)).setText("Secret#77");
        // The captcha currently shown is remembered, so a refetch after the wrong answer can be
        // detected.
        String first = shownCaptcha(screen).sc;
        ((TextView) screen.findViewById(R.id.captcha_input)).setText("0000x");
        screen.findViewById(R.id.login_btn).performClick();
        await(() -> screen.getString(R.string.error_login_wrong_captcha).equals(ShadowToast.getTextOfLatestToast()));
        // A wrong captcha text both shows the toast and makes the screen fetch a new captcha.
        await(() -> !shownCaptcha(screen).sc.equals(first));
        assertNull(acc.getUserToken());
        ((TextView) screen.findViewById(R.id.captcha_input)).setText(PassportServer.captchaText(shownCaptcha(screen).sc));
        screen.findViewById(R.id.login_btn).performClick();
        await(() -> acc.getSessionId() != null);
    }

    @Test
    public void forgotPasswordOpensTheFindPasswordPage() {
        LoginRegActivity screen = Robolectric.buildActivity(LoginRegActivity.class).setup().get();
        screen.findViewById(R.id.forget_password_btn).performClick();
        // LoginRegActivity hands the page to an external viewer through ACTION_VIEW.
        Intent browser = shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        assertEquals("http://accounts.example/findpwdwap", browser.getDataString());

        // SSOLoginActivity shows the same page inside the app instead, through LoginBeforeActivity
        // with its title and web view.
        SSOLoginActivity sso = Robolectric.buildActivity(SSOLoginActivity.class).setup().get();
        sso.findViewById(R.id.forget_password_btn).performClick();
        Intent page = shadowOf(sso).getNextStartedActivity();
        com.telterio.d3.ui.LoginBeforeActivity host = Robolectric.buildActivity(com.telterio.d3.ui.LoginBeforeActivity.class, page).setup().get();
        assertEquals(host.getString(R.string.find_password), ((TextView) host.findViewById(R.id.common_title_text)).getText().toString());
        assertTrue(host.findViewById(R.id.web_content).isShown());
    }

    private static String dialogMessage() {
        // Assumes the latest dialog has a message view, as CamAlertDialog does here; with no
        // dialog, or one without that view, this throws a NullPointerException and fails the test.
        return ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.message)).getText().toString();
    }

    /** The captcha the login screen fetched (its "sc" names the text at the passport). */
    private static CaptchaData shownCaptcha(LoginRegActivity screen) {
        // Casting fails with a ClassCastException if the main frame holds another fragment, which
        // means the login form is not showing.
        LoginFragment login = (LoginFragment) screen.getSupportFragmentManager().findFragmentById(R.id.main_frame);
        try {
            // mCaptcha is private to LoginUtil, so it is read by reflection from the fragment's
            // mLoginUtil; a missing field becomes an AssertionError, which fails the test without
            // a checked exception.
            Field captcha = LoginUtil.class.getDeclaredField("mCaptcha");
            captcha.setAccessible(true);
            return (CaptchaData) captcha.get(login.mLoginUtil);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }
}
