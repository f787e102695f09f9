/*
 * Decodes the Base64 text under data into a bitmap preview; a missing key or bad Base64 leaves the
 * bitmap unset.
 */
package com.telterio.d3.parser.json;

import android.graphics.BitmapFactory;
import android.util.Base64;

import com.telterio.d3.data.TelterioType;
import com.telterio.d3.data.Preview;
import com.telterio.d3.exception.telterioCredentialsException;

import org.json.JSONException;
import org.json.JSONObject;

public class PreviewParser extends AbstractParser<TelterioType> {

	@Override
	public Preview parse(JSONObject data) throws JSONException, telterioCredentialsException {
		Preview preview = new Preview();
		byte[] previewArray;
		if (data.has("data")) {
			// Catching here turns bad Base64 into a null array instead of aborting the parse.
			try {
				previewArray = Base64.decode(data.getString("data"), Base64.DEFAULT);
			} catch (Exception e) {
				previewArray = null;
				e.printStackTrace();
			}
			if (previewArray != null) {
				// Image bytes that cannot be decoded give a null bitmap, which is still passed to
				// the setter.
				preview.setBitmapPreview(BitmapFactory.decodeByteArray(previewArray, 0, previewArray.length));
			}
		}
		return preview;
	}
}
