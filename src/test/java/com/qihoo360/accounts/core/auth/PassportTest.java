package com.qihoo360.accounts.core.auth;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotEquals;

import android.app.Application;
import android.content.Context;
import android.os.Looper;

import com.qihoo360.accounts.core.auth.i.ICaptchaListener;
import com.qihoo360.accounts.core.auth.i.ICheckAccountListener;
import com.qihoo360.accounts.core.auth.i.IDownSmsRegListener;
import com.qihoo360.accounts.core.auth.i.ILoginListener;
import com.qihoo360.accounts.core.auth.i.IModifyPwdListener;
import com.qihoo360.accounts.core.auth.i.IRefreshListener;
import com.qihoo360.accounts.core.auth.i.IRequestListener;
import com.qihoo360.accounts.core.auth.model.CaptchaData;
import com.qihoo360.accounts.core.auth.model.UserTokenInfo;
import com.qihoo360.accounts.core.auth.p.model.GeneralInfo;
import com.qihoo360.accounts.utils.InputChecker;
import com.qihoo360.accounts.utils.MD5Util;
import com.telterio.d3.Const;
import com.telterio.sso.VerifyAccount;

import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Before;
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
    private final List<Object[]> events = new ArrayList<>();

    @Before
    public void startServer() throws Exception {
        PassportServer.start();
    }

    @Test
    public void phoneCheckTellsAFreeNumberFromATakenOne() throws Exception {
        CheckAccountExist check = new CheckAccountExist(ctx, Const.PASSPORT_KEY, main, listener(ICheckAccountListener.class));
        check.checkMobile("13800000001");
        next("onAccountAvailable");
        register("13800000001", "Secret#77");
        check.checkMobile("13800000001");
        assertEquals(10000, next("onCheckError")[1]);
    }

    @Test
    public void wrongPasswordsFailThenACaptchaIsNeeded() throws Exception {
        register("13800000002", "Secret#77");
        for (int i = 0; i < 3; i++) {
            Object[] e = login("13800000002", "Wrong#77", "", "", "onLoginError");
            assertArrayEquals(new Object[] { 10000, 220 }, Arrays.copyOfRange(e, 1, 3));
        }
        login("13800000002", "Secret#77", "", "", "onRegNeedCaptcha");
        login("13800000002", "Secret#77", captcha().sc, "0000x", "onRegWrongCaptcha");
        String sc = captcha().sc;
        login("13800000002", "Secret#77", sc, PassportServer.captchaText(sc), "onLoginSuccess");
    }

    @Test
    public void nicknameChangeShowsInTheRefreshedProfile() throws Exception {
        UserTokenInfo u = register("13800000003", "Secret#77");
        new ModifyNickname(ctx, Const.PASSPORT_KEY, main, listener(IRequestListener.class)).request(u.q, u.t, " Kim ");
        next("onRequestSuccess");

        new RefreshUser(ctx, Const.PASSPORT_KEY, main, listener(IRefreshListener.class)).refresh(u.u, u.q, u.t, null, "m");
        UserTokenInfo profile = (UserTokenInfo) next("onRefreshSuccess")[1];
        assertEquals("Kim", profile.mNickname);
        assertEquals(u.qid, profile.qid);
        assertEquals("13800000003", profile.mSecPhoneNumber);
    }

    @Test
    public void passwordIsVerifiedAndChanged() throws Exception {
        UserTokenInfo u = register("13800000004", "Secret#77");
        assertEquals(220, verify(u, "Wrong#77"));
        assertEquals(0, verify(u, "Secret#77"));

        new ModifyPwd(ctx, Const.PASSPORT_KEY, main, listener(IModifyPwdListener.class)).request("13800000004", "Secret#77", "Newer#88");
        Object[] tokens = next("onModifyPwdSuccess");
        assertNotNull(tokens[1]);
        assertNotEquals(u.q, tokens[1]);
        login("13800000004", "Secret#77", "", "", "onLoginError");
        login("13800000004", "Newer#88", "", "", "onLoginSuccess");

        new RefreshUser(ctx, Const.PASSPORT_KEY, main, listener(IRefreshListener.class)).refresh(u.u, u.q, u.t, null, "m");
        next("onInvalidQT");
    }

    @Test
    public void registrationInputRules() {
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
        reg.register(PassportServer.smsCode(phone));
        UserTokenInfo user = (UserTokenInfo) next("onRegSuccess")[1];
        reg.destroy();
        return user;
    }

    private Object[] login(String user, String password, String sc, String uc, String expected) throws Exception {
        new Login(ctx, Const.PASSPORT_KEY, main, listener(ILoginListener.class)).login(user, password, sc, uc);
        return next(expected);
    }

    private CaptchaData captcha() throws Exception {
        new Captcha(ctx, Const.PASSPORT_KEY, main, listener(ICaptchaListener.class)).getCaptcha();
        CaptchaData data = (CaptchaData) next("onCaptchaSuccess")[1];
        assertEquals("\u0089PNG", new String(data.bytes, 0, 4, "ISO-8859-1"));
        return data;
    }

    private int verify(UserTokenInfo u, String password) throws Exception {
        new VerifyAccount(ctx, Const.PASSPORT_KEY, MD5Util.getMD5code(password), u.q, u.t,
                listener(VerifyAccount.VerifyAccountListen.class)).verifyAccount();
        return ((GeneralInfo) next("onResult")[1]).errno;
    }

    /** A listener that records each call as {method name, args...}. */
    @SuppressWarnings("unchecked")
    private <T> T listener(Class<T> type) {
        return (T) Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[] { type }, (proxy, m, args) -> {
            List<Object> call = new ArrayList<>();
            call.add(m.getName());
            call.addAll(Arrays.asList(args == null ? new Object[0] : args));
            events.add(call.toArray());
            return null;
        });
    }

    /** Runs the main looper until the next recorded call, which must be the expected one. */
    private Object[] next(String expected) throws Exception {
        Object[] e = next();
        assertEquals(Arrays.toString(e), expected, e[0]);
        return e;
    }

    private Object[] next() throws Exception {
        long end = System.currentTimeMillis() + 20000;
        while (events.isEmpty() && System.currentTimeMillis() < end) {
            ShadowLooper.idleMainLooper();
            Thread.sleep(5);
        }
        return events.remove(0);
    }
}
