/*
 * Sends each entry of fields as a form parameter, followed by log_ui, to V2_SAVE_PAY_ACCOUNT under
 * WEB_SERVICE_ROOT. It returns the reply text, or null once an exception has been printed.
 */
package com.lanvavio.sh.webservice.endpoint.biz;

import android.content.Context;

import com.lanvavio.app.constant.AppConst;
import com.lanvavio.app.constant.LesConst;
import com.lanvavio.util.UrlLinker;
import com.lanvavio.webservice.UniqueParams;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.apache.http.message.BasicNameValuePair;
import org.xmlpull.v1.XmlPullParserException;

/** Saves a business's pay account. */
public class SavePayAccountWS {
	/**
	 * A null fields map throws when entrySet() is called. The catch-all prints it and returns null
	 * before any post.
	 */
	public String request(Context context, Map<String, String> fields) {
		try {
			List<BasicNameValuePair> params = new ArrayList<BasicNameValuePair>();
			// Entries are copied in iteration order. Duplicate names cannot come from the map
			// itself, but a log_ui key would repeat the one appended below.
			for (Map.Entry<String, String> entry : fields.entrySet()) {
				params.add(new BasicNameValuePair(entry.getKey(), entry.getValue()));
			}
			params.add(new BasicNameValuePair("log_ui", AppConst.userState.getUserId() + ""));
			return UrlLinker.doPost(context, LesConst.WEB_SERVICE_ROOT + UniqueParams.V2_SAVE_PAY_ACCOUNT, params, LesConst.UTF_8);
		} catch (IOException e) {
			e.printStackTrace();
		} catch (XmlPullParserException e) {
			e.printStackTrace();
		} catch (Exception e) {
			e.printStackTrace();
		}
		return null;
	}
}
