/*
 * Callbacks reporting start-up failures and readiness of the command and file sockets.
 */
package com.zendatro.LongConn;

public interface FileSocketReadyCallback {
	void onInitializeLongConnFailed();
	void onGetOauthTokenFailed();
	void onCmdSocketReady();
	void onFileSocketReady();
	void onInitFileSocketFailed();
}
