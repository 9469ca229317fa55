package com.custom.util;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Base64;

import com.zendatro.API.CSSResult;
import com.zendatro.API.HttpAsyncCallBack;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.List;
import java.util.Map;

/**
 * Every call the app makes to the watch company's API (ConstantParams.SERVER_URL). Each request
 * is signed in as the stored account (HTTP basic). A result's status is the HTTP status, or -1
 * when the server could not be reached. The asynchronous calls run on the app's pool and hand
 * their result to the registered HttpAsyncCallBack on the main thread.
 */
public class HttpUtils {
	private static HttpUtils instance;
	private static HttpAsyncCallBack callBack;
	private Context context;
	private final Handler mainHandler = new Handler(Looper.getMainLooper());

	private HttpUtils() {
	}

	public static synchronized HttpUtils newInstance(Context context) {
		if (instance == null)
			instance = new HttpUtils();
		instance.context = context.getApplicationContext();
		return instance;
	}

	public void registerCallBack(HttpAsyncCallBack back) {
		callBack = back;
	}

	/* ************************************************ transport */

	private static String query(String... kv) {
		StringBuilder sb = new StringBuilder();
		try {
			for (int i = 0; i + 1 < kv.length; i += 2) {
				if (kv[i + 1] == null)
					continue;
				if (sb.length() > 0)
					sb.append('&');
				sb.append(kv[i]).append('=').append(URLEncoder.encode(kv[i + 1], "UTF-8"));
			}
		} catch (UnsupportedEncodingException e) {
			throw new IllegalStateException(e);
		}
		return sb.toString();
	}

	private CSSResult<Integer, byte[]> request(String method, String path, String query,
			byte[] body, String user, String password) {
		HttpURLConnection conn = null;
		try {
			String url = ConstantParams.SERVER_URL + path + (query.isEmpty() ? "" : "?" + query);
			conn = (HttpURLConnection) new URL(url).openConnection();
			conn.setConnectTimeout(8000);
			conn.setReadTimeout(8000);
			conn.setRequestMethod(method);
			String auth = user + ":" + password;
			conn.setRequestProperty("Authorization",
					"Basic " + Base64.encodeToString(auth.getBytes("UTF-8"), Base64.NO_WRAP));
			if (body != null) {
				conn.setDoOutput(true);
				OutputStream out = conn.getOutputStream();
				out.write(body);
				out.close();
			}
			int status = conn.getResponseCode();
			InputStream in = status < 400 ? conn.getInputStream() : conn.getErrorStream();
			ByteArrayOutputStream bytes = new ByteArrayOutputStream();
			if (in != null) {
				byte[] buffer = new byte[4096];
				int n;
				while ((n = in.read(buffer)) != -1)
					bytes.write(buffer, 0, n);
				in.close();
			}
			return new CSSResult<Integer, byte[]>(status, bytes.toByteArray());
		} catch (IOException e) {
			return new CSSResult<Integer, byte[]>(-1, null);
		} finally {
			if (conn != null)
				conn.disconnect();
		}
	}

	private CSSResult<Integer, byte[]> bytes(String method, String path, String query, byte[] body) {
		FilePreferenceStoreUtil store = FilePreferenceStoreUtil.getInstance(context);
		return request(method, path, query, body, store.getUsername(), store.getPassword());
	}

	private static CSSResult<Integer, String> text(CSSResult<Integer, byte[]> r) {
		String resp = null;
		if (r.getResp() != null) {
			try {
				resp = new String(r.getResp(), "UTF-8");
			} catch (UnsupportedEncodingException e) {
				throw new IllegalStateException(e);
			}
		}
		return new CSSResult<Integer, String>(r.getStatus(), resp);
	}

	private CSSResult<Integer, String> get(String path, String... kv) {
		return text(bytes("GET", path, query(kv), null));
	}

	private CSSResult<Integer, String> post(String path, String... kv) {
		try {
			return text(bytes("POST", path, "", query(kv).getBytes("UTF-8")));
		} catch (UnsupportedEncodingException e) {
			throw new IllegalStateException(e);
		}
	}

