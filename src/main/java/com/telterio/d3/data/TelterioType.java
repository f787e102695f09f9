package com.telterio.d3.data;

/**
 * 数据类型标记接口
 */
public interface TelterioType {
	
}
