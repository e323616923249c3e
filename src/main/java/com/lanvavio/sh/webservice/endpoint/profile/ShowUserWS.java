/*
 * Fetches one page of profile data from the sh/vprofile web service and returns the reply string.
 * The start offset goes as "s", the page size as "l", and the current user's id as "log_ui". Any
 * exception yields null.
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

public class ShowUserWS {
	public String request(Context context, int start, int size) {
		String result = null;
		List<NameValuePair> params;
		try {
			params = new ArrayList<NameValuePair>();
			// Both numbers travel as decimal text; start 20 and size 10 are sent as s=20 and l=10.
			params.add(new BasicNameValuePair("s", start + ""));
			params.add(new BasicNameValuePair("l", size + ""));
			params.add(new BasicNameValuePair("log_ui", AppConst.userState
					.getUserId() + ""));
			result = UrlLinker.doPost(context, LesConst.WEB_SERVICE_ROOT
					+ "/sh/vprofile", params, LesConst.UTF_8);
		} catch (IOException e) {
			e.printStackTrace();
		} catch (XmlPullParserException e) {
			e.printStackTrace();
		} catch (Exception e) {
			e.printStackTrace();
		}
		return result;
	}
}
