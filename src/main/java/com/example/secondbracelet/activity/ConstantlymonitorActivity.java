package com.example.secondbracelet.activity;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.NotificationManager;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.drawable.AnimationDrawable;
import android.location.Location;
import android.media.MediaPlayer;
import android.media.MediaPlayer.OnCompletionListener;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.SystemClock;
import android.support.v4.app.FragmentActivity;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup.LayoutParams;
import android.view.animation.BounceInterpolator;
import android.view.animation.Interpolator;
import android.widget.AdapterView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;
import android.widget.Toast;

import com.amap.api.location.AMapLocation;
import com.amap.api.location.AMapLocationListener;
import com.amap.api.location.LocationManagerProxy;
import com.amap.api.maps.AMap;
import com.amap.api.maps.AMapOptions;
import com.amap.api.maps.CameraUpdate;
import com.amap.api.maps.CameraUpdateFactory;
import com.amap.api.maps.LocationSource;
import com.amap.api.maps.MapView;
import com.amap.api.maps.Projection;
import com.amap.api.maps.model.BitmapDescriptorFactory;
import com.amap.api.maps.model.CameraPosition;
import com.amap.api.maps.model.Circle;
import com.amap.api.maps.model.CircleOptions;
import com.amap.api.maps.model.LatLng;
import com.amap.api.maps.model.LatLngBounds;
import com.amap.api.maps.model.Marker;
import com.amap.api.maps.model.MarkerOptions;
import com.amap.api.maps.model.MyLocationStyle;
import com.amap.api.maps.model.Polyline;
import com.amap.api.maps.model.PolylineOptions;
import com.amap.api.maps.model.VisibleRegion;
import com.amap.api.services.core.LatLonPoint;
import com.amap.api.services.geocoder.GeocodeResult;
import com.amap.api.services.geocoder.GeocodeSearch;
import com.amap.api.services.geocoder.RegeocodeAddress;
import com.amap.api.services.geocoder.RegeocodeQuery;
import com.amap.api.services.geocoder.RegeocodeResult;
import com.belratro.db.Device;
import com.belratro.db.TimeLineDBManager;
import com.belratro.runnable.DownloadDevRunnable;
import com.belratro.runnable.DownloadFileRunnable;
import com.belratro.runnable.DownloadImageRunnable;
import com.belratro.runnable.GetMemberTask;
import com.belratro.runnable.GetProfileRunnable;
import com.ralvavia.view.MessageWindow;
import com.custom.util.AudioUtils;
import com.custom.util.CMD_TYPE;
import com.custom.util.ConstantParams;
import com.custom.util.ConvertUtil;
import com.custom.util.EventHandlingPoolUtils;
import com.custom.util.FilePreferenceStoreUtil;
import com.custom.util.GpsCorrect;
import com.custom.util.HttpUtils;
import com.custom.util.LogoutAccount;
import com.custom.util.MemberBean;
import com.custom.util.PidJudgeUtils;
import com.custom.util.ProfileBean;
import com.custom.util.PublicMember;
import com.custom.util.StoreMonitorLog;
import com.example.customerAlertDialog.AlertDialog_Message;
import com.example.customerAlertDialog.AlertDialog_No_device;
import com.example.push.DemoApplication;
import com.example.push.LocBean;
import com.example.welcome.SharedConfig;
import com.zendatro.API.CSSResult;
import com.zendatro.API.HttpAsyncCallBack;
import com.renletor.kidproject.R;
import com.renletor.kidproject.StartAddNewDevice;
import com.renletor.kidproject.ToastUtil;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * One activity acts as map host, marker and map listener, info-window adapter, geocode and
 * location listener, popup list listener and member-task callback, so all of these callbacks share
 * the fields below. UI work started from the HTTP callback is routed through runOnUiThread
 * helpers.
 */
