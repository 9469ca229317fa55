/*
 * Holds shared constants: a switch count, an account prefix, three server URL fields that all
 * equal ConstantParams.SERVER_URL, and request path names for SMS activation, validation codes,
 * password reset and phone-number registration.
 */
package com.fenleto;

import com.custom.util.ConstantParams;

public class STR {
	public static final int SWITCH_COUNT = 4;
	public static final String ACC_PREFIX = "zbx_";

	public static final String uri1 = ConstantParams.SERVER_URL;
	public static final String uri2 = ConstantParams.SERVER_URL;
	public static final String uri3 = ConstantParams.SERVER_URL;

	// 注册接口部分功能接口 url
	public static final String ACTIVE_SMS = "active/sms";
	public static final String SMS_CHECK_REG_VAL_CODE = "check_reg_val_code";

	// 重置密码部分功能接口 url
	public static final String SMS_PWD_NEW = "pwd_new_2";
	// 手机注册部分功能接口 url
	public static final String SMS_REQ_REG_VAL_CODE = "req_reg_val_code";
	public static final String SMS_PWD_LOSE = "pwd_lost_2";// 密码遗失
	public static final String SMS_VALID_ACC_NEW = "3rd_reg";// 手机号码注册用户

}
