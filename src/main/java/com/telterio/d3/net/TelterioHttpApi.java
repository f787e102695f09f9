/*
 * Wraps each server endpoint in a method that posts a JSONObject and turns the reply into a typed
 * result. Every call follows the same path: getDefalutRemoteUrl builds the address,
 * mHttpApi.createHttpPost builds the POST, and mHttpApi.doHttpRequest sends it and runs the
 * matching Parser, which is a GroupParser around an item parser when the reply is a list. No
 * public method here throws. Each exception is caught and printed, and the method then returns a
 * fresh result object whose error code a getStatusCode overload or getGroupStatusCode has set from
 * the exception type. The only state the methods share is mHttpApi, which the constructor sets
 * once; doHead and doGroup hold the common pattern for single and list replies.
 */
package com.telterio.d3.net;

import android.content.Context;

import com.telterio.d3.data.AlertArea;
import com.telterio.d3.data.AllSetting;
import com.telterio.d3.data.Camera;
import com.telterio.d3.data.CommonCamera;
import com.telterio.d3.data.Event;
import com.telterio.d3.data.Firmware;
import com.telterio.d3.data.Group;
import com.telterio.d3.data.Head;
import com.telterio.d3.data.TelterioType;
import com.telterio.d3.data.Preview;
import com.telterio.d3.data.Relay;
import com.telterio.d3.data.Share;
import com.telterio.d3.data.WorkPlan;
import com.telterio.d3.exception.telterioAesException;
import com.telterio.d3.parser.json.AlertAreaParser;
import com.telterio.d3.parser.json.AllSettingParser;
import com.telterio.d3.parser.json.CameraParser;
import com.telterio.d3.parser.json.CommonCameraParser;
import com.telterio.d3.parser.json.EventParser;
import com.telterio.d3.parser.json.FirmwareParser;
import com.telterio.d3.parser.json.GroupParser;
import com.telterio.d3.parser.json.HeadParser;
import com.telterio.d3.parser.json.Parser;
import com.telterio.d3.parser.json.PreviewParser;
import com.telterio.d3.parser.json.RelayParser;
import com.telterio.d3.parser.json.ShareParser;
import com.telterio.d3.parser.json.WorkPlanParser;

import org.apache.http.client.methods.HttpPost;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * All of the http queries of telterio is here
 */
public class TelterioHttpApi {
    /**
     * Each URL_API_ constant is a path that getDefalutRemoteUrl appends to a fixed base, so every
     * path starts with a slash and the concatenation needs no separator.
     */
    private static final String URL_API_LOGIN = "/app/login";

    private static final String URL_API_LOGOUT = "/app/logout";

    private static final String URL_API_FINDDEVUPDATE = "/app/findDevUpdate";

    private static final String URL_API_DEVICES = "/app/getDeviceList";

    private static final String URL_API_FIRMWAREUPGRADE = "/app/firmwareUpgrade";

    private static final String URL_API_UNBINDDEV = "/app/unbindDev";

    private static final String URL_API_PLAYSETUP = "/app/playSetup";

    private static final String URL_API_SETDEVICE = "/app/setDevice";

    private static final String URL_API_GETSETTINGS = "/app/getDeviceSettings";

    private static final String URL_API_EVENTDATA = "/app/getEventData";

    private static final String URL_API_THUMB = "/app/thumb";

    private static final String URL_API_BINDDEVICE = "/app/bindDevice";

    private static final String URL_API_EVENTLIST = "/app/eventList";

    /**
     * Message and event lists come from different paths, but dogetMessageList and dogetEventList
     * both read their replies with EventParser into Group<Event>.
     */
    private static final String URL_API_MESSAGELIST = "/app/account/event";

    private static final String URL_API_MODIFYDEVICEINFO = "/app/modifyDeviceInfo";

    private static final String URL_API_GETSERVERTIME = "/app/getServerTime";

    private static final String URL_API_FEEDBACK = "/app/feedback";

    private static final String URL_API_GESTURE = "/app/gesture";

    private static final String URL_API_COMMON_LIST = "/app/common/list";

