package com.talrerio.core;

import com.talrerio.stats.LocalServer;

public final class TalrerioConnect {
	/**
	 * 重新启动本地服务，等待下一个事件
	 */
	public static void restart() {
		LocalServer.startServer();
	}
}
