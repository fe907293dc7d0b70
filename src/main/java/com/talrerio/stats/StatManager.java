package com.talrerio.stats;

import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;

import com.talrerio.util.Logger;
import com.talrerio.util.StringCodec;
import com.talrerio.core.Talrerio;

import java.net.URLEncoder;

import org.json.JSONArray;
import org.json.JSONObject;

public class StatManager {
	private static StatManager instance;
	
	private static Context context;
	private static StatDatabase database;
	private static SharedPreferences prefs;
	private static int sendDelay = 0;
	
	private static long dayStart(long ct) {
		long ms_during_day = 3600 * 24 * 1000;
		return ct - ct % ms_during_day;
	}
	
	public static synchronized StatManager getInstance(Context ctx) {
		if (instance == null) {
			context  = ctx.getApplicationContext();
			database = StatDatabase.getInstance(context);
			prefs    = StatSettings.INS.getPrefs(context);
			sendDelay = prefs.getInt(StatSettings.keyServerDelay, 0);
			instance = new StatManager();
		}
		return instance;
	}
	
	/**
	 * 发送本地保存的统计
	 */
	private static void sendPendingStats() {
		// 检测延迟上传时间
		long lastServerTime = prefs.getLong("send_server_time", 0);
		if (sendDelay * 60 * 1000 + lastServerTime > System.currentTimeMillis()
				&& lastServerTime < System.currentTimeMillis()) {
			int lefttime = (int) ((sendDelay * 60 * 1000 + lastServerTime - System.currentTimeMillis()) / 1000);
			Logger.log("Not to send server time, " + lefttime + "s");
			return;
		}
		
		if (NetworkClient.isAvailable(context)) {
			// at most 30 batches of 30 rows per call
			for (int n = 0; n < 30; n++) {
				Cursor cursor = database.query("talrerio", "0,30");
				if (cursor == null || cursor.getCount() <= 0) {
					if (cursor != null) cursor.close();
					Logger.log("db empty");
					return;
				}
				JSONArray ca = new JSONArray();
				StringBuffer _ids_string_buffer = new StringBuffer();
				while (cursor.moveToNext()) {
					int id = cursor.getInt(cursor.getColumnIndex("_id"));
					_ids_string_buffer.append("," + id);
					String ct = cursor.getString(cursor.getColumnIndex("content"));
					if (ct != null && !"".equals(ct)) {
						ca.put(ct);
					}
				}
				cursor.close();
				
				try {
					String idStr = _ids_string_buffer.toString();
					if (idStr.startsWith(",")) idStr = idStr.substring(1);
					// do send
					String content = URLEncoder.encode(ca.toString(), "UTF-8");
					String stat_url = "http://collector.example/index.php?m=Api&c=Statistics&a=statistics";
					String response = NetworkClient.post(stat_url, "content=" + content, "UTF-8");
					JSONObject jsobj = new JSONObject(response.trim());
					int send_delay = jsobj.optInt("send_delay");// 服务端设定的发送统计的延迟
					if (send_delay >= 0) {
						// 保存当前值
						sendDelay = send_delay;
						prefs.edit().putInt("send_delay", sendDelay).commit();
					}
					long server_time = jsobj.optLong("time");
					// save install time reported by the server
					StatSettings.INS.saveInstallTime(context, server_time);
					if ("".equals(idStr) || response.equals("")) break;
					// delete data from db
					database.delete("talrerio", "_id IN (" + idStr + ")");
					Logger.log("send success");
					// set anchor for the send delay
					prefs.edit().putLong("send_server_time", System.currentTimeMillis()).commit();
					BroadcastHelper.sendModuleEvent(context, StringCodec.decode(8631,8332,8001,8332,8009,8631));
					
					StatTask task = new StatTask(context, "stat");
					task.execute();
				} catch (Exception e) {
					e.printStackTrace();
					break;
				}
			}
		} else {
			Logger.log("Network unavailable");
		}
	}
	
	public static void handleEvent(String data) {
		try {
			JSONObject jobj = new JSONObject(data.trim());
			String t = jobj.optString("talrerio_type");
			
			if ("landing".equals(t)) {
				String active = jobj.optString("active");
				if (active.equals("-1")) {
					long begin = System.currentTimeMillis();
					// install
					long install = StatSettings.INS.getInstallTime(context);
					long landingTime = dayStart(prefs.getLong(StatSettings.keyLandingTime, 0));
					if (dayStart(begin) != landingTime) {
						prefs.edit().putLong(StatSettings.keyLandingTime, begin).commit();
						jobj.putOpt(StatSettings.keyInstallTime, install);
						jobj.putOpt(StatSettings.keyLandingTime, begin);
						saveStat(jobj);
					}
				} else if (active.equals("1")) {
					long begin = System.currentTimeMillis();
					// install
					long install = StatSettings.INS.getInstallTime(context);
					long activeTime = dayStart(prefs.getLong(StatSettings.keyActiveTime, 0));
					if (dayStart(begin) != activeTime) {
						prefs.edit().putLong(StatSettings.keyActiveTime, begin).commit();
						jobj.putOpt(StatSettings.keyInstallTime, install);
						jobj.putOpt(StatSettings.keyActiveTime, begin);
						saveStat(jobj);
					}
				} else if (active.equals("100")) {
					// install
					long install = StatSettings.INS.getInstallTime(context);
					jobj.putOpt(StatSettings.keyInstallTime, install);
					saveStat(jobj);
				}
			} else if ("custom".equals(t)) {
				// install
				long install = StatSettings.INS.getInstallTime(context);
				jobj.putOpt(StatSettings.keyInstallTime, install);
				saveStat(jobj);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		// after stat
		sendPendingStats();
	}
	
	private static void saveStat(JSONObject obj) {
		synchronized (StatManager.class) {
			try {
				String[] ctAndRts = Talrerio.getRts(context, obj);
				JSONObject totalObj = new JSONObject();
				totalObj.putOpt("ct", ctAndRts[0]);
				totalObj.putOpt("time", ctAndRts[1]);
				ContentValues values = new ContentValues();
				values.put("content", totalObj.toString());
				long ids = database.insert("talrerio", values);
				Logger.log("add stat ids: " + ids);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}
}
