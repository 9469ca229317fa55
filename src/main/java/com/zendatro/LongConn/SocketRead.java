package com.zendatro.LongConn;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.Socket;
import java.nio.charset.StandardCharsets;

/**
 * Reads the server's answers on a long connection (frames as ParsePackKits describes). The auth
 * answer reports ready, or, when the token is refused, ends the reading (a new connection with
 * the same token would be refused too). The answers to mss and to an upload's begin and parts
 * wake the writer waiting on the locker, so it writes its next packet; a heartbeat's answer wakes
 * a heartbeat thread waiting on SocketWrite.hblocker. The answer to an upload's end wakes nobody:
 * a file writer has no idle state to go back to, so FileTransmitService wakes it for the next
 * upload. When the connection drops, onReconnect is called.
 */
public class SocketRead implements Runnable {
	/**
	 * SocketWrite and its heartbeat thread begin to wait only after their write has returned, and a
	 * notify sent before that is lost; so each answer is handled this long after it arrives.
	 */
	private static final long WRITER_WAIT_MS=20;
	private final Socket socket;
	private final CmdTransmitService.SocketReadCallback callback;
	private CommonParam locker;

	public SocketRead(Socket socket,CmdTransmitService.SocketReadCallback callback){
		this.socket=socket;
		this.callback=callback;
	}

	public void setLocker(CommonParam locker){
		this.locker=locker;
	}

	/**
	 * Called for each answer, ok or not, before anyone is woken; FileTransmitService picks the next
	 * upload packet here, and learns of a refused upload or token.
	 */
	void onAnswer(CmdsConstant.CMDSTR type,boolean ok){
	}

	@Override
	public void run() {
		try {
			BufferedReader in=new BufferedReader(new InputStreamReader(socket.getInputStream(),StandardCharsets.UTF_8));
			String line;
			while((line=in.readLine())!=null){
				String[] fields=line.split(" ",-1);
				if(fields[0].equals("iphost")){
					callback.onIPHostReceived(fields[2],fields[3]);
					continue;
				}
				CmdsConstant.CMDSTR type=CmdsConstant.CMDSTR.valueOf(fields[0]);
				boolean ok=fields[2].equals("ok");
				Thread.sleep(WRITER_WAIT_MS);
				onAnswer(type,ok);
				switch(type){
				case auth:
					if(!ok){
						System.out.println("Authorization refused");
						socket.close();
						return;
					}
					callback.onReady();
					wake(locker);
					break;
				case hb:
					wake(SocketWrite.hblocker);
					break;
				case file_ul_end:
					break;
				default:
					wake(locker);
				}
			}
		} catch (IOException|InterruptedException e) {
			System.out.println("Long connection dropped: "+e);
		}
		callback.onReconnect();
	}

	private static void wake(Object lock){
		synchronized(lock){
			lock.notify();
		}
	}
}
