package com.talrerio.util;

import java.util.HashMap;
import java.util.Map;

/**
 * 把编码后的键名还原成文本
 */
public final class StringCodec {
	private static final Map<Integer, String> table = new HashMap<Integer, String>();

	static {
		table.put(8001, "a");
		table.put(8002, "b");
		table.put(8003, "c");
		table.put(8004, "d");
		table.put(8005, "e");
		table.put(8007, "g");
		table.put(8009, "i");
		table.put(8013, "l");
		table.put(8102, "k");
		table.put(8163, "r");
		table.put(8181, "v");
		table.put(8283, "y");
		table.put(8321, "_");
		table.put(8332, "t");
		table.put(8631, "s");
		table.put(8902, "n");
		table.put(8986, "a");
		table.put(8992, "o");
		table.put(7027, "up");
		table.put(7040, "log");
		table.put(7044, "time");
	}

	public static String decode(int... codes) {
		StringBuilder sb = new StringBuilder();
		for (int code : codes) {
			sb.append(table.get(code));
		}
		return sb.toString();
	}
}
