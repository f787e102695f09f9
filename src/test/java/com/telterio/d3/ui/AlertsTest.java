/*
 * Exercises the alert settings reached from CameraSettingsActivity: alert type switches, work and
 * alarm plans, and the alert area editor. Each test binds a camera to a new CloudAccount and
 * drives the screens under Robolectric. It then checks the result both on screen and by reading
 * back through the account's api. CloudServer takes the camera offline or makes the cloud
 * unreachable to cover refused changes. Screens started for a result are built from the captured
 * intent, and their results are passed back by hand. The helpers find the plan editor dialog, set
 * times through its picker and read the first row of a list.
 */
package com.telterio.d3.ui;

import static com.telterio.d3.ui.CloudAccount.settings;
import static com.telterio.sso.SignIn.await;
import static com.telterio.sso.SignIn.next;
import static com.telterio.sso.SignIn.started;
import static com.telterio.sso.SignIn.toggle;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.TimePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.RectF;
import android.support.v4.app.DialogFragment;
import android.view.MotionEvent;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.qihoo.jia.R;
import com.telterio.d3.data.AlertArea;
import com.telterio.d3.data.Camera;
import com.telterio.d3.utils.Utils;
import com.telterio.d3.widget.Crop_Canvas;
import com.telterio.sso.SignIn;

import java.io.FileOutputStream;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import standin.cloud.CloudServer;

/** Alert types, work and alarm plans and alert areas, from the camera settings screen, against the cloud stand-in. */
@RunWith(RobolectricTestRunner.class)
public class AlertsTest {
	private final Application app = RuntimeEnvironment.getApplication();

	@Rule
	public final SignIn.Session session = new SignIn.Session();

	/** Clicks a settings entry and opens the screen it starts. */
	private static <T extends Activity> T enter(Activity from, int entry, Class<T> type) throws InterruptedException {
		from.findViewById(entry).performClick();
		return started(type);
	}

	/**
	 * Every settings row keeps its switch under the shared setting_switch id, so the row view
	 * decides which switch is found.
	 */
	private static CompoundButton switchOf(View row) {
		return (CompoundButton) row.findViewById(R.id.setting_switch);
	}

	@Test
	public void alertTypesAreSavedAndShownAgainAndARefusalIsUndone() throws Exception {
		CloudAccount account = new CloudAccount("7201");
		Camera camera = account.bind("SN7201");
		CameraSettingsActivity screen = settings(camera).get();
		screen.findViewById(R.id.alert_type).performClick();
		// Alert types open for a result, so the screen is built from the captured intent rather
		// than taken from started.
		ShadowActivity.IntentForResult sent = shadowOf(screen).getNextStartedActivityForResult();
		CameraAlertTypeActivity types = Robolectric.buildActivity(CameraAlertTypeActivity.class, sent.intent).setup().get();
		// A newly bound camera starts with motion alerts off.
		assertFalse(switchOf(types.findViewById(R.id.type_motion)).isChecked());

		// Each switch sends its change at once, and the server's settings are polled until the
		// change lands.
		toggle(types.findViewById(R.id.type_motion));
		await(() -> account.api.dogetSettings(json("sn", camera.getSN())).getAlarmMotion() == 1);
		toggle(types.findViewById(R.id.type_offline));
		await(() -> account.api.dogetSettings(json("sn", camera.getSN())).getAlarmOffline() == 1);
		types.findViewById(R.id.btn_back).performClick();
		// Robolectric passes no result between these separately built activities, so the alert
		// type screen's result code is handed back to the settings screen by hand.
		shadowOf(screen).receiveResult(sent.intent, shadowOf(types).getResultCode(), null);
		// Each poll clicks the entry again and reads the new launch intent. The loop ends once the
		// settings screen passes motion 1, offline 1 and sound 0; sound defaults to 1 so that a
		// missing extra fails.
		await(() -> {
			screen.findViewById(R.id.alert_type).performClick();
			Intent again = shadowOf(screen).getNextStartedActivity();
			return again.getIntExtra("motion", 0) == 1 && again.getIntExtra("offline", 0) == 1 && again.getIntExtra("sound", 1) == 0;
		});

		// With the camera offline, the sound change is refused. The switch must return to off and
		// the server's "Camera offline" message must be shown.
		CloudServer.cameraOnline(camera.getSN(), false);
		toggle(types.findViewById(R.id.type_sound));
		await(() -> ShadowToast.getTextOfLatestToast() != null);
		assertEquals("Camera offline", ShadowToast.getTextOfLatestToast());
		assertFalse(switchOf(types.findViewById(R.id.type_sound)).isChecked());
	}

