/*
 * Holds two address and port pairs for a connection plus a resolution value. Ports are kept as the
 * strings they were set from and are parsed to numbers only when read.
 */
package com.telterio.d3.data;

/**
 * 中转服务器与摄像头内网地址; 端口以字符串保存
 */
public class Relay extends Head {
	private static final long serialVersionUID = 5323189547802431542L;
	private String vip;
	private String vport;
	private String lip;
	private String lport;
	private int resolution; // 0 高清

	public String getVip() {
		return vip;
	}

	public void setVip(String vip) {
		this.vip = vip;
	}

	public int getVport() {
		return toPort(vport);
	}

	public void setVport(String vport) {
		this.vport = vport;
	}

	public String getLip() {
		return lip;
	}

	public void setLip(String lip) {
		this.lip = lip;
	}

	public int getLport() {
		return toPort(lport);
	}

	public void setLport(String lport) {
		this.lport = lport;
	}

	public int getResolution() {
		return resolution;
	}

	public void setResolution(int resolution) {
		this.resolution = resolution;
	}

	/**
	 * A null, blank or non-numeric port such as "80a" gives 0, because every exception is
	 * swallowed; surrounding spaces are trimmed first.
	 */
	private static int toPort(String port) {
		try {
			return Integer.parseInt(port.trim());
		} catch (Exception e) {
			return 0;
		}
	}
}
