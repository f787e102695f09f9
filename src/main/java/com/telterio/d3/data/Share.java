/*
 * Holds one camera's public share record as filled through its setters: ids, token, timing values,
 * status and platform. It implements TelterioType through Head, so parsers can return it, and only
 * id, token, shareQid, sharetime and status can be read back.
 */
package com.telterio.d3.data;

/**
 * 摄像头公开分享状态: status 0 已分享
 */
public class Share extends Head {
	private static final long serialVersionUID = -3402187163361224391L;
	private String id;
	private String token;
	private long expire;
	private long duration;
	private String shareQid;
	private long sharetime;
	private int status;
	private String statusName;
	private String sn;
	private String platform;

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public String getToken() {
		return token;
	}

	public void setToken(String token) {
		this.token = token;
	}

	public void setExpire(long expire) {
		this.expire = expire;
	}

	public void setDuration(long duration) {
		this.duration = duration;
	}

	public String getShareQid() {
		return shareQid;
	}

	public void setShareQid(String shareQid) {
		this.shareQid = shareQid;
	}

	/**
	 * Sharetime is kept as a raw long with no unit conversion here.
	 */
	public long getSharetime() {
		return sharetime;
	}

	public void setSharetime(long sharetime) {
		this.sharetime = sharetime;
	}

	public int getStatus() {
		return status;
	}

	public void setStatus(int status) {
		this.status = status;
	}

	public void setStatusName(String statusName) {
		this.statusName = statusName;
	}

	public void setSN(String sn) {
		this.sn = sn;
	}

	public void setPlatform(String platform) {
		this.platform = platform;
	}
}
