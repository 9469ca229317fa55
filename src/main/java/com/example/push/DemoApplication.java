package com.example.push;

import android.app.Activity;
import android.app.Application;

import com.custom.util.FilePreferenceStoreUtil;
import com.custom.util.MemberBean;
import com.custom.util.PidJudgeUtils;
import com.custom.util.ProfileBean;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * The application: the current device, what the app learned about each device in this run, and
 * the screens to close on exit.
 */
public class DemoApplication extends Application {
	private static DemoApplication instance;

	/** The device the screens show; "" when none is chosen. */
	public static String deviceId = "";
	/** The SIM number of the current device. */
	public static String simCode;

	public final String appKey = "kidproject";
	public final String appSecret = "kidproject-secret";
	public boolean constantlymonitorAct;
	public ArrayList<Activity> activities = new ArrayList<Activity>();
	public HashMap<String, Boolean> headImgDownloadFlag = new HashMap<String, Boolean>();
	public HashMap<String, Boolean> infoDownloadFlag = new HashMap<String, Boolean>();
	/** Locations pushed for the watches, drained by the map screen on "com.constant". */
	public ArrayList<LocBean> locBeans = new ArrayList<LocBean>();

	private final HashMap<String, ProfileBean> profiles = new HashMap<String, ProfileBean>();
	private final HashMap<String, HashMap<String, MemberBean>> memberMaps = new HashMap<String, HashMap<String, MemberBean>>();
	private final HashMap<String, Integer> supports = new HashMap<String, Integer>();
	private final HashMap<String, String> kidNames = new HashMap<String, String>();

	public static DemoApplication getInstance() {
		return instance;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		instance = this;
		ImageLoader.getInstance().init(ImageLoaderConfiguration.createDefault(this));
		FilePreferenceStoreUtil store = FilePreferenceStoreUtil.getInstance(this);
		deviceId = store.getCurrentDeviceId(store.getUsername());
	}

	public void setProfile(ProfileBean profile) {
		profiles.put(profile.getPid(), profile);
	}

	public ProfileBean getProfile(String pid) {
		return profiles.get(pid);
	}

	public ProfileBean getCurrProfile() {
		return profiles.get(deviceId);
	}

	public void addReLationMap(String pid, HashMap<String, MemberBean> map) {
		memberMaps.put(pid, map);
	}

	/** The members of the current device, null until they were fetched. */
	public HashMap<String, MemberBean> getMemberMap() {
		return memberMaps.get(deviceId);
	}

	/**
	 * Sets the signed-in account's relation to the device in its member map; flag -1 keeps the
	 * member's flag.
	 */
	public void setRelation(String pid, String relation, int flag) {
		HashMap<String, MemberBean> map = memberMaps.get(pid);
		String account = FilePreferenceStoreUtil.getInstance(this).getUsername();
		if (map == null || !map.containsKey(account))
			return;
		MemberBean bean = map.get(account);
		bean.setRelation(relation);
		if (flag != -1)
			bean.setFlag(flag);
	}

	public void setDeviceSupport(String pid, int support) {
		supports.put(pid, support);
	}

	public int getDeviceSupport(String pid) {
		Integer support = supports.get(pid);
		return support != null ? support : PidJudgeUtils.getSupport(pid);
	}

	public void setNameOfkid(String pid, String name) {
		kidNames.put(pid, name);
	}

	public void finishActivities() {
		for (Activity activity : activities) {
			activity.finish();
		}
		activities.clear();
	}
}
