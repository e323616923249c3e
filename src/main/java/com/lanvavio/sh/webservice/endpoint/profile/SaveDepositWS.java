/*
 * Copies every caller-supplied field into a POST form, appends the current user's id and submits
 * it to V3_SAVE_DEPOSIT. It returns the reply string, or null when an exception was caught.
 */
package com.lanvavio.sh.webservice.endpoint.profile;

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

/** Orders a deposit for the logged-in user with the given fields. */
public class SaveDepositWS {
	public String request(Context context, Map<String, String> fields) {
		try {
			List<BasicNameValuePair> params = new ArrayList<BasicNameValuePair>();
			// Pairs follow the map's own iteration order, so a HashMap gives no fixed order. A
			// null map throws here and ends in the null return.
			for (Map.Entry<String, String> entry : fields.entrySet()) {
				params.add(new BasicNameValuePair(entry.getKey(), entry.getValue()));
			}
			// Added after the caller's fields. Because params is a list, a "log_ui" key in the map
			// is sent as well, not replaced.
			params.add(new BasicNameValuePair("log_ui", AppConst.userState.getUserId() + ""));
			return UrlLinker.doPost(context, LesConst.WEB_SERVICE_ROOT + UniqueParams.V3_SAVE_DEPOSIT, params, LesConst.UTF_8);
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
