/*
 * Posts gender, profession, ucs and ccs for a user to the path in UniqueParams.FINISH_SIGNUP under
 * the web service root, not the PNTAR root used by the other UniqueParams paths here, and returns
 * the raw response string or null after any caught exception.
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

public class FinishSignupWS {	
	public String request(Context context, String userId, String gender, String profession, String ucs, String ccs){
		try {
			List<BasicNameValuePair> params = new ArrayList<BasicNameValuePair>();
			// user_id is sent only when userId is non-null, with no fallback; the other four
			// values are added unchecked.
			if(userId != null){
				params.add(new BasicNameValuePair("user_id", userId));
			}
			params.add(new BasicNameValuePair("gender", gender));
			params.add(new BasicNameValuePair("profession", profession));
			params.add(new BasicNameValuePair("ucs", ucs));
			params.add(new BasicNameValuePair("ccs", ccs));
			params.add(new BasicNameValuePair("log_ui", AppConst.userState.getUserId() + ""));
			return UrlLinker.doPost(context, LesConst.WEB_SERVICE_ROOT + UniqueParams.FINISH_SIGNUP, params, LesConst.UTF_8);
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
