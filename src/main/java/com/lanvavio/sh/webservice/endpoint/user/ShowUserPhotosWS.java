/*
 * Requests a range of entries from the uphotos path under PNTAR_SERVICE_ROOT and returns the reply
 * string, or null when any exception is caught.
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

public class ShowUserPhotosWS {

	public String request(Context pContext, String userId, int start, int limit) {
		String xmlString = null;
		try {
			List <NameValuePair> nvps = new ArrayList <NameValuePair>();
			// A null userId leaves uid out, so the form then holds only s, l and log_ui; an empty
			// string is still sent as uid.
			if (userId != null) {
				nvps.add(new BasicNameValuePair("uid", userId));
			}
			nvps.add(new BasicNameValuePair("s", "" + start));
			nvps.add(new BasicNameValuePair("l", "" + limit));
			nvps.add(new BasicNameValuePair("log_ui", "" + AppConst.userState.getUserId()));
			xmlString = UrlLinker.doPost(pContext,
					LesConst.PNTAR_SERVICE_ROOT + "/ws/uphotos", nvps, LesConst.UTF_8);
		} catch (IOException e) {
			e.printStackTrace();
		} catch (XmlPullParserException e) {
			e.printStackTrace();
		} catch (Exception e) {
			e.printStackTrace();
		}
		// The reply is passed back unparsed; reading it is left to the caller.
		return xmlString;
	}
}
