package stubs.server;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * A stand-in for the watch company's long-connection server (TCP), for CmdTest and the tests.
 * It stands alone (it uses none of the app's classes).
 *
 * Start: java stubs/server/LongConnServer.java PORT [FILEPORT [FOLDER]]
 * (FILEPORT defaults to PORT+1, as the app's file port 25713 follows its command port 25712;
 * uploaded files are also written to FOLDER when given). In-process: new LongConnServer(port,
 * filePort) (0 = a free port), start(), getPort(), getFilePort(), getLog(), getFiles(), stop().
 *
 * Frames, as the app's ParsePackKits writes them: one line per packet, "TYPE SEQNO FIELD...",
 * single spaces between, text and bytes in Base64:
 *   auth SEQ TOKEN | mss SEQ REDUCECOUNT | hb SEQ |
 *   file_ul_begin SEQ NAME SIZE TYPE DEVICEID | file_ul SEQ DATA | file_ul_end SEQ BEGINSEQ
 * Each is answered "TYPE SEQ ok" or "TYPE SEQ fail".
 * Token check: any non-empty token is accepted; an empty one is refused ("auth SEQ fail") and the
 * connection closed. Packets before an accepted auth are answered "fail".
 * Uploads: the parts after a begin are collected; the end must name that begin's number and the
 * bytes must add up to the begin's size, then the file is kept whole under its name (a later
 * upload of the same name replaces it). Both ports take every packet.
 * Each packet is logged as "KIND#N TYPE seq=SEQ ..." (KIND cmd or file by port, N the connection)
 * to stdout and to the in-memory log.
 */
public class LongConnServer {
	private final int wantedPort, wantedFilePort;
	private final File folder;
	private ServerSocket cmdListener, fileListener;
	private final List<Socket> clients = new ArrayList<>();
	private final List<String> log = new ArrayList<>();
	private final Map<String, byte[]> files = new LinkedHashMap<>();
	private int connections;

	public LongConnServer(int port, int filePort) {
		this(port, filePort, null);
	}

	public LongConnServer(int port, int filePort, File folder) {
		this.wantedPort = port;
		this.wantedFilePort = filePort;
		this.folder = folder;
	}

	public void start() throws IOException {
		cmdListener = listen(wantedPort, "cmd");
		fileListener = listen(wantedFilePort, "file");
	}

	public int getPort() {
		return cmdListener.getLocalPort();
	}

	public int getFilePort() {
		return fileListener.getLocalPort();
	}

	/** Closes both ports and every connection. */
	public synchronized void stop() {
		close(cmdListener);
		close(fileListener);
		for (Socket client : clients)
			close(client);
		clients.clear();
	}

	public synchronized List<String> getLog() {
		return new ArrayList<>(log);
	}

	/** The uploaded files by name. */
	public synchronized Map<String, byte[]> getFiles() {
		return new LinkedHashMap<>(files);
	}

	private ServerSocket listen(int port, String kind) throws IOException {
		ServerSocket listener = new ServerSocket();
		listener.setReuseAddress(true);
		listener.bind(new InetSocketAddress(port));
		daemon(() -> accept(listener, kind));
		return listener;
	}

	private void accept(ServerSocket listener, String kind) {
		try {
			while (true) {
				Socket socket = listener.accept();
				String name;
				synchronized (this) {
					clients.add(socket);
					name = kind + "#" + (++connections);
				}
				daemon(() -> serve(socket, name));
			}
		} catch (IOException e) {
			// closed by stop()
		}
	}

	private void serve(Socket socket, String name) {
		log(name + " connected");
		boolean authorized = false;
		String upName = null;
		long upSize = 0;
		int upBegin = 0;
		ByteArrayOutputStream upData = null;
		try {
			BufferedReader in = new BufferedReader(new InputStreamReader(socket.getInputStream(), StandardCharsets.UTF_8));
			OutputStream out = socket.getOutputStream();
			String line;
			while ((line = in.readLine()) != null) {
				String[] f = line.split(" ", -1);
				String type = f[0], seq = f.length > 1 ? f[1] : "?", detail = "";
				boolean ok = authorized;
				switch (type) {
				case "auth":
					ok = authorized = !text(f[2]).isEmpty();
					detail = ok ? " token accepted" : " empty token refused";
					break;
				case "mss":
					detail = " reduceCount=" + f[2];
					break;
				case "hb":
					break;
				case "file_ul_begin":
					upName = text(f[2]);
					upSize = Long.parseLong(f[3]);
					upBegin = Integer.parseInt(seq);
					upData = new ByteArrayOutputStream();
					detail = " name=" + upName + " size=" + upSize + " type=" + text(f[4]) + " device=" + text(f[5]);
					break;
				case "file_ul":
					byte[] part = Base64.getDecoder().decode(f[2]);
					ok &= upData != null;
					if (ok)
						upData.write(part);
					detail = " bytes=" + part.length;
					break;
				case "file_ul_end":
					ok &= upData != null && f[2].equals(String.valueOf(upBegin)) && upData.size() == upSize;
					detail = " begin=" + f[2] + (upData == null ? "" : " name=" + upName + " bytes=" + upData.size());
					if (ok)
						keep(upName, upData.toByteArray());
					upData = null;
					break;
				default:
					ok = false;
				}
				log(name + " " + type + " seq=" + seq + detail + (ok ? "" : " FAIL"));
				out.write((type + " " + seq + (ok ? " ok" : " fail") + "\n").getBytes(StandardCharsets.UTF_8));
				out.flush();
				if (type.equals("auth") && !ok)
					break;
			}
			log(name + " closed");
		} catch (IOException | RuntimeException e) {
			log(name + " dropped: " + e);
		}
		synchronized (this) {
			clients.remove(socket);
		}
		close(socket);
	}

	private synchronized void keep(String name, byte[] data) throws IOException {
		files.put(name, data);
		if (folder != null)
			Files.write(new File(folder, new File(name).getName()).toPath(), data);
	}

	private synchronized void log(String line) {
		log.add(line);
		System.out.println("[long-conn] " + line);
	}

	private static String text(String base64) {
		return new String(Base64.getDecoder().decode(base64), StandardCharsets.UTF_8);
	}

	private static void daemon(Runnable task) {
		Thread thread = new Thread(task);
		thread.setDaemon(true);
		thread.start();
	}

	private static void close(java.io.Closeable closeable) {
		try {
			if (closeable != null)
				closeable.close();
		} catch (IOException e) {
			// already closed
		}
	}

	public static void main(String[] args) throws Exception {
		if (args.length == 0) {
			System.out.println("usage: java stubs/server/LongConnServer.java PORT [FILEPORT [FOLDER]]");
			return;
		}
		int port = Integer.parseInt(args[0]);
		int filePort = args.length > 1 ? Integer.parseInt(args[1]) : port == 0 ? 0 : port + 1;
		File folder = args.length > 2 ? new File(args[2]) : null;
		if (folder != null)
			folder.mkdirs();
		LongConnServer server = new LongConnServer(port, filePort, folder);
		server.start();
		System.out.println("[long-conn] listening: commands on port " + server.getPort() + ", files on port " + server.getFilePort());
		Thread.currentThread().join();
	}
}
