/*
 * Posts an edit of the signed-in user's profile to the _upd_uinfo path under PNTAR_SERVICE_ROOT,
 * UTF-8 encoded. It returns the raw reply as a string, or null when any exception is thrown along
 * the way.
 */
package com.lanvavio.sh.webservice.endpoint.profile;

import android.content.Context;

import com.lanvavio.app.constant.AppConst;
import com.lanvavio.app.constant.LesConst;
import com.lanvavio.util.UrlLinker;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.xmlpull.v1.XmlPullParserException;

public class UpdateUserInfoWS {

	/**
	 * Each argument maps to one fixed form key, in the order added, with no null or empty check,
	 * so every key is always sent. gender is the only int and is turned to text, e.g. 2 becomes
	 * "2".
	 */
	public String request(Context pContext, String nickname, String realName,
								String status, String provinceId, String cityId, 
								int gender, String height, String weight, 
								String family, String familyInfo, String tags,
								String profession, String skill, String phone,
								String qq, String wechat) {
		String xmlString = null;
		try {
			List <NameValuePair> nvps = new ArrayList <NameValuePair>();
			nvps.add(new BasicNameValuePair("nn", nickname));
			nvps.add(new BasicNameValuePair("rn", realName));
			nvps.add(new BasicNameValuePair("s", status));
			nvps.add(new BasicNameValuePair("pid", provinceId));
			nvps.add(new BasicNameValuePair("cid", cityId));
			nvps.add(new BasicNameValuePair("g", gender + ""));
			nvps.add(new BasicNameValuePair("h", height));
			nvps.add(new BasicNameValuePair("f", weight));
			nvps.add(new BasicNameValuePair("fm", family));
			nvps.add(new BasicNameValuePair("fmi", familyInfo));
			nvps.add(new BasicNameValuePair("tags", tags));
			nvps.add(new BasicNameValuePair("prof", profession));
			nvps.add(new BasicNameValuePair("ski", skill));
			nvps.add(new BasicNameValuePair("tel", phone));
			nvps.add(new BasicNameValuePair("qq", qq));
			nvps.add(new BasicNameValuePair("wx", wechat));
			// log_ui carries the id read from the shared AppConst.userState, not from the
			// arguments; if reading it throws, the catch below ends the call with null.
			nvps.add(new BasicNameValuePair("log_ui", "" + AppConst.userState.getUserId()));
			xmlString = UrlLinker.doPost(pContext,
					LesConst.PNTAR_SERVICE_ROOT + "/ws/_upd_uinfo", nvps, LesConst.UTF_8);
		} catch (IOException e) {
			e.printStackTrace();
		} catch (XmlPullParserException e) {
			e.printStackTrace();
		} catch (Exception e) {
			e.printStackTrace();
		}
		return xmlString;
	}
}
