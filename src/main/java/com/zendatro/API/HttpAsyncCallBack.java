package com.zendatro.API;

/**
 * Receives the answers of HttpUtils' asynchronous calls, on the main thread. op
 * names the call ("list", "gps_loc", "normal_loc", "urgent_loc", "record", "record_manifest").
 */
public interface HttpAsyncCallBack {
	void onGetResult(String op, CSSResult<Integer, String> result);

	void onGetSyncFromResult(String op, CSSResult<Integer, byte[]> result);

	void onGetSyncToResult(String op, CSSResult<Integer, Boolean> result);
}