	@Test
	public void workPlansAreListedAddedEditedAndDeleted() throws Exception {
		CloudAccount account = new CloudAccount("7202");
		Camera camera = account.bind("SN7202");
		CameraSettingsActivity screen = settings(camera).get();
		ScheduleActivity plans = enter(screen, R.id.work_plan_entry, CameraWorkPlanActivity.class);
		ListView list = (ListView) plans.findViewById(R.id.plan_list);
		// The list loads from the cloud; a hidden loading view marks the first fetch as done, and
		// a new camera has no plans.
		await(() -> plans.findViewById(R.id.loading_view).getVisibility() == View.GONE);
		assertEquals(0, list.getCount());

		plans.findViewById(R.id.add_work_plan_btn).performClick();
		// Editor for a new plan. Clearing Sunday before saving must leave Sunday out of the repeat
		// text, while the default times show as 08:30--21:00.
		View editor = editor(plans);
		((CompoundButton) editor.findViewById(R.id.sunday_toggle)).setChecked(false);
		editor.findViewById(R.id.edit_plan_done_btn).performClick();
		// getCount is the adapter's size and getChildCount the rows laid out; both must be 1
		// before row 0 can be read.
		await(() -> list.getCount() == 1 && list.getChildCount() == 1);
		assertEquals("08:30--21:00", text(list, R.id.plan_date));
		assertFalse(text(list, R.id.repeat_date).contains(app.getString(R.string.sunday)));

		// Tapping the row's front view reopens the editor on the existing plan.
		list.getChildAt(0).findViewById(R.id.swipelist_frontview).performClick();
		editor = editor(plans);
		((CompoundButton) editor.findViewById(R.id.monday_toggle)).setChecked(false);
		editor.findViewById(R.id.edit_plan_done_btn).performClick();
		await(() -> !text(list, R.id.repeat_date).contains(app.getString(R.string.monday)));
		// Turns the plan on; the wait holds until the list is redrawn with a single row whose
		// switch is checked.
		toggle(list.getChildAt(0).findViewById(R.id.plan_date_bar));
		await(() -> list.getChildCount() == 1 && switchOf(list.getChildAt(0)).isChecked());

		// Alarm plans are kept apart from work plans, so the new work plan must not appear in this
		// list.
		ScheduleActivity alarms = enter(screen, R.id.alert_work, CameraAlertWorkPlanActivity.class);
		await(() -> alarms.findViewById(R.id.loading_view).getVisibility() == View.GONE);
		assertEquals(0, ((ListView) alarms.findViewById(R.id.plan_list)).getCount());

		// A new work plan screen loads from the cloud, so matching repeat text and switch state
		// show that both were saved.
		ScheduleActivity again = enter(screen, R.id.work_plan_entry, CameraWorkPlanActivity.class);
		ListView shown = (ListView) again.findViewById(R.id.plan_list);
		await(() -> shown.getChildCount() == 1);
		assertEquals(text(list, R.id.repeat_date), text(shown, R.id.repeat_date));
		assertTrue(switchOf(shown.getChildAt(0)).isChecked());
		// Deleting asks for confirmation before the row is removed.
		shown.getChildAt(0).findViewById(R.id.img_del).performClick();
		ShadowDialog.getLatestDialog().findViewById(R.id.positive_btn).performClick();
		await(() -> shown.getCount() == 0);

		// After unbinding, the plan screen finishes itself and shows the server's "Camera not
		// found".
		account.api.doUnbindDev(json("sn", camera.getSN()));
		ScheduleActivity gone = enter(screen, R.id.work_plan_entry, CameraWorkPlanActivity.class);
		await(gone::isFinishing);
		assertEquals("Camera not found", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void aPlanTimeMetByTheOtherEndIsNudgedToTheNextClockMinute() throws Exception {
		CloudAccount account = new CloudAccount("7205");
		ScheduleActivity plans = enter(settings(account.bind("SN7205")).get(), R.id.work_plan_entry, CameraWorkPlanActivity.class);
		ListView list = (ListView) plans.findViewById(R.id.plan_list);
		plans.findViewById(R.id.add_work_plan_btn).performClick();
		View editor = editor(plans);
		// The end is set to 09:00 first. Picking 09:00 as the start then meets the end, and the
		// editor moves the start back a minute to 08:59.
		pick(editor, R.id.end_time_text, 9, 0);
		pick(editor, R.id.start_time_text, 9, 0);
		assertEquals("08:59", ((TextView) editor.findViewById(R.id.start_time_text)).getText().toString());
		// Now the start is set to 23:59 first and the end meets it, so the end moves forward a
		// minute and wraps past midnight, which gives 23:59--00:00.
		pick(editor, R.id.start_time_text, 23, 59);
		pick(editor, R.id.end_time_text, 23, 59);
		editor.findViewById(R.id.edit_plan_done_btn).performClick();
		await(() -> list.getChildCount() == 1);
		assertEquals("23:59--00:00", text(list, R.id.plan_date));
	}

	@Test
	public void withTheCloudDownAPlanOrAlertTypeSwitchShowsTheErrorAndGoesBack() throws Exception {
		CloudAccount account = new CloudAccount("7204");
		Camera camera = account.bind("SN7204");
		CameraSettingsActivity screen = settings(camera).get();
		ScheduleActivity plans = enter(screen, R.id.work_plan_entry, CameraWorkPlanActivity.class);
		ListView list = (ListView) plans.findViewById(R.id.plan_list);
		plans.findViewById(R.id.add_work_plan_btn).performClick();
		editor(plans).findViewById(R.id.edit_plan_done_btn).performClick();
		await(() -> list.getChildCount() == 1);
		screen.findViewById(R.id.alert_type).performClick();
		CameraAlertTypeActivity types = Robolectric.buildActivity(CameraAlertTypeActivity.class,
				shadowOf(screen).getNextStartedActivityForResult().intent).setup().get();
		// Expected toast when the cloud cannot be reached: code 503, sub-code -1 and the
		// no-network text, filled into error_toast.
		String down = app.getString(R.string.error_toast, 503, -1, app.getString(R.string.error_toast_no_net));

		// From here on every request fails. The plan switch and the alert type switch must each
		// show the error, clear their busy state and put their switch back.
		CloudServer.reachable(false);
		toggle(list.getChildAt(0).findViewById(R.id.plan_date_bar));
		await(() -> ShadowToast.getTextOfLatestToast() != null);
		assertEquals(down, ShadowToast.getTextOfLatestToast());
		assertEquals(View.GONE, plans.findViewById(R.id.loading_view).getVisibility());
		assertFalse(switchOf(list.getChildAt(0)).isChecked());

		// Reset so the second wait sees only the alert type screen's toast.
		ShadowToast.reset();
		toggle(types.findViewById(R.id.type_motion));
		await(() -> ShadowToast.getTextOfLatestToast() != null);
		assertEquals(down, ShadowToast.getTextOfLatestToast());
		// The latest dialog, shown while the request ran, must have been dismissed.
		assertFalse(ShadowDialog.getLatestDialog().isShowing());
		assertFalse(switchOf(types.findViewById(R.id.type_motion)).isChecked());
	}

	@Test
	public void editedAlertAreasAreSavedAndShownAgain() throws Exception {
		CloudAccount account = new CloudAccount("7203");
		Camera camera = account.bind("SN7203");
		CameraSettingsActivity screen = settings(camera).get();
		CameraAlertArea areas = enter(screen, R.id.alert_area, CameraAlertArea.class);
		Crop_Canvas canvas = (Crop_Canvas) areas.findViewById(R.id.img_alert_area);
		// The canvas is filled once the areas arrive; a positive width for area 0 marks them as
		// loaded.
		await(() -> canvas.getAlertLocation(0).getW() > 0);
		// Copy of area 1 taken before editing, to compare with the result of the drag.
		AlertArea before = canvas.getAlertLocation(1);

		// btn_right enters editing, and the layer 2 tab selects the area at index 1.
		areas.findViewById(R.id.btn_right).performClick();
		areas.findViewById(R.id.alert_layer2).performClick();
		// Drags from the centre of the chosen area by 30 pixels each way, which must move its x.
		float x = canvas.getChooseArea().centerX(), y = canvas.getChooseArea().centerY();
		canvas.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, x, y, 0));
		canvas.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_MOVE, x + 30, y + 30, 0));
		canvas.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, x + 30, y + 30, 0));
		// Names the area through the dialog and flips its switch, so the name, position and switch
		// all change before saving.
		areas.findViewById(R.id.area_name).performClick();
		((EditText) ShadowDialog.getLatestDialog().findViewById(R.id.common_edittext)).setText("Gate");
		ShadowDialog.getLatestDialog().findViewById(R.id.positive_btn).performClick();
		toggle(areas.findViewById(R.id.area_onoff));
		AlertArea edited = canvas.getAlertLocation(1);
		assertNotEquals(before.getX(), edited.getX());
		// The second press saves. The success toast is the area title followed by the
		// change-success text, and the tab bar is hidden again afterwards.
		areas.findViewById(R.id.btn_right).performClick();
		await(() -> (app.getString(R.string.camera_setting_alert_area) + app.getString(R.string.kc_change_success))
				.equals(ShadowToast.getTextOfLatestToast()));
		assertEquals(View.INVISIBLE, areas.findViewById(R.id.area_tab).getVisibility());

		// Reopening loads from the cloud, so identical JSON for area 1 shows the whole edit was
		// stored.
		CameraAlertArea shown = enter(screen, R.id.alert_area, CameraAlertArea.class);
		Crop_Canvas again = (Crop_Canvas) shown.findViewById(R.id.img_alert_area);
		await(() -> "Gate".equals(again.getAlertLocation(1).getName()));
		assertEquals(edited.getjson().toString(), again.getAlertLocation(1).getjson().toString());
		shown.findViewById(R.id.alert_layer2).performClick();
		assertEquals("Gate", ((TextView) shown.findViewById(R.id.area_name).findViewById(R.id.setting_desc)).getText().toString());
		// The earlier toggle flipped this switch from on to off.
		assertFalse(switchOf(shown.findViewById(R.id.area_onoff)).isChecked());
	}

	@Test
	public void alertAreasOfAPictureShownBeforeTheFirstLayoutSitOverIt() throws Exception {
		CloudAccount account = new CloudAccount("7206");
		Camera camera = account.bind("SN7206");
		// A 32 x 24 area at (16, 12) on a 64 x 48 image: a quarter in from the left and the top,
		// and half the width. These are the ratios checked below.
		AlertArea door = new AlertArea();
		door.setX(16);
		door.setY(12);
		door.setW(32);
		door.setH(24);
		door.setName("Door");
		door.setImgw(64);
		door.setImgh(48);
		// Stores the area on the server and writes a 64 x 48 thumbnail where the screen looks for
		// the camera picture, both before the screen opens.
		account.api.dosetAlertArea(json("sn", camera.getSN()).put("areas", new JSONArray().put(door.getjson())));
		try (FileOutputStream thumb = new FileOutputStream(Utils.getThumbPath(camera.getSN(), app, ".jpeg"))) {
			Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, thumb);
		}
		settings(camera).get().findViewById(R.id.alert_area).performClick();
		// Built without visible(), so the picture and the areas are set before the canvas has been
		// laid out.
		ActivityController<CameraAlertArea> areas = Robolectric.buildActivity(CameraAlertArea.class, next()).create().start().resume();
		Crop_Canvas canvas = (Crop_Canvas) areas.get().findViewById(R.id.img_alert_area);
		await(() -> "Door".equals(canvas.getAlertLocation(0).getName()));

		// Only now is the window attached and laid out; the areas must then be mapped onto the
		// picture as drawn.
		areas.visible();
		ShadowLooper.idleMainLooper();
		// The picture's drawn rectangle is the drawable's bounds mapped through the image matrix
		// into view coordinates. The area's offsets and width as fractions of it must be 16/64,
		// 12/48 and 32/64, within 0.02.
		RectF shown = new RectF(canvas.getDrawable().getBounds());
		canvas.getImageMatrix().mapRect(shown);
		RectF area = canvas.getChooseArea();
		assertEquals(0.25, (area.left - shown.left) / shown.width(), 0.02);
		assertEquals(0.25, (area.top - shown.top) / shown.height(), 0.02);
		assertEquals(0.5, area.width() / shown.width(), 0.02);
		// Mapping the area to the screen and back must leave the stored values unchanged.
		assertEquals(door.getjson().toString(), canvas.getAlertLocation(0).getjson().toString());
	}

	/**
	 * JSONObject.put declares the checked JSONException, so it is wrapped to keep the helper
	 * usable inside await lambdas.
	 */
	private static JSONObject json(String key, String value) {
		try {
			return new JSONObject().put(key, value);
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}

	/** The plan editor's view once the dialog is shown. */
	private static View editor(ScheduleActivity plans) throws Exception {
		// The editor is a DialogFragment tagged "dialog" whose view exists only once it is shown,
		// so both are awaited.
		await(() -> plans.getSupportFragmentManager().findFragmentByTag("dialog") != null
				&& ((DialogFragment) plans.getSupportFragmentManager().findFragmentByTag("dialog")).getView() != null);
		return ((DialogFragment) plans.getSupportFragmentManager().findFragmentByTag("dialog")).getView();
	}

	/** Sets a time in the picker the editor's time field opens. */
	private static void pick(View editor, int field, int hour, int minute) {
		editor.findViewById(field).performClick();
		// The latest dialog must be the time picker the field opened; updateTime followed by the
		// positive button sets the time as a user would.
		TimePickerDialog picker = (TimePickerDialog) ShadowDialog.getLatestDialog();
		picker.updateTime(hour, minute);
		picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
	}

	/**
	 * Reads the first child row only, so callers await the row being laid out first.
	 */
	private static String text(ListView list, int id) {
		return ((TextView) list.getChildAt(0).findViewById(id)).getText().toString();
	}
}
