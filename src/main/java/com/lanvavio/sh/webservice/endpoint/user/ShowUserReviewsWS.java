/*
 * Posts a numeric user id and paging values to the user_reviews path under WEB_SERVICE_ROOT and
 * returns the reply text, or null if any exception is thrown.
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

public class ShowUserReviewsWS {

	public String request(Context pContext, long userId, int start, int limit) {
		String xmlString = null;
		try {
			List <NameValuePair> nvps = new ArrayList <NameValuePair>();
			// Because userId is a long, uid is always a number, e.g. 12 becomes uid=12; log_ui
			// still comes separately from AppConst.userState.
			nvps.add(new BasicNameValuePair("uid", "" + userId));
			nvps.add(new BasicNameValuePair("s", "" + start));
			nvps.add(new BasicNameValuePair("l", "" + limit));
			nvps.add(new BasicNameValuePair("log_ui", "" + AppConst.userState.getUserId()));
			xmlString = UrlLinker.doPost(pContext,
					LesConst.WEB_SERVICE_ROOT + "/ws/user_reviews", nvps, LesConst.UTF_8);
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
