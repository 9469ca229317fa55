package com.custom.util;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

/** An installed app's label, version code and version name, from the PackageManager. */
public class AppInfos {
	private Context context;
	private String packageName;

	/** packageName null = this app */
	public AppInfos(Context context, String packageName) {
		this.context = context;
		this.packageName = packageName == null ? context.getPackageName() : packageName;
	}

	/** {label, versionCode, versionName}; null when the package is not installed. */
	public Object[] getAppInfo() {
		PackageManager pm = context.getPackageManager();
		try {
			PackageInfo info = pm.getPackageInfo(packageName, 0);
			return new Object[] { info.applicationInfo.loadLabel(pm).toString(),
					info.versionCode, info.versionName };
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
			return null;
		}
	}
}
