/*
 * Requests a range from the myitems path under WEB_SERVICE_ROOT for the current user, returning
 * the server's reply as a string or null when an exception is caught.
 */
package com.lanvavio.sh.webservice.endpoint.profile.community;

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

public class ShowProfileItemsWS {

	/**
	 * Both paging values are ints sent as text, e.g. start 0 and limit 15 become s=0 and l=15; the
	 * user is identified only through log_ui.
	 */
	public String request(Context pContext, int start, int limit) {
		String xmlString = null;
		try {
			List <NameValuePair> nvps = new ArrayList <NameValuePair>();
			nvps.add(new BasicNameValuePair("s", "" + start));
			nvps.add(new BasicNameValuePair("l", "" + limit));
			nvps.add(new BasicNameValuePair("log_ui", "" + AppConst.userState.getUserId()));
			xmlString = UrlLinker.doPost(pContext,
					LesConst.WEB_SERVICE_ROOT + "/sh/community/myitems", nvps, LesConst.UTF_8);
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
