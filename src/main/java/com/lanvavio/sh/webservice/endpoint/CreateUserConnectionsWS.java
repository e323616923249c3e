/*
 * Posts a user id with the ucs and ccs values to the cuconns endpoint under the web service root
 * and returns the raw response string, or null if any exception is caught.
 */
package com.lanvavio.sh.webservice.endpoint;

import android.content.Context;

import com.lanvavio.app.constant.AppConst;
import com.lanvavio.app.constant.LesConst;
import com.lanvavio.util.UrlLinker;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.message.BasicNameValuePair;
import org.xmlpull.v1.XmlPullParserException;

public class CreateUserConnectionsWS {	
	public String request(Context context, String uid, String ucs, String ccs){
		try {
			List<BasicNameValuePair> params = new ArrayList<BasicNameValuePair>();
			// uid is left out when null, and unlike the Add*WS classes no fallback to the current
			// user is applied; log_ui still carries the current user's id.
			if(uid != null){
				params.add(new BasicNameValuePair("uid", uid));
			}
			params.add(new BasicNameValuePair("ucs", ucs));
			params.add(new BasicNameValuePair("ccs", ccs));
			params.add(new BasicNameValuePair("log_ui", AppConst.userState.getUserId() + ""));
			return UrlLinker.doPost(context, LesConst.WEB_SERVICE_ROOT + "/ws/sh/cuconns", params, LesConst.UTF_8);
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
