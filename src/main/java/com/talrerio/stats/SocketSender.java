package com.talrerio.stats;

import java.io.BufferedWriter;
import java.io.OutputStreamWriter;
import java.net.Socket;

import org.json.JSONObject;

final class SocketSender implements Runnable {
	final JSONObject json;
	SocketSender(JSONObject jo) {
		json = jo;
	}

	@Override
	public final void run() {
		Socket socket = null;
		BufferedWriter bufferedWriter = null;
		
		try {
			socket = new Socket("127.0.0.1", LocalServer.port);
			bufferedWriter = new BufferedWriter(new OutputStreamWriter(socket.getOutputStream()));
			bufferedWriter.write(json.toString());
			bufferedWriter.flush();
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			try {
				socket.close();
				bufferedWriter.close();
			} catch (Exception e2) {
			}
		}
	}

}
