/*
 * Posts a user name and code to the path held in UniqueParams.FIND_PASS_CODE under the PNTAR
 * service root and returns the raw response string, or null if any exception is caught.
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

public class FindPassCodeWS {	
	public String request(Context context, String userName, String code){
		try {
			List<BasicNameValuePair> params = new ArrayList<BasicNameValuePair>();
			// Neither value is checked before it is added; log_ui carries whatever id
			// AppConst.userState currently holds.
			params.add(new BasicNameValuePair("user_name", userName));
			params.add(new BasicNameValuePair("code", code));
			params.add(new BasicNameValuePair("log_ui", AppConst.userState.getUserId() + ""));
			return UrlLinker.doPost(context, LesConst.PNTAR_SERVICE_ROOT + UniqueParams.FIND_PASS_CODE, params, LesConst.UTF_8);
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
