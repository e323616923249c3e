/*
 * Posts a user name, code, password and repeated password to the path in
 * UniqueParams.FIND_PASS_RESET under the PNTAR service root, returning the raw response string or
 * null once any exception is caught.
 */
package com.lanvavio.sh.webservice.endpoint;

import android.content.Context;

import com.lanvavio.app.constant.AppConst;
import com.lanvavio.app.constant.LesConst;
import com.lanvavio.util.UrlLinker;
import com.lanvavio.webservice.UniqueParams;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.message.BasicNameValuePair;
import org.xmlpull.v1.XmlPullParserException;

public class FindPassResetWS {	
	public String request(Context context, String code, String userName, String password, String repassword){
		try {
			List<BasicNameValuePair> params = new ArrayList<BasicNameValuePair>();	
			// The signature takes code before userName while the form adds user_name first, so
			// callers must pass the arguments in signature order, not form order.
			params.add(new BasicNameValuePair("user_name", userName));
			params.add(new BasicNameValuePair("code", code));
			params.add(new BasicNameValuePair("password", password));
			// Both passwords are sent as given; no comparison between them is made here.
			params.add(new BasicNameValuePair("repassword", repassword));
			params.add(new BasicNameValuePair("log_ui", AppConst.userState.getUserId() + ""));
			return UrlLinker.doPost(context, LesConst.PNTAR_SERVICE_ROOT + UniqueParams.FIND_PASS_RESET, params, LesConst.UTF_8);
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
