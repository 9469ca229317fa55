package com.zendatro.LongConn;

public class CmdTest {

    public static void main(String args[]){
    	
    	// Starts the command long connection with a null callback argument.
    	CmdTransmitService con=CmdTransmitService.newInstance("YOUR_AUTHORIZE_TOKEN",null);
    	con.initializeCmdLongConn();
    }
}
