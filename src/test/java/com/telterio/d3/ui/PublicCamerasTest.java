/*
 * Robolectric test of the public cameras tab. A bound camera made public with doCommonCreate shows
 * as a common row, is collected and uncollected, and is played in VideoPlayerActivity; then 50
 * more public cameras are paged in. shown reads serials from the adapter rather than the laid-out
 * children, so it also counts rows scrolled away. typeOf asks the adapter for a laid-out row's
 * view type.
 */
package com.telterio.d3.ui;

import static com.telterio.d3.ui.CloudAccount.row;
import static com.telterio.sso.SignIn.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.qihoo.jia.R;
import com.telterio.d3.adapter.PublicCameraAdapter;
import com.telterio.d3.data.Camera;
import com.telterio.sso.SignIn;

import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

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

/** The public cameras tab: list, collect and uncollect, play one, next page; against the cloud stand-in. */
@RunWith(RobolectricTestRunner.class)
public class PublicCamerasTest {
	private final Application app = RuntimeEnvironment.getApplication();

	@Rule
	public final SignIn.Session session = new SignIn.Session();

	/** The serial numbers of every camera row the list holds. */
	private static Set<String> shown(ListView list) {
		Set<String> sns = new HashSet<>();
		// Header positions are skipped, so only camera items are cast and read.
		for (int i = list.getHeaderViewsCount(); i < list.getAdapter().getCount(); i++) {
			sns.add(((Camera) list.getAdapter().getItem(i)).getSN());
		}
		return sns;
	}

	private static int typeOf(ListView list, View row) {
		// getPositionForView maps the child back to an adapter position, which counts header rows.
		return list.getAdapter().getItemViewType(list.getPositionForView(row));
	}

	@Test
	public void publicCamerasAreListedCollectedPlayedAndPaged() throws Exception {
		CloudAccount account = new CloudAccount("7401");
		Camera camera = account.bind("SN7401");
		account.api.doCommonCreate(new JSONObject().put("sn", camera.getSN()));
		TabMainActivity main = Robolectric.buildActivity(TabMainActivity.class).setup().get();
		((ViewGroup) main.findViewById(R.id.main_indicator)).getChildAt(1).performClick();
		ListView list = (ListView) main.getSupportFragmentManager()
				.findFragmentByTag("android:switcher:" + R.id.main_pager + ":1").getView().findViewById(R.id.my_camera_list);
		await(() -> row(list, camera.getSN()) != null);
		assertEquals(PublicCameraAdapter.TYPE_COMMON, typeOf(list, row(list, camera.getSN())));
		assertEquals(camera.getTitle(), ((TextView) row(list, camera.getSN()).findViewById(R.id.camera_name)).getText().toString());

		row(list, camera.getSN()).findViewById(R.id.onlook_collect).performClick();
		// row is looked up again on every check, because the collect reply may redraw the list.
		await(() -> row(list, camera.getSN()) != null && typeOf(list, row(list, camera.getSN())) == PublicCameraAdapter.TYPE_COLLECTED);
		assertEquals(app.getString(R.string.onlook_uncollect),
				((TextView) row(list, camera.getSN()).findViewById(R.id.tv_onlook_collect)).getText().toString());
		row(list, camera.getSN()).findViewById(R.id.onlook_collect).performClick();
		await(() -> row(list, camera.getSN()) != null && typeOf(list, row(list, camera.getSN())) == PublicCameraAdapter.TYPE_COMMON);

		row(list, camera.getSN()).findViewById(R.id.camera_desc_panel).performClick();
		Intent play = shadowOf(main).getNextStartedActivity();
		assertTrue(play.getBooleanExtra("public", false));
		ActivityController<VideoPlayerActivity> video = Robolectric.buildActivity(VideoPlayerActivity.class, play).setup();
		TextView rate = (TextView) video.get().findViewById(R.id.player_data_status);
		ShadowDialog.getLatestDialog().findViewById(R.id.positive_btn).performClick(); // data usage on the mobile network
		await(() -> rate.getText().toString().matches("\\d+KB/s"));
		assertEquals(View.GONE, video.get().findViewById(R.id.video_loading_view).getVisibility());
		video.pause().stop().destroy(); // closes the player, whose status timer else runs on

		// published holds the first camera and the 50 bound below, SN7410 to SN7459. After the
		// refresh the adapter count must be 1 + 2 + 50, and scrolling must bring every one of them
		// into the adapter.
		Set<String> published = new HashSet<>(Collections.singleton(camera.getSN()));
		for (int i = 0; i < 50; i++) {
			published.add(account.bind("SN74" + (10 + i)).getSN());
			account.api.doCommonCreate(new JSONObject().put("sn", "SN74" + (10 + i)));
		}
		// btn_right reloads the list; the wait needs the list visible again with 53 items.
		main.findViewById(R.id.btn_right).performClick();
		await(() -> list.getVisibility() == View.VISIBLE && list.getAdapter().getCount() == 1 + 2 + 50);
		SignIn.scrollToEnd(list);
		await(() -> shown(list).containsAll(published));

		View last = list.getChildAt(list.getChildCount() - 1);
		String gone = ((TextView) last.findViewById(R.id.camera_sn)).getText().toString();
		// The last shown camera is unbound first, so collecting it is refused with Camera not
		// found and its row stays common.
		account.api.doUnbindDev(new JSONObject().put("sn", gone));
		last.findViewById(R.id.onlook_collect).performClick();
		// String.valueOf turns a missing toast into the text null, so the wait keeps polling
		// instead of throwing.
		await(() -> String.valueOf(ShadowToast.getTextOfLatestToast()).contains("Camera not found"));
		assertEquals(PublicCameraAdapter.TYPE_COMMON, typeOf(list, row(list, gone)));
	}
}
