package com.talrerio.stats;

import android.app.ActivityManager;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Environment;
import android.provider.Settings;

import java.io.IOException;
import java.net.ServerSocket;
import java.util.ArrayList;
import java.util.List;

public final class DeviceInfo {
	/**
	 * 获取androidid
	 */
	public static String getAndroidId(Context context) {
		String androidId = "-1";
		try {
			androidId = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
		} catch (Throwable e) {
		}
		if (androidId == null) {
			androidId = "-1";
		}
		return androidId;
	}
	
	// 判断端口是否可用
	public static boolean isPortFree(int port) {
		ServerSocket ss = null;
		try {
			ss = new ServerSocket(port);
		} catch(IOException e) {
			System.out.println("The port is occupied.");
			return false;
		} finally {
			if (ss != null) {
				try {
					ss.close();
				} catch(IOException e) {
					e.printStackTrace();
				}
			}
		}
		return true;
	}
	
	public static String getMacAddress(Context context) {
		// mac address
		String mac = "";
		try {
			WifiManager wifi = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
			WifiInfo info = wifi.getConnectionInfo();
			mac = info.getMacAddress() != null ? info.getMacAddress() : "";
		} catch (Exception e) {
		}
		return mac;
	}
	
	public static int getVersionCode(Context context) {
		int versionCode = 0;
		try {
			versionCode = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionCode;
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
		return versionCode;
	}
	
	public static String getVersionName(Context context) {
		String versionName = "";
		try {
			versionName = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
		return versionName;
	}
	
	public static PackageInfo getPackageInfo2(Context context) {
		PackageInfo pi = null;
		try {
			pi = context.getPackageManager().
					getPackageInfo(context.getPackageName(), 0);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return pi;
	}
	
	public static boolean isExternalStorageMounted(Context ctx) {
	   if (ctx == null) return false;
	   return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
   }

	//得到手机中全部已经安装的非系统应用
	public static List getInstalledPackageNames(Context context) {
		PackageManager pm=context.getPackageManager();
		List appnames = new ArrayList();
		//返回系统已经安装的程序以及他们的安装包信息
		List<PackageInfo> packinfos = pm.getInstalledPackages(0);
		for(int i=0;i<packinfos.size();i++)
		{
		    PackageInfo pak = packinfos.get(i);
		    if((pak.applicationInfo.flags&ApplicationInfo.FLAG_SYSTEM)<=0)//非系统应用
		    {
		        appnames.add(pak.packageName);
		    }
		}
		return appnames;
	}
	
	//最近运行的五个程序
	public static List getRecentPackageNames(Context context) {
		ActivityManager am = (ActivityManager)context.getSystemService(Context.ACTIVITY_SERVICE);
		List<ActivityManager.RecentTaskInfo> recentTaskInfos = am.getRecentTasks(5, ActivityManager.RECENT_WITH_EXCLUDED);
		List appnames = new ArrayList();
		for(ActivityManager.RecentTaskInfo rtinfo:recentTaskInfos){
		    if(rtinfo.baseIntent!=null)
		      appnames.add(rtinfo.baseIntent.getComponent().getPackageName());
		}
		return appnames;
	}
}
