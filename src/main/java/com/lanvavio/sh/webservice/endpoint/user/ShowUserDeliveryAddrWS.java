/*
 * Loads delivery addresses from the deliv_addrs path under WEB_SERVICE_ROOT for a given user, or
 * for the current user, and returns the reply text or null on failure.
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

public class ShowUserDeliveryAddrWS {

	public String request(Context pContext, String userId) {
		String xmlString = null;
		try {
			List <NameValuePair> nvps = new ArrayList <NameValuePair>();
			// Only null triggers the fallback to AppConst.userState; an empty string is sent as
			// user_id as is. No log_ui key is added here.
			if (userId != null) {
				nvps.add(new BasicNameValuePair("user_id", userId));
			} else {
				nvps.add(new BasicNameValuePair("user_id", "" + AppConst.userState.getUserId()));
			}
			xmlString = UrlLinker.doPost(pContext,
					LesConst.WEB_SERVICE_ROOT + "/ws/deliv_addrs", nvps, LesConst.UTF_8);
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
