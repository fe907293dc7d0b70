package com.talrerio.stats;

import android.content.Context;
import android.os.AsyncTask;

import com.talrerio.util.Logger;

/**
 * 记录一次上传：时间和应用版本
 */
final class StatTask extends AsyncTask<Void, Void, Void> {
	private final Context context;
	private final String name;

	StatTask(Context context, String name) {
		this.context = context;
		this.name = name;
	}

	@Override
	protected Void doInBackground(Void... params) {
		StatSettings.INS.putPref(context, StatSettings.keyLastUpload, String.valueOf(System.currentTimeMillis()));
		StatSettings.INS.putPref(context, StatSettings.keyVersion, DeviceInfo.getVersionName(context));
		Logger.log(name + " upload recorded");
		return null;
	}
}
