/*
 * Registers an account from eight caller values, each sent as a form field of the matching
 * snake_case name. With log_ui, they are posted to SIGNUP under PNTAR_SERVICE_ROOT and the reply
 * text is returned.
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

public class SignUpWS {
	/**
	 * Sends the same fields as SignUpByUserNameWS plus email, mobile and purposes, and posts to
	 * SIGNUP instead of SIGNUP_BY_UNAME. No argument is checked before it is added.
	 */
	public String request(Context context, String email, String nickname, String password, String mobile, String purposes, String snsType, String openId, String additionalInfo) {
		try {
			List<BasicNameValuePair> params = new ArrayList<BasicNameValuePair>();
			params.add(new BasicNameValuePair("email", email));
			params.add(new BasicNameValuePair("nickname", nickname));
			params.add(new BasicNameValuePair("password", password));
			params.add(new BasicNameValuePair("mobile", mobile));
			params.add(new BasicNameValuePair("purposes", purposes));
			params.add(new BasicNameValuePair("sns_type", snsType));
			params.add(new BasicNameValuePair("open_id", openId));
			params.add(new BasicNameValuePair("additional_info", additionalInfo));
			// log_ui goes last, after all eight caller fields.
			params.add(new BasicNameValuePair("log_ui", AppConst.userState.getUserId() + ""));
			return UrlLinker.doPost(context, LesConst.PNTAR_SERVICE_ROOT + UniqueParams.SIGNUP, params, LesConst.UTF_8);
		} catch (IOException e) {
			e.printStackTrace();
		} catch (XmlPullParserException e) {
			e.printStackTrace();
		} catch (Exception e) {
			e.printStackTrace();
		}
		// Null signals that an exception was thrown and printed. The caller cannot tell which kind
		// it was.
		return null;
	}
}