	/** Runs the call on the pool and hands its result to the callback as op. */
	private void async(final String op, final Call call) {
		EventHandlingPoolUtils.newInstance().execute(new Runnable() {
			@Override
			public void run() {
				final CSSResult<Integer, String> result = call.run();
				mainHandler.post(new Runnable() {
					@Override
					public void run() {
						if (callBack != null)
							callBack.onGetResult(op, result);
					}
				});
			}
		});
	}

	private interface Call {
		CSSResult<Integer, String> run();
	}

	/* ************************************************ account */

	/** Checks an account and password; 200 when they are right, 401 when not. */
	public CSSResult<Integer, String> login(String account, String password) {
		return text(request("GET", "login", "", null, account, password));
	}

	/* ************************************************ devices */

	public void deviceList() {
		async("list", new Call() {
			public CSSResult<Integer, String> run() {
				return deviceListSync();
			}
		});
	}

	/** The account's devices: [{"id":..,"p":1 when the account is their admin}]. */
	public CSSResult<Integer, String> deviceListSync() {
		return get("devices");
	}

	public CSSResult<Integer, String> judgePidIOT(String pid, String ak) {
		return get("iot", "id", pid, "ak", ak);
	}

	public CSSResult<Integer, String> judgeSettingIOT(String qr) {
		return get("iot_setting", "qr", qr);
	}

	public CSSResult<Integer, String> sendWatchNum(String no, String pid, String ak) {
		return post("watch_no", "no", no, "id", pid, "ak", ak);
	}

	public CSSResult<Integer, String> bindDeviceByid(String pid, String ak) {
		return post("bind", "id", pid, "ak", ak);
	}

	public CSSResult<Integer, String> follow_req(String pid, String ak) {
		return post("follow", "id", pid, "ak", ak);
	}

	public CSSResult<Integer, String> follow_req(String qr) {
		return post("follow", "qr", qr);
	}

	public CSSResult<Integer, String> check_val_code(String pid, String account, String code) {
		return post("follow_check", "id", pid, "primary", account, "code", code);
	}

	public CSSResult<Integer, String> qr_view(String pid) {
		return get("qr", "id", pid);
	}

	public CSSResult<Integer, String> getProfile(String pids) {
		return get("profile", "ids", pids);
	}

	public CSSResult<Integer, String> getDeviceInfo(String pid) {
		return get("dev_info", "id", pid);
	}

	public CSSResult<Integer, String> setTimeFormat(String pid, String format) {
		return post("time_format", "id", pid, "tf", format);
	}

	public CSSResult<Integer, String> shutdownDevice(String pid) {
		return post("shutdown", "id", pid);
	}

	/** The admin unbinds the device from everyone; returns the status. */
	public int unbindDevice(String pid) {
		return post("unbind", "id", pid).getStatus();
	}

	/** A guardian stops following the device; returns the status. */
	public int unbindNunfollowDevice(String pid) {
		return post("unfollow", "id", pid).getStatus();
	}

	/* ************************************************ members */

	/** {"primary": admin, "me": this account, "list": {account: relation}, "white": {number:
	 * name}, "invite": [number]} */
	public CSSResult<Integer, String> getFamilyMember(String pid) {
		return get("members", "id", pid);
	}

	public CSSResult<Integer, String> sendAlias(Map<String, String> dict) {
		return post("alias", "id", dict.get("id"), "alias", dict.get("alias"));
	}

	/** action 0 invites the numbers (comma-separated), 1 withdraws them. */
	public CSSResult<Integer, String> invitation(String pid, String action, String tels) {
		return post("invite", "id", pid, "action", action, "tel", tels);
	}

	/** Sends the queued whitelist changes: action 1 deletes the number, 2 inserts it. */
	public CSSResult<Integer, String> editWhiteList(String pid, List<MemberBean> changes) {
		StringBuilder sb = new StringBuilder(query("id", pid));
		for (MemberBean bean : changes) {
			sb.append('&').append(bean.getAction() == 1
					? query("del", bean.getAccount())
					: query("add", bean.getAccount(), "name", bean.getRelation()));
		}
		try {
			return text(bytes("POST", "white", "", sb.toString().getBytes("UTF-8")));
		} catch (UnsupportedEncodingException e) {
			throw new IllegalStateException(e);
		}
	}

