/*
 * Sends a user name to the put_user_meta web service and returns the service's reply. The form
 * also carries the Android app marker and the current user's id. Any exception is printed and
 * swallowed, so the method returns null on failure.
 */
package com.lanvavio.sh.webservice.endpoint.profile;

import android.content.Context;

import com.lanvavio.app.constant.AppConst;
import com.lanvavio.app.constant.LesConst;
import com.lanvavio.util.UrlLinker;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.xmlpull.v1.XmlPullParserException;

public class SaveUserNameVerifyWS {
	public String request(Context context, String userName) {
		String result = null;
		List<NameValuePair> params;
		try {
			params = new ArrayList<NameValuePair>();
			params.add(new BasicNameValuePair("user_name", userName));
			params.add(new BasicNameValuePair("app", AppConst.T_ANDROID));
			params.add(new BasicNameValuePair("log_ui", AppConst.userState
					.getUserId() + ""));
			result = UrlLinker.doPost(context, LesConst.WEB_SERVICE_ROOT
					+ "/ws/put_user_meta", params, LesConst.UTF_8);
		} catch (IOException e) {
			e.printStackTrace();
		} catch (XmlPullParserException e) {
			e.printStackTrace();
		} catch (Exception e) {
			e.printStackTrace();
		}
		// Null here means the post threw, because every exception type is caught above and only
		// logged; callers must check for it.
		return result;
	}
}
