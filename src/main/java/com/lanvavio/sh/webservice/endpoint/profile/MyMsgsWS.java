/*
 * Fetches one page of the current user's messages by posting type, status, paging and the user id
 * to the MY_MSGS path. It returns the reply text, or null after any exception.
 */
package com.lanvavio.sh.webservice.endpoint.profile;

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

/** One page of the logged-in user's messages of a type and status. */
public class MyMsgsWS {
	public String request(Context context, int msgType, int msgStatus, int start, int limit) {
		try {
			List<BasicNameValuePair> params = new ArrayList<BasicNameValuePair>();
			// Type and status are ints sent as decimal text and are always included, so neither
			// filter can be left out; msgType 1 and msgStatus 0 post "1" and "0".
			params.add(new BasicNameValuePair("msg_type", msgType + ""));
			params.add(new BasicNameValuePair("msg_status", msgStatus + ""));
			params.add(new BasicNameValuePair("s", start + ""));
			params.add(new BasicNameValuePair("l", limit + ""));
			params.add(new BasicNameValuePair("log_ui", AppConst.userState.getUserId() + ""));
			return UrlLinker.doPost(context, LesConst.WEB_SERVICE_ROOT + UniqueParams.MY_MSGS, params, LesConst.UTF_8);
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
