package com.zendatro.LongConn;

import com.zendatro.requestParam.UploadParam;

import java.io.IOException;
import java.net.InetAddress;
import java.net.Socket;
import java.util.Arrays;
import java.util.concurrent.ExecutorService;

/**
 * The file long connection. It opens the file socket (the host setting of the command socket,
 * port from the system property "kidproject.longconn.fileport", default 25713) and runs a
 * file-mode SocketWrite and SocketRead on the pool; it is ready once the server has answered
 * the authorization. sendFile uploads a file: begin, parts of PART_SIZE bytes, end. When the
 * connection drops it is closed; the command connection's reconnect builds a new one. A refused
 * token closes it too and is reported as onGetOauthTokenFailed.
 */
public class FileTransmitService {
	private static final int PART_SIZE=8192;
	private final CommonParam locker=new CommonParam();
	private final FileSocketReadyCallback fileSocketReadyCallback;
	private Socket fileSocket;
	private SocketWrite fileWrite;
	// Guarded by this. waiting: the writer waits for the next upload (after its first heartbeat or
	// an upload's end).
	private boolean waiting,uploading,closed,kept;
	private byte[] file;
	private int sent;

	public FileTransmitService(String authorizeToken,ExecutorService pool,FileSocketReadyCallback fileSocketReadyCallback){
		this.fileSocketReadyCallback=fileSocketReadyCallback;
		try {
			fileSocket=new Socket(InetAddress.getByName(System.getProperty("kidproject.longconn.host","192.168.1.34")),
					Integer.getInteger("kidproject.longconn.fileport",25713));
			fileWrite=new SocketWrite(fileSocket.getOutputStream(),authorizeToken,ReqType.file);
		} catch (IOException e) {
			closed=true;
			fileSocketReadyCallback.onInitFileSocketFailed();
			e.printStackTrace();
			return;
		}
		fileWrite.setLocker(locker);
		SocketRead fileRead=new SocketRead(fileSocket,new CmdTransmitService.SocketReadCallback() {

			@Override
			public void onReconnect() {
				close();
			}

			@Override
			public void onReady() {
				FileTransmitService.this.fileSocketReadyCallback.onFileSocketReady();
			}

			@Override
			public void onIPHostReceived(String ip, String host) {
			}
		}){
			@Override
			void onAnswer(CmdsConstant.CMDSTR type,boolean ok){
				answered(type,ok);
			}
		};
		fileRead.setLocker(locker);
		pool.execute(fileWrite);
		pool.execute(fileRead);
	}

	/**
	 * Sends a file in file mode and waits until the server has answered its end packet.
	 * Returns false when the server did not keep the file, or the file connection is closed first
	 * (as it is when the server refuses the token).
	 */
	public boolean sendFile(UploadParam uploadParam,byte[] file) throws InterruptedException{
		synchronized(this){
			while(!waiting&&!closed)
				wait();
			if(closed)
				return false;
			waiting=false;
			uploading=true;
			this.file=file;
			sent=0;
			fileWrite.setUploadParam(uploadParam);
		}
		synchronized(locker){
			locker.notify();
		}
		synchronized(this){
			while(uploading&&!closed)
				wait();
			return !uploading&&kept;
		}
	}

	// The writer does not advance the upload states itself, so each answer sets the next packet
	// before the reader wakes the writer.
	private synchronized void answered(CmdsConstant.CMDSTR type,boolean ok){
		switch(type){
		case auth:
			if(!ok){
				close();
				fileSocketReadyCallback.onGetOauthTokenFailed();
			}
			break;
		case hb:
			if(!uploading)
				waiting=true;
			break;
		case file_ul_begin:
		case file_ul:
			if(sent<file.length){
				int n=Math.min(PART_SIZE,file.length-sent);
				fileWrite.setFileParts(Arrays.copyOfRange(file,sent,sent+n));
				sent+=n;
			}else
				fileWrite.setFileEnd();
			break;
		case file_ul_end:
			kept=ok;
			uploading=false;
			waiting=true;
			break;
		}
		notifyAll();
	}

	private void close(){
		fileWrite.setExcute(false);
		synchronized(locker){
			locker.notify();
		}
		// setExcute wakes one heartbeat thread, maybe another connection's: wake them all so that
		// this connection's ends too.
		synchronized(SocketWrite.hblocker){
			SocketWrite.hblocker.notifyAll();
		}
		try {
			fileSocket.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
		synchronized(this){
			closed=true;
			notifyAll();
		}
	}
}
