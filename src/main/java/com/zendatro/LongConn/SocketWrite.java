/*
 * Writes protocol packets to a socket stream as a runnable, stepping through cmdType. Each packet
 * takes the next sequence number from the shared locker, and after a step the writer waits on that
 * locker until it is notified. In cmd mode it sends authorization, then the probe, then starts a
 * heartbeat thread. In file mode it sends authorization, then the heartbeat, then whichever upload
 * packet the setters last chose. setExcute stops the writer and its heartbeat thread.
 */
package com.zendatro.LongConn;

import com.zendatro.requestParam.UploadParam;

import java.io.IOException;
import java.io.OutputStream;

public class SocketWrite implements Runnable{
	
	private CmdsConstant.CMDSTR cmdType=CmdsConstant.CMDSTR.auth;
	private byte[] file;
	private UploadParam uploadParam;
	private int fileBeginSeqNo;
	int heartbeat=0;
	private CommonParam locker;
	/**
	 * Static, so every writer shares it; each heartbeat thread waits on it after a beat, and
	 * setExcute notifies it.
	 */
	static Object hblocker= new Object();
	/**
	 * Volatile because the write loop and the heartbeat thread read it while another thread, such
	 * as the reconnect path, clears it.
	 */
	private volatile boolean excute=true;
	private Thread hbThread;
	private final OutputStream outputStream;
	private final ParsePackKits pushServiceKits;
	private final String authorizeToken;
    private final ReqType type;
   
	public SocketWrite(OutputStream outputStream,
			String authorizeToken,ReqType type) {
		this.outputStream = outputStream;
		this.authorizeToken = authorizeToken;
		pushServiceKits=new ParsePackKits();
		this.type=type;
	}
	
	
	
	public void setLocker(CommonParam locker){
		this.locker=locker;
	}
	
	
	public void setExcute(boolean excute){
		// notify needs the monitor held, hence the synchronized block; without it an
		// IllegalMonitorStateException is thrown.
		synchronized(SocketWrite.hblocker){
    		SocketWrite.hblocker.notify();
    	}
		this.excute=excute;
		
	}
	
	public void setUploadParam(UploadParam uploadParam){
		// The setters only choose the next packet; it is written when the file loop next runs
		// after a notify of the locker.
		this.cmdType=CmdsConstant.CMDSTR.file_ul_begin;
		this.uploadParam=uploadParam;
	}
	
	public void setFileParts(byte[] file){
		this.cmdType=CmdsConstant.CMDSTR.file_ul;
		this.file=file;
	}
	
	public void setFileEnd(){
		this.cmdType=CmdsConstant.CMDSTR.file_ul_end;
	}

	/**
	 * 写认证包
	 * @throws IOException
	 */

	void writeAuthorizePack() throws IOException {
		locker.seqNo++;
		outputStream.write(this.toByteArr(ParsePackKits
				.buildPack(Cmds.buildAuthorizeCmd(authorizeToken,
						locker.seqNo, pushServiceKits))));
	}
	

	int reduceCount=0;

	/**
	 * 写数据流量包
	 */
	void writeProbeMss() throws IOException{
		// Retries until a write succeeds, raising reduceCount and seqNo on each attempt;
		// reduceCount persists across calls. With two failures then a success, the sent packet
		// carries reduceCount 2 and seqNo is 3 higher. A failure after the writer was stopped
		// is thrown, so that the write loop ends.
		do{
			locker.seqNo++;
			try {
				outputStream.write(this.toByteArr(ParsePackKits.buildPack(Cmds.buildProbeMssCmd(locker.seqNo, reduceCount, pushServiceKits))));
				break;
			} catch (IOException e) {
				e.printStackTrace();
				reduceCount++;
				if(!excute)
					throw e;
			}
		}while(true);
	}
	
	
	/**
	 * 写上传文件开始包
	 * @param uploadParam
	 * @throws IOException
	 */
	void writeFileBegin(UploadParam uploadParam) throws IOException {
		locker.seqNo++;
		outputStream.write(this.toByteArr(ParsePackKits.buildPack(
				FileTrasmitPackBuilder.buildFileBeginCmd(locker.seqNo,
						uploadParam,pushServiceKits))));
		// Kept so the end packet can refer to the begin packet: begin at seqNo 7 and two parts at
		// 8 and 9 give an end packet at 10 that carries 7.
		fileBeginSeqNo=locker.seqNo;
	}

