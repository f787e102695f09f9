/*
 * Holds two camera groups, shared-in and collected, and reports their sizes, counting a missing
 * group as zero.
 */
package com.telterio.d3.data;

import java.io.Serializable;

/**
 *	分享与被分享摄像头分组
 * 
 */
public class CommonCamera implements TelterioType, Serializable {
	private static final long serialVersionUID = -6648124614569052318L;
	private Group<?> common; // 共享摄像头，即通过其他账号授权过来的摄像头
	private Group<?> collected;

	public Group<?> getCommon() {
		return common;
	}

	public void setCommon(Group<?> common) {
		this.common = common;
	}

	public Group<?> getCollected() {
		return collected;
	}

	public void setCollected(Group<?> collected) {
		this.collected = collected;
	}
	
	public int getCommonSize() {
		return common != null ? common.size() : 0;
	}
	
	public int getCollectedSize() {
		return collected != null ? collected.size() : 0;
	}
	
	/**
	 * Example: common holding 3 and collected null gives 3 + 0 = 3.
	 */
	public int getCount() {
		return getCommonSize() + getCollectedSize();
	}
}
