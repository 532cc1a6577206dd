/*
 * Fetches a URL's body as text with a browser-like user agent, 30-second timeouts and redirects
 * followed.
 */
package com.zenlalix.varyofsoundcut.util;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public class HttpUtils {

	public static String getString(String url) {
		// The one-argument form decodes the body as UTF-8.
		return getString(url, "UTF-8");
	}

	/**
	 * Reads the whole page in charset. Any failure gives "", so callers can match on it at once.
	 */
	public static String getString(String url, String charset) {
		try {
			HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
			c.setRequestProperty("User-agent", " Mozilla/5.0 ( compatible ) ");
			c.setConnectTimeout(30000);
			c.setReadTimeout(30000);
			c.setInstanceFollowRedirects(true);
			InputStream is = c.getInputStream();
			ByteArrayOutputStream os = new ByteArrayOutputStream();
			byte[] bytes = new byte[1024];
			int count;
			while ((count = is.read(bytes)) != -1) {
				os.write(bytes, 0, count);
			}
			is.close();
			c.disconnect();
			// The bytes are gathered first and decoded once, so a multibyte character split across
			// two 1024-byte reads still decodes whole.
			return os.toString(charset);
		} catch (Exception e) {
			return "";
		}
	}
}