    private static final String URL_API_COMMON_CREATE = "/app/common/create";

    private static final String URL_API_COMMON_PLAY = "/app/common/play";

    private static final String URL_API_COMMON_REMOVE = "/app/common/remove";

    private static final String URL_API_COMMON_SHARE_STATE = "/app/common/getCameraSharedState";

    private static final String URL_API_SHARE_LIST = "/app/share/list";

    private static final String URL_API_SHARE_INVITE = "/app/share/invite";

    private static final String URL_API_SHARE_BLOCK = "/app/share/block";

    private static final String URL_API_SHARE_UNBLOCK = "/app/share/unblock";

    private static final String URL_API_SHARE_DELETE = "/app/share/delete";

    private static final String URL_API_SHARE_ADD = "/app/share/add";

    private static final String URL_API_COLLECTCAMERA = "/app/common/collectCamera";

    private static final String URL_API_UNCOLLECTCAMERA = "/app/common/uncollectCamera";

    private static final String URL_API_CATEGORY_LIST = "/app/category/list";

    private static final String URL_API_GETALERTAREA = "/app/getAlertArea";

    private static final String URL_API_SETALERTAREA = "/app/setAlertArea";
    
    /**
     * This is the one transport every request goes through; only the constructor assigns it.
     */
    private AbstractHttpApi mHttpApi;  
    
