/*
 * Submits an email address and description to the feedback endpoint under the PNTAR service root,
 * tagged with the AppConst.T_ANDROID source value and the current user id; the raw response string
 * comes back, or null after any caught exception.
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

public class FeedbackWS {
	
	public String request(Context context, String email, String description){
		try {
			List<BasicNameValuePair> params = new ArrayList<BasicNameValuePair>();
			// email and description go out under the short keys em and d with no null or empty
			// check.
			params.add(new BasicNameValuePair("em", email));
			params.add(new BasicNameValuePair("d", description));
			params.add(new BasicNameValuePair("s", AppConst.T_ANDROID));
			params.add(new BasicNameValuePair("log_ui", AppConst.userState.getUserId() + ""));
			
			return UrlLinker.doPost(context, LesConst.PNTAR_SERVICE_ROOT + "/ws/feedback", params, LesConst.UTF_8);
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
