package com.telterio.sso;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.widget.CheckBox;
import android.widget.TextView;

import com.qihoo.jia.R;
import com.qihoo360.accounts.core.auth.model.UserTokenInfo;
import com.telterio.d3.patternlock.PatternLockActivity;
import com.telterio.d3.utils.AccUtil;
import com.telterio.d3.widget.CamAlertDialog;

import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import standin.cloud.CloudServer;
import standin.passport.PassportServer;

/** Sign-in as the user does it on LoginRegActivity, against the passport and cloud stand-ins. */
@RunWith(RobolectricTestRunner.class)
public class SignInTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private final AccUtil acc = AccUtil.getInstance(app);

    @Before
    public void startServers() {
        PassportServer.start();
        CloudServer.start();
    }

    /** AccUtil is a singleton that outlives each test's Application and its preferences. */
    @Before
    @After
    public void signOut() {
        acc.removeUserToken();
    }

    @Test
    public void smsRegistrationSignsInAndTheAccountLogsInAgain() throws Exception {
        UserTokenInfo registered = register("13900000001", "Secret#77");
        assertNotNull(registered.qid);
        acc.removeUserToken();

        login("13900000001", "Secret#77");
        await(() -> acc.getSessionId() != null);
        assertEquals(registered.qid, acc.getUserToken().qid);
        assertEquals("13900000001", acc.getAccount());
        assertEquals(PatternLockActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void wrongPasswordShowsTheServerErrorAndStoresNothing() throws Exception {
        register("13900000002", "Secret#77");
        acc.removeUserToken();

        login("13900000002", "Wrong#77");
        await(() -> ShadowDialog.getLatestDialog() instanceof CamAlertDialog);
        assertEquals("wrong password", ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.message)).getText().toString());
        assertNull(acc.getUserToken());
    }

    /** Registers on the register screen and returns the token it stored. */
    private UserTokenInfo register(String phone, String password) throws Exception {
        LoginRegActivity screen = Robolectric.buildActivity(LoginRegActivity.class).setup().get();
        screen.findViewById(R.id.btn_right).performClick();
        ShadowLooper.idleMainLooper();
        ((TextView) screen.findViewById(R.id.phonenum_input)).setText(phone);
        ((TextView) screen.findViewById(R.id.password_input)).setText(password);
        screen.findViewById(R.id.get_captcha_btn).performClick();
        await(() -> !screen.findViewById(R.id.get_captcha_btn).isEnabled());
        ((TextView) screen.findViewById(R.id.captcha_input)).setText(PassportServer.smsCode(phone));
        ((CheckBox) screen.findViewById(R.id.agree_license_check)).setChecked(true);
        screen.findViewById(R.id.register_btn).performClick();
        await(() -> acc.getSessionId() != null);
        assertTrue(screen.isFinishing());
        return acc.getUserToken();
    }

    private void login(String user, String password) {
        LoginRegActivity screen = Robolectric.buildActivity(LoginRegActivity.class).setup().get();
        ((TextView) screen.findViewById(R.id.username_input)).setText(user);
        ((TextView) screen.findViewById(R.id.password_input)).setText(password);
        screen.findViewById(R.id.login_btn).performClick();
    }

    private static void await(BooleanSupplier done) throws InterruptedException {
        long end = System.currentTimeMillis() + 20000;
        while (!done.getAsBoolean() && System.currentTimeMillis() < end) {
            ShadowLooper.idleMainLooper();
            Thread.sleep(5);
        }
        assertTrue("timed out", done.getAsBoolean());
    }
}
