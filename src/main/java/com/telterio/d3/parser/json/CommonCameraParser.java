/*
 * Splits a reply into two camera lists, commons and collected, parsing each element with one
 * CameraParser; a missing key leaves that list unset.
 */
package com.telterio.d3.parser.json;

import com.telterio.d3.data.Camera;
import com.telterio.d3.data.CommonCamera;
import com.telterio.d3.data.Group;
import com.telterio.d3.exception.telterioCredentialsException;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CommonCameraParser extends AbstractParser<CommonCamera> {

	@Override
	public CommonCamera parse(JSONObject data) throws JSONException, telterioCredentialsException {
		
		CommonCamera mCommonCamera = new CommonCamera();
		// CameraParser has no fields, so one instance serves both loops.
		CameraParser mparser = new CameraParser();
		
		if(data.has("commons")){
			Group<Camera> commons = new Group<Camera>();
			JSONArray jcommons = data.getJSONArray("commons");
			int m = jcommons.length();
			for (int i = 0; i < m; i++) {
				// getJSONObject throws if an element is not an object, such as a JSON null, which
				// aborts the whole parse.
				commons.add(mparser.parse(jcommons.getJSONObject(i)));
			}
			mCommonCamera.setCommon(commons);
		}
		
		if(data.has("collected")){
			Group<Camera> collect = new Group<Camera>();
			JSONArray jcollect = data.getJSONArray("collected");
			int m = jcollect.length();
			for (int i = 0; i < m; i++) {
				collect.add(mparser.parse(jcollect.getJSONObject(i)));
			}
			mCommonCamera.setCollected(collect);
		}
		
		return mCommonCamera;
	}
}
