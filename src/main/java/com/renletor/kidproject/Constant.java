/*
 * Collects shared String constants, mostly key names plus two mode values, so code that writes a
 * value under a key and code that reads it back use the same literal.
 */
package com.renletor.kidproject;

/**
 * Interface fields are implicitly public, static and final, so the modifiers below change nothing
 * and any class can read them as Constant.NAME.
 */
public interface Constant {
	/**
	 * ADD and EDIT are values rather than key names, and the two strings differ, so they tell the
	 * two cases apart.
	 */
	public final String SAFEGROUND_ADD = "ADD";
	public final String SAFEGROUND_EDIT = "EDIT";
	public final String STARTFROM = "STARTFROM";
	public final String ZONENAME = "zonename";
	public final String POSTION = "postion";

	public final String INFO_POS = "info_pos";
	public final String FANWEI = "fanwei";
	public final String EDITFROM = "edit_from";
	public final String ADDINFO = "add_info";
	public final String UPDATEINFO = "update_info";
	public final String OUTZONETIME = "outzonetime";
	public final String INZONETIME = "inzonetime";
	public final String SAFEADDRESS = "SAFEADDRESS";
	public final String MESSAGETITLE = "message_title";
	public final String MESSAGEDETAIL = "message_detail";
	public final String MESSAGETIME = "message_time";
	
	public static final String out_ts = "out_ts";
	public static final String in_ts = "in_ts";
	public static final String id = "id";
	public static final String safezone_id = "safezone_id";
	public static final String addr = "addr";
	public static final String days = "days";
	public static final String alias = "alias";
	public static final String latitude = "latitude";
	public static final String longitude = "longitude";
	public static final String radius = "radius";
	/**
	 * lat and lng equal latitude and longitude, so either name addresses the same key.
	 */
	public static final String lat = "latitude";
	public static final String lng = "longitude";
	public static final String ITEMINDEX = "ITEMINDEX";
	public static final String safezone_list = "safezone_list";
	public static final String AVAILABLE_TIME = "available_time";
}