	/**
	 * If building the transport throws, the exception is only printed and mHttpApi stays null;
	 * each later request then throws NullPointerException inside its try, which the status mapping
	 * turns into error code -7.
	 */
	public TelterioHttpApi(Context context) {
		super();
		try {
			mHttpApi = new HttpApiWithBasicAuth(context, "com.telterio.d3");
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

    /**
     * Callers read success or failure from the returned Head's error code rather than catching
     * exceptions, because any failure yields a new Head with that code set.
     */
    public Head doLogin(JSONObject param) {
    	
    	Head head;
    	
    	try {
    		HttpPost post = mHttpApi.createHttpPost(
    				getDefalutRemoteUrl(URL_API_LOGIN), param);
    		// The cast is needed because doHttpRequest's declared result is a base type, as
    		// doGroup shows by storing it in a TelterioType; HeadParser decides the real class.
    		head = (Head) mHttpApi.doHttpRequest(post, new HeadParser());
		} catch (Exception e) {
			e.printStackTrace();
			head = getStatusCode(e, new Head());
		}
		
    	return head;
    }

    public Head doLogout(JSONObject param) {
    	
    	Head head;
    	
    	try {
    		HttpPost post = mHttpApi.createHttpPost(
    				getDefalutRemoteUrl(URL_API_LOGOUT), param);
    		head = (Head) mHttpApi.doHttpRequest(post, new HeadParser());
		} catch (Exception e) {
			e.printStackTrace();
			head = getStatusCode(e, new Head());
		}
		
    	return head;
    }
    
    /**
     * This call takes no caller parameters and posts an empty JSON object as the body.
     */
    public Group<Camera> dogetDevices() {
    	Group<Camera> group;
    	
    	try {
    		HttpPost post = mHttpApi.createHttpPost(
    				getDefalutRemoteUrl(URL_API_DEVICES), new JSONObject());
    		// CameraParser reads each item, and GroupParser collects the items into the Group; the
    		// generic cast is unchecked.
    		group = (Group<Camera>) mHttpApi.doHttpRequest(post, new GroupParser(new CameraParser()));
		} catch (Exception e) {
			e.printStackTrace();
			// getGroupStatusCode returns TelterioType, so its result must be cast back to
			// Group<Camera>.
			group = (Group<Camera>) getGroupStatusCode(e, new Group<Camera>());
		}
		
    	return group;
    }
    
	
    /**
     * The reply is parsed into a Firmware; on failure a new Firmware carries the error code from
     * the Firmware overload of getStatusCode.
     */
    public Firmware doFindDevUpdate(JSONObject params) {
    	Firmware firmware;
    	
    	try {
    		HttpPost post = mHttpApi.createHttpPost(
    				getDefalutRemoteUrl(URL_API_FINDDEVUPDATE), params);
    		firmware = (Firmware) mHttpApi.doHttpRequest(post, new FirmwareParser());
		} catch (Exception e) {
			e.printStackTrace();
			firmware = getStatusCode(e, new Firmware());
		}
		
    	return firmware;
    }
	
	public Head doFirmwareUpgrade(JSONObject params) {
		
    	Head head;
    	
    	try {
    		HttpPost post = mHttpApi.createHttpPost(
    				getDefalutRemoteUrl(URL_API_FIRMWAREUPGRADE), params);
    		head = (Head) mHttpApi.doHttpRequest(post, new HeadParser());
		} catch (Exception e) {
			e.printStackTrace();
			// The fallback picks the Firmware overload, and the result is assigned to head, so
			// Firmware is a subtype of Head; callers see a Head either way.
			head = getStatusCode(e, new Firmware());
		}
		
    	return head;
	}
	
	public Head doUnbindDev(JSONObject params) {
		Head head;
    	
    	try {
    		HttpPost post = mHttpApi.createHttpPost(
    				getDefalutRemoteUrl(URL_API_UNBINDDEV), params);
    		head = (Head) mHttpApi.doHttpRequest(post, new HeadParser());
		} catch (Exception e) {
			e.printStackTrace();
			head = getStatusCode(e, new Head());
		}
		
    	return head;
	}
	
	/**
	 * doPlaySetup and doCommonPlay differ only in path: both parse the reply with RelayParser and
	 * fall back to a new Relay carrying the error code.
	 */
	public Relay doPlaySetup(JSONObject params) {
		Relay relay;
    	
    	try {
    		HttpPost post = mHttpApi.createHttpPost(
    				getDefalutRemoteUrl(URL_API_PLAYSETUP), params);
    		relay = (Relay) mHttpApi.doHttpRequest(post, new RelayParser());
		} catch (Exception e) {
			e.printStackTrace();
			relay = getStatusCode(e, new Relay());
		}
		
    	return relay;
	}
	
	public Relay doCommonPlay(JSONObject params) {
		Relay relay;
    	
    	try {
    		HttpPost post = mHttpApi.createHttpPost(
    				getDefalutRemoteUrl(URL_API_COMMON_PLAY), params);
    		relay = (Relay) mHttpApi.doHttpRequest(post, new RelayParser());
		} catch (Exception e) {
			e.printStackTrace();
			relay = getStatusCode(e, new Relay());
		}
		
    	return relay;
	}
	
	
	public Head doSetDevice(JSONObject params) {
		
    	Head head;
    	
    	try {
    		HttpPost post = mHttpApi.createHttpPost(
    				getDefalutRemoteUrl(URL_API_SETDEVICE), params);
    		head = (Head) mHttpApi.doHttpRequest(post, new HeadParser());
		} catch (Exception e) {
			e.printStackTrace();
			head = getStatusCode(e, new Head());
		}
		
    	return head;
	}
	
    /**
     * The settings reply is parsed whole into one AllSetting, not into a Group.
     */
    public AllSetting dogetSettings(JSONObject param) {
    	AllSetting setting;
    	
    	try {
    		HttpPost post = mHttpApi.createHttpPost(
    				getDefalutRemoteUrl(URL_API_GETSETTINGS), param);
    		setting = (AllSetting) mHttpApi.doHttpRequest(post, new AllSettingParser());
		} catch (Exception e) {
			e.printStackTrace();
			setting = getStatusCode(e, new AllSetting());
		}
		
    	return setting;
    }
    
    /**
     * The event-data path and dogetThumb's thumb path both parse into Preview, so a caller gets
     * the same type from either.
     */
    public Preview dogetPreview(JSONObject param) {
    	Preview preview;
    	
    	try {
    		HttpPost post = mHttpApi.createHttpPost(
    				getDefalutRemoteUrl(URL_API_EVENTDATA), param);
    		preview = (Preview) mHttpApi.doHttpRequest(post, new PreviewParser());
		} catch (Exception e) {
			e.printStackTrace();
			preview = getStatusCode(e, new Preview());
		}
		
    	return preview;
    }
    
    public Preview dogetThumb(JSONObject param) {
    	Preview preview;
    	
    	try {
    		HttpPost post = mHttpApi.createHttpPost(
    				getDefalutRemoteUrl(URL_API_THUMB), param);
    		preview = (Preview) mHttpApi.doHttpRequest(post, new PreviewParser());
		} catch (Exception e) {
			e.printStackTrace();
			preview = getStatusCode(e, new Preview());
		}
		
    	return preview;
    }
    
	
	public Head doBindDevice(JSONObject param) {
		
    	Head head;
    	
    	try {
    		HttpPost post = mHttpApi.createHttpPost(
    				getDefalutRemoteUrl(URL_API_BINDDEVICE), param);
    		head = (Head) mHttpApi.doHttpRequest(post, new HeadParser());
		} catch (Exception e) {
			e.printStackTrace();
			head = getStatusCode(e, new Head());
		}
		
    	return head;
	}
	
    /**
     * On failure the result is an empty Group<Event> with only the error code set, so callers must
     * check that code before treating an empty list as no events.
     */
    public Group<Event> dogetEventList(JSONObject param) {
    	Group<Event> group;
    	
    	try {
    		HttpPost post = mHttpApi.createHttpPost(
    				getDefalutRemoteUrl(URL_API_EVENTLIST), param);
    		group = (Group<Event>) mHttpApi.doHttpRequest(post, new GroupParser(new EventParser()));
		} catch (Exception e) {
			e.printStackTrace();
			group = (Group<Event>) getGroupStatusCode(e, new Group<Event>());
		}
		
    	return group;
    }

    public Group<Event> dogetMessageList(JSONObject param) {
    	Group<Event> group;
    	
    	try {
    		HttpPost post = mHttpApi.createHttpPost(
    				getDefalutRemoteUrl(URL_API_MESSAGELIST), param);
    		group = (Group<Event>) mHttpApi.doHttpRequest(post, new GroupParser(new EventParser()));
		} catch (Exception e) {
			e.printStackTrace();
			group = (Group<Event>) getGroupStatusCode(e, new Group<Event>());
		}
		
    	return group;
    }
	
	public Head doModifyDeviceInfo(JSONObject param) {
		Head head;
    	
    	try {
    		HttpPost post = mHttpApi.createHttpPost(
    				getDefalutRemoteUrl(URL_API_MODIFYDEVICEINFO), param);
    		head = (Head) mHttpApi.doHttpRequest(post, new HeadParser());
		} catch (Exception e) {
			e.printStackTrace();
			head = getStatusCode(e, new Head());
		}
		
    	return head;
	}
	
	/**
	 * Like dogetDevices, this posts an empty JSON object, and the server time comes back in the
	 * Head that HeadParser builds.
	 */
	public Head dogetServerTime() {
		Head head;
    	
    	try {
    		HttpPost post = mHttpApi.createHttpPost(
    				getDefalutRemoteUrl(URL_API_GETSERVERTIME), new JSONObject());
    		head = (Head) mHttpApi.doHttpRequest(post, new HeadParser());
		} catch (Exception e) {
			e.printStackTrace();
			head = getStatusCode(e, new Head());
		}
		
    	return head;
	}

	public Head doFeedBack(JSONObject param) {
		Head head;
    	
    	try {
    		HttpPost post = mHttpApi.createHttpPost(
    				getDefalutRemoteUrl(URL_API_FEEDBACK), param);
    		head = (Head) mHttpApi.doHttpRequest(post, new HeadParser());
		} catch (Exception e) {
			e.printStackTrace();
			head = getStatusCode(e, new Head());
		}
		
    	return head;
	}

	public Head doGesture(JSONObject param) {
		Head head;
    	
    	try {
    		HttpPost post = mHttpApi.createHttpPost(
    				getDefalutRemoteUrl(URL_API_GESTURE), param);
    		head = (Head) mHttpApi.doHttpRequest(post, new HeadParser());
		} catch (Exception e) {
			e.printStackTrace();
			head = getStatusCode(e, new Head());
		}
		
    	return head;
	}
	
	/**
	 * Only success or failure comes back: the reply is parsed into a plain Head.
	 */
	public Head doCommonCreate(JSONObject param) {
		Head head;

		try {
			HttpPost post = mHttpApi.createHttpPost(
					getDefalutRemoteUrl(URL_API_COMMON_CREATE), param);
			head = (Head) mHttpApi.doHttpRequest(post, new HeadParser());
		} catch (Exception e) {
			e.printStackTrace();
			head = getStatusCode(e, new Head());
		}

		return head;
	}

	/**
	 * ShareParser reads a single object here, while doShareList reuses the same parser per item
	 * through doGroup.
	 */
	public Share doCommonShareState(JSONObject param) {
		Share share;

		try {
			HttpPost post = mHttpApi.createHttpPost(
					getDefalutRemoteUrl(URL_API_COMMON_SHARE_STATE), param);
			share = (Share) mHttpApi.doHttpRequest(post, new ShareParser());
		} catch (Exception e) {
			e.printStackTrace();
			share = getStatusCode(e, new Share());
		}

		return share;
	}

	/**
	 * From here on the single-reply calls delegate to doHead, which holds the same try, parse and
	 * fallback steps the methods above write out.
	 */
	public Head doCommonRemove(JSONObject param) {
		return doHead(URL_API_COMMON_REMOVE, param);
	}

	/** The family members a camera ("sn") is shared with, one Share each. */
	public Group<Share> doShareList(JSONObject param) {
		// doGroup wraps the ShareParser in a GroupParser itself, so only the item parser is
		// passed.
		return (Group<Share>) doGroup(URL_API_SHARE_LIST, param, new ShareParser());
	}

	public Head doShareInvite(JSONObject param) {
		return doHead(URL_API_SHARE_INVITE, param);
	}

	public Head doShareBlock(JSONObject param) {
		return doHead(URL_API_SHARE_BLOCK, param);
	}

	public Head doShareUnblock(JSONObject param) {
		return doHead(URL_API_SHARE_UNBLOCK, param);
	}

	public Head doShareDelete(JSONObject param) {
		return doHead(URL_API_SHARE_DELETE, param);
	}

	/** Adds the camera shared with this account under the invitation's "code". */
	public Head doShareAdd(JSONObject param) {
		return doHead(URL_API_SHARE_ADD, param);
	}

	/**
	 * The path must be a path, not a full URL, because getDefalutRemoteUrl prefixes it with the
	 * base; HeadParser reads the reply, and any exception yields a new Head with the mapped error
	 * code.
	 */
	private Head doHead(String path, JSONObject param) {
		Head head;

		try {
			HttpPost post = mHttpApi.createHttpPost(getDefalutRemoteUrl(path), param);
			head = (Head) mHttpApi.doHttpRequest(post, new HeadParser());
		} catch (Exception e) {
			e.printStackTrace();
			head = getStatusCode(e, new Head());
		}

		return head;
	}

	/** A call at path whose reply lists items that parser reads; the result is a Group of them. */
	private TelterioType doGroup(String path, JSONObject param, Parser<? extends TelterioType> parser) {
		TelterioType group;

		try {
			HttpPost post = mHttpApi.createHttpPost(getDefalutRemoteUrl(path), param);
			// The item parser is wrapped in a GroupParser here, so callers such as doShareList and
			// dogetAlertArea pass an item parser only.
			group = mHttpApi.doHttpRequest(post, new GroupParser(parser));
		} catch (Exception e) {
			e.printStackTrace();
			// The fallback is a Group<TelterioType>; the callers' casts to Group<Share> or
			// Group<WorkPlan> succeed at runtime because generic types are erased.
			group = getGroupStatusCode(e, new Group<TelterioType>());
		}

		return group;
	}

	/**
	 * Like dogetDevices, this writes out the try and fallback steps in full instead of going
	 * through doGroup, with CommonCameraParser as the item parser.
	 */
	public Group<CommonCamera> doCommonList(JSONObject param) {
		Group<CommonCamera> group;

		try {
			HttpPost post = mHttpApi.createHttpPost(
					getDefalutRemoteUrl(URL_API_COMMON_LIST), param);
			group = (Group<CommonCamera>) mHttpApi.doHttpRequest(post, new GroupParser(new CommonCameraParser()));
		} catch (Exception e) {
			e.printStackTrace();
			group = (Group<CommonCamera>) getGroupStatusCode(e, new Group<CommonCamera>());
		}

		return group;
	}

	/**
	 * doCollected and doUnCollected post the same parameters to paired paths and return only a
	 * Head.
	 */
	public Head doCollected(JSONObject param) {
		Head head;
		
		try {
    		HttpPost post = mHttpApi.createHttpPost(
    				getDefalutRemoteUrl(URL_API_COLLECTCAMERA), param);
    		head = (Head) mHttpApi.doHttpRequest(post, new HeadParser());
		} catch (Exception e) {
			e.printStackTrace();
			head = getStatusCode(e, new Head());
		}
		
    	return head;
	}
	
	public Head doUnCollected(JSONObject param) {
		Head head;
		
		try {
    		HttpPost post = mHttpApi.createHttpPost(
    				getDefalutRemoteUrl(URL_API_UNCOLLECTCAMERA), param);
    		head = (Head) mHttpApi.doHttpRequest(post, new HeadParser());
		} catch (Exception e) {
			e.printStackTrace();
			head = getStatusCode(e, new Head());
		}
		
    	return head;
	}
	
	/**
	 * A call on a camera's plans at path (the plan screens' interfaces); the reply lists its plans.
	 */
	public Group<WorkPlan> doWorkPlan(String path, JSONObject param) {
		// path goes to getDefalutRemoteUrl unchanged, so it must start with a slash the way the
		// URL_API_ constants do.
		return (Group<WorkPlan>) doGroup(path, param, new WorkPlanParser());
	}

	/**
	 * The alert-area reply is a list, so it goes through doGroup with AlertAreaParser, while
	 * dosetAlertArea below needs only a Head.
	 */
	public Group<AlertArea> dogetAlertArea(JSONObject param) {
		return (Group<AlertArea>) doGroup(URL_API_GETALERTAREA, param, new AlertAreaParser());
	}

	public Head dosetAlertArea(JSONObject param) {
		return doHead(URL_API_SETALERTAREA, param);
	}

	/**
	 * This maps the exception type to a negative error code: -2 for a malformed JSON reply, -3 for
	 * telterioAesException and -7 for NullPointerException. Any other exception, such as an I/O
	 * failure, leaves the error code the object was constructed with. The cast is needed because
	 * setErrorCode returns the base type.
	 */
	private Head getStatusCode(Exception e, Head head) {
		if (e instanceof JSONException) {
			head = (Head) head.setErrorCode(-2);
		} else if (e instanceof telterioAesException) {
			head = (Head) head.setErrorCode(-3);
		} else if (e instanceof NullPointerException) {
			head = (Head) head.setErrorCode(-7);
		}
		return head;
	}
	
	/**
	 * There is one overload per result type so each caller gets its concrete type back without
	 * casting; all of them use the same -2, -3 and -7 mapping, and an exception outside those
	 * three returns the object unchanged.
	 */
	private Share getStatusCode(Exception e, Share share) {
		if (e instanceof JSONException) {
			share = (Share) share.setErrorCode(-2);
		} else if (e instanceof telterioAesException) {
			share = (Share) share.setErrorCode(-3);
		} else if (e instanceof NullPointerException) {
			share = (Share) share.setErrorCode(-7);
		}
		return share;
	}

	/**
	 * Used by dogetPreview and dogetThumb; for example, a reply that fails to parse as JSON gives
	 * a Preview whose error code is -2.
	 */
	private Preview getStatusCode(Exception e, Preview preview) {
		if (e instanceof JSONException) {
			preview = (Preview) preview.setErrorCode(-2);
		} else if (e instanceof telterioAesException) {
			preview = (Preview) preview.setErrorCode(-3);
		} else if (e instanceof NullPointerException) {
			preview = (Preview) preview.setErrorCode(-7);
		}
		return preview;
	}
	

	/**
	 * Used by doPlaySetup and doCommonPlay.
	 */
	private Relay getStatusCode(Exception e, Relay relay) {
		if (e instanceof JSONException) {
			relay = (Relay) relay.setErrorCode(-2);
		} else if (e instanceof telterioAesException) {
			relay = (Relay) relay.setErrorCode(-3);
		} else if (e instanceof NullPointerException) {
			relay = (Relay) relay.setErrorCode(-7);
		}
		return relay;
	}
	
	/**
	 * Used by doFindDevUpdate and doFirmwareUpgrade, so both get a Firmware back on failure.
	 */
	private Firmware getStatusCode(Exception e, Firmware firmware) {
		if (e instanceof JSONException) {
			firmware = (Firmware) firmware.setErrorCode(-2);
		} else if (e instanceof telterioAesException) {
			firmware = (Firmware) firmware.setErrorCode(-3);
		} else if (e instanceof NullPointerException) {
			firmware = (Firmware) firmware.setErrorCode(-7);
		}
		return firmware;
	}
	
	/**
	 * Used only by dogetSettings.
	 */
	private AllSetting getStatusCode(Exception e, AllSetting setting) {
		if (e instanceof JSONException) {
			setting = (AllSetting) setting.setErrorCode(-2);
		} else if (e instanceof telterioAesException) {
			setting = (AllSetting) setting.setErrorCode(-3);
		} else if (e instanceof NullPointerException) {
			setting = (AllSetting) setting.setErrorCode(-7);
		}
		return setting;
	}
	
	/**
	 * This returns TelterioType, the type setErrorCode yields, so callers must cast back to the
	 * concrete Group type.
	 */
	private TelterioType getGroupStatusCode(Exception e, Group<?> group) {
		if (e instanceof JSONException) {
			// Unlike the overloads above, this returns setErrorCode's result directly instead of
			// reassigning the parameter.
			return  group.setErrorCode(-2);
		} else if (e instanceof telterioAesException) {
			return group.setErrorCode(-3);
		} else if (e instanceof NullPointerException) {
			return group.setErrorCode(-7);
		}
		// For an I/O failure or any exception outside the three mapped types, the group comes back
		// with its constructed error code and no items.
		return group;
	}
    
	/**
	 * Each CMD_SETTING_ value from 0 to 9 is an index into COMMAND, which gives the command name
	 * for that setting.
	 */
	public static final int CMD_SETTING_LED = 0;
	
	public static final int CMD_SETTING_SPEAKER = 1;
	
	public static final int CMD_SETTING_ALERT = 2;
	
	public static final int CMD_SETTING_MOTION = 3;
	
	public static final int CMD_SETTING_CAMERA = 4;

	public static final int CMD_SETTING_Rotate = 5;
	
	public static final int CMD_SETTING_Night = 6;
	
	public static final int CMD_SETTING_Mic = 7;
	
	public static final int CMD_SETTING_RESOLUTION = 8;
	
	public static final int CMD_SETTING_PUSHTALK = 9;
	
	/**
	 * CMD_GET_SETTINGS is 10, one past the last index of COMMAND, so it has no command name there.
	 */
	public static final int CMD_GET_SETTINGS = 10;
	
	/**
	 * The order must match the CMD_SETTING_ constants: for example, COMMAND[CMD_SETTING_MOTION] is
	 * COMMAND[3], which is "motion", and COMMAND[CMD_SETTING_PUSHTALK] is COMMAND[9], which is
	 * "pushTalk".
	 */
	public static final String[] COMMAND = {"light", "sound", "alarm", "motion", "SetCamera", "SetRotate", "SetNight", "SetMic", "resolution", "pushTalk"};
    
    /**
     * Every request address is built by string concatenation with one fixed base; for example,
     * URL_API_LOGIN gives that base followed by /app/login.
     */
    private String getDefalutRemoteUrl(String path) {
    	return "https://api.camera-service.example" + path;
    }
}
