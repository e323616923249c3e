/*
 * Posts one skill for a user to the plus_skill endpoint under the web service root and returns the
 * raw response string from UrlLinker.doPost, or null when any exception is thrown along the way.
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

public class AddSkillWS {
	public String request(Context context, String userId, String skill, int update){
		try {
			List<BasicNameValuePair> params = new ArrayList<BasicNameValuePair>();
			// The user id comes from the argument unless it is null, in which case
			// AppConst.userState supplies it.
			if(userId != null){
				params.add(new BasicNameValuePair("user_id", userId));
			}else{
				params.add(new BasicNameValuePair("user_id", AppConst.userState.getUserId() + ""));
			}
			params.add(new BasicNameValuePair("skill", skill));
			// The int update value is converted to decimal text before sending.
			params.add(new BasicNameValuePair("update", update + ""));
			
			return UrlLinker.doPost(context, LesConst.WEB_SERVICE_ROOT + "/ws/sh/plus_skill", params, LesConst.UTF_8);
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
