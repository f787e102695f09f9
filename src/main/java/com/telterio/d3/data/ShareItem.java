/*
 * Plain sharing record: id, name, qid, accept status and two timestamps.
 */
package com.telterio.d3.data;

public class ShareItem {
	public int id;
	public String name;
	public String qid;
	public int status;// 0：接受， 1：拒绝
	public long time;
	public long sharetime;
}