@SuppressLint({ "HandlerLeak", "InflateParams" })
public class ConstantlymonitorActivity extends FragmentActivity implements
		AMap.OnMarkerDragListener, AMap.OnMapLoadedListener, AMap.OnMarkerClickListener,
		AMap.OnInfoWindowClickListener, AMap.InfoWindowAdapter, AMap.OnCameraChangeListener,
		AMap.OnMapClickListener, View.OnClickListener, GeocodeSearch.OnGeocodeSearchListener,
		AMapLocationListener, LocationSource, AdapterView.OnItemClickListener,
		PopupWindow.OnDismissListener, GetMemberTask.OnGetMembers {
	// Dialog kinds for showNotifyDialog: confirm a phone call to the watch, or confirm sending a
	// command by SMS. The two values only need to differ.
	private static final int TYPE_CALL_PHONE = 1111;
	private static final int TYPE_SEND_SMS = 2222;
	private Polyline addPolyline;
	private Circle myCircle;
	private AnimationDrawable animationDrawable;
	private LatLng latlng;
	private String addressName;
	// Token of the latest command, taken from the 'tk' field of a command ack in parseCmdResp or
	// from the hex 'tk_sn' in SendSmsTask. It keys the audio poll in getAudioRunnable, the
	// timeline entry and every stored monitor log entry; being static, it outlives this activity
	// instance.
	public static long server_token;
	private ImageView s_f;
	private TextView info_address;
	private TextView info_time;
	private TextView info_b;
	private TextView info_s_c;
	private TextView info_s_s;
	private ImageView img_battery; // 电池
	// Every polyline drawn by drawLine, kept so that a device switch, clearMap or
	// hideCircleLineMarker can remove all of them.
	private ArrayList<Polyline> lineList;
	// Markers of the device now shown. byDeviceFindResource swaps this reference for the list held
	// in markerMap, so after a switch it aliases that map's entry rather than being a separate
	// copy.
	private ArrayList<Marker> markers = new ArrayList<Marker>();
	// True until the first head-image message (6) with a device chosen starts the 11-minute GPS
	// timer; clearing it keeps that timer from being started twice.
	protected boolean getGps = true;
	private ImageView babyinfo;
	/** 定义地@link{MapView}、地图控制器@link{AMap}变量*/
	private MapView mapView;
	private AMap aMap;
	private MarkerOptions markerOption;
	private GpsCorrect gpsChange;
	// Track points of the shown device. Like markers, it aliases the locMap entry for that device,
	// and it stays null until the first location is placed.
	private ArrayList<LatLng> latLngs;
	// Per-user setting read in onCreate and again in onResume; when false, drawLine draws no
	// track.
	private boolean shareOfLine;
	// Set while a command is in flight. onClick, onItemClick and the play button refuse new work
	// while this or isEmergency is true.
	private boolean isstart;
	private boolean isEmergency;
	// Holds the newest gps_loc reply at index 0 (parsLocation overwrites it), and is handed to
	// StoreMonitorLog with each log entry.
	private JSONArray jsonArray = new JSONArray();
	// Which command was last started. It picks the animation to stop when an SMS fails and decides
	// whether onRegeocodeSearched may clear isstart.
	private CMD_TYPE cmd_type = CMD_TYPE.IDLE;
	// Device whose data is on the map, compared with DemoApplication's deviceId to detect a
	// switch. Starting empty makes the first list check count the shown device as still present.
	private String device_id = "";
	private AMapOptions aOptions;
	private TextView spin_children;
	private AdapterKidsNameSpinner adapterKidsSpinner;
	// Maps each map marker to the data its info window shows. Both marker-adding methods register
	// here, and makeMarkerBean replaces a marker's bean once its address is known.
	private HashMap<Marker, MarkerBean> markersMap;
	private MediaPlayer mediaplayer = null;
	// Track points per device id, kept so that switching back to a device restores its earlier
	// path.
	private HashMap<String, ArrayList<LatLng>> locMap = new HashMap<String, ArrayList<LatLng>>();
	// Markers per device id; markers of devices not shown are kept hidden here until their device
	// is selected.
	private HashMap<String, ArrayList<Marker>> markerMap = new HashMap<String, ArrayList<Marker>>();
	// Ids from the latest device list in server order. It is static and cleared at the start of
	// every parse.
	public static List<String> listDevid = new ArrayList<String>();
	// Receives every HttpUtils result, with op naming the request. The number passed to toast2user
	// selects toast and animation: 1 normal location, 2 record, 3 urgent location, 4 location
	// fetch, 5 record manifest.
	private HttpAsyncCallBack asyncInterface = new HttpAsyncCallBack() {

		@Override
		public void onGetResult(String op, CSSResult<Integer, String> result) {
			Log.e("result ",String.valueOf (result.getStatus()) +"  onGetResult  "+result.getResp());
			// Record command: an ack of "1" clears isstart, resets the record animation and drops
			// every pending handler callback. An HTTP failure also clears isRecord, so the info
			// window goes back to its battery layout.
			if ("record".equals(op)) {
				boolean httpRecFail = toast2user(result,
						getString(R.string.cmd_rec_fail), 2);

				if (!httpRecFail) {
					String ack = parseCmdResp(result);
					if ("1".equals(ack)) {// 回复成功则刷新ui
						isstart = false;
						stopRecDrawableAnimation();
						handler.removeCallbacksAndMessages(null);
					}
				} else {
					isRecord = false;
					isstart = false;
					stopRecDrawableAnimation();
					handler.removeCallbacksAndMessages(null);
				}

			} else if ("normal_loc".equals(op)) {
				// Normal location: an ack of "1" ends the progress state. On failure,
				// httpRequestFail has already stopped the animation unless the status was 401, and
				// only isstart is cleared here.
				boolean httpLocFail = toast2user(result,
						getString(R.string.cmd_loc_fail), 1);
				if (!httpLocFail) {
					String ack = parseCmdResp(result);
					if ("1".equals(ack)) {
						animation_stop_NL();
						isstart = false;
						handler.removeCallbacksAndMessages(null);
					}
				} else {
					isstart = false;
				}

			} else if ("urgent_loc".equals(op)) {
				// The ack is parsed before the status check, so a non-200 reply whose body parses
				// still updates server_token. A failed request then clears the emergency flags and
				// pending callbacks.
				String ack = parseCmdResp(result);

				if ("1".equals(ack)) {// 回复成功
					isstart = false;
					isEmergency = false;
					handler.removeCallbacksAndMessages(null);
					animation_stop_UL();
				}

				boolean httpLocFail = toast2user(result,
						getString(R.string.urgent_loc), 3);
				if (httpLocFail) {
					handler.removeCallbacksAndMessages(null);
					isstart = false;
					isEmergency = false;
				}

			} else if ("record_manifest".equals(op)) {

				// Key 5 gives no toast on success or failure. A failed manifest poll is only acted
				// on once getAudioRunnable has counted ten polls, when the recording is reported
				// failed and polling ends.
				boolean recFail = toast2user(result,
						getString(R.string.get_rec_fail), 5);

				if (!recFail) {
					if (result.getResp() != null) {
						try {
							JSONObject jsonObject = new JSONObject(
									result.getResp());
							// fn and r name the recorded file and its receipt, and both feed the
							// download and the timeline entry. The time is myMarker's end time,
							// or now when no marker has been placed yet.
							fn = jsonObject.getString("fn");
							audioReceipt = jsonObject.getString("r");
							long end = myMarker != null ? markersMap.get(myMarker).end
									: System.currentTimeMillis() / 1000;

							// 存储监听下载操作
							StoreMonitorLog
									.getInstance(getBaseContext())
									.storeLocationDataToRemoteMonitor(
											null,
											server_token,
											end,
											addressName,
											"record_manifest",
											fn,
											audioReceipt,
											isstart,
											isEmergency,
											jsonArray,
											cmd_type);

							// The download runs on the shared pool and reports to handler; the
							// recordPath prefix set here is the same folder playRecord later looks
							// in.
							DownloadFileRunnable downloadAudio = new DownloadFileRunnable(
									getBaseContext(), handler);
							downloadAudio.setParams(
									DemoApplication.getInstance().deviceId, fn,
									audioReceipt, "16");
							downloadAudio
									.setPrifixPath(ConstantParams.recordPath);
							EventHandlingPoolUtils.newInstance().execute(
									downloadAudio);

							String pid=DemoApplication.getInstance().deviceId;
							// isExistTk tells whether this token already has a timeline entry.
							// Without one, a 'record' entry is written and the token saved so the
							// same recording is not added twice; with one, fn and ref are
							// broadcast under the token instead.
							boolean existListen = InteractiveBabyActivity
									.isExistTk(getBaseContext(), pid,
											String.valueOf(server_token));
							String tk = String.valueOf(server_token);
							// tk 查看是否存在
							if (!existListen) {
								SharedPreferences share = new SharedConfig(
										getBaseContext()).GetConfig();
								String by = share.getString("UserI", null);
								TimeLineBean bean = new TimeLineBean();
								bean.setBy(by);
								bean.setSendFailer(false);
								bean.setCmd("record");
								bean.setText(TimeLineServerTask
										.getTextMsg(bean.getCmd()));
								bean.setFn(fn);
								bean.setToken(tk);
								// The length matches the 10 seconds asked for in startRecord from
								// onClick.
								bean.setLen("10");
								bean.setRef(audioReceipt);
								bean.setTs(end);
								// /保存本地数据
								TimeLineDBManager.getInstance(getBaseContext())
								.insert(pid, bean);
								InteractiveBabyActivity.savePushTk(
										getBaseContext(), pid,
										tk);
								InteractiveBabyActivity.needReFresh = true;
							} else {

								Intent intent = new Intent();
								intent.setAction("remote_monitor");
								intent.putExtra("tk", tk);
								intent.putExtra("fn", fn);
								intent.putExtra("ref", audioReceipt);
								sendBroadcast(intent);
							}

							isRecord = true;
						} catch (JSONException e) {
							e.printStackTrace();
						}
					}
				} else {
					// audioPollCount is raised by getAudioRunnable. Ten polls without a manifest
					// mark the recording failed, reset the counter and stop the poll.
					if (audioPollCount >= 10) {
						recFail();
						stopRecDrawableAnimation();
						audioPollCount = 0;
						handler.removeCallbacks(getAudioRunnable);
						isRecord = false;
						isstart = false;
					}
				}

			} else if ("gps_loc".equals(op)) {
				// Once any gps_loc reply arrives, onLocationChanged stops passing the phone's own
				// position to the map.
				Log.e("GPS_LOC ", isstart + " " + isEmergency);
				locGetSuccess = true;
				// When the shared PublicMember.isEmergency flag is set, the first reply cancels
				// the emergency poll and clears that flag.
				if (PublicMember.isEmergency) {
					handler.removeCallbacks(getEmergency);
					PublicMember.isEmergency = false;
				}

				boolean gps_loc_FAIL = toast2user(result,
						getString(R.string.get_loc_fail), 4);
				if (!gps_loc_FAIL) {
					// stopGetGpsAgain keeps a getLocRunnable that is already running from posting
					// itself again; its queued run and the 60 s timeout are removed as well.
					// During an emergency the urgent animation is left for stopEmergentcyAnimation
					// to end.
					stopGetGpsAgain = true;
					handler.removeCallbacks(getLocRunnable);
					if (!isEmergency) animation_stop_NL();
					handler.removeCallbacks(locTimeoutRunnable);
					parsLocation(result);
				} else {
					animation_stop_NL();
					isstart = false;
				}

			} else if ("list".equals(op)) {

				// Every status ends in updateUIAfterDevListChecked, which shows the add-device
				// screen, a toast or the retry dialog. A 401 also drops the push binding and logs
				// out.
				if (result.getStatus() == 200) {// 无论成功与否都要更新界面
					if (result.getResp() != null) {
						parseDeviceListData(result);
					}

				} else if (result.getStatus() == 401) {
					// 帐号异常，需要用户重新登录
					FilePreferenceStoreUtil
							.getInstance(getBaseContext()).setBindPushBoolean(false);
					logout();
				}
				updateUIAfterDevListChecked(result.getStatus());

			} else if ("update_zone".equals(op)) {
				// Toasts on the UI thread; this branch checks no status.
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						Toast.makeText(getBaseContext(), "下发考勤成功", Toast.LENGTH_LONG).show();
					}
				});
			}
		}

		// The sync callbacks belong to HttpAsyncCallBack and have no work here.
		@Override
		public void onGetSyncFromResult(String op,
				CSSResult<Integer, byte[]> result) {
		}

		@Override
		public void onGetSyncToResult(String op,
				CSSResult<Integer, Boolean> result) {
		}

	};
	// Device details shown in the popup. The list parse only clears it; entries are added one at a
	// time by handler message 5 as detail downloads finish.
	private List<Device> listDev = new ArrayList<Device>();
	private ListView mListView;
	private PopupWindow mPopup;
	// Tracks popup visibility so the title bar toggles it; onDismiss resets it after outside taps.
	private boolean mShowing;
	// Makes the title bar rebuild the popup once, when the list first has entries, because during
	// onCreate getWidth() of the title bar is still 0.
	private boolean mInitPopup;
	private DownloadImageRunnable downloadImageRunnable;
	private View layout_children_info;// 标题栏布局
	// Closes the loading dialog. onResume removes it again right after onCreate, so the dialog
	// usually waits for message 5, an empty or failed list, or logout.
	private Runnable progressRunn = new Runnable() {

		@Override
		public void run() {
			if (mProgressDialog != null && mProgressDialog.isShowing()) {
				mProgressDialog.dismiss();
			}
		}
	};
	private ProgressDialog mProgressDialog;
	int i = 0;
	int listSize = 0;
	// False only for the first onResume, so the reload there runs when the user returns to the
	// activity, not at start.
	private boolean refresh = false;
	boolean isStop = false;

	// Pending handler callbacks are dropped before logging out, so no command poll runs against
	// the cleared account.
	private void logout() {
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				if(mProgressDialog!= null && mProgressDialog.isShowing()){
					mProgressDialog.dismiss();
				}
				handler.removeCallbacksAndMessages(null);
				LogoutAccount.logoutAccount(ConstantlymonitorActivity.this);
			}
		});
	}

	// Returns the 'na' field, which callers compare with "1" as the ack, and stores 'tk' in
	// server_token; optInt makes a missing token 0. A null body or bad JSON returns "", which no
	// caller treats as an ack.
	private String parseCmdResp(CSSResult<Integer, String> result) {
		String ack = "";
		if (result.getResp() != null) {
			try {
				JSONObject jsonObject = new JSONObject(result.getResp());
				ack = jsonObject.getString("na");
				server_token = jsonObject.optInt("tk");
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		return ack;
	}

	private void recFail() {
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				info_b.setText(getString(R.string.rec_fail));
				ToastUtil.show(getBaseContext(),
						getString(R.string.get_rec_fail));
			}
		});
	}

	// animation_stop_NR does not switch threads itself, unlike the NL and UL stops, so calls from
	// the HTTP callback go through this wrapper.
	private void stopRecDrawableAnimation() {
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				animation_stop_NR();
			}
		});
	}

	// One pass over the list keeps three flags: whether this user's stored choice is present,
	// whether the device on the map is still present, and whether a default was still needed. Each
	// id also starts a detail download, a support lookup and a member query; afterwards one
	// profile fetch over all ids picks the SIM number used for calling.
	private void parseDeviceListData(CSSResult<Integer, String> result) {
		// clear data
		listDevid.clear();
		listDev.clear();

		// Example: with no stored choice and ids [A, B], isNoCurDev picks A on the first pass, and
		// setDevice turning false keeps B from replacing it.
		boolean setDevice = true;
		boolean findDevSuccess = false;
		boolean stillThere = false;
		String username = FilePreferenceStoreUtil.getInstance(getBaseContext())
				.getUsername();
		// 获取上一次选择的设备ID，如果为""表示没有上一次选择记录
		String deviceid = FilePreferenceStoreUtil.getInstance(getBaseContext())
				.getCurrentDeviceId(username);
		try {
			JSONArray jsonArray = new JSONArray(result.getResp());
			for (int i = 0; i < jsonArray.length(); i++) {
				JSONObject jsonObject = jsonArray.getJSONObject(i);
				// A 'p' value of 1 records the account as admin of that device; any other value
				// stores false.
				int isprimary = jsonObject.getInt("p");
				String deviceId = jsonObject.getString("id");
				FilePreferenceStoreUtil.getInstance(getBaseContext())
						.setIsAdmin(deviceId, (isprimary == 1));

				findDevSuccess = isDeviceInList(findDevSuccess, deviceid,
						deviceId);
				stillThere = isLastDevInList(device_id, stillThere, deviceId);
				setDevice = isNoCurDev(setDevice, username, deviceid, deviceId);
				// 获取设备详细信息并保存到本地
				downloadDevInfo(deviceId);
				// temp data ，save id to list
				listDevid.add(deviceId);
				int support = PidJudgeUtils.getSupport(deviceId);
				DemoApplication.getInstance().setDeviceSupport(deviceId,
						support);
				// 查询家庭成员
				GetMemberTask memTask = new GetMemberTask(getBaseContext(),
						deviceId);
				memTask.setOnGetMembers(this);
				memTask.execute();
			}
			afterDeviceIdChecked(findDevSuccess, stillThere, username);
			
			// SIM number order: profile tel, then profile tid, then the last value held in
			// DemoApplication. A number found in the profile is written back there and stored for
			// the device before the call button is judged.
			GetProfileRunnable getPr = new GetProfileRunnable(getBaseContext(), listDevid);
			getPr.setOnGetProfileResult(new GetProfileRunnable.OnGetProfileResult() {
				@Override
				public void getResultFinish(int code) {
					runOnUiThread(new Runnable() {
						@Override
						public void run() {
							if(code == 200){
								String simCode = "";
								String currentPid = DemoApplication.getInstance().deviceId;
								ProfileBean profile = DemoApplication.getInstance().getProfile(currentPid);
							    if (profile != null) {
							    	simCode = profile.getTel();
							    	Log.wtf("simCode from tel - "+ currentPid, "simCode:"+simCode);
									if ("".equals(simCode) || simCode == null) {
										simCode = profile.getTid();
										Log.wtf("simCode from tid - "+ currentPid, "simCode:"+simCode);
									}
								} 
							    
								if ("".equals(simCode) || simCode == null) {
									simCode = DemoApplication.getInstance().simCode;
									Log.wtf("simCode from DemoApplication - "+ currentPid, "simCode:"+simCode);
								}else{
									DemoApplication.getInstance().simCode = simCode;
								}
								FilePreferenceStoreUtil.getInstance(getBaseContext()).StoreDeviceSimCode(currentPid, simCode);
								judgeShowCallIcon("OnGetProfileResult", currentPid, simCode);
							}
						}
					});
				}
			});
			EventHandlingPoolUtils.newInstance().execute(getPr);
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	// Detail results come back through handler message 5, which is what fills listDev.
	private void downloadDevInfo(String deviceId) {
		DownloadDevRunnable dev = new DownloadDevRunnable(this, handler,
				deviceId);
		EventHandlingPoolUtils.newInstance().execute(dev);
	}

	// Acts only when no device is stored for this user (deviceid empty) and no earlier pass picked
	// one: this id becomes current and is saved. Returns the updated flag for the next pass.
	private boolean isNoCurDev(boolean setDevice, String username,
			String deviceid, String deviceId) {
		// 上一次没有记录时默认使用列表中的第一个设备
		if (deviceid.equals("") && (setDevice)) {
			DemoApplication.getInstance().deviceId = deviceId;
			FilePreferenceStoreUtil.getInstance(getBaseContext())
					.storeCurrentDeviceId(username, deviceId);
			setDevice = false;
		}
		return setDevice;
	}

	// A sticky OR across the loop: true once device_id matches any listed id, and true at once
	// while nothing is on the map yet.
	private boolean isLastDevInList(String device_id, boolean stillThere,
			String deviceId) {
		// 判断上次的设备是否在新的list中
		if (device_id.equals("") || device_id.equals(deviceId))
			stillThere = true;
		return stillThere;
	}

	// Also sticky; on a match it makes the stored choice current again.
	private boolean isDeviceInList(boolean findDevSuccess, String deviceid,
			String deviceId) {
		if (deviceid.equals(deviceId)) {
			DemoApplication.getInstance().deviceId = deviceid;
			findDevSuccess = true;
		}
		return findDevSuccess;
	}

	// device_id is copied before the fallback in isCurDevFound, so when the stored device has
	// vanished, device_id and DemoApplication's id differ afterwards; isDevChanged and
	// byDeviceFindResource then treat this as a switch.
	private void afterDeviceIdChecked(boolean findDevSuccess,
			boolean stillThere, String username) {

		isLastDevThere(stillThere);

		device_id = DemoApplication.getInstance().deviceId;

		isCurDevFound(findDevSuccess, username);

	}

	// When the device on the map is gone from a non-empty list, its overlays are removed and a
	// location is requested for the current id.
	private void isLastDevThere(boolean stillThere) {
		if (!stillThere && listDevid.size() != 0) {

			hideCircleLineMarker();
			HttpUtils.newInstance(getBaseContext()).getGPSLoc(
					DemoApplication.getInstance().deviceId,false);

		}
	}

	// Falls back to the first listed id when the stored one is missing; an empty list changes
	// nothing.
	private void isCurDevFound(boolean findDevSuccess, String username) {
		if (!findDevSuccess && listDevid.size() > 0) {
			DemoApplication.getInstance().deviceId = listDevid.get(0);
			FilePreferenceStoreUtil.getInstance(getBaseContext())
					.storeCurrentDeviceId(username, listDevid.get(0));
		}

	}

	// Unlike clearMap, which only hides them, this destroys the shown device's markers and removes
	// its circle and lines.
	private void hideCircleLineMarker() {
		// 隐藏 圈 线 点
		runOnUiThread(new Runnable() {

			@Override
			public void run() {

				if (myCircle != null)
					myCircle.remove();
				if (lineList != null) {
					for (Polyline pline : lineList) {
						pline.remove();
					}
				}
				for (Marker marker : markers) {
					marker.destroy();
				}

			}
		});

	}

	// A 200 with no ids opens the add-device screen with 'nodevice' set; otherwise the adapter
	// shows whatever listDev holds so far, the rest arriving later through message 5.
	private void updateUIAfterDevListChecked(final int code) {
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				if (code == 200) {
					if ( listDevid.size() == 0) {
						if (mProgressDialog != null) {
							mProgressDialog.dismiss();
						}
						Intent intent = new Intent();
						intent.putExtra("nodevice", true);
						intent.setClass(getBaseContext(),
								StartAddNewDevice.class);
						startActivity(intent);
					} else {
						adapterKidsSpinner.setData(listDev);
						adapterKidsSpinner.notifyDataSetChanged();
					}

				} else if (code == 401) {
					// 账号问题
					Toast.makeText(getBaseContext(), "用户名或密码出错！", Toast.LENGTH_LONG).show();
				} else {
					showFailDialog();
				}
			}
		});
	}

	// Retry repeats the device-list request, whose reply comes back through the 'list' branch;
	// cancel only closes the dialogs.
	private void showFailDialog() {

		final AlertDialog_Message msgDia = new AlertDialog_Message(this);
		msgDia.setTitle(getString(R.string.hint));
		msgDia.setMessage(getString(R.string.server_error));
		msgDia.setPositiveButton(getString(R.string.ok),
				new OnClickListener() {
					@Override
					public void onClick(View v) {
						msgDia.dismiss();
						HttpUtils.newInstance( ConstantlymonitorActivity.this).deviceList();
					}
				});
		msgDia.setNegativeButton(getString(R.string.cancel),
				new OnClickListener() {
					@Override
					public void onClick(View v) {
						if (mProgressDialog != null) {
							mProgressDialog.dismiss();
						}
						msgDia.dismiss();
					}
				});
	}

	/**
	 * 通知用户发送指令的结果
	 */
	private boolean toast2user(CSSResult<Integer, String> result,
			final String s, final int key) {
		// Returns true for any non-200 status. A 401 gets no toast and no animation stop; other
		// failures toast s and stop the animation for key. On 200, keys 4 and 5 get no success
		// toast.
		boolean httpFail = true;
		if (result.getStatus() != 200) {
			if (result.getStatus() == 401) {
				httpFail = true;
			} else {
				httpRequestFail(s, key);
				httpFail = true;
			}
		} else {
			if (key != 4 && key != 5) {
				httpReqSuccess(key);
			}
			httpFail = false;
		}
		return httpFail;
	}

	// Key 2 gets its own text saying listening has started and the watch's reply is awaited; every
	// other key gets the generic sent toast.
	private void httpReqSuccess(final int key) {
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				if (key == 2) {
					ToastUtil.show(getBaseContext(), "远程监听开始, 等待手表回复");
				} else {
					ToastUtil.show(getBaseContext(),
							getString(R.string.cmd_sent_success));
				}
			}
		});
	}

	// Key 5 failures are not toasted. Keys 1 to 3 stop the matching command animation; keys 4 and
	// 5 stop none.
	private void httpRequestFail(final String s, final int key) {
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				if (key != 5) {
					ToastUtil.show(getBaseContext(), s);
				}
				switch (key) {
				case 1:
					animation_stop_NL();
					break;
				case 2:
					animation_stop_NR();
					break;
				case 3:
					animation_stop_UL();
					break;
				}
			}
		});
	}

	// mapView.onCreate runs before init() fetches the map, and the views are found before
	// initPopup reads the title bar. The HTTP callback is registered here, before the map finishes
	// loading and onMapLoaded sends the first list request.
	@SuppressWarnings("deprecation")
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_constantlymonitor);
		// 获取地图控件引用
		mapView = (MapView) findViewById(R.id.map);
		// 在activity执行onCreate时执行mMapView.onCreate(savedInstanceState)，实现地图生命周期管理
		mapView.onCreate(savedInstanceState);
		init();
		aOptions = new AMapOptions();
		gpsChange = new GpsCorrect();
		markersMap = new HashMap<Marker, ConstantlymonitorActivity.MarkerBean>();
		DemoApplication.getInstance().activities.add(this);
		shareOfLine = getShareOfLine();
		IntentFilter filter = new IntentFilter();
		filter.addAction("com.constant");
		filter.addAction("action_msm_send");
		filter.addAction("refresh_or_stop_record");
		// Registered on the application context and unregistered from the same context in
		// onDestroy.
		getApplicationContext().registerReceiver(ReflashUI, filter);
		
		isStop = false;
		initTitleBar();
		initView();
		initPopup();
		HttpUtils.newInstance( ConstantlymonitorActivity.this).registerCallBack(asyncInterface);
		// When DemoApplication's constantlymonitorAct flag is false, a loading dialog is shown
		// until device data arrives.
		if(!DemoApplication.getInstance().constantlymonitorAct){
			mProgressDialog = new ProgressDialog( ConstantlymonitorActivity.this);
			mProgressDialog.setMessage(getString(R.string.data_updating));
			mProgressDialog.show();
			handler.postDelayed(progressRunn, 1000);
		}
	}

	// Action broadcast when a recording download fails.
	public static final String STOP_RECORD_PROGRESS = "stop_record_progress";

	/**
	 * 初始化AMap对象
	 */
	private void init() {
		// aMap stays set once fetched, so setUpMap runs only once per activity.
		if (aMap == null) {
			aMap = mapView.getMap();
			setUpMap();
		}
	}

	/**
	 * view init
	 */
	private void initView() {
		View n_g = (View) findViewById(R.id.n_g);
		View n_r = (View) findViewById(R.id.n_r);
		View f_g = (View) findViewById(R.id.f_g);

		ibCall = (ImageButton) findViewById(R.id.ib_call);

		n_g.setOnClickListener(this);
		n_r.setOnClickListener(this);
		f_g.setOnClickListener(this);
		ibCall.setOnClickListener(this);

		// The progress views of the three command buttons are looked up here for the play and stop
		// helpers.
		initAnimatin_NL();
		initAnimatin_UL();
		initanimation_NR();
		alertDialog_No_device = new AlertDialog_No_device(this);
	}

	// 设置导航
	private void initTitleBar() {

		layout_children_info = findViewById(R.id.layout_children_info);
		layout_children_info.setVisibility(View.VISIBLE);
		ImageView i_setting = (ImageView) findViewById(R.id.i_setting);
		i_setting.setImageResource(R.drawable.icon_history);
		i_setting.setVisibility(View.VISIBLE);

		View showSpinner = (View) findViewById(R.id.showSpinner);
		showSpinner.setVisibility(View.VISIBLE);

		// Opens the history screen for the current device, passing today's date formatted by
		// ConvertUtil.
		i_setting.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {

				long currentTimeMillis = System.currentTimeMillis();
				String today = ConvertUtil.convertToHistory(currentTimeMillis);
				Intent historyIntent = new Intent(
						ConstantlymonitorActivity.this, HistoryActivity.class);
				historyIntent.putExtra("deviceID",
						DemoApplication.getInstance().deviceId);
				historyIntent.putExtra("today", today);
				startActivity(historyIntent);
			}
		});

		TextView titlebar_title = (TextView) findViewById(R.id.titlebar_title);

		ImageView ivBack = (ImageView) findViewById(R.id.titlebar_back);

		babyinfo = (ImageView) findViewById(R.id.titlebar_head);
		ivBack.setVisibility(View.GONE);
		babyinfo.setVisibility(View.VISIBLE);

		TextView edit = (TextView) findViewById(R.id.titlebar_edit);
		spin_children = (TextView) findViewById(R.id.spin_children);
		// The first tap with devices loaded rebuilds the popup at the real title-bar width; later
		// taps toggle it.
		layout_children_info.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View arg0) {
				if (listDev != null && listDev.size() > 0 && !mInitPopup) {
					mInitPopup = true;
					initPopup();
				}

				if (mPopup != null) {
					if (!mShowing) {
						mPopup.showAsDropDown(layout_children_info, 0, 0);
						mShowing = true;
					} else {
						mPopup.dismiss();
					}
				}

			}
		});

		babyinfo.setImageResource(R.drawable.icon_head);
		edit.setVisibility(View.GONE);
		titlebar_title.setText(R.string.real_time_route);
		babyinfo.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				Intent intent = new Intent(ConstantlymonitorActivity.this,
						BabyInfoActivity.class);
				startActivity(intent);
			}
		});
	}

	// A null bitmap falls back to the default head icon.
	private void setImage(final Bitmap bitmap) {

		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				if (bitmap != null) {
					babyinfo.setImageBitmap(bitmap);
				} else {
					babyinfo.setImageResource(R.drawable.icon_head);
				}
			}
		});
	}

	/**
	 * 设置amap属性
	 */
	private void setUpMap() {
		// Registers this activity for every map callback, creates the geocoder once, then sets the
		// start camera and the location layer.
		setMapUI();
		/**
		 * 对amap添加marker拖动事件监听器
		 */
		aMap.setOnMarkerDragListener(this);
		aMap.setOnMapLoadedListener(this);
		aMap.setOnMarkerClickListener(this);
		aMap.setOnInfoWindowClickListener(this);
		aMap.setInfoWindowAdapter(this);
		aMap.setOnMapClickListener(this);
		aMap.setOnCameraChangeListener(this);

		if (geocoderSearch == null) {
			geocoderSearch = new GeocodeSearch(this);
			geocoderSearch.setOnGeocodeSearchListener(this);
		}
		initLocation();
	}

	private void setMapUI() {

		// 缩放按钮
		aMap.getUiSettings().setZoomControlsEnabled(false);
		// 指南针
		aMap.getUiSettings().setCompassEnabled(true);
		// 我的位置
		aMap.getUiSettings().setMyLocationButtonEnabled(true);

	}

	/**
	 * 初始化弹出列表
	 */
	private void initPopup() {
		// Each call makes a new adapter and popup, replacing the fields. Width is 11/10 of the
		// title bar by integer division: a 300 px bar gives 300 / 10 * 11 = 330, while a bar not
		// yet laid out gives 0.
		adapterKidsSpinner = new AdapterKidsNameSpinner(this, listDev);

		mListView = new ListView(this);
		mListView.setAdapter(adapterKidsSpinner);
		mListView.setDivider(null);
		mListView.setSelector(android.R.color.white);
		mListView.setOnItemClickListener(this);

		int height = LayoutParams.WRAP_CONTENT;

		int width =  layout_children_info.getWidth();
		mPopup = new PopupWindow(mListView, width / 10 * 11, height, true);

		mPopup.setOutsideTouchable(true);

		mPopup.setBackgroundDrawable(getResources().getDrawable(
				R.drawable.edittext_bg));

		mPopup.setOnDismissListener(this);

	}

	// Only the current device, or with none chosen the first in listDev, updates the name label
	// and gets its head image downloaded; other devices are skipped.
	private void downloadImage(Device device) {
		boolean isDownLoad = false;
		String deviceId = "";
		if (!DemoApplication.getInstance().deviceId.equals("")) {
			if (device.getDevice_id().equals(
					DemoApplication.getInstance().deviceId)) {
				setCurrentKidName(device);
				isDownLoad = true;
				deviceId = DemoApplication.getInstance().deviceId;
			}
		} else {
			isDownLoad = true;
			deviceId = listDev.get(0).getDevice_id();
			setCurrentKidName(listDev.get(0));
		}

		if (isDownLoad) {

			downloadImageRunnable = new DownloadImageRunnable(getBaseContext(),
					handler, deviceId);
			downloadImageRunnable.setReceipt(device.getReceipt());
			EventHandlingPoolUtils.newInstance().execute(downloadImageRunnable);
		}

	}

	// A null name shows a placeholder.
	private void setCurrentKidName(Device device) {
		spin_children.setText(device.getNameOfKid());
		if (device.getNameOfKid() == null) {
			spin_children.setText("宝贝 ");
		}
	}

	/**
	 * 方法必须重写
	 */
	@Override
	protected void onResume() {
		// After onStop, info windows left open are hidden so a stale one is not shown on return.
		handler.removeCallbacks(progressRunn);
		super.onResume();
		mapView.onResume();
		shareOfLine = getShareOfLine();
		if (isStop) {
			List<Marker> mapScreenMarkers = aMap.getMapScreenMarkers();
			if (mapScreenMarkers != null && mapScreenMarkers.size() > 0) {
				for (int i = 0; i < mapScreenMarkers.size(); i++) {
					Marker marker = mapScreenMarkers.get(i);
					marker.hideInfoWindow();
				}
			}
		}

		isStop = false;

		// On returns only: reload the cached head image and the stored details of the current
		// device (dataLocal, handled by message 5), then fetch a location if the device changed
		// meanwhile.
		if (refresh) {

			Bitmap downloadImager = EventHandlingPoolUtils.newInstance()
					.loadCachedBitmap();
			setImage(downloadImager);
			String deviceId = DemoApplication.getInstance().deviceId;
			DownloadDevRunnable dev = new DownloadDevRunnable(this, handler,
					deviceId);
			dev.setDataLocal(true);
			// 获取设备详细信息并保存到本地
			EventHandlingPoolUtils.newInstance().execute(dev);
			
			isDevChanged();
		}
		
		refresh = true;
	}

	private void isDevChanged() {
		if(!device_id.equals(DemoApplication.getInstance().deviceId)){
			HttpUtils.newInstance(getBaseContext()).getGPSLoc(
					DemoApplication.getInstance().deviceId,false);
		}
	}

	@Override
	protected void onRestart() {
		super.onRestart();
	}

	@Override
	protected void onStop() {
		super.onStop();

		isStop = true;
	}

	@Override
	protected void onStart() {
		super.onStart();

	}

	/**
	 * 地图上添加marker
	 */
	private Marker addMarkersToMap(MarkerBean markerbean) {

		// Current-position marker: the icon follows 'from' (1 to 4; other values use the icon of
		// 3), the camera moves there first, and the bean is registered so the info window can find
		// it.
		LatLng latLng = markerbean.latlng;
		markerOption = new MarkerOptions();
		markerOption.position(latLng);
		markerOption.draggable(false);
		markerOption.title(latLng + "");
		markerOption.snippet(latLng + "");

		int icon;
		switch (markerbean.from) {
		case 1:
			icon = R.drawable.info1;
			break;
		case 2:
			icon = R.drawable.info2;
			break;
		case 3:
			icon = R.drawable.info3;
			break;
		case 4:
			icon = R.drawable.info4;
			break;

		default:
			icon = R.drawable.info3;
			break;
		}
		markerOption.icon(BitmapDescriptorFactory.fromResource(icon));
		animateCamera(markerbean);// 移动
		Marker newMarker = aMap.addMarker(markerOption);
		Log.e("addmarker", "bean   : " + markerbean.toString());
		markersMap.put(newMarker, markerbean);

		return newMarker;
	}

	// Hidden marker for a device not shown or an earlier point, using the same small icons
	// getAddress gives to superseded markers. An unknown 'from' keeps the default icon.
	private Marker addDismissMarkersToMap(MarkerBean markerbean) {

		LatLng latLng = markerbean.latlng;
		markerOption = new MarkerOptions();
		markerOption.position(latLng);
		markerOption.draggable(false);
		markerOption.title(latLng + "");
		markerOption.snippet(latLng + "").visible(false);

		int icon = R.drawable.other_234;
		switch (markerbean.from) {
		case 1:
			icon = R.drawable.other_1;
			break;
		case 2:
			icon = R.drawable.other_234;
			break;
		case 3:
			icon = R.drawable.other_234;
			break;
		case 4:
			icon = R.drawable.history_dot_small_pink_lbs;
			break;
		default:
			break;
		}
		markerOption.icon(BitmapDescriptorFactory.fromResource(icon));
		Marker newMarker = aMap.addMarker(markerOption);
		markersMap.put(newMarker, markerbean);

		return newMarker;
	}

	// A range over 400 zooms out one step: 450 gives zoom 16, 400 gives 17.
	private void animateCamera(MarkerBean markerbean) {

		float zoom = 17;
		if (markerbean.range > 400) {

			zoom = 16;
		}
		CameraUpdate changeLatLng = CameraUpdateFactory.newLatLngZoom(
				markerbean.latlng, zoom);
		aMap.animateCamera(changeLatLng);
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		mapView.onSaveInstanceState(outState);
	}

	/**
	 * 方法必须重写
	 */
	@Override
	protected void onPause() {
		// Stops location updates and any playback, and saves the device count under 'dev_size'.
		super.onPause();
		mapView.onPause();
		 deactivate();
		stopRecord(true);
		SharedPreferences sp = new SharedConfig(this).GetConfig();
		SharedPreferences.Editor edit = sp.edit();
		edit.putInt("dev_size", listDev.size()).commit();
	}

	// Resets the play animation to frame 2 and, when isPlay, stops and releases the player.
	// isPlaying can throw IllegalStateException in some player states; it is caught so release
	// still runs.
	private void stopRecord(boolean isPlay) {

		if (animationDrawable != null) {
			animationDrawable.stop();
			animationDrawable.selectDrawable(2);
			animationDrawable = null;
		}
		if (isPlay) {
			if (mediaplayer != null) {
				boolean isPlaying = false;
				try {
					isPlaying = mediaplayer.isPlaying();
				} catch (IllegalStateException e) {
					e.fillInStackTrace();
				}
				if (isPlaying) {
					mediaplayer.stop();
				}
				mediaplayer.release();
				mediaplayer = null;
			}
		}
	}

	/**
	 * 方法必须重写
	 */
	@Override
	protected void onDestroy() {
		// Ends the 11-minute timer, saves the last track point as the next start position,
		// unregisters the receiver and drops all handler callbacks.
		super.onDestroy();
		mapView.onDestroy();
		cancelTimer();
		setFirstLoc();
		getApplicationContext().unregisterReceiver(ReflashUI);
		handler.removeCallbacksAndMessages(null);
		DemoApplication.getInstance().headImgDownloadFlag.clear();
		DemoApplication.getInstance().infoDownloadFlag.clear();
	}

	// Each call inflates a new view and rebinds the info_* fields to it, so those fields point at
	// the window last shown; the handler's hide-and-show redraw depends on this.
	@Override
	public View getInfoContents(Marker marker) {

		View infoContent = getLayoutInflater().inflate(
				R.layout.custom_info_window, null);
		initInfoWindow(infoContent, marker);
		return infoContent;
	}

	// Returning null keeps the default window frame, with getInfoContents supplying the body.
	@Override
	public View getInfoWindow(Marker marker) {
		return null;
	}

	// Also sets playBean, which the play button and download result then update.
	private void setInfoFromMarker(Marker marker) {

		if (markersMap != null && markersMap.size() >= 1) {

			playBean = markersMap.get(marker);
			setInfo2Window(playBean);

		}
	}

	private int iconRes = 0;

	// Battery icon buckets: over 90 gives 5, 70 to 90 gives 4, 40 to 69 gives 3, 20 to 39 gives 2,
	// 19 or less gives 1. A value of 70 lands in 4 because that branch is tested first.
	private void setInfo2Window(MarkerBean bean) {

		info_address.setText("" + bean.adress);
		int db_battery = 0;
		if (bean.battery > 90) {
			db_battery = R.drawable.ic_marker_battery5;
		} else if (bean.battery <= 90 && bean.battery >= 70) {
			db_battery = R.drawable.ic_marker_battery4;
		} else if (bean.battery <= 70 && bean.battery >= 40) {
			db_battery = R.drawable.ic_marker_battery3;
		} else if (bean.battery <= 39 && bean.battery >= 20) {
			db_battery = R.drawable.ic_marker_battery2;
		} else if (bean.battery <= 19) {
			db_battery = R.drawable.ic_marker_battery1;
		}

		// Shown accuracy is half the reported range, rounded down to tens: 235 gives 117, then
		// 110. GPS (from 1) always shows 10 and cell (from 4) 500, and the circle uses the same
		// value.
		int range = (int) (bean.range * 0.5) / 10 * 10;

		switch (bean.from) {
		case 1:
			range = 10;
			info_s_c.setText(R.string.gps_loc);
			iconRes = R.drawable.ic_marker_gps;
			break;
		case 2:
			info_s_c.setText(R.string.wifi_loc);
			iconRes = R.drawable.info_2;
			break;
		case 3:
			info_s_c.setText(R.string.mix_loc);
			iconRes = R.drawable.info_3;
			break;
		case 4:
			range = 500;
			info_s_c.setText(R.string.cdma_loc);
			iconRes = R.drawable.info_4;
			break;
		}
		String locAccuracy = String.format(getString(R.string.loc_accuracy),
				range);

		info_s_s.setText(locAccuracy);
		addCircle(range, bean.latlng);

		// While recording, the battery text moves into the source label and the battery icon
		// becomes the play state; the block below gives the same layout once the bean holds a file
		// name.
		if (!isRecord) {
			play_record.setClickable(false);
			info_b.setText(" " + bean.battery + "%");
			img_battery.setImageResource(db_battery);
			s_f.setImageResource(iconRes);
		} else {
			play_record.setClickable(true);
			info_b.setText("" + str_record);
			if (bean.isPlay == 1) {

				img_battery.setImageResource(R.drawable.img_audio_ready);
			} else {
				img_battery.setImageResource(R.drawable.anim_play_2);
			}
			info_s_c.setText(" " + bean.battery + "%");
			s_f.setImageResource(db_battery);
		}
		// A file name other than 'no' or empty marks a finished recording for this marker.
		if (bean != null && !"no".equals(bean.fn) && !"".equals(bean.fn)
				&& bean.fn != null) {
			play_record.setClickable(true);
			info_b.setText("" + str_record);
			if (bean.isPlay == 1) {
				img_battery.setImageResource(R.drawable.img_audio_ready);

			} else {

				img_battery.setImageResource(R.drawable.anim_play_2);
			}
			info_s_c.setText(" " + bean.battery + "%");
			s_f.setImageResource(db_battery);
		}

		if (play_record.isClickable())
			play_record.setOnClickListener(playRecord);
		
		info_time.setText("" + ConvertUtil.convertToT(bean.end));

	}

	private View play_record;

	// The fields bound here belong to the window being built; setInfoFromMarker fills them from
	// this marker's bean.
	private void initInfoWindow(View view, Marker marker) {

		play_record = view.findViewById(R.id.play_record);
		info_address = (TextView) view.findViewById(R.id.info_address);
		info_time = (TextView) view.findViewById(R.id.info_time);
		info_b = (TextView) view.findViewById(R.id.info_b);
		info_s_c = (TextView) view.findViewById(R.id.info_s_c);
		info_s_s = (TextView) view.findViewById(R.id.info_s_s);
		s_f = (ImageView) view.findViewById(R.id.s_f);
		img_battery = (ImageView) view.findViewById(R.id.img_battery);

		setInfoFromMarker(marker);
	}

	@Override
	public void onInfoWindowClick(Marker marker) {

		stopMediaPlayer(marker);

		marker.hideInfoWindow();

	}

	// Bounces the marker, stops audio tied to the open window, and opens this marker's window if
	// it is closed. Returning true suppresses the map's default click handling.
	@Override
	public boolean onMarkerClick(Marker marker) {

		if (aMap != null) {

			jumpPoint(marker);

			if (myMarker != null && myMarker.isInfoWindowShown()) {
				stopMediaPlayer(myMarker);

			}
			if (!marker.isInfoWindowShown()) {

				stopMediaPlayer(marker);
				myMarker = marker;

				myMarker.showInfoWindow();
			}

		}
		return true;
	}

	// Acts only while this marker's window is open and both the animation and the player exist.
	private void stopMediaPlayer(Marker marker) {
		if (marker.isInfoWindowShown() && animationDrawable != null
				&& mediaplayer != null) {
			animationDrawable.stop();
			animationDrawable.selectDrawable(2);
			animationDrawable = null;
			mediaplayer.stop();
			mediaplayer = null;
		}
	}

	// Starts the chain: the 'list' reply chooses the device and starts the detail, image and
	// profile downloads.
	@Override
	public void onMapLoaded() {
		HttpUtils.newInstance(this).deviceList();
	}

	@Override
	public void onMarkerDrag(Marker arg0) {

	}

	@Override
	public void onMarkerDragEnd(Marker arg0) {

	}

	@Override
	public void onMarkerDragStart(Marker arg0) {

	}

	// Bounce effect: the marker starts 100 px above its point on screen and every 16 ms moves
	// toward it along a BounceInterpolator curve over 1500 ms, stopping once t is no longer below
	// 1. It uses its own Handler, so clearing the activity handler does not cut it short.
	public void jumpPoint(final Marker marker) {
		MarkerBean bean = null;
		if (markersMap.get(marker) != null) {
			bean = markersMap.get(marker);
		}
		final LatLng markerlng = bean.latlng;
		if (markerlng != null) {
			final Handler handler = new Handler();
			final long start = SystemClock.uptimeMillis();
			Projection proj = aMap.getProjection();
			Point startPoint = proj.toScreenLocation(markerlng);
			startPoint.offset(0, -100);
			final LatLng startLatLng = proj.fromScreenLocation(startPoint);
			final long duration = 1500;

			final Interpolator interpolator = new BounceInterpolator();
			handler.post(new Runnable() {
				@Override
				public void run() {
					long elapsed = SystemClock.uptimeMillis() - start;
					float t = interpolator.getInterpolation((float) elapsed
							/ duration);
					double lng = t * markerlng.longitude + (1 - t)
							* startLatLng.longitude;
					double lat = t * markerlng.latitude + (1 - t)
							* startLatLng.latitude;
					marker.setPosition(new LatLng(lat, lng));
					if (t < 1.0) {
						handler.postDelayed(this, 16);
					}
				}
			});
		}
	}

	@Override
	public void onMapClick(LatLng arg0) {
		if (myMarker != null && myMarker.isInfoWindowShown()) {
			if (animationDrawable != null && mediaplayer != null) {
				animationDrawable.stop();
				animationDrawable.selectDrawable(2);
				animationDrawable = null;
				mediaplayer.stop();
				mediaplayer = null;

			}
			myMarker.hideInfoWindow();
		}
	}

	@Override
	public void onCameraChange(CameraPosition arg0) {
	}

	@Override
	public void onCameraChangeFinish(CameraPosition arg0) {

		VisibleRegion visibleRegion = aMap.getProjection().getVisibleRegion();
		LatLngBounds latLngBounds = visibleRegion.latLngBounds;
		if (latlng != null) {
			latLngBounds.contains(latlng);
		}

	}

	// Refuses every button while a command runs. Commands go by SMS for isAnHuiTel ids or a
	// profile cmd of 0, and otherwise by HTTP with polling runnables on handler.
	@Override
	public void onClick(View v) {

		if (!isstart && !isEmergency) {

			if (device_id == null || "".equals(device_id)) {
				device_id = DemoApplication.getInstance().deviceId;
			}
			boolean isAnHui = PidJudgeUtils.isAnHuiTel(device_id);
			ProfileBean profileBean = DemoApplication.getInstance()
					.getCurrProfile();
			int profi_cmd = 1; // 为0时通过短信下发指令
			if (profileBean != null) {
				profi_cmd = profileBean.getCmd();
			}

			switch (v.getId()) {

			case R.id.n_g:

				cmd_type = CMD_TYPE.NORMAL_LOC;
				if (isAnHui || (profi_cmd == 0)) {
					showNotifyDialog(TYPE_SEND_SMS, SendSmsTask.NORMAL_LOC);
				} else {
					HttpUtils.newInstance(this).startGPSLocOnce(device_id);
					stopGetGpsAgain = false;
					animation_play_NL();
					// Normal location timeline: getLocRunnable polls at 25 s and repeats once 20 s
					// later (45 s). locTimeoutRunnable gives up at 60 s unless a gps_loc success removes
					// both first.
					handler.postDelayed(getLocRunnable, 25000);
					handler.postDelayed(locTimeoutRunnable, 60000);
					isstart = true;
				}

				break;
			case R.id.n_r:
				// Record asks for 10 s of audio; a location poll follows at 30 s and the first
				// audio poll at 40 s. isAnHuiTel ids are offered a phone call instead.
				cmd_type = CMD_TYPE.RECORD;
				if (isAnHui) {
					showNotifyDialog(TYPE_CALL_PHONE, "");
				} else if (profi_cmd == 0) {
					showNotifyDialog(TYPE_SEND_SMS, SendSmsTask.RECORD);
				} else {
					HttpUtils.newInstance(this).startRecord(
							DemoApplication.getInstance().deviceId,
							10);

					isRecord = true;
					str_record = getString(R.string.recording);
					animation_play_NR();
					handler.postDelayed(getLocRunnable, 30000);
					handler.postDelayed(getAudioRunnable, 40000);
					isstart = true;
				}
				break;
			case R.id.f_g:

				// Emergency asks for 60 s of reporting; getEmergency polls at 21, 42 and 63 s, and
				// stopEmergentcyAnimation clears the state at 63 s.
				cmd_type = CMD_TYPE.EMERGENCY_LOC;

				if (isAnHui || (profi_cmd == 0)) {
					showNotifyDialog(TYPE_SEND_SMS, SendSmsTask.URGENT_LOC);
				} else {
					HttpUtils.newInstance(this).startEmergencyLoc(device_id, 60);
					animation_play_UL();
					isEmergency = true;
					countEmergentcy = 0;
					handler.postDelayed(getEmergency, 21000);
					handler.postDelayed(stopEmergentcyAnimation, 63000);
					isstart = true;
				}
				break;
			case R.id.ib_call:
				showNotifyCallDialog();
				break;
			}
		} else {
			ToastUtil.show(getBaseContext(), getString(R.string.cmd_excuting));
		}
	}

	private void callToWatch(String simCode) {
		PidJudgeUtils.callToWatch(this, simCode);
	}

	// Returns true for a 200 reply whose body parses. Missing fields keep their defaults (from 1,
	// range 10, battery 100, placeholder address); a zero latitude or longitude still returns true
	// but places nothing.
	private boolean parsLocation(CSSResult<Integer, String> result) {

		boolean success = false;
		long timestamp = 0;
		int from = 1;
		int range = 10;
		int battery = 100;
		double longitude = 0;
		double latitude = 0;

		String address = "正在查询";

		if (result.getStatus() == 200) {
			success = true;

			// Index 0 of jsonArray always holds the newest reply: the first is appended, later
			// ones overwrite it.
			if (jsonArray.length() == 0) {
				try {
					jsonArray.put(new JSONObject(result.getResp()));
				} catch (JSONException e1) {

					e1.printStackTrace();
				}
			} else {
				try {
					jsonArray.put(0, new JSONObject(result.getResp()));
				} catch (JSONException e1) {

					e1.printStackTrace();
				}
			}

			String resp = result.getResp();
			try {
				JSONObject object = new JSONObject(resp);
				if (object.has(signal_str)) {
					from = object.getInt(signal_str);
				}
				if (object.has(time_str)) {
					timestamp = object.getInt(time_str);
				}
				if (object.has(range_str)) {
					range = object.getInt(range_str);
				}
				if (object.has(jingdu_str)) {
					longitude = object.getDouble(jingdu_str);
				}
				if (object.has(weidu_str)) {
					latitude = object.getDouble(weidu_str);
				}
				if (object.has(bat)) {
					battery = object.getInt(bat);
				}
				if (object.has("addr")) {
					address = object.getString("addr");
				}

			} catch (JSONException e1) {

				e1.printStackTrace();
				success = false;
				return success;
			}

			// 坐标为0时不显示
			if (latitude == 0 || longitude == 0) {
				return success;
			}

			LatLng latLngPoint;
			// GPS fixes (from 1) go through GpsCorrect.transform; other sources are used
			// unchanged.
			if (from == 1) {
				double[] latLonCorrect = gpsChange.transform(latitude,
						longitude);
				latitude = latLonCorrect[0];
				longitude = latLonCorrect[1];
				latLngPoint = new LatLng(latitude, longitude);
			} else {
				latLngPoint = new LatLng(latitude, longitude);
			}

			final MarkerBean markerBean = new MarkerBean(0, timestamp, "",
					from, range, latLngPoint, address, battery, 0);

			// getAddress touches the map, so it runs on the UI thread.
			runOnUiThread(new Runnable() {

				@Override
				public void run() {
					getAddress(DemoApplication.getInstance().deviceId,
							markerBean, true);
				}
			});

		}

		return success;
	}

	// Adds the point to the shown device's track unless it repeats the last point, adds a marker
	// that becomes myMarker, and gives the previous marker the small icon of its source. isGeo
	// false skips reverse geocoding, as for pushed locations that carry their address.
	public void getAddress(String deviceid, MarkerBean mybean, boolean isGeo) {
		latlng = mybean.latlng;
		byDeviceFindResource();

		if (latLngs.size() < 1) {
			latLngs.add(latlng);
		} else {
			if (!latLngs.get(latLngs.size() - 1).equals(latlng)) {
				latLngs.add(latlng);
			}
		}
		locMap.put(deviceid, latLngs);

		Marker maker = addMarkersToMap(mybean);
		if (markers.size() < 1) {
			markers.add(maker);
			myMarker = maker;
		} else {

			if (!(markers.get(markers.size() - 1).equals(maker))) {
				markers.add(maker);
				myMarker = maker;

				// Example: with [M1, M2] after M2 is added, M1 gets the small icon of its own
				// source while M2 keeps the large one.
				if (markers.size() > 1) {
					MarkerBean bean = markersMap.get(markers
							.get(markers.size() - 2));
					int icon = 0;
					if (bean != null) {
						if (bean.from == 1) {

							icon = R.drawable.other_1;
						} else if (bean.from == 4) {

							icon = R.drawable.history_dot_small_pink_lbs;
						} else {

							icon = R.drawable.other_234;
						}

					}
					markers.get(markers.size() - 2).setIcon(
							BitmapDescriptorFactory.fromResource(icon));
				}

			} else {
				MarkerBean bean = markersMap.get(markers
						.get(markers.size() - 1));
			}

		}

		markerMap.put(deviceid, markers);
		initAdressInfo(mybean, isGeo);

		drawLine();
	}

	// Picks latLngs and markers for the current device. A known device first clears old overlays
	// if device_id differs, then its stored markers are shown; an unknown device gets old lines
	// removed, markers hidden and empty lists.
	private void byDeviceFindResource() {
		if (locMap.containsKey(DemoApplication.getInstance().deviceId)) {
			if (checkIfDevChanged()) {
				device_id = DemoApplication.getInstance().deviceId;
				clearMap();
			}
			latLngs = locMap.get(DemoApplication.getInstance().deviceId);
			markers = markerMap.get(DemoApplication.getInstance().deviceId);
			for (Marker marker : markers) {
				marker.setVisible(true);
			}

		} else {
			if (checkIfNewDev()) {
				Log.e("byDeviceFindResource", " do not contain that key ...");
				removeLineAndHideMarkers();
				device_id = DemoApplication.getInstance().deviceId;
				latLngs = new ArrayList<LatLng>();
				markers = new ArrayList<Marker>();
			}

		}
	}

	// Runs before markers is swapped, so it hides the previous device's markers, which can be
	// shown again on return.
	private void clearMap() {
		if (myCircle != null)
			myCircle.remove();
		if (lineList != null) {
			for (Polyline pline : lineList) {
				pline.remove();
			}
		}
		for (Marker marker : markers) {
			marker.setVisible(false);
		}

	}

	// Also true before the first point, while latLngs is still null.
	private boolean checkIfNewDev() {
		return !device_id.equals(DemoApplication.getInstance().deviceId)
				|| latLngs == null;
	}

	private boolean checkIfDevChanged() {
		if (device_id != null) {
			if (!device_id.equals(DemoApplication.getInstance().deviceId)) {
				return true;
			}
		}

		return false;
	}

	// Markers are given their small icons before hiding, so on return only the newest one will
	// carry the large icon.
	private void removeLineAndHideMarkers() {
		if (lineList != null) {
			for (Polyline pline : lineList) {
				pline.remove();
			}
		}
		for (Marker marker : markers) {

			int icon = 0;
			MarkerBean bean = markersMap.get(marker);
			if (bean != null) {
				if (bean.from == 1) {

					icon = R.drawable.other_1;
				} else if (bean.from == 4) {

					icon = R.drawable.history_dot_small_pink_lbs;
				} else {

					icon = R.drawable.other_234;
				}

			}
			marker.setIcon(BitmapDescriptorFactory.fromResource(icon));
			marker.setVisible(false);
		}

	}

	/**
	 * 逆地理编码搜索位置
	 */
	private void initAdressInfo(MarkerBean myBean, boolean isGeo) {

		// Reverse geocode with radius 50 around the point; onRegeocodeSearched applies the answer
		// to myMarker, the marker just added.
		LatLonPoint latLonPoint = moveToPoint(myBean);
		if (isGeo) {
			RegeocodeQuery query = new RegeocodeQuery(latLonPoint, 50,
					"autonavi");
			geocoderSearch.getFromLocationAsyn(query);
			Log.e("initAdressInfo   ",
					"initAdressInfo-----------------------------------");
		}
	}

	// Converts the bean's point to the search library's LatLonPoint and records a zoom-17 camera
	// at latlng in aOptions.
	private LatLonPoint moveToPoint(MarkerBean myBean) {

		double latitude = myBean.latlng.latitude;
		double longitude = myBean.latlng.longitude;
		LatLonPoint latLonPoint = new LatLonPoint(latitude, longitude);

		CameraPosition cameraPosition = new CameraPosition.Builder()
				.target(latlng).zoom(17).bearing(0).tilt(0).build();
		aOptions.camera(cameraPosition);
		return latLonPoint;
	}

	@Override
	public void onGeocodeSearched(GeocodeResult arg0, int arg1) {

	}

	private GeocodeSearch geocoderSearch = null;

	// Code 0 with a formatted address appends a suffix and rebuilds the marker bean; without one
	// the bean's own address is kept. Code 0 and unlisted codes store a monitor log entry, codes
	// 27 and 32 only show the bean address. isstart is cleared only for location commands.
	@Override
	public void onRegeocodeSearched(RegeocodeResult result, int rCode) {

		if (myMarker != null) {

			MarkerBean bean = markersMap.get(myMarker);
			myMarker.showInfoWindow();

			Log.wtf("onRegeocodeSearched", "result:" + result);
			if (rCode == 0) {
				if (result != null && result.getRegeocodeAddress() != null
						&& result.getRegeocodeAddress().getFormatAddress() != null) {
					RegeocodeAddress regeocodeAddress = result
							.getRegeocodeAddress();
					addressName = regeocodeAddress.getFormatAddress() + "附近";
					makeMarkerBean(addressName);
				} else {
					addressName = bean.adress;
					info_address.setText("" + bean.adress);
				}
				
				// 监听完成存储
				StoreMonitorLog
						.getInstance(getBaseContext())
						.storeLocationDataToRemoteMonitor(
								null,
								server_token,
								bean.end,
								addressName,
								"gps_loc",
								null,
								null,
								isstart,
								isEmergency,
								jsonArray,
								cmd_type);

			} else if (rCode == 27) {
				info_address.setText("" + bean.adress);
			} else if (rCode == 32) {
				info_address.setText("" + bean.adress);
			} else {
				info_address.setText("" + bean.adress);

				StoreMonitorLog
						.getInstance(getBaseContext())
						.storeLocationDataToRemoteMonitor(
								null,
								server_token,
								bean.end,
								null,
								"gps_loc",
								null,
								null,
								isstart,
								isEmergency,
								jsonArray,
								cmd_type);
			}
			if (!isEmergency && cmd_type != CMD_TYPE.RECORD) {
				isstart = false;

			}
		}
	}

	// Replaces myMarker's bean with one carrying the new address, fn 'no' and a 500 m range for
	// cell fixes, then reopens the window so getInfoContents redraws. Runs only when the shown
	// device has markers.
	private void makeMarkerBean(String addr) {

		MarkerBean markerBean = markersMap.get(myMarker);
		if (markers.size() > 0) {
			fn = "no";
			if (fn == null || "".equals(fn) || 1 > fn.length()) {
				fn = "no";
			}
			if (markerBean.from == 4) {
				markerBean.range = 500;
			}
			if (myMarker != null) {
				if (markersMap.containsKey(myMarker)) {

					markersMap.remove(myMarker);

				}

				MarkerBean bean = new MarkerBean(0, markerBean.end, fn,
						markerBean.from, markerBean.range, markerBean.latlng,
						addr, markerBean.battery, 0);

				markersMap.put(myMarker, bean);

				myMarker.showInfoWindow();
			}
		}
	}

	private long firstTime = 0;

	// Back twice within 2 s closes all tracked activities; the first press only toasts and is
	// consumed. Presses at 10.0 s and 11.5 s quit; at 10.0 s and 12.5 s the second toasts again.
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		switch (keyCode) {
		case KeyEvent.KEYCODE_BACK:
			long secondTime = System.currentTimeMillis();
			if (secondTime - firstTime > 2000) {
				ToastUtil.show(this, getString(R.string.press_again_to_quit_app));
				firstTime = secondTime;// 更新firstTime
				return true;
			} else {
				// 两次按键小于2秒时，退出应用
				DemoApplication.getInstance().finishActivities();
			}
		}
		return super.onKeyDown(keyCode, event);
	}

	// Three actions share this receiver: the SMS send result, stopping playback, and otherwise
	// pushed locations queued in DemoApplication.locBeans.
	BroadcastReceiver ReflashUI = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

			if (action.equals("action_msm_send")) {

				// The result code reports whether the SMS went out. Only this screen's tag with
				// msg 'location' gets a success toast; any failure clears all state and the
				// animation of the current command.
				switch (getResultCode()) {
				case Activity.RESULT_OK:
					Bundle bundle = intent.getExtras();
					String tag = bundle.getString("tag");
					if (SMS_TAG.equals(tag)) {
						String msg = bundle.getString("msg");
						if (msg.equals("location")) {
							ToastUtil.show(ConstantlymonitorActivity.this,
									getString(R.string.cmd_sent_success));
						}
					}
					break;
				default:
					handler.removeCallbacksAndMessages(null);
					isstart = false;
					isEmergency = false;
					if (cmd_type == CMD_TYPE.NORMAL_LOC) {
						animation_stop_NL();
					} else if (cmd_type == CMD_TYPE.EMERGENCY_LOC) {
						animation_stop_UL();
					} else if (cmd_type == CMD_TYPE.RECORD) {
						animation_stop_NR();
						isRecord = false;
					}

					ToastUtil.show(ConstantlymonitorActivity.this, "短信指令发送失败");
					break;
				}

			} else if (action.equals("refresh_or_stop_record")) {

				stopRecord(false);

			} else {
				// Each queued bean of the current device goes through getAddress without
				// geocoding; beans of other devices become hidden markers appended to their
				// device's lists. The queue is cleared afterwards so no bean is placed twice.
				NotificationManager notiManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
				notiManager.cancelAll();

				int size = DemoApplication.getInstance().locBeans.size();
				LatLng latlng_p;
				for (int i = 0; i < size; i++) {

					LocBean locBean = DemoApplication.getInstance().locBeans
							.get(i);
					latlng_p = new LatLng(locBean.latitude, locBean.longitude);
					MarkerBean markerBean = new MarkerBean(0,
							locBean.timestamp, "", locBean.from, locBean.range,
							latlng_p, locBean.address, Integer
									.parseInt(locBean.battery), 0);
					String child_deviceid = locBean.deviceid;
					if (DemoApplication.getInstance().deviceId
							.equals(child_deviceid)) {

						getAddress(child_deviceid, markerBean, false);
					} else {

						Marker dismissMarkersToMap = addDismissMarkersToMap(markerBean);
						ArrayList<LatLng> latlnglist = locMap
								.get(child_deviceid);
						if (latlnglist != null) {

							latlnglist.add(latlng_p);
						} else {
							latlnglist = new ArrayList<LatLng>();
							latlnglist.add(latlng_p);
							locMap.put(child_deviceid, latlnglist);
						}

						ArrayList<Marker> markerList = markerMap
								.get(child_deviceid);
						if (markerList != null) {
							markerList.add(dismissMarkersToMap);
						} else {
							markerList = new ArrayList<Marker>();
							markerList.add(dismissMarkersToMap);
							markerMap.put(child_deviceid, markerList);
						}

					}

				}
				DemoApplication.getInstance().locBeans.clear();
				if (myMarker != null) {
					myMarker.showInfoWindow();
				}

				// A 'bean' extra adds one more hidden marker, but only while fn holds a name
				// longer than 3 characters. If it belongs to the current device the marker is
				// shown and becomes myMarker.
				LocBean bean = (LocBean) intent.getSerializableExtra("bean");
				if (bean != null) {
					String p_deviced = bean.deviceid;

					if (fn == null || "".equals(fn) || "[]".equals(fn)
							|| !(fn.length() > 3)) {
					} else {
						if (bean != null && p_deviced != null) {
							latlng_p = new LatLng(bean.latitude, bean.longitude);
							MarkerBean markerBean = new MarkerBean(
									0,
									bean.timestamp,
									"",
									bean.from,
									bean.range,
									latlng_p,
									bean.address,
									Integer.parseInt(bean.battery),
									0);
							Marker fnMarkersToMap = addDismissMarkersToMap(markerBean);

							ArrayList<LatLng> latlnglist = locMap.get(p_deviced);
							if (latlnglist != null) {

								latlnglist.add(latlng_p);
							} else {
								latlnglist = new ArrayList<LatLng>();
								latlnglist.add(latlng_p);
								locMap.put(p_deviced, latlnglist);
							}

							ArrayList<Marker> markerList = markerMap
									.get(p_deviced);
							if (markerList != null) {

								markerList.add(fnMarkersToMap);
							} else {
								markerList = new ArrayList<Marker>();
								markerList.add(fnMarkersToMap);
								markerMap.put(p_deviced, markerList);
							}

							if (DemoApplication.getInstance().deviceId
									.equals(p_deviced)) {

								if (markerMap.containsKey(p_deviced)) {

									fnMarkersToMap.setVisible(true);
									fnMarkersToMap.showInfoWindow();
									myMarker = fnMarkersToMap;
								}
							}
						}
					}
				}
			}
		}

	};

	// Uses a custom location icon with a transparent accuracy circle; enabling the layer makes the
	// map call activate.
	private void initLocation() {

		setInitLoc();
		MyLocationStyle myLocationStyle = new MyLocationStyle();// 初始化定位蓝点样式类
		myLocationStyle.myLocationIcon(BitmapDescriptorFactory
				.fromResource(R.drawable.icon_safe_zone));
		myLocationStyle.radiusFillColor(Color.parseColor("#00ffffff"));
		myLocationStyle.strokeColor(Color.parseColor("#00ffffff"));
		aMap.setMyLocationStyle(myLocationStyle);
		aMap.setLocationSource(this);// 设置定位监听
		aMap.setMyLocationEnabled(true);// 可触发定位并显示当前位置

	}

	private LocationSource.OnLocationChangedListener mListener;
	private LocationManagerProxy mAMapLocationManager;

	/**
	 * 激活定位
	 */
	@Override
	public void activate(LocationSource.OnLocationChangedListener listener) {
		// Requests network ('lbs') updates every 5 s or 10 m; onLocationChanged ends them after
		// the first fix.
		mListener = listener;
		if (mAMapLocationManager == null) {
			mAMapLocationManager = LocationManagerProxy.getInstance(this);
			/*
			 * 第一个参数是定位provider，第二个参数是时间间隔（毫秒），第三个参数距离间隔单位是米，第四个参数是定位监听者
			 */
			mAMapLocationManager.requestLocationUpdates(
					"lbs", 5000, 10, this);
		}
	}

	/**
	 * 停止定位
	 */
	@Override
	public void deactivate() {
		// Called from onPause and after the first fix; it is safe to repeat because the manager is
		// nulled.
		mListener = null;
		if (mAMapLocationManager != null) {
			mAMapLocationManager.removeUpdates(this);
			mAMapLocationManager.destory();
		}
		mAMapLocationManager = null;
	}

	@Override
	public void onLocationChanged(Location arg0) {
	}

	@Override
	public void onProviderDisabled(String arg0) {
	}

	@Override
	public void onProviderEnabled(String arg0) {
	}

	@Override
	public void onStatusChanged(String arg0, int arg1, Bundle arg2) {
	}

	/**
	 * 定位成功后回调函数
	 */
	@Override
	public void onLocationChanged(AMapLocation aLocation) {
		// The phone's position is passed to the map only before any device location has arrived;
		// updates stop after one fix either way.
		if (mListener != null) {
			if (!locGetSuccess) {
				mListener.onLocationChanged(aLocation);
			}
			deactivate();
		}
	}

	// Switching is blocked while a command runs. SIM order: profile tel, then tid, then the list
	// entry. The new id is made current and saved, and a location and head image are requested.
	@Override
	public void onItemClick(AdapterView<?> arg0, View arg1, int position,
			long arg3) {
		if (isstart) {
			ToastUtil.show(getBaseContext(), "设备正在执行, 无法切换设备");
		} else {

			Device device = listDev.get(position);
			String currentPid = device.getDevice_id();
			String simCode = "";
			ProfileBean profile = DemoApplication.getInstance().getProfile(
					currentPid);
			if (profile != null) {
				simCode = profile.getTel();
				Log.wtf("simCode from tel - " + currentPid, "simCode:" + simCode);
				if ("".equals(simCode) || simCode == null) {
					simCode = profile.getTid();
					Log.wtf("simCode from tid - " + currentPid, "simCode:"
							+ simCode);
				}
			}
			if ("".equals(simCode) || simCode == null) {
				simCode = listDev.get(position).getSimCode();
			}
			Log.wtf("simCode from dev - " + currentPid, "simCode:" + simCode);

			judgeShowCallIcon("item-press", currentPid, simCode);
			DemoApplication.getInstance().deviceId = currentPid;
			DemoApplication.simCode = simCode;
			HttpUtils.newInstance(getBaseContext()).getGPSLoc(
					currentPid,false);
			switchIdSimCode(currentPid, simCode);
			switchImage(position, currentPid);
			setCurrentKidName(listDev.get(position));
			mPopup.dismiss();
		}
	}

	private void switchIdSimCode(String deviceid, String simCode) {
		String username = FilePreferenceStoreUtil.getInstance(getBaseContext())
				.getUsername();
		FilePreferenceStoreUtil.getInstance(getBaseContext())
				.storeCurrentDeviceId(username, deviceid);
		FilePreferenceStoreUtil.getInstance(getBaseContext())
				.StoreDeviceSimCode(deviceid, simCode);
	}

	// The cached image is used when headImgDownloadFlag marks this id true; otherwise it is
	// downloaded with the device's receipt.
	private void switchImage(int position, String deviceid) {
		HashMap<String, Boolean> dowloadFlag = DemoApplication.getInstance().headImgDownloadFlag;
		downloadImageRunnable = new DownloadImageRunnable(getBaseContext(),
				handler, deviceid);
		if (dowloadFlag.containsKey(deviceid) && dowloadFlag.get(deviceid)) {
			downloadImageRunnable.setLocalData(true);
		}
		downloadImageRunnable.setReceipt(listDev.get(position).getReceipt());
		EventHandlingPoolUtils.newInstance().execute(downloadImageRunnable);
	}

	@Override
	public void onDismiss() {
		mShowing = false;
	}

	/************************************** 录制声音动画 ********************************************/
	private ImageView image_record;
	private AnimationDrawable ani_record;

	// The drawable is an AnimationDrawable held at frame 0 until a record starts.
	private void initanimation_NR() {
		image_record = (ImageView) findViewById(R.id.image_record);
		image_record.setImageResource(R.drawable.progressbar_);
		ani_record = (AnimationDrawable) image_record.getDrawable();
		ani_record.stop();
		ani_record.selectDrawable(0);

	}

	// A running animation restarts from frame 0. Like the other play helpers it stores 'shielding'
	// as true.
	private void animation_play_NR() {
		if (ani_record != null && ani_record.isRunning()) {
			ani_record.stop();
			ani_record.selectDrawable(0);
			ani_record.start();
		} else {
			ani_record.start();
		}
		sendShieldingEditCode();

	}

	// 'shielding' is restored only after the download result sets finishRecord, so an ack of the
	// record command leaves it set while the file is awaited.
	private void animation_stop_NR() {
		if (ani_record != null && ani_record.isRunning()) {
			ani_record.stop();
			ani_record.selectDrawable(0);
		} else {
			ani_record.selectDrawable(0);
		}

		if (finishRecord) {
			sendRestoreEditCode();
			finishRecord = false;
		}
	}

	private void initAnimatin_NL() {
		nl_progressbar = findViewById(R.id.progressBar1);
		image_location = (ImageView) findViewById(R.id.image_location);
	}

	private void animation_play_NL() {
		image_location.setVisibility(View.GONE);
		nl_progressbar.setVisibility(View.VISIBLE);
		sendShieldingEditCode();
	}

	// Posts to the UI thread because the HTTP callback and timeout both call it.
	private void animation_stop_NL() {
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				image_location.setVisibility(View.VISIBLE);
				nl_progressbar.setVisibility(View.GONE);
				sendRestoreEditCode();
			}
		});

	}

	private void initAnimatin_UL() {
		pB3 = findViewById(R.id.progressBar3);
		image_fastlocation = (ImageView) findViewById(R.id.image_fastlocation);
	}

	private void animation_play_UL() {
		image_fastlocation.setVisibility(View.GONE);
		pB3.setVisibility(View.VISIBLE);
		sendShieldingEditCode();
	}

	private void animation_stop_UL() {
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				image_fastlocation.setVisibility(View.VISIBLE);
				pB3.setVisibility(View.GONE);
				sendRestoreEditCode();
			}
		});
	}

	// Stores 'shielding' as true while a command's progress animation runs; the matching stop
	// helpers write false.
	private void sendShieldingEditCode() {
		SharedPreferences sharedPreferences = new SharedConfig(this).GetConfig();
		Editor edit = sharedPreferences.edit();
		edit.putBoolean("shielding", true);
		edit.commit();
	}

	private void sendRestoreEditCode() {
		SharedPreferences sharedPreferences = new SharedConfig(this).GetConfig();
		Editor edit = sharedPreferences.edit();
		edit.putBoolean("shielding", false);
		edit.commit();
	}

	// Data behind one marker's info window. start is 0 in every construction here; end is the fix
	// time in seconds; fn 'no' or empty means no recording; isPlay 0 none, 1 ready, 2 played.
	class MarkerBean {
		private long start;
		private long end;
		private String fn;
		private LatLng latlng;
		private String adress;
		private int from, range;
		private int battery;
		private int isPlay;

		public MarkerBean(long start, long end, String fn, int from,
				int range, LatLng latlng, String adress, int battery, int isPlay) {

			this.start = start;
			this.end = end;
			this.fn = fn;
			this.latlng = latlng;
			this.adress = adress;
			this.range = range;
			this.from = from;
			this.battery = battery;
			this.isPlay = isPlay;

		}

		@Override
		public String toString() {
			return "MarkerBean [from=" + from + ", range=" + range
					+ ", battery=" + battery + ", latlng=" + latlng
					+ ", adress=" + adress + ", start=" + start + ", end="
					+ end + ", fn=" + fn + ", isPlay=" + isPlay + "]";
		}
	}

	// Marker whose info window is current; set by getAddress, by marker clicks and by the
	// pushed-bean path.
	private Marker myMarker = null;

	// Caps the radius at 500 m and adds the new circle before removing the old one, then zooms by
	// range.
	private void addCircle(int range, LatLng center) {

		if (range > 500) {
			range = 500;
		}

		Circle addCircle = aMap
				.addCircle(new CircleOptions().center(center).radius(range)
						.strokeColor(0xffd3ecd4).fillColor(0x3366aaee)
						.strokeWidth(1));

		if (myCircle != null) {
			myCircle.remove();
		}
		movecamera(range, center);
		myCircle = addCircle;

	}

	// Zoom is 18 below 200, 17 for 200 to 299, 16 for 300 to 500. addCircle's cap keeps larger
	// values from reaching here.
	private void movecamera(int range, LatLng center) {
		int zoom = 18;
		if (range < 50) {
			zoom = 18;
		} else if (range >= 50 && range < 100) {
			zoom = 18;
		} else if (range >= 100 && range < 200) {
			zoom = 18;
		} else if (range >= 200 && range < 300) {
			zoom = 17;
		} else if (range >= 300 && range <= 500) {
			zoom = 16;
		}

		aMap.animateCamera(CameraUpdateFactory.newLatLngZoom(center, zoom));

	}

	/*
	 * 绘制线路
	 */
	private void drawLine() {
		// Needs at least three points; each call adds a polyline of the whole track over earlier
		// ones and zooms to the last point. Example: the third distinct point draws the first
		// line.
		if (shareOfLine && latLngs.size() > 2) {
			if (lineList == null) {
				lineList = new ArrayList<Polyline>();
			}

			CameraUpdate changeLatLng = CameraUpdateFactory.newLatLngZoom(
					latLngs.get(latLngs.size() - 1), 18);
			aMap.animateCamera(changeLatLng);
			this.addPolyline = aMap
					.addPolyline((new PolylineOptions())
							.visible(true)
							.geodesic(true)
							.addAll(latLngs)
							.color(getWalkColor())
							.width(getBuslineWidth()));
			lineList.add(addPolyline);
		}

	}

	/**
	 * 线段宽度
	 */
	protected float getBuslineWidth() {
		return 10f;
	}

	/**
	 * 线段颜色
	 */

	protected int getWalkColor() {
		return Color.parseColor("#6db74d");
	}

	// 是否画线路
	private boolean getShareOfLine() {

		// The key is the user id plus 'line' in the 'drawline' file, with a default of true.
		SharedPreferences shared = new SharedConfig(this)
				.GetConfig(); 
		String username = shared.getString("UserI", null);

		SharedPreferences sharedPreferences = getSharedPreferences(
				"drawline", Activity.MODE_PRIVATE);
		return sharedPreferences.getBoolean(username + "line", true);

	}

	// Fetches a token in the background, then on the UI thread sends 'type:type:tk_sn' to the
	// watch SIM with the tag and msg that ReflashUI checks. tk_sn is read as hex: 'ff' gives
	// server_token 255.
	class SendSmsTask extends AsyncTask<String, Void, CSSResult<Integer, String>> {

		public static final String NORMAL_LOC = "normal_loc";
		public static final String RECORD = "record";
		public static final String URGENT_LOC = "urgent_loc";
		private String dev;
		private String locationType;

		public SendSmsTask(String dev, String type) {
			super();
			this.dev = dev;
			this.locationType = type;
		}

		@Override
		protected CSSResult<Integer, String> doInBackground(String... params) {
			return HttpUtils.newInstance(ConstantlymonitorActivity.this).getSmsTk(dev, true);
		}

		@Override
		protected void onPostExecute(CSSResult<Integer, String> result) {
			if(result!= null){
				Log.e("result.getStatus()", ""+String.valueOf(result.getStatus()));
				switch (result.getStatus()) {
				case 200:
					
					String tk_sn;
					try {
						tk_sn = (new JSONObject(result.getResp())).getString("tk_sn");
						server_token = Long.parseLong(tk_sn,16);
						String simCode = DemoApplication.getInstance().simCode;
						String token = locationType+":"+locationType+":"+tk_sn;
						Log.wtf("****" + server_token + "*********" + simCode, ""+ tk_sn);
						
						Bundle bundle = new Bundle();
						bundle.putString("tag", SMS_TAG);
						bundle.putString("msg", "location");
						PidJudgeUtils.sendMsmToWatch(ConstantlymonitorActivity.this,
								simCode, token, bundle);
					} catch (JSONException e) {
						e.printStackTrace();
					}
					
					break;

				// A failed token fetch ends the location or emergency state; the timers posted by
				// the dialog remain.
				default:
					if (locationType.equals(NORMAL_LOC)) {
						stopGetGpsAgain = true;
					} else if (locationType.equals(URGENT_LOC)) {
						isEmergency = false;
					}
					ToastUtil.show(ConstantlymonitorActivity.this, "发送失败");
					break;
				}
				super.onPostExecute(result);
			}
		}
	}

	/************************************ Handler + Timer ********************************************/

	private Handler mHandler = new Handler();
	private boolean startTimer = true;

	// Fetches now and then every 11 minutes (660,000 ms) while startTimer stays true; earlier
	// posts are removed first so only one chain runs.
	private void initTimerToGetGps() {
		mHandler.removeCallbacksAndMessages(null);
		mHandler.post(new Runnable() {
			@Override
			public void run() {

				Log.e("initTimerToGetGps  ", "timer get gps ");
				if (!DemoApplication.getInstance().deviceId.equals("")) {
					HttpUtils.newInstance(getBaseContext()).getGPSLoc(
							DemoApplication.getInstance().deviceId,false);
				}
				if (startTimer) {
					mHandler.postDelayed(this, 1000 * 60 * 11);
				}
			}
		});

	}

	private void cancelTimer() {
		Log.e("", " stop timer ");
		startTimer = false;
		mHandler.removeCallbacksAndMessages(null);
	}

	/***********************************
	 * SharedPreferences 中存取最后位置
	 **********************************************/

	private LatLng getFirstLoc() {
		// Reads the 'lat,lng' that setFirstLoc saved for this user; with nothing stored, or no
		// comma, a fixed default point is used.
		SharedPreferences shared = new SharedConfig(this).GetConfig();
		String username = shared.getString("UserI", null);
		SharedPreferences sharedPreferences = getSharedPreferences(username
				+ "firstLoc", Activity.MODE_PRIVATE);
		String lng_str = sharedPreferences.getString("loc",
				"39.90403, 116.407525");
		String[] split = lng_str.split(",");
		LatLng latLng;
		// 北京
		if (split != null && split.length > 1) {
			double latitude = Double.parseDouble(split[0]);
			double longitude = Double.parseDouble(split[1]);
			latLng = new LatLng(latitude, longitude);
		} else {
			latLng = new LatLng(39.90403, 116.407525);
		}
		return latLng;

	}

	private void setInitLoc() {

		CameraUpdate changeLatLng = CameraUpdateFactory.newLatLngZoom(
				getFirstLoc(), 14);

		aMap.animateCamera(changeLatLng);
	}

	// Saves only when a track exists, in the 'lat,lng' form getFirstLoc splits.
	private void setFirstLoc() {
		SharedPreferences shared = new SharedConfig(this).GetConfig();
		String username = shared.getString("UserI", null);
		SharedPreferences sharedPreferences = getSharedPreferences(username
				+ "firstLoc", Activity.MODE_PRIVATE);
		Editor edit = sharedPreferences.edit();
		if (latLngs != null && latLngs.size() >= 1) {
			String lng_str = latLngs.get(latLngs.size() - 1).latitude + ","
					+ latLngs.get(latLngs.size() - 1).longitude;
			edit.putString("loc", lng_str);
			edit.commit();
		}
	}

	protected boolean stopGetGpsAgain = false;
	protected boolean loop = true;
	private ImageView image_location;
	private ImageView image_fastlocation;
	private View pB3;
	private View nl_progressbar;
	private ImageButton ibCall;
	protected AlertDialog_No_device alertDialog_No_device;
	// Fetches once and posts itself 20 s later only while stopGetGpsAgain is false, setting it
	// true; the second run therefore fetches without posting again.
	private Runnable getLocRunnable = new Runnable() {

		@Override
		public void run() {

			HttpUtils.newInstance(getBaseContext()).getGPSLoc(
					DemoApplication.getInstance().deviceId,false);
			if (!stopGetGpsAgain) {
				handler.postDelayed(getLocRunnable, 20000);
				stopGetGpsAgain = true;
			}
		}
	};
	private Runnable locTimeoutRunnable = new Runnable() {

		@Override
		public void run() {

			animation_stop_NL();
			isstart = false;
			ToastUtil.show(ConstantlymonitorActivity.this,
					getString(R.string.getinfo_fail));
		}
	};
	private int countEmergentcy = 0;
	private Runnable getEmergency = new Runnable() {

		@Override
		public void run() {
			// The counter counts every run, and the runnable re-posts while the count is under
			// three. Each emergency starts it at 0 and therefore polls at 21, 42 and 63 s after
			// the press.
			countEmergentcy++;
			HttpUtils.newInstance(getBaseContext()).getGPSLoc(
					DemoApplication.getInstance().deviceId,false);
			if (countEmergentcy < 3) {
				handler.postDelayed(this, 21000);
			}
		}
	};
	// Runs on handler, on the main thread, so it changes views directly.
	private Runnable stopEmergentcyAnimation = new Runnable() {

		@Override
		public void run() {
			isEmergency = false;
			isstart = false;
			image_fastlocation.setVisibility(View.VISIBLE);
			pB3.setVisibility(View.GONE);
			sendRestoreEditCode();
		}
	};
	private String str_record;
	protected String audioReceipt;
	// Polls run every 10 s up to 11 in all, from 40 s to 140 s after the press; the 11th resets
	// the counter to 0.
	private int audioPollCount = 0;
	private Runnable getAudioRunnable = new Runnable() {

		@Override
		public void run() {

			HttpUtils.newInstance(getBaseContext()).getAudioResource(
					DemoApplication.getInstance().deviceId,
					server_token + "",false);
			audioPollCount++;
			if (audioPollCount < 11) {
				handler.postDelayed(this, 10000);
			} else {
				audioPollCount = 0;
			}
		}
	};
	private boolean locGetSuccess;
	private String fn;
	// JSON field names read by parsLocation.
	private String time_str = "timestamp";
	private String jingdu_str = "longitude";
	private String weidu_str = "latitude";
	private String signal_str = "from";
	private String range_str = "range";
	private String bat = "battery";
	private static final String SMS_TAG = "constantly";

	// Main-thread handler shared by download runnables and command timers;
	// removeCallbacksAndMessages(null) on it cancels all of them at once.
	Handler handler = new Handler() {

		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			switch (msg.what) {
			// Handles the recording download result, with 60 and 8 treated alike. arg1 == 1 means
			// the file arrived. The info window's views and playBean are set only once an info
			// window was shown, so they are updated only then.
			case 60:
			case 8:
				isRecord = false;
				if (msg.arg1 == 1) {
					if (playBean != null) {
						playBean.fn = fn;
					}
					// fn is reset to 'no' once copied into playBean, so the pushed-bean path in
					// ReflashUI stops adding markers.
					fn = "no";

					audioPollCount = 0;
					str_record = getString(R.string.rec_success);
					isstart = false;
					handler.removeCallbacks(getAudioRunnable);
				} else {
					if (audioPollCount >= 10) {
						isstart = false;
						audioPollCount = 0;
						handler.removeCallbacks(getAudioRunnable);
					}
					str_record = getString(R.string.rec_fail);
					Intent intent = new Intent();
					intent.setAction(STOP_RECORD_PROGRESS);
					sendBroadcast(intent);
				}

				// finishRecord lets animation_stop_NR restore 'shielding'.
				finishRecord = true;
				animation_stop_NR();
				if (playBean != null) {
					img_battery.setImageResource(R.drawable.img_audio_ready);
					playBean.isPlay = 1;
					info_b.setText("" + str_record);
					play_record.setClickable(true);
					if (PublicMember.issos) {
						info_s_c.setText(R.string.sos_loc);
						s_f.setImageResource(R.drawable.sos);
					}

					play_record.setOnClickListener(playRecord);
				}
				// Hiding and reshowing makes getInfoContents rebuild the window with the new
				// state.
				if (myMarker != null) {
					myMarker.hideInfoWindow();
					myMarker.showInfoWindow();
				}
				break;
			// Device details: a dataLocal result replaces the matching entry and returns early.
			// New results, and local ones with no match, are appended, named in DemoApplication
			// and may start the head image download.
			case 5:
				boolean dataLocal = msg.getData().getBoolean("dataLocal");
				if (mProgressDialog != null) {
					mProgressDialog.dismiss();
				}

				Device device = (Device) msg.obj;
				Log.e("ConstantlymonitorActivity", device.toString() + "");
				if (dataLocal) {
					setCurrentKidName(device);
					
					String currentPid = device.getDevice_id();
					String simCode = "";
					ProfileBean profile = DemoApplication.getInstance().getProfile(currentPid);
				    if (profile != null) {
				    	simCode = profile.getTel();
				    	Log.wtf("simCode from tel - "+ currentPid, "simCode:"+simCode);
						if ("".equals(simCode) || simCode == null) {
							simCode = profile.getTid();
							Log.wtf("simCode from tid - "+ currentPid, "simCode:"+simCode);
						}
					}
				    
					if ("".equals(simCode) || simCode == null) {
						simCode = device.getSimCode();
						Log.wtf("simCode from dev - "+ currentPid, "simCode:"+simCode);
					}
					
					DemoApplication.simCode = simCode;
					FilePreferenceStoreUtil.getInstance(getBaseContext()).StoreDeviceSimCode(currentPid, simCode);
					judgeShowCallIcon("handler-download", currentPid, simCode);
					for (int i = 0; i < listDev.size(); i++) {
						
						if (listDev.get(i).getDevice_id()
								.equals(device.getDevice_id())) {
							listDev.remove(i);
							listDev.add(i, device);
							adapterKidsSpinner.setData(listDev);
							adapterKidsSpinner
									.notifyDataSetChanged();
							return;
						}
					}
				} 
				listDev.add(device);
				DemoApplication.getInstance().setNameOfkid(
						device.getDevice_id(), device.getNameOfKid());
				adapterKidsSpinner.setData(listDev);
				adapterKidsSpinner.notifyDataSetChanged();
				
				downloadImage(device);

				break;
			// Head image: the copy is shown and saved, and the first image with a device chosen
			// starts the 11-minute GPS timer.
			case 6:
				Bundle data = msg.getData();
				Bitmap bitmap = data.getParcelable("image");
				if (bitmap != null) {
					final Bitmap roundedCornerBitmap = bitmap.copy(bitmap.getConfig(), false);

					setImage(roundedCornerBitmap);
					EventHandlingPoolUtils.newInstance().saveBitmap(
							roundedCornerBitmap);

					handler.postDelayed(new Runnable() {
						@Override
						public void run() {
							// The downloaded bitmap is recycled 300 ms later; the title bar shows
							// its copy. The isRecycled check keeps it from being recycled twice.
							if (!bitmap.isRecycled()) {
								bitmap.recycle();
							}
						}
					}, 300);
				} else {

					setImage(bitmap);
				}

				if (getGps) {
					if (!DemoApplication.getInstance().deviceId.equals("")) {
						initTimerToGetGps();
						getGps = false;
					}
				}
				break;
			}
		}
	};

	// Bean of the last opened info window, set in setInfoFromMarker; the download result and the
	// play button write to it.
	private MarkerBean playBean;
	// A tap during playback stops it. Otherwise the bean is marked played, a toast is shown when
	// the file is missing, and recordPath plus fn is played with the animation.
	OnClickListener playRecord = new OnClickListener() {

		@Override
		public void onClick(View arg0) {
			if (!isstart && !isEmergency) {
				playBean.isPlay = 2;
				img_battery.setImageResource(R.drawable.anim_play);
				if (animationDrawable != null && mediaplayer != null) {
					animationDrawable.stop();
					animationDrawable.selectDrawable(2);
					animationDrawable = null;
					if (mediaplayer.isPlaying()) {
						mediaplayer.stop();
					}
				} else {
					animationDrawable = (AnimationDrawable) img_battery
							.getDrawable();
					PublicMember.issos = false;
					String str_fn = null;

					if (playBean != null) {
						str_fn = playBean.fn;
					}
					if (str_fn != null && !"".equals(str_fn)
							&& !"no".equals(str_fn) == true) {
						if (!"".equals(ConstantParams.recordPath)
								&& ConstantParams.recordPath != null) {
							File file = new File(ConstantParams.recordPath + str_fn);

							if (!file.exists()) {
								getString(R.string.wait_please);
								String toast_str;
								if (getString(R.string.rec_success).equals(
										str_record)) {
									toast_str = getString(R.string.downloading);
								} else {
									toast_str = str_record;
								}
								ToastUtil.show(
										ConstantlymonitorActivity.this,
										toast_str);
							}
						} else {
							ToastUtil.show(ConstantlymonitorActivity.this,
									getString(R.string.download_rec));
						}
					} else {
						if ("".equals(ConstantParams.recordPath)
								|| ConstantParams.recordPath == null) {
							ToastUtil.show(ConstantlymonitorActivity.this,
									getString(R.string.rec_cmd_fail));
						}
					}
					animationDrawable.start();
					MessageWindow.stopRecordAnim();

					AudioUtils.newIntance().playAudio(getBaseContext(),ConstantParams.recordPath + str_fn);
					mediaplayer = AudioUtils.mediaplayer();

					mediaplayer
							.setOnCompletionListener(new OnCompletionListener() {

								@Override
								public void onCompletion(MediaPlayer arg0) {
									animationDrawable.stop();
									animationDrawable.selectDrawable(2);
									mediaplayer = null;
								}
							});
				}
			} else {
				ToastUtil.show(getBaseContext(),
						getString(R.string.cmd_excuting));
			}
		}
	};
	protected boolean finishRecord;

	// True from a record command until its download result; it switches the info window to the
	// recording layout.
	private  boolean isRecord=false ;
	//监听 录音 紧急定位 定位
	
	
	private void showNotifyDialog(final int typePhone,
			final String locationType) {
		// The SMS confirm queues SendSmsTask and starts the same timers as the HTTP path in
		// onClick; the call option only dials.
		AlertDialog_Message adMsg = new AlertDialog_Message(this);
		adMsg.setTitle("提示");
		switch (typePhone) {
		case TYPE_SEND_SMS:
			adMsg.setMessage("知步侠将调用手机短信功能发送指令，确定发送吗？");
			adMsg.setPositiveButton("确定", new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					 
					new SendSmsTask(DemoApplication.deviceId, locationType).execute();

					if (locationType.equals(SendSmsTask.NORMAL_LOC)) {
						stopGetGpsAgain = false;
						animation_play_NL();
						handler.postDelayed(getLocRunnable, 25000);
						handler.postDelayed(locTimeoutRunnable, 60000);
					}else if(locationType.equals(SendSmsTask.URGENT_LOC)){
						 
						animation_play_UL();
						isEmergency = true;
						countEmergentcy = 0;
						handler.postDelayed(getEmergency, 21000);
						handler.postDelayed(stopEmergentcyAnimation, 63000);
					
					}else if(locationType.equals(SendSmsTask.RECORD)){
						 
						animation_play_NR();
						isRecord = true;
						str_record = getString(R.string.recording);
						handler.postDelayed(getLocRunnable, 30000);
						handler.postDelayed(getAudioRunnable, 40000);
					}
					isstart = true;
					adMsg.dismiss();
				}
			});
			break;
		case TYPE_CALL_PHONE:
			adMsg.setMessage("知步侠将通过打电话来进行远程监听，确定打电话吗？");
			adMsg.setPositiveButton("确定", new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					callToWatch(DemoApplication.simCode);
					adMsg.dismiss();
				}
			});
			break;
		}

		adMsg.setNegativeButton("取消", new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				adMsg.dismiss();
			}
		});

	}
	
	private void showNotifyCallDialog() {
		
		AlertDialog_Message adMsg = new AlertDialog_Message(this);
		adMsg.setTitle("提示");
		adMsg.setMessage("知步侠将通过调用手机电话功能给手表拨打电话，确定拨打吗？");
		
		adMsg.setPositiveButton("拨打", new View.OnClickListener() {
					
			@Override
			public void onClick(View v) {
				callToWatch(DemoApplication.simCode);
				adMsg.dismiss();
					}
		});
		
		adMsg.setNegativeButton("取消", new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				adMsg.dismiss();
			}
		});
		
	}

	// On 200, stores the members of pid and saves this account's relation to that device.
	@Override
	public void getMember(int code, String pid, String currentAccount, HashMap<String, MemberBean> map) {

		if (code == 200) {
			DemoApplication.getInstance().addReLationMap(pid, map);
			String relation = map.get(currentAccount).getRelation();
			FilePreferenceStoreUtil.getInstance(getBaseContext()).storeUserNDevRelation(currentAccount, pid, relation);
		}

	}
	
	// The call button shows only for ids that are neither isPT33 nor isAnHuiTel and whose SIM
	// number has exactly 11 characters: 11 shows it, 12 hides it. 'from' only labels the log.
	private void judgeShowCallIcon(String from, String currPid,
			String currSimCode) {
		if (PidJudgeUtils.isPT33(currPid) || PidJudgeUtils.isAnHuiTel(currPid)) { // 第一步 过滤pt33
			ibCall.setVisibility(View.GONE);
			Log.wtf("from:" + from + " pt33 or anhui", "View.GONE");
		} else {
			if (! "".equals(currSimCode)
					&& currSimCode != null ) { // 第二步 过滤simCode
				
				if (currSimCode.length() !=11) {
					ibCall.setVisibility(View.GONE);
					Log.wtf("from:" + from + "currSimCode length not 11", "View.GONE"); 
				}else{
					ibCall.setVisibility(View.VISIBLE);
					Log.wtf("from:" + from + " other", "View.VISIBLE");
				}
			} else {
				ibCall.setVisibility(View.GONE);
				Log.wtf("from:" + from + " other", "View.GONE");
			}
		}
		
	}
}
