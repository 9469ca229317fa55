/*
 * Starts the command long connection from a console entry point, as a manual run of the service.
 */
package com.zendatro.LongConn;

public class CmdTest {

    public static void main(String args[]){
    	
    	// Starts the command long connection with a callback that prints what each callback reports.
    	CmdTransmitService con=CmdTransmitService.newInstance("YOUR_AUTHORIZE_TOKEN",new FileSocketReadyCallback() {
    		@Override public void onInitializeLongConnFailed() { System.out.println("Command long connection failed to start"); }
    		@Override public void onGetOauthTokenFailed() { System.out.println("Getting the authorize token failed"); }
    		@Override public void onCmdSocketReady() { System.out.println("Command socket ready"); }
    		@Override public void onFileSocketReady() { System.out.println("File socket ready"); }
    		@Override public void onInitFileSocketFailed() { System.out.println("File socket failed to start"); }
    	});
    	// The call connects and returns; the writer and reader keep running on the service's pool
    	// threads, which are not daemon threads, so the program stays alive.
    	con.initializeCmdLongConn();
    }
}
