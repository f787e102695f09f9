/*
 * Shows the Wi-Fi details received from the previous screen as a QR code for a camera to scan.
 * Once the user confirms the scan, it moves on to the waiting screen with the same Wifi object and
 * the QR mode. The QR text is the JSON built by Wifi.getQRcode, encoded as UTF-8.
 */
package com.telterio.d3.ui;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.EncodeHintType;
import com.google.zxing.WriterException;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;
import com.telterio.d3.data.Wifi;
import com.telterio.d3.utils.Utils;
import com.qihoo.jia.R;

import java.util.HashMap;
import java.util.Map;

/**
 * 二维码添加摄像头: 把 wifi 信息显示成二维码给摄像头扫描
 */
public class AddCameraQRActivity extends AppBaseActivity {

	private Wifi wifi;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Keeps the screen on so the code stays visible while the camera scans it.
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		setContentView(R.layout.activity_add_camera_qr);
		((TextView) findViewById(R.id.common_title_text)).setText(R.string.qr_add_title);
		wifi = (Wifi) getIntent().getSerializableExtra("Wifi");
		DisplayMetrics dm = getResources().getDisplayMetrics();
		((ImageView) findViewById(R.id.img_qr)).setImageBitmap(
				createQRCode(wifi.getQRcode(), Math.min(dm.widthPixels, dm.heightPixels)));
	}

	/**
	 * 摄像头扫描成功(听到提示音)后, 等待摄像头上线绑定
	 */
	public void onScanned(View view) {
		// Without a network, the settings dialog opens with its default message and the screen
		// stays here.
		if (Utils.isNetworkAvailable(this)) {
			Intent intent = new Intent(this, AddCameraWaitActivity.class);
			intent.putExtra("Wifi", wifi);
			intent.putExtra("mode", AddCameraWaitActivity.SEND_WIFI_QR_MODE);
			startActivity(intent);
		} else {
			Utils.showNetworkSettingDialog(this, null);
		}
	}

	private static Bitmap createQRCode(String text, int size) {
		Map<EncodeHintType, Object> hints = new HashMap<EncodeHintType, Object>();
		// UTF-8 keeps non-ASCII SSIDs and passwords intact; margin 1 keeps a one-module quiet
		// zone.
		hints.put(EncodeHintType.CHARACTER_SET, "UTF-8");
		hints.put(EncodeHintType.MARGIN, 1);
		try {
			BitMatrix matrix = new QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, size, size, hints);
			int w = matrix.getWidth();
			int h = matrix.getHeight();
			int[] pixels = new int[w * h];
			for (int y = 0; y < h; y++) {
				for (int x = 0; x < w; x++) {
					// Row-major fill: the pixel at column x, row y lands at index y * w + x.
					pixels[y * w + x] = matrix.get(x, y) ? Color.BLACK : Color.WHITE;
				}
			}
			return Bitmap.createBitmap(pixels, w, h, Bitmap.Config.ARGB_8888);
		} catch (WriterException e) {
			e.printStackTrace();
			// A null result leaves the ImageView with no image.
			return null;
		}
	}
}
