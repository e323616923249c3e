/*
 * Posts one community item id together with the current user's id to the edititem path under
 * WEB_SERVICE_ROOT and returns the reply text, or null if anything throws.
 */
package com.lanvavio.sh.webservice.endpoint.profile.community;

import android.content.Context;

import com.lanvavio.app.constant.AppConst;
import com.lanvavio.app.constant.LesConst;
import com.lanvavio.assistant.Utils;
import com.lanvavio.util.UrlLinker;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.xmlpull.v1.XmlPullParserException;

public class EditItemWS {

	public String request(Context pContext, String proId) {
		String xmlString = null;
		try {
			List <NameValuePair> nvps = new ArrayList <NameValuePair>();
			// pro_id is only sent when Utils.isNullOrEmpty reports false; otherwise the form holds
			// just log_ui.
			if (!Utils.isNullOrEmpty(proId)) {
				nvps.add(new BasicNameValuePair("pro_id", proId));
			}
			nvps.add(new BasicNameValuePair("log_ui", "" + AppConst.userState.getUserId()));
			xmlString = UrlLinker.doPost(pContext,
					LesConst.WEB_SERVICE_ROOT + "/sh/community/edititem", nvps, LesConst.UTF_8);
		} catch (IOException e) {
			e.printStackTrace();
		} catch (XmlPullParserException e) {
			e.printStackTrace();
		} catch (Exception e) {
			// Every failure, checked or not, is printed and swallowed, leaving xmlString null for
			// the return.
			e.printStackTrace();
		}
		return xmlString;
	}
}