	/* ************************************************ commands and location */

	public void startGPSLocOnce(final String pid) {
		async("normal_loc", new Call() {
			public CSSResult<Integer, String> run() {
				return post("cmd", "id", pid, "type", "loc");
			}
		});
	}

	public void startEmergencyLoc(final String pid, final int seconds) {
		async("urgent_loc", new Call() {
			public CSSResult<Integer, String> run() {
				return post("cmd", "id", pid, "type", "urgent", "len", String.valueOf(seconds));
			}
		});
	}

	public void startRecord(final String pid, final int seconds) {
		async("record", new Call() {
			public CSSResult<Integer, String> run() {
				return post("cmd", "id", pid, "type", "record", "len", String.valueOf(seconds));
			}
		});
	}

	/** The watch's last location. The flag is not sent. */
	public void getGPSLoc(final String pid, boolean flag) {
		async("gps_loc", new Call() {
			public CSSResult<Integer, String> run() {
				return get("loc", "id", pid);
			}
		});
	}

	/** The recording the record command with token tk made: {"fn":..,"r":..}. The flag is not sent. */
	public void getAudioResource(final String pid, final String tk, boolean flag) {
		async("record_manifest", new Call() {
			public CSSResult<Integer, String> run() {
				return get("record", "id", pid, "tk", tk);
			}
		});
	}

	/** A token for a command that goes to the watch by SMS: {"tk_sn": hex}. The flag is not sent. */
	public CSSResult<Integer, String> getSmsTk(String pid, boolean flag) {
		return get("sms_tk", "id", pid);
	}

	/** Sends a text to the watch: {"tk": token}. */
	public CSSResult<Integer, String> babyInteraction(String pid, String msg) {
		return post("msg", "id", pid, "text", msg);
	}

	/* ************************************************ awards */

	public CSSResult<Integer, Boolean> setAwardInfo(String pid, float total, float count, String award) {
		int status = post("award", "id", pid, "total", String.valueOf(total), "count",
				String.valueOf(count), "award", award).getStatus();
		return new CSSResult<Integer, Boolean>(status, status == 200);
	}

	/** The award state the server keeps: {"total":..,"count":..,"award":..}; the values given
	 * are not sent. */
	public CSSResult<Integer, byte[]> getAwardInfo(String pid, float total, float count, String award) {
		return bytes("GET", "award", query("id", pid), null);
	}

	/* ************************************************ files */

	/** Uploads a device (type 1) or account (type 0) file. */
	public CSSResult<Integer, Boolean> syncToServer(String pid, String number, String account,
			byte[] data, int type) {
		int status = bytes("POST", "sync", query("id", pid, "no", number, "acc", account, "type",
				String.valueOf(type)), data).getStatus();
		return new CSSResult<Integer, Boolean>(status, status == 200);
	}

	/** Downloads a device (type 1) or account (type 0) file. */
	public CSSResult<Integer, byte[]> syncFromServer(String pid, int type) {
		return bytes("GET", "sync", query("id", pid, "type", String.valueOf(type)), null);
	}

	/** Uploads a file of the device; {status, body}, the body holding its receipt "r". */
	public String[] uploadFile(String pid, String fileName, String type, byte[] data) {
		CSSResult<Integer, String> r = text(bytes("POST", "file",
				query("id", pid, "fn", fileName, "type", type), data));
		return new String[] { String.valueOf(r.getStatus()), r.getResp() };
	}

	/** Downloads a file of the device by its name and receipt. */
	public CSSResult<Integer, byte[]> downloadFile(String pid, String fileName, String receipt, String type) {
		return bytes("GET", "file", query("id", pid, "fn", fileName, "r", receipt, "type", type), null);
	}
}
