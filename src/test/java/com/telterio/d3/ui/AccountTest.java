/*
 * Drives the account part of the More tab under Robolectric. Each test registers its own number
 * through SignIn, and the AccUtil values for q, t, qid and session id are read only after that.
 * The profile test changes the nickname through ModifyNickname with those tokens. It then checks
 * that the account screen fetches the new name, and that editing it in ThreeLevelActivity saves it
 * and shows it again after a pause and resume. The password test walks the local checks, a server
 * refusal and a success, then logs in with the new password. The sign-out test checks the token,
 * the stopped service, the login screen and the finished main screen.
 */
package com.telterio.d3.ui;

import static com.telterio.sso.SignIn.await;
import static com.telterio.sso.SignIn.started;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.support.v4.view.ViewPager;
import android.widget.ImageView;
import android.widget.TextView;

import com.qihoo.jia.R;
import com.qihoo360.accounts.core.auth.ModifyNickname;
import com.qihoo360.accounts.core.auth.i.IRequestListener;
import com.telterio.d3.Const;
import com.telterio.d3.message.MessageService;
import com.telterio.d3.net.TelterioHttpApi;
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
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

/** The More tab's account: the profile as the passport has it (avatar, nickname), nickname and password changes, sign out. */
@RunWith(RobolectricTestRunner.class)
public class AccountTest {
    /**
     * Application of the Robolectric run; acc reads the signed-in account's q, t, qid and session
     * id from it, so each test uses acc only after its SignIn.register call.
     */
    private final Application app = RuntimeEnvironment.getApplication();
    private final AccUtil acc = AccUtil.getInstance(app);

    /**
     * JUnit applies a rule only from a public field, so this cannot be made private.
     */
    @Rule
    public final SignIn.Session session = new SignIn.Session();

    @Test
    public void showsTheRefreshedProfileAndChangesTheNickname() throws Exception {
        SignIn.register("13900000201", "Secret#77");
        TabMainActivity main = Robolectric.buildActivity(TabMainActivity.class).setup().get();
        ((ViewPager) main.findViewById(R.id.main_pager)).setCurrentItem(3);
        ImageView avatar = (ImageView) main.findViewById(R.id.avator);
        // The avatar loads asynchronously; await polls until a bitmap 120 pixels wide is set, and
        // the cast assumes the drawable is a BitmapDrawable.
        await(() -> ((BitmapDrawable) avatar.getDrawable()).getBitmap().getWidth() == 120);

        // the nickname is changed on another device
        final boolean[] done = { false };
        // Changes the nickname directly with the current q and t, without going through the app's
        // screens, so the account screen must fetch it afresh to show "Kim". The one-element done
        // array lets the anonymous listener set a flag that the lambda below can read.
        new ModifyNickname(app, Const.PASSPORT_KEY, app.getMainLooper(), new IRequestListener() {
            public void onRequestSuccess() {
                done[0] = true;
            }

            // Errors are ignored, so a failed request shows only as the await below never becoming
            // true.
            public void onRequestError(int type, int errorCode, String errorMsg) {
            }
        }).request(acc.getQ(), acc.getT(), "Kim");
        await(() -> done[0]);

        // A new MoreActivity opened on the account manager page; it has to fetch the profile to
        // pick up the nickname changed elsewhere.
        ActivityController<MoreActivity> account = accountScreen();
        // The nickname row is an included layout, and its value sits in the row's
        // account_setting_bound_data view.
        TextView nickname = (TextView) account.get().findViewById(R.id.account_nick_name).findViewById(R.id.account_setting_bound_data);
        await(() -> "Kim".equals(nickname.getText().toString()));

        // Tapping the row opens ThreeLevelActivity with the current nickname already filled in.
        account.get().findViewById(R.id.account_nick_name).performClick();
        ThreeLevelActivity edit = started(ThreeLevelActivity.class);
        TextView field = (TextView) edit.findViewById(R.id.et_content).findViewById(R.id.common_edittext);
        assertEquals("Kim", field.getText().toString());
        field.setText("Lee");
        // On success, saving finishes the edit screen and shows the saved toast.
        edit.findViewById(R.id.btn_right).performClick();
        await(() -> edit.isFinishing());
        assertEquals(edit.getString(R.string.nick_name_save_success), ShadowToast.getTextOfLatestToast());
        // Pausing and resuming the account screen makes it read the nickname again, so "Lee"
        // appears without opening a new activity.
        account.pause().resume();
        assertEquals("Lee", nickname.getText().toString());
    }

