/*
 * Callback interface with one method, invoked when a forced update is cancelled.
 */
package com.telterio.d3;

/**
 * @Description: 当提示固件更新时，点击“取消”btn的回调
 *
 */
public interface ForceFWUpdateCallBack {
	public void onCancelForceFWUpdate();
}
