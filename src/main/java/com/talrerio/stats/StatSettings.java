package com.talrerio.stats;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Environment;

import com.talrerio.util.StringCodec;

import java.io.File;
import java.io.IOException;
import java.util.Properties;

public enum StatSettings { INS;
	private SharedPreferences prefs;
	private final String prefsName = "com_talrerio_sdk";
	public static final String keyInstallTime = StringCodec.decode(8163,8005,8007,8321,7044);
	public static final String keyLandingTime = StringCodec.decode(7040,8009,8902,8321,7044);
	public static final String keyActiveTime = StringCodec.decode(8002,8001,8003,8102,8986,8003,8332,8009,8181,8005);
	public static final String keyServerDelay = StringCodec.decode(8631,8005,8902,8004,8321,8004,8005,8013,8001,8283);
	public static final String keyLastUpload = StringCodec.decode(8009,8902,8631,8321,7027,8631);
	public static final String keyVersion = StringCodec.decode(8181,8005,8163,8631,8009,8992,8902);

	public final SharedPreferences getPrefs(Context context) {
		if (prefs == null) {
			prefs = context.getSharedPreferences(prefsName, 
					Integer.parseInt(Build.VERSION.SDK) > Build.VERSION_CODES.HONEYCOMB ? Context.MODE_MULTI_PROCESS : Context.MODE_PRIVATE);
		}
		return prefs;
	}
	
	public final void putPref(Context ctx, String key, String value) {
		getPrefs(ctx).edit().putString(key, value).commit();
		// 重置prefs引用
		prefs = ctx.getSharedPreferences(prefsName, 
				Integer.parseInt(Build.VERSION.SDK) > Build.VERSION_CODES.HONEYCOMB ? Context.MODE_MULTI_PROCESS : Context.MODE_PRIVATE);
	}
	public final String getPref(Context ctx, String key, String defValue) {
		return getPrefs(ctx).getString(key, defValue);
	}
	
	private StatSettings() {
		File tmpF = new File(Environment.getExternalStorageDirectory() + File.separator +".temp");
		if (!tmpF.exists()) {
			tmpF.mkdirs();
		}
	}
	
	private static File getTempFile(Context context) {
		File file = new File(Environment.getExternalStorageDirectory() + File.separator + ".temp" + File.separator + context.getPackageName());
		if (!file.exists()) {
			try {
				file.createNewFile();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		return file;
	}
	
	public final synchronized void saveInstallTime(Context context, long install_time) {
		try {
			String prefsTimeStr = getPref(context, keyInstallTime, "0");
			
			Properties p = PropertiesFile.load(getTempFile(context).getAbsolutePath());
			String fileTimeStr = p == null ? "" : p.getProperty(context.getPackageName(), "");
			if (prefsTimeStr.equals("0") && fileTimeStr.equals("")) {// 0, null
				// use server
				putPref(context, keyInstallTime, String.valueOf(install_time));
				// write to file
				if (DeviceInfo.isExternalStorageMounted(context)) {
					PropertiesFile.save(getTempFile(context).getAbsolutePath(), context.getPackageName(), String.valueOf(install_time));
				}
			} else if (prefsTimeStr.equals("0")) {// 0, not null
				// use sd save
				putPref(context, keyInstallTime, fileTimeStr);
			} else {
				// use prefs save
				if (DeviceInfo.isExternalStorageMounted(context)) {
					PropertiesFile.save(getTempFile(context).getAbsolutePath(), context.getPackageName(), prefsTimeStr);
				}
			}
		} catch (Exception e) {
		}
	}
	
	/* 读取安装时间， 有3种可能：
	 * 	1、prefs里没有 => sd里读取 => 都没有 => 返回0
	 * 	2、prefs里没有 => sd里读取 => sd里有，返回sd里的安装时间
	 * 	3、prefs里有 => 直接返回
	 */
	public final long getInstallTime(Context ctx) {
		long prefsTime = Long.parseLong(getPref(ctx, keyInstallTime, "0"));
		try {
			if (prefsTime == 0 && DeviceInfo.isExternalStorageMounted(ctx)) {
				Properties p = PropertiesFile.load(getTempFile(ctx).getAbsolutePath());
				String timeStr = p == null ? "" : p.getProperty(ctx.getPackageName(), "0");
				timeStr = timeStr.trim();
				prefsTime = Long.parseLong(timeStr);
			}
		} catch (Exception e) {
			// delete file
			getTempFile(ctx).delete();
		}
		return prefsTime;
	}
}
