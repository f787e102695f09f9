/*
 * Camera model that sorts online cameras ahead of offline ones and holds firmware and master and
 * relay server details, set either directly or by parsing JSON through parser classes. In the two
 * server JSON setters, parse errors are printed and the previous value stays. getFirmware lazily
 * creates an empty Firmware so callers never receive null. getInt32InternalIp turns the master
 * server's internal address into a decimal string, or an empty string when the address is absent
 * or cannot be converted.
 */
package com.telterio.d3.data;

import com.telterio.d3.exception.telterioCredentialsException;
import com.telterio.d3.parser.json.FirmwareParser;
import com.telterio.d3.parser.json.MasterServerParser;
import com.telterio.d3.parser.json.RelayServerParser;
import com.telterio.d3.utils.Utils;

import java.io.Serializable;

import org.json.JSONException;
import org.json.JSONObject;

public class Camera implements TelterioType, Serializable, Comparable<Camera> {
	private static final long serialVersionUID = 7761087471289278793L;
	private String sn; // 摄像头序列号
	private String title; // 摄像头标题
	/**
	 * New instances count as online until setState says otherwise, which affects compareTo
	 * ordering.
	 */
	private State state = State.ONLINE; // 摄像头在线状态， 默认在线
	private String description; // 摄像头描述
	private String url; //摄像头的快照图像
	private Firmware firmware; // 固件版本
	private Server masterServer;
	private Server relayServer;

	public String getSN() {
		return sn;
	}

	public void setSN(String sn) {
		this.sn = sn;
	}

	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public State getState() {
		return state;
	}

	public void setState(State state) {
		this.state = state;
	}

	public void setDescription(String description) {
		this.description = description;
	}
	
	public String getDescription() {
		return description;
	}

	/**
	 * A telterioCredentialsException is printed and swallowed, leaving the previous firmware in
	 * place. A JSONException reaches the caller.
	 */
	public void setFirmware(JSONObject firmware) throws JSONException {
		try {
			this.firmware = new FirmwareParser().parse(firmware);
		} catch (telterioCredentialsException e) {
			e.printStackTrace();
		}
	}
	
	public void setFirmware(Firmware firmware) {
		this.firmware = firmware;
	}

	public Firmware getFirmware() {
		// A caller that reads firmware before any set receives a default Firmware, which is then
		// kept and returned by later calls.
		if (this.firmware == null) {
			this.firmware = new Firmware();
		}
		return firmware;
	}

	public void setUrl(String url) {
		this.url = url;
	}

	public String getUrl() {
		return url;
	}
	
	public void setMasterServer(Server master) {
		this.masterServer = master;
	}

	public void setMasterServer(JSONObject master) {
		try {
			this.masterServer = new MasterServerParser().parse(master);
		} catch (telterioCredentialsException e) {
			e.printStackTrace();
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}
	
	public String getInt32InternalIp() {
		// Null, missing and empty internal addresses all yield an empty string rather than an
		// exception.
		if(masterServer != null && masterServer.getInternal() != null && !masterServer.getInternal().equals("")) {
			long res = Utils.ipToLongR(masterServer.getInternal());
			// A result of -1 from Utils.ipToLongR is taken as a failed conversion and mapped to an
			// empty string.
			if(res != -1) {
				return String.valueOf(res);
			} else {
				return "";
			}
		} else {
			return "";
		}
	}
	
	public Server getMasterServer() {
		return masterServer;
	}
	
	public void setRelayServer(JSONObject relay) {
		try {
			this.relayServer = new RelayServerParser().parse(relay);
		} catch (telterioCredentialsException e) {
			e.printStackTrace();
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}
	
	public Server getRelayServer() {
		return this.relayServer;
	}
	
	@Override
	public int compareTo(Camera another) {
		// Online cameras first; cameras in the same state keep their order.
		return (state == State.OFFLINE ? 1 : 0) - (another.state == State.OFFLINE ? 1 : 0);
	}
	
	public enum State {
		ONLINE, // 在线状态
		OFFLINE; // 离线状态
	}

}
