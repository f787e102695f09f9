/*
 * Loads list images off the main thread and shows each one only if its view still wants it.
 * download records the requested key for each view on the main thread, a TaskExecutor task runs
 * load, and the bitmap is posted back to the main looper, where it is checked against the view's
 * current key. load picks one of three sources, each backed by a file cache that is written
 * through a temp file.
 */
package com.telterio.d3.utils;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Looper;
import android.widget.ImageView;

import com.telterio.d3.data.Preview;
import com.telterio.d3.net.TelterioHttpApi;
import com.telterio.d3.sys.TaskExecutor;

import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Map;
import java.util.WeakHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * 列表图片异步加载: 先显示占位图, 在线程池中读缓存文件或下载后保存, 再显示到 ImageView.
 * key 为摄像头 SN 时取缩略图, 为 "SN-createtime-type" 时取报警图片; urlMode 下 key 为头像地址, 显示为圆形.
 * 列表行会被复用, 所以只在 ImageView 仍对应同一个 key 时才显示结果.
 */
public class ImageDownloader {

	private static final Pattern EVENT_KEY = Pattern.compile("(.+)-(\\d+)-(\\d+)");

	private final Context mContext;
	private final boolean mUrlMode;
	// 只有取摄像头图片时才用, urlMode 下为 null
	private final TelterioHttpApi mHttpApi;
	// 只在主线程读写
	private final Map<ImageView, String> mViewKeys = new WeakHashMap<ImageView, String>();
	private final Handler mHandler = new Handler(Looper.getMainLooper());

	public ImageDownloader(Context context) {
		this(false, context);
	}

	public ImageDownloader(boolean urlMode, Context context) {
		mUrlMode = urlMode;
		mContext = context.getApplicationContext();
		mHttpApi = urlMode ? null : new TelterioHttpApi(context);
	}

	public void download(final String key, final ImageView view, Bitmap placeholder) {
		view.setImageBitmap(placeholder);
		// The key is recorded before the null check, so a null key also blocks any older result
		// still in flight for this view.
		mViewKeys.put(view, key);
		if (key == null) {
			return;
		}
		TaskExecutor.Execute(new Runnable() {
			@Override
			public void run() {
				final Bitmap bitmap = load(key);
				if (bitmap == null) {
					return;
				}
				mHandler.post(new Runnable() {
					@Override
					public void run() {
						// A row reused for another key in the meantime fails this check, so a
						// stale image never overwrites it.
						if (key.equals(mViewKeys.get(view))) {
							view.setImageBitmap(bitmap);
						}
					}
				});
			}
		});
	}

	private Bitmap load(String key) {
		try {
			if (mUrlMode) {
				File file = new File(Utils.getImageFileCachePathFromUrl(key, mContext));
				if (!cached(file)) {
					save(get(key), file);
				}
				return ImageUtil.toRoundBitmap(BitmapFactory.decodeFile(file.getPath()));
			}
			Matcher event = EVENT_KEY.matcher(key);
			// The first group is greedy, so an sn containing hyphens still parses: "AB-C-1400-3"
			// gives sn "AB-C", createtime 1400 and type 3.
			if (event.matches()) {
				File file = new File(Utils.getPreviewPath(key, mContext));
				if (!cached(file)) {
					JSONObject params = new JSONObject();
					params.put("sn", event.group(1));
					params.put("createtime", Long.parseLong(event.group(2)));
					params.put("type", Integer.parseInt(event.group(3)));
					save(mHttpApi.dogetPreview(params), file);
				}
				// If the preview call failed, nothing was saved, decodeFile finds no file, and
				// null keeps the placeholder.
				return BitmapFactory.decodeFile(file.getPath());
			}
			// 已有缩略图时, 调用者给的占位图就是它
			File file = new File(Utils.getThumbPath(key, mContext, ".jpeg"));
			if (cached(file) || cached(new File(Utils.getThumbPath(key, mContext, ".bmp")))) {
				// Returning null leaves the placeholder in place and skips the network.
				return null;
			}
			save(mHttpApi.dogetThumb(Utils.getThumbParams(key)), file);
			return BitmapFactory.decodeFile(file.getPath());
		} catch (Exception e) {
			// Any failure, network or parse, ends with null, so the view keeps its placeholder.
			e.printStackTrace();
			return null;
		}
	}

	private static boolean cached(File file) {
		return file.exists() && file.length() > 0;
	}

	private static byte[] get(String url) throws Exception {
		HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
		// 20-second connect and read limits keep a stalled server from holding a pool thread.
		conn.setConnectTimeout(20000);
		conn.setReadTimeout(20000);
		try {
			InputStream in = conn.getInputStream();
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			byte[] buffer = new byte[4096];
			int len;
			while ((len = in.read(buffer)) != -1) {
				out.write(buffer, 0, len);
			}
			return out.toByteArray();
		} finally {
			conn.disconnect();
		}
	}

	private static void save(Preview preview, File file) throws Exception {
		// An error code or a missing bitmap writes nothing, which leaves the cache empty so the
		// next request retries.
		if (preview == null || preview.getErrorCode() != 0 || preview.getBitmapPreview() == null) {
			return;
		}
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		preview.getBitmapPreview().compress(Bitmap.CompressFormat.JPEG, 90, out);
		save(out.toByteArray(), file);
	}

	/**
	 * 先写临时文件再改名, 其他地方不会读到写了一半的图片
	 */
	private static void save(byte[] data, File file) throws Exception {
		File tmp = new File(file.getPath() + ".tmp");
		OutputStream out = new FileOutputStream(tmp);
		try {
			out.write(data);
		} finally {
			out.close();
		}
		if (!tmp.renameTo(file)) {
			// When the rename fails, the temp file is removed and no cache file exists, so a later
			// call downloads again.
			tmp.delete();
		}
	}
}
