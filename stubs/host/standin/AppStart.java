// Starts the app in its host, Robolectric, from the manifest's launcher intent with the stand-ins running; not a test.
package standin;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Environment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.telterio.d3.CamApplication;

import java.io.File;
import java.io.FileOutputStream;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowStatFs;

import standin.cloud.CloudServer;
import standin.passport.PassportServer;
import standin.update.UpdateServer;

/**
 * Follows the screens the app opens by itself (at most {@code -Dstart.screens}, default 4), printing
 * each one's visible text and saving it as target/start/N-Activity.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStart {

	/** Starts every stand-in server, each once a JVM (the cloud starts the push server), and gives the host this machine's free space. */
	public static void startServers() {
		CloudServer.start();
		PassportServer.start();
		UpdateServer.start();
		freeSpace();
	}

	/**
	 * Robolectric's StatFs reports no space unless told: the paths the app checks (external storage, else the
	 * system root) report this machine's disk, and the app, which read them as it started, reads them again.
	 */
	private static void freeSpace() {
		File disk = new File(".");
		for (File path : new File[] {Environment.getExternalStorageDirectory(), Environment.getRootDirectory()}) {
			ShadowStatFs.registerStats(path, blocks(disk.getTotalSpace()), blocks(disk.getFreeSpace()), blocks(disk.getUsableSpace()));
		}
		Application app = RuntimeEnvironment.getApplication();
		if (app instanceof CamApplication) { // the sign-in library's tests run on a plain Application
			((CamApplication) app).calcAvailableSpare();
		}
	}

	private static int blocks(long bytes) {
		return (int) Math.min(Integer.MAX_VALUE, bytes / ShadowStatFs.BLOCK_SIZE);
	}

	@Test
	public void start() throws Exception {
		startServers();
		Application app = RuntimeEnvironment.getApplication();
		Intent intent = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
		File out = new File("target/start");
		out.mkdirs();
		int screens = Integer.getInteger("start.screens", 4);
		for (int n = 1; intent != null && n <= screens; n++) {
			Class<? extends Activity> type = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
			Activity activity = Robolectric.buildActivity(type, intent).setup().get();
			ShadowLooper.idleMainLooper(4, TimeUnit.SECONDS);
			View root = activity.getWindow().getDecorView();
			System.out.println("== " + type.getSimpleName());
			printTexts(root);
			Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
			root.draw(new Canvas(bitmap));
			File png = new File(out, n + "-" + type.getSimpleName() + ".png");
			FileOutputStream os = new FileOutputStream(png);
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, os);
			os.close();
			System.out.println("   (" + png.getPath() + ")");
			intent = shadowOf(app).getNextStartedActivity();
		}
	}

	private static void printTexts(View view) {
		if (!view.isShown()) {
			return;
		}
		if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
			System.out.println("   " + ((TextView) view).getText());
		}
		if (view instanceof ViewGroup) {
			ViewGroup group = (ViewGroup) view;
			for (int i = 0; i < group.getChildCount(); i++) {
				printTexts(group.getChildAt(i));
			}
		}
	}
}
