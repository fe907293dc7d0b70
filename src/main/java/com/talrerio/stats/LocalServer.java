package com.talrerio.stats;

import android.content.Context;

import java.net.InetAddress;
import java.net.ServerSocket;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONObject;

public final class LocalServer {
	static Context appContext;
	private static ExecutorService executor;
	private static ExecutorService sendExecutor = Executors.newSingleThreadExecutor();
	public static int port 			= 32622;
	static ServerSocket serverSocket;
	
	public static void startServer() {
		if (executor == null) {
			executor = Executors.newSingleThreadExecutor();
		}
		
		try {
			serverSocket = new ServerSocket(port, 50, InetAddress.getByName("127.0.0.1"));
			executor.execute(new ServerReader());
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public static void init(Context context) {
		if (appContext == null) {
			appContext = context.getApplicationContext();
		}
	}
	
	public static void sendJson(JSONObject jo) {
		sendExecutor.execute(new SocketSender(jo));
	}
	
}
