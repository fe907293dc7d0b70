package com.talrerio.stats;

import com.talrerio.util.Logger;
import com.talrerio.core.TalrerioConnect;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.Socket;

final class ServerReader implements Runnable {

	@Override
	public final void run() {
		Socket socket = null;
		BufferedReader reader = null;
		Logger.log("create ServerSocket success");
		
		try {
			socket = LocalServer.serverSocket.accept();
			reader = new BufferedReader(new InputStreamReader(socket.getInputStream()));
			StringBuffer sb = new StringBuffer();
			String line = null;
			while ((line = reader.readLine()) != null) {
				sb.append(line).append(System.getProperty("line.separator"));
			}
			
			if (LocalServer.appContext != null) {
				StatManager.getInstance(LocalServer.appContext);
				StatManager.handleEvent(sb.toString().trim());
			}
			Logger.log("ServerSocket wait...");
		} catch (IOException e) {
			Logger.log("Exception: " + e.getMessage());
		} finally {
			try {
				Logger.log("ServerSocket close...");
				LocalServer.serverSocket.close();
				if (socket != null) socket.close();
				if (reader != null) reader.close();
				TalrerioConnect.restart();
			} catch(Exception e) {
				e.printStackTrace();
			}
		}
	}

}
