/*
 * Requests one page of results filtered by interest from the dis_by_interest endpoint under the
 * web service root, returning the raw response string or null after any caught exception.
 */
package com.lanvavio.sh.webservice.endpoint;

import android.content.Context;

import com.lanvavio.app.constant.AppConst;
import com.lanvavio.app.constant.LesConst;
import com.lanvavio.assistant.Utils;
import com.lanvavio.util.UrlLinker;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.message.BasicNameValuePair;
import org.xmlpull.v1.XmlPullParserException;

public class DiscoverWS {	
	public String request(Context context, String interest, long start, int limit){
		try {
			List<BasicNameValuePair> params = new ArrayList<BasicNameValuePair>();
			// An interest that Utils.isNullOrEmpty flags drops the key, so the request then
			// carries only paging and the user id.
			if(!Utils.isNullOrEmpty(interest))
				params.add(new BasicNameValuePair("interest", interest));
			// start is a long here, so values beyond int range still format as plain decimal text.
			params.add(new BasicNameValuePair("s", start + ""));
			params.add(new BasicNameValuePair("l", limit +""));
			params.add(new BasicNameValuePair("log_ui", AppConst.userState.getUserId() + ""));
			return UrlLinker.doPost(context, LesConst.WEB_SERVICE_ROOT + "/ws/sh/dis_by_interest", params, LesConst.UTF_8);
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
