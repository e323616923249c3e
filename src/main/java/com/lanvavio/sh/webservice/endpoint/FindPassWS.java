/*
 * Posts a user name to the path in UniqueParams.FIND_PASS under the PNTAR service root, with t set
 * to AppConst.T_ANDROID and log_ui to the current user id, and returns the raw response string or
 * null after any caught exception.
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

public class FindPassWS {	
	public String request(Context context, String userName){
		try {
			List<BasicNameValuePair> params = new ArrayList<BasicNameValuePair>();
			// userName is added without a check, so a null name is put into the pair as is.
			params.add(new BasicNameValuePair("user_name", userName));
			params.add(new BasicNameValuePair("t", AppConst.T_ANDROID));
			params.add(new BasicNameValuePair("log_ui", AppConst.userState.getUserId() + ""));
			return UrlLinker.doPost(context, LesConst.PNTAR_SERVICE_ROOT + UniqueParams.FIND_PASS, params, LesConst.UTF_8);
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
