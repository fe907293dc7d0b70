package com.talrerio.core;

import android.content.Context;

import org.json.JSONObject;

public final class Talrerio {
	/**
	 * @return 事件的 JSON 文本和打上的时间（毫秒）: {ct, time}
	 */
	public static String[] getRts(Context context, JSONObject obj) {
		return new String[] { obj.toString(), String.valueOf(System.currentTimeMillis()) };
	}
}
