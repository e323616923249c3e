/*
 * Sends one profession for a user to the plus_prof endpoint under the web service root as a UTF-8
 * form post, handing back the raw response string or null once any exception is caught and
 * printed.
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

public class AddProfessionWS {
	public String request(Context context, String userId, String profession, int update){
		try {
			List<BasicNameValuePair> params = new ArrayList<BasicNameValuePair>();
			// A null userId is replaced by the current user's id from AppConst.userState, turned
			// into text by concatenation.
			if(userId != null){
				params.add(new BasicNameValuePair("user_id", userId));
			}else{
				params.add(new BasicNameValuePair("user_id", AppConst.userState.getUserId() + ""));
			}
			params.add(new BasicNameValuePair("profession", profession));
			// update is sent as text, for example 0 becomes "0".
			params.add(new BasicNameValuePair("update", update + ""));
			
			return UrlLinker.doPost(context, LesConst.WEB_SERVICE_ROOT + "/ws/sh/plus_prof", params, LesConst.UTF_8);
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
