package com.lanvavio.util;

import android.content.Context;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.CookieHandler;
import java.net.CookieManager;
import java.net.CookiePolicy;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.http.NameValuePair;
import org.xmlpull.v1.XmlPullParserException;

/**
 * HTTP access to the web service. Cookies (the service's session) are kept for the process.
 */
public class UrlLinker {
	static {
		if (CookieHandler.getDefault() == null) {
			CookieHandler.setDefault(new CookieManager(null, CookiePolicy.ACCEPT_ALL));
		}
	}

	/** Posts the parameters as a form and returns the reply text. */
	public static String doPost(Context context, String url, List<? extends NameValuePair> params, String charset)
			throws IOException, XmlPullParserException {
		StringBuilder body = new StringBuilder();
		for (NameValuePair p : params) {
			if (body.length() > 0) {
				body.append('&');
			}
			body.append(URLEncoder.encode(p.getName(), charset)).append('=')
					.append(URLEncoder.encode(p.getValue() == null ? "" : p.getValue(), charset));
		}
		HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
		conn.setConnectTimeout(15000);
		conn.setReadTimeout(30000);
		conn.setDoOutput(true);
		conn.setRequestMethod("POST");
		conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=" + charset);
		try (OutputStream out = conn.getOutputStream()) {
			out.write(body.toString().getBytes(charset));
		}
		return read(conn, charset);
	}

	static String read(HttpURLConnection conn, String charset) throws IOException {
		try (InputStream in = conn.getInputStream()) {
			ByteArrayOutputStream buf = new ByteArrayOutputStream();
			byte[] b = new byte[8192];
			for (int n; (n = in.read(b)) > 0;) {
				buf.write(b, 0, n);
			}
			return buf.toString(charset);
		} finally {
			conn.disconnect();
		}
	}

	/** The text of the page's title element, or null. */
	public static String readUrlPageTitle(String url) {
		try {
			HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
			Matcher m = Pattern.compile("<title[^>]*>([^<]*)</title>", Pattern.CASE_INSENSITIVE).matcher(read(conn, "UTF-8"));
			return m.find() ? m.group(1).trim() : null;
		} catch (IOException e) {
			return null;
		}
	}
}
