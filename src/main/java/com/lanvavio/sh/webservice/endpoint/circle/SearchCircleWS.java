/*
 * Searches within one circle. circleId, keyword and sort go as circle_id, keyword and sort, start
 * and limit as s and l, and log_ui last, all posted to SEARCH_CIRCLE under WEB_SERVICE_ROOT.
 */
package com.lanvavio.sh.webservice.endpoint.circle;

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

public class SearchCircleWS {
	/**
	 * start and limit are sent as decimal text, so start 40 and limit 20 give s=40 and l=20.
	 * Neither is range-checked, and keyword and sort pass through unchanged.
	 */
	public String request(Context context, String circleId, String keyword, String sort, int start, int limit) {
		try {
			List<BasicNameValuePair> params = new ArrayList<BasicNameValuePair>();
			params.add(new BasicNameValuePair("circle_id", circleId));
			params.add(new BasicNameValuePair("keyword", keyword));
			params.add(new BasicNameValuePair("sort", sort));
			params.add(new BasicNameValuePair("s", start + ""));
			params.add(new BasicNameValuePair("l", limit + ""));
			params.add(new BasicNameValuePair("log_ui", AppConst.userState.getUserId() + ""));
			return UrlLinker.doPost(context, LesConst.WEB_SERVICE_ROOT + UniqueParams.SEARCH_CIRCLE, params, LesConst.UTF_8);
		} catch (IOException e) {
			e.printStackTrace();
		} catch (XmlPullParserException e) {
			e.printStackTrace();
		} catch (Exception e) {
			e.printStackTrace();
		}
		// Null after any exception is caught and printed.
		return null;
	}
}
