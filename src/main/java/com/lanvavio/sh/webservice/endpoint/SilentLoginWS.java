/*
 * Sends a login request to SILENT_LOGIN under WEB_SERVICE_ROOT using whichever of user name,
 * password and uid are present, plus log_ui. It returns the reply text, or null on an exception.
 */
package com.lanvavio.sh.webservice.endpoint;

import android.content.Context;

import com.lanvavio.app.constant.AppConst;
import com.lanvavio.app.constant.LesConst;
import com.lanvavio.assistant.Utils;
import com.lanvavio.util.UrlLinker;
import com.lanvavio.webservice.UniqueParams;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.message.BasicNameValuePair;
import org.xmlpull.v1.XmlPullParserException;

public class SilentLoginWS {	
	public String request(String userName, String password, String uid){
		try {
			List<BasicNameValuePair> params = new ArrayList<BasicNameValuePair>();
			// Each credential is added only when Utils.isNullOrEmpty returns false for it. For
			// example, with userName and password empty and uid "15", the body holds just uid=15
			// and log_ui.
			if(!Utils.isNullOrEmpty(userName)){
				params.add(new BasicNameValuePair("user_name", userName));
			}
			if(!Utils.isNullOrEmpty(password)){
				params.add(new BasicNameValuePair("password", password));
			}
			if(!Utils.isNullOrEmpty(uid)){
				params.add(new BasicNameValuePair("uid", uid));
			}
			params.add(new BasicNameValuePair("log_ui", AppConst.userState.getUserId() + ""));
			// null is passed as the context, as in LoginWS.
			return UrlLinker.doPost(null, LesConst.WEB_SERVICE_ROOT + UniqueParams.SILENT_LOGIN, params, LesConst.UTF_8);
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
