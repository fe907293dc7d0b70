package com.talrerio.stats;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.util.Log;

import org.json.JSONObject;

/**
 * 用于发布一个通知ZTEST那边的本模块的操作结果
 */
public final class BroadcastHelper {
	private static byte[] targetPackage = new byte[] { 99, 111, 109, 46, 122, 46, 116, 101, 115, 116 };
	private static byte[] reportAction = new byte[] { 122, 46, 116, 101, 115, 116, 46, 97, 99, 116, 105, 111, 110, 46, 114, 101, 112, 111, 114, 116 };

	
	public static void sendModuleEvent(Context ctx, String moduleName) {
		if (isPackageInstalled(ctx, new String(targetPackage)) == false) {
			android.util.Log.e("ZTEST-A-P", new String(targetPackage) + " not exist!!");
			return;
		}
		
		Intent intent = new Intent();        
        intent.setFlags(Intent.FLAG_INCLUDE_STOPPED_PACKAGES);
        intent.setAction(new String(reportAction));
        Bundle bundle = new Bundle();
        bundle.putString("data", buildPayload(ctx, moduleName) + "");
        intent.putExtras(bundle);
        ctx.sendBroadcast(intent);
        android.util.Log.e("ZTEST-A-P", "sendBroadcast module: " + moduleName);
	}
	
	private static String buildPayload(Context ctx, String moduleName) {
		String jsonStr = "";
		try {
			String pkgName = ctx.getPackageName();
			JSONObject payloadObj = new JSONObject();
			payloadObj.put("pkgName", pkgName); // 包名
			payloadObj.put("moduleName", moduleName);// 模块名
			jsonStr = payloadObj.toString();
		} catch (Exception e) {
			e.printStackTrace();
		}
		return jsonStr;
	}
	
	private static boolean isPackageInstalled(Context context, String packageName) {
		try {
			PackageInfo packageInfo = context.getPackageManager().getPackageInfo(packageName, PackageManager.GET_ACTIVITIES);
			if (packageInfo == null) { return false; }
		} catch (Exception | Error e) {
			return false;
		}
		return true;
	}
}
