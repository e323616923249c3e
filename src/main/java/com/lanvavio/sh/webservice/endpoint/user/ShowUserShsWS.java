/*
 * Requests a range from the v2user_shs path under WEB_SERVICE_ROOT for a numeric user id and
 * returns the reply string, or null when an exception is caught.
 */
package com.lanvavio.sh.webservice.endpoint.user;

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

public class ShowUserShsWS {

	public String request(Context pContext, long userId, int start, int limit) {
		String xmlString = null;
		try {
			List <NameValuePair> nvps = new ArrayList <NameValuePair>();
			// uid, s and l are sent in that order before log_ui, e.g. userId 9, start 40 and limit
			// 20 give uid=9, s=40 and l=20.
			nvps.add(new BasicNameValuePair("uid", "" + userId));
			nvps.add(new BasicNameValuePair("s", "" + start));
			nvps.add(new BasicNameValuePair("l", "" + limit));
			nvps.add(new BasicNameValuePair("log_ui", "" + AppConst.userState.getUserId()));
			xmlString = UrlLinker.doPost(pContext,
					LesConst.WEB_SERVICE_ROOT + "/sh/v2user_shs", nvps, LesConst.UTF_8);
		} catch (IOException e) {
			e.printStackTrace();
		} catch (XmlPullParserException e) {
			e.printStackTrace();
		} catch (Exception e) {
			e.printStackTrace();
		}
		return xmlString;
	}
}
