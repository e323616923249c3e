/*
 * Posts one interest for a user to the plus_interest endpoint under the web service root as a
 * UTF-8 form and returns the raw response string from UrlLinker.doPost, or null if anything
 * throws.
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

public class AddInterestWS {
	public String request(Context context, String userId, String interest, int update){
		try {
			List<BasicNameValuePair> params = new ArrayList<BasicNameValuePair>();
			// Only a null userId falls back to the current user's id read from AppConst.userState;
			// an empty string is sent unchanged.
			if(userId != null){
				params.add(new BasicNameValuePair("user_id", userId));
			}else{
				params.add(new BasicNameValuePair("user_id", AppConst.userState.getUserId() + ""));
			}
			params.add(new BasicNameValuePair("interest", interest));
			// The int flag goes out as its decimal text, so 1 becomes "1".
			params.add(new BasicNameValuePair("update", update + ""));
			
			return UrlLinker.doPost(context, LesConst.WEB_SERVICE_ROOT + "/ws/sh/plus_interest", params, LesConst.UTF_8);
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
