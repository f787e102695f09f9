/*
 * Carries one alarm area of a camera image and turns it into JSON with getjson; as a Head it also
 * holds the reply header fields, which getjson leaves out.
 */
package com.telterio.d3.data;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 报警区域: 图像 imgw x imgh 中的矩形 x, y, w, h
 */
public class AlertArea extends Head {
	private static final long serialVersionUID = 2870436195163628474L;
	private int id;
	private int x;
	private int y;
	private int w;
	private int h;
	private String name;
	private int color;
	private int onoff;
	/**
	 * x, y, w and h are measured in this imgw x imgh image, e.g. x 160 with imgw 640 starts a
	 * quarter of the way across.
	 */
	private int imgw;
	private int imgh;

	public void setId(int id) {
		this.id = id;
	}

	public void setX(int x) {
		this.x = x;
	}

	public void setY(int y) {
		this.y = y;
	}

	public void setW(int w) {
		this.w = w;
	}

	public void setH(int h) {
		this.h = h;
	}

	public void setName(String name) {
		this.name = name;
	}

	public void setColor(int color) {
		this.color = color;
	}

	public void setOnoff(int onoff) {
		this.onoff = onoff;
	}

	public void setImgw(int imgw) {
		this.imgw = imgw;
	}

	public void setImgh(int imgh) {
		this.imgh = imgh;
	}

	public int getId() {
		return id;
	}

	public int getX() {
		return x;
	}

	public int getY() {
		return y;
	}

	public int getW() {
		return w;
	}

	public int getH() {
		return h;
	}

	public String getName() {
		return name;
	}

	public int getColor() {
		return color;
	}

	public int getOnoff() {
		return onoff;
	}

	/**
	 * 保存报警区域的参数, 与 AlertAreaParser 读的键相同
	 */
	public JSONObject getjson() throws JSONException {
		// onoff is written under the key on, and a null name leaves the name key out, because
		// JSONObject.put drops a null value.
		return new JSONObject().put("id", id).put("x", x).put("y", y).put("w", w).put("h", h)
				.put("name", name).put("color", color).put("on", onoff).put("imgw", imgw).put("imgh", imgh);
	}
}
