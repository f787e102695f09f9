/*
 * Robolectric tests of the More tab rows. Each test signs in with a CloudAccount, opens the main
 * tabs, clicks one row and builds the MoreActivity it starts through SignIn.started, then drives
 * that screen. Sharing is checked against an installed package, feedback against the screen's
 * checks and then the cloud's reply, and help and about only on their views.
 */
package com.telterio.d3.ui;

import static com.telterio.sso.SignIn.await;
import static com.telterio.sso.SignIn.next;
import static com.telterio.sso.SignIn.started;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.qihoo.jia.R;
import com.telterio.sso.SignIn;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

/** The More tab's share, feedback, help and about rows, against the cloud stand-in. */
@RunWith(RobolectricTestRunner.class)
public class MoreTest {
	private final Application app = RuntimeEnvironment.getApplication();

	@Rule
	public final SignIn.Session session = new SignIn.Session();

	/** Signs in, opens the main tabs and follows the More row to its screen. */
	private MoreActivity openFromMore(String qid, int row) throws Exception {
		// Only the sign-in stored by the constructor matters here; the account object itself is
		// dropped.
		new CloudAccount(qid);
		TabMainActivity tabs = Robolectric.buildActivity(TabMainActivity.class).setup().get();
		tabs.findViewById(row).performClick();
		return started(MoreActivity.class);
	}

	@Test
	public void appIsSharedAsAWebpageToWechatChatAndMoments() throws Exception {
		PackageInfo wechat = new PackageInfo();
		wechat.packageName = "com.tencent.mm";
		wechat.versionCode = 0x21020001;
		// The package is installed before the screen opens, and both share intents below must name
		// it as their package.
		shadowOf(app.getPackageManager()).installPackage(wechat);
		MoreActivity share = openFromMore("3001", R.id.share);

		share.findViewById(R.id.dialog_share_wechat).performClick();
		Intent chat = next();
		assertEquals("com.tencent.mm", chat.getPackage());
		assertEquals("http://share.example/wap/index.html", chat.getStringExtra("webpageUrl"));
		assertEquals(app.getString(R.string.share_APP_title), chat.getStringExtra(Intent.EXTRA_SUBJECT));
		// scene is 0 for the chat row and 1 for the circle row. The default of -1 makes a missing
		// extra fail either check.
		assertEquals(0, chat.getIntExtra("scene", -1));
		share.findViewById(R.id.dialog_share_wechat_circle).performClick();
		assertEquals(1, next().getIntExtra("scene", -1));
	}

	@Test
	public void feedbackIsCheckedThenSentAndTheForumOpens() throws Exception {
		MoreActivity feedback = openFromMore("3002", R.id.feedback);
		TextView content = feedback.findViewById(R.id.fb_content_et), contact = feedback.findViewById(R.id.fb_contact_et);
		// Three checks reject the send with a toast before it succeeds: empty content, content too
		// short, and then the contact typed below.
		feedback.findViewById(R.id.btn_right).performClick();
		assertEquals(app.getString(R.string.fb_commit_failed_null), ShadowToast.getTextOfLatestToast());
		content.setText("Too few");
		feedback.findViewById(R.id.btn_right).performClick();
		assertEquals(app.getString(R.string.fb_commit_failed_too_short), ShadowToast.getTextOfLatestToast());
		content.setText("The night picture is too dark");
		contact.setText("王先生");
		feedback.findViewById(R.id.btn_right).performClick();
		assertEquals(app.getString(R.string.fb_commit_failed_not_chinese_char), ShadowToast.getTextOfLatestToast());

		feedback.findViewById(R.id.forum_layout).performClick();
		Intent forum = next();
		assertEquals(Intent.ACTION_VIEW, forum.getAction());
		assertEquals("http://bbs.example/forum-2145-1.html", forum.getDataString());

		contact.setText("wang@example.com");
		// With this contact the feedback is sent. The screen finishes and the toast carries the
		// reply, which counts this as feedback 1.
		feedback.findViewById(R.id.btn_right).performClick();
		await(feedback::isFinishing);
		assertEquals("Feedback 1 received, thank you", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void helpAndAboutShow() throws Exception {
		MoreActivity help = openFromMore("3003", R.id.help);
		ViewGroup list = help.findViewById(R.id.help_list);
		// Help rows come in pairs: child 0 is the first question and child 1 its answer, hidden
		// until the question is clicked.
		View question = list.getChildAt(0), answer = list.getChildAt(1);
		assertEquals(help.getResources().getStringArray(R.array.help_questions)[0],
				((TextView) question.findViewById(R.id.help_name)).getText().toString());
		assertEquals(View.GONE, answer.getVisibility());
		question.performClick();
		assertEquals(View.VISIBLE, answer.getVisibility());

		// A second sign-in with the same qid opens a fresh main screen for the About row.
		MoreActivity about = openFromMore("3003", R.id.about);
		assertEquals("Version：V1.0 Beta", ((TextView) about.findViewById(R.id.tv_version)).getText().toString());
		// The product row starts ThreeLevelActivity, which must show the product agreement.
		about.findViewById(R.id.tv_360cam_product).performClick();
		ThreeLevelActivity agreement = started(ThreeLevelActivity.class);
		assertTrue(agreement.findViewById(R.id.product_agreement_content).isShown());
	}
}
