/*
 * Holds the single command connection. It opens a socket to a host and port taken from system
 * properties, then runs a packet writer and a socket reader on a four-thread pool. Both tasks
 * share one lock object that also carries the packet sequence number. The pool is handed to the
 * file transfer service too. When the reader asks to reconnect, the writer is stopped, the socket
 * closed, and the pool and file service rebuilt before connecting again.
 */
package com.zendatro.LongConn;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.Socket;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class CmdTransmitService {
	private static final boolean DEBUG=true;
	private Socket cmdSocket;
	private CommonParam cmdSocketLocker=new CommonParam();
	private InetAddress serverAddress;
	private OutputStream cmdOutputStream;
	private final String authorizeToken;
	private ExecutorService pool;
    private static CmdTransmitService cmdService;
	private FileTransmitService fileTransmitService;
	private FileSocketReadyCallback  fileSocketReadyCallback;
	
	
	/**
	 * Creates the instance on the first call; later calls return it and ignore their arguments.
	 */
	public static CmdTransmitService newInstance(String authorizeToken,FileSocketReadyCallback fileSocketReadyCallback){
		if(cmdService==null)
			cmdService=new CmdTransmitService(authorizeToken,fileSocketReadyCallback);
		return cmdService;
	}
	
	private CmdTransmitService(String authorizeToken,FileSocketReadyCallback fileSocketReadyCallback){
		this.authorizeToken=authorizeToken;
		this.pool=Executors.newFixedThreadPool(4);
		this.fileSocketReadyCallback=fileSocketReadyCallback;
		this.fileTransmitService=new FileTransmitService(authorizeToken,pool,fileSocketReadyCallback);
	}
	
	public boolean initializeCmdLongConn(){
		try {
			initCmdTransmitSocket();
			// Only reached once the socket and its stream exist, as both tasks are built on them.
			startCmdWriteRead(cmdSocket,cmdOutputStream,cmdSocketLocker);
			return true;
		}catch (IOException e) {
			fileSocketReadyCallback.onInitializeLongConnFailed();
			e.printStackTrace();
			return false;
		}
	}
	
    private void initCmdTransmitSocket() throws IOException{
    	serverAddress=InetAddress.getByName(System.getProperty("kidproject.longconn.host","192.168.1.34"));
    	// Integer.getInteger falls back to the default when the property is missing or not a
    	// number.
    	cmdSocket=new Socket(serverAddress,Integer.getInteger("kidproject.longconn.port",25712));
    	cmdOutputStream=cmdSocket.getOutputStream();
    }
	
    private void startCmdWriteRead(final Socket socket,final OutputStream outputStream,
    		final CommonParam locker){
		final SocketWrite cmdsWrite=new SocketWrite(outputStream,authorizeToken,ReqType.cmd);
		cmdsWrite.setLocker(locker);
		
		SocketRead cmdRead=new SocketRead(socket, new SocketReadCallback() {
			
			@Override
			public void onReconnect() {
				// Stop the current writer, close the connection and connect again
				cmdsWrite.setExcute(false);
				// The notify wakes a writer waiting on the lock, so it sees the cleared flag and
				// leaves its loop.
				synchronized(locker){
					locker.notify();
				}
				
				try {
					outputStream.close();
					cmdSocket.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
				// shutdown stops the old pool from taking new tasks, so a fresh pool is needed for
				// the new writer and reader.
				pool.shutdown();
				pool=Executors.newFixedThreadPool(4);
				fileTransmitService=new FileTransmitService(authorizeToken,pool,fileSocketReadyCallback);
				initializeCmdLongConn();
			}
			
			@Override
			public void onReady() {
			    fileSocketReadyCallback.onCmdSocketReady();
			}
			
			@Override
			public void onIPHostReceived(String ip, String host) {
				
			}
		});
		cmdRead.setLocker(locker);
		pool.execute(cmdsWrite);
		pool.execute(cmdRead);
	}
	
    
    //call backs ***************************************************************************************
    
	interface SocketReadCallback{
		void onReconnect();
		void onReady();
		void onIPHostReceived(String ip,String host);
	}
}
