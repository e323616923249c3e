/*
 * Posts a user id and paging values to the thumb_user path under WEB_SERVICE_ROOT and returns the
 * reply text, or null if any exception is thrown.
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

public class ShowUserThumbWS {

	public String request(Context pContext, String userId, int start, int limit) {
		String xmlString = null;
		try {
			List <NameValuePair> nvps = new ArrayList <NameValuePair>();
			// userId is passed through without a null check or conversion, unlike ShowUserInfoWS,
			// which turns null into the text "null"; start 0 and limit 10 become s=0 and l=10.
			nvps.add(new BasicNameValuePair("uid", userId));
			nvps.add(new BasicNameValuePair("s", "" + start));
			nvps.add(new BasicNameValuePair("l", "" + limit));
			nvps.add(new BasicNameValuePair("log_ui", "" + AppConst.userState.getUserId()));
			xmlString = UrlLinker.doPost(pContext,
					LesConst.WEB_SERVICE_ROOT + "/ws/thumb_user", nvps, LesConst.UTF_8);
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
