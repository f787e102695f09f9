/*
 * Drives passport client jobs end to end against PassportServer with Const.PASSPORT_KEY. Every
 * client gets a proxy from listener() that appends each callback as {method name, args...} to the
 * shared events list. next() waits for an entry, removes the oldest and checks its name, so tests
 * read callbacks strictly in arrival order. register() chains the SMS signup steps into a fresh
 * account for later tests.
 */
package com.qihoo360.accounts.core.auth;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import com.qihoo360.accounts.core.auth.i.IDownSmsRegListener;
import com.qihoo360.accounts.core.auth.i.IModifyPwdListener;
import com.qihoo360.accounts.core.auth.i.IRefreshListener;
import com.qihoo360.accounts.core.auth.model.UserTokenInfo;
import com.qihoo360.accounts.utils.InputChecker;
import com.telterio.d3.Const;
import com.telterio.sso.SignIn;

import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLooper;

import standin.passport.PassportServer;

/** The passport client's jobs against the passport stand-in, with the app's own key. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class PassportTest {
    private final Context ctx = RuntimeEnvironment.getApplication();
    private final Looper main = Looper.getMainLooper();
    /**
     * Shared by every proxy listener and drained from the front by next(); anything left over
     * fails assertTrue(events.isEmpty()).
     */
    private final List<Object[]> events = new ArrayList<>();

    @Rule
    public final SignIn.Session session = new SignIn.Session();

    @Test
    public void aPasswordChangeRetiresTheOldTokens() throws Exception {
        UserTokenInfo u = register("13800000004", "Secret#77");
        new ModifyPwd(ctx, Const.PASSPORT_KEY, main, listener(IModifyPwdListener.class)).request("13800000004", "Secret#77", "Newer#88");
        Object[] tokens = next("onModifyPwdSuccess");
        // tokens[1] is the callback's first argument, which must differ from the old q.
        assertNotEquals(u.q, tokens[1]);
        // Refreshing with the pre-change q and t must end in onInvalidQT.
        new RefreshUser(ctx, Const.PASSPORT_KEY, main, listener(IRefreshListener.class)).refresh(u.u, u.q, u.t, null, "m");
        next("onInvalidQT");
    }

    @Test
    public void aSecondSmsRequestListensAnewAndDestroyLeavesNoReceiver() throws Exception {
        DownSmsRegister reg = new DownSmsRegister(ctx, Const.PASSPORT_KEY, listener(IDownSmsRegListener.class));
        reg.register("13800000005", "Secret#77");
        next("onSMSRequestSuccess");
        // Advancing the main looper 20 seconds lets any timeout scheduled by the first request
        // fire before the second one is checked.
        ShadowLooper.idleMainLooper(20, TimeUnit.SECONDS);
        reg.register("13800000005", "Secret#77");
        next("onSMSRequestSuccess");
        ShadowLooper.idleMainLooper(20, TimeUnit.SECONDS);
        assertTrue(events.isEmpty()); // no timeout of the first request cut this one short
        reg.destroy();
        // After destroy, no receiver for the SMS-received action remains on the application.
        assertTrue(shadowOf(RuntimeEnvironment.getApplication()).getReceiversForIntent(new Intent("android.provider.Telephony.SMS_RECEIVED")).isEmpty());
    }

    @Test
    public void registrationInputRules() {
        // Accepted input returns 0; each rejected sample pins the distinct nonzero code it must
        // produce.
        assertEquals(0, InputChecker.isPasswordValid("Secret#77"));
        assertEquals(2, InputChecker.isPasswordValid("Secret 77"));
        assertEquals(3, InputChecker.isPasswordValid("Se#7"));
        assertEquals(6, InputChecker.isPasswordValid("777777"));
        assertEquals(7, InputChecker.isPasswordValid("654321"));
        assertEquals(8, InputChecker.isPasswordValid("121212"));
        assertEquals(0, InputChecker.isPhoneNumberValid("13800000001"));
        assertEquals(3, InputChecker.isPhoneNumberValid("138-0000"));
    }

    private UserTokenInfo register(String phone, String password) throws Exception {
        DownSmsRegister reg = new DownSmsRegister(ctx, Const.PASSPORT_KEY, listener(IDownSmsRegListener.class));
        reg.register(phone, password);
        next("onSMSRequestSuccess");
        // The one-argument overload submits the verification code PassportServer reports for the
        // phone.
        reg.register(PassportServer.smsCode(phone));
        UserTokenInfo user = (UserTokenInfo) next("onRegSuccess")[1];
        // Destroyed so its SMS listening ends before the account is used.
        reg.destroy();
        return user;
    }

    /** A listener that records each call as {method name, args...}. */
    @SuppressWarnings("unchecked")
    private <T> T listener(Class<T> type) {
        return (T) Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[] { type }, (proxy, m, args) -> {
            List<Object> call = new ArrayList<>();
            call.add(m.getName());
            // Callbacks without parameters get null args and are recorded as just the name.
            call.addAll(Arrays.asList(args == null ? new Object[0] : args));
            events.add(call.toArray());
            return null;
        });
    }

    /** Runs the main looper until the next recorded call, which must be the expected one. */
    private Object[] next(String expected) throws Exception {
        // Waits through SignIn.await until a callback is recorded; if the name differs, the
        // failure message shows the whole entry.
        SignIn.await(() -> !events.isEmpty());
        Object[] e = events.remove(0);
        assertEquals(Arrays.toString(e), expected, e[0]);
        return e;
    }

}
