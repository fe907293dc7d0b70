package com.talrerio.stats;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Properties;

public final class PropertiesFile {

	/**
	 * @return 文件里的属性，读不到时为 null
	 */
	public static Properties load(String path) {
		try {
			InputStream in = new FileInputStream(path);
			try {
				Properties p = new Properties();
				p.load(in);
				return p;
			} finally {
				in.close();
			}
		} catch (IOException e) {
			return null;
		}
	}

	/**
	 * 写入一个键，保留文件里其他的键
	 */
	public static void save(String path, String key, String value) throws IOException {
		Properties p = load(path);
		if (p == null) {
			p = new Properties();
		}
		p.setProperty(key, value);
		OutputStream out = new FileOutputStream(path);
		try {
			p.store(out, null);
		} finally {
			out.close();
		}
	}
}