    @Test
    public void changesThePasswordAfterTheChecksAndTheNewOneLogsIn() throws Exception {
        SignIn.register("13900000202", "Secret#77");
        accountScreen().get().findViewById(R.id.account_change_pwd).performClick();
        ThreeLevelActivity change = started(ThreeLevelActivity.class);
        // Each commit returns the toast shown at once. An empty old password, a new password equal
        // to the old one and a confirmation that differs are all refused before any request is
        // sent.
        assertEquals(change.getString(R.string.old_pwd_not_null), commit(change, "", "Newer#88", "Newer#88"));
        assertEquals(change.getString(R.string.new_old_pwd_not_fit), commit(change, "Secret#77", "Secret#77", "Secret#77"));
        assertEquals(change.getString(R.string.two_password_cannot_match), commit(change, "Secret#77", "Newer#88", "Newer#99"));
        // A wrong old password passes the local checks, and the server's refusal arrives later.
        // That is why this toast is awaited instead of being returned by commit.
        commit(change, "Wrong#77", "Newer#88", "Newer#88");
        await(() -> ShadowToast.getTextOfLatestToast() != null);
        // The failure toast is the fixed prefix followed by the server's own message.
        assertEquals(change.getString(R.string.changepwd_modify_fial) + "wrong password", ShadowToast.getTextOfLatestToast());

        commit(change, "Secret#77", "Newer#88", "Newer#88");
        await(() -> change.isFinishing());
        assertEquals(change.getString(R.string.change_pwd) + change.getString(R.string.success), ShadowToast.getTextOfLatestToast());

        // Dropping the stored token before logging in shows that the new password alone grants a
        // session.
        acc.removeUserToken();
        SignIn.login("13900000202", "Newer#88");
        await(() -> acc.getSessionId() != null);
    }

    @Test
    public void signOutEndsTheSessionAndOpensTheLogin() throws Exception {
        SignIn.register("13900000301", "Secret#77");
        // Captures the session credentials before signing out so they can be replayed to the cloud
        // afterwards.
        JSONObject session = new JSONObject().put("q", acc.getQ()).put("t", acc.getT()).put("qid", acc.getQID()).put("sid", acc.getSessionId());
        TabMainActivity main = Robolectric.buildActivity(TabMainActivity.class).setup().get();
        ((ViewPager) main.findViewById(R.id.main_pager)).setCurrentItem(3);
        // Lets the tab's pending work run, then clears the started-activity queue. The next
        // started activity checked is then the one that sign-out opens.
        ShadowLooper.idleMainLooper();
        shadowOf(app).clearNextStartedActivities();

        main.findViewById(R.id.btn_showDialog).performClick();
        // Confirming the dialog signs out synchronously. The token is gone, and the service stop
        // and the login start are already queued when the asserts run.
        ShadowDialog.getLatestDialog().findViewById(R.id.positive_btn).performClick();
        assertNull(acc.getUserToken());
        assertEquals(MessageService.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
        assertEquals(LoginRegActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
        assertTrue(main.isFinishing());
        // the cloud refuses the ended session (the reply is then dropped)
        await(() -> new TelterioHttpApi(app).doGesture(session) == null);
    }

    /** Fills the three fields, saves, and returns the toast shown at once (or null). */
    private static String commit(ThreeLevelActivity screen, String old, String pwd, String again) {
        ((TextView) screen.findViewById(R.id.old_pwd_edittext)).setText(old);
        ((TextView) screen.findViewById(R.id.new_pwd_edittext)).setText(pwd);
        ((TextView) screen.findViewById(R.id.affirm_new_pwd_edittext)).setText(again);
        // Clearing the toasts first means a null return says this click showed no toast, not that
        // an earlier toast was left over.
        ShadowToast.reset();
        screen.findViewById(R.id.btn_right).performClick();
        return ShadowToast.getTextOfLatestToast();
    }

    private ActivityController<MoreActivity> accountScreen() {
        // The fragmentId extra selects the account manager page inside MoreActivity.
        return Robolectric.buildActivity(MoreActivity.class,
                new Intent(app, MoreActivity.class).putExtra("fragmentId", MoreActivity.ACCOUNT_MANAGER)).setup();
    }
}
