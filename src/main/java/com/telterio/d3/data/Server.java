/*
 * Server endpoint record holding vip and vport plus an internal address and port, all as strings
 * with no format checks.
 */
package com.telterio.d3.data;

public class Server extends Head {
	private static final long serialVersionUID = 7095766432626774963L;
	private String vip;
	private String internalip;
	private String vport;
	private String internalport;
	
	public String getVip() {
		return vip;
	}
	public void setVip(String vip) {
		this.vip = vip;
	}
	/**
	 * getInternal returns internalip, pairing with setInternalIp despite the differing names.
	 */
	public String getInternal() {
		return internalip;
	}
	public void setInternalIp(String internalip) {
		this.internalip = internalip;
	}
	public String getVPort() {
		return vport;
	}
	public void setVPort(String vport) {
		this.vport = vport;
	}
	public void setInternalPort(String internalport) {
		this.internalport = internalport;
	}
	public String getInternalPort() {
		return this.internalport;
	}
}