	/**
	 * 写上传文件结束包
	 * @throws IOException
	 */
	void writeFileEnd(int fileBeginSeqNo) throws IOException {
		locker.seqNo++;
		outputStream.write(this.toByteArr(ParsePackKits.buildPack(FileTrasmitPackBuilder.buildFileEndCmd(locker.seqNo,fileBeginSeqNo,pushServiceKits))));
	}
	
	/**
	 * 写上传文件包
	 * @param file
	 * @throws IOException
	 */
	void writeFile(byte[] file) throws IOException{
		locker.seqNo++;
		outputStream.write(this.toByteArr(ParsePackKits.buildPack(FileTrasmitPackBuilder.buildFileParts(locker.seqNo, file,pushServiceKits))));
	}

	
	/**
	 * 写心跳包
	 */
	private void writeHeartbeat() {
		
		System.out.println("Got: " + heartbeat++);

		hbThread = new Thread(new Runnable() {
			public void run() {
				do {
					if(!excute)
						break;
					try {
						locker.seqNo++;
						outputStream.write(SocketWrite.this.toByteArr(ParsePackKits
								.buildPack(Cmds.buildHeartRateCmd(
										locker.seqNo,
										pushServiceKits))));
						synchronized (SocketWrite.hblocker) {
							
							// After one beat the thread blocks here until setExcute wakes it, then
							// sleeps 2000 ms before checking excute, so the flag set by setExcute
							// is seen on the next check.
							SocketWrite.hblocker.wait();
						}
						Thread.sleep(2000);
					} catch (IOException e) {
						// A socket that failed a write stays broken: the heartbeat ends here
						// instead of writing again at once, and the reader reports the drop.
						e.printStackTrace();
						break;
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
				} while (true);
			}
		});
		hbThread.start();
	}

	
	byte[] toByteArr(String str) {
		// Converts the packet string's chars to bytes through ParsePackKits before writing.
		return ParsePackKits.charToByteArray(str.toCharArray());
	}

	@Override
	public void run() {
		// Any other type makes the runnable return at once.
		if(type==ReqType.cmd){
			System.out.println("HashCODE  CMD:#################################"+this.hashCode()+"#################################");
			sendCmdReqPacks();
		}else if(type==ReqType.file){
			System.out.println("HashCODE  FILE:>>>>>>>>>>>>>>>>>>>>>>>>"+this.hashCode()+"<<<<<<<<<<<<<<<<<<<<<<<<<");
             sendFileReqPacks();
		}
		
	}
	
	private void sendCmdReqPacks() {
		do {
			try {
				if(!excute)
					break;
				writeCmdPacks();
				if (cmdType !=CmdsConstant. CMDSTR.idle){
					synchronized (locker) {
						// The writer blocks until the locker is notified; onReconnect does so
						// after clearing excute.
						locker.wait();
					}
				}
				
			} catch (IOException e) {
				// Errors are logged and the loop goes on; the rethrow from writeProbeMss after a
				// stop lands here, and the next excute check ends the loop.
				e.printStackTrace();
			}catch(InterruptedException ex){
				ex.printStackTrace();
			}
		} while (true);
	}
	
	private void writeCmdPacks() throws IOException, InterruptedException {
		switch (cmdType) {
		case auth:
			writeAuthorizePack();
			// The next packet type is set only after a write succeeds, so an auth write that
			// throws is tried again on the next pass.
			cmdType =CmdsConstant.CMDSTR.mss;
			break;
		case mss:
			writeProbeMss();
			cmdType =CmdsConstant.CMDSTR.hb;
			break;
		case hb:
			writeHeartbeat();
			cmdType =CmdsConstant.CMDSTR.idle;
			break;
		}
	}
	
	
	private void sendFileReqPacks() {
		do {
			try {
				if(!excute)
					break;
				
				if (cmdType !=CmdsConstant. CMDSTR.idle){
					writeFilePacks();
					synchronized (locker) {
						locker.wait();
					}
				}
			} catch (IOException e) {
				e.printStackTrace();
			}catch(InterruptedException ex){
				ex.printStackTrace();
			}
		} while (true);
	}
	
	
	private void writeFilePacks() throws IOException {
		switch (cmdType) {
		case auth:
			writeAuthorizePack();
			cmdType =CmdsConstant.CMDSTR.hb;
			break;
		case hb:
			writeHeartbeat();
			cmdType =CmdsConstant.CMDSTR.idle;
			break;
		case file_ul_begin:
			// These upload cases leave cmdType unchanged, so each notify without a new setter call
			// sends the same kind of packet again.
			writeFileBegin(uploadParam);
			break;
		case file_ul:
			writeFile(file);
			break;
		case file_ul_end:
			writeFileEnd(fileBeginSeqNo);
			break;
		}
	}

}
