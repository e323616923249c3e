/*
 * Offers two calls to the same endpoint, WEB_SERVICE_ROOT plus TOP_SHS. request sends the category
 * id, keyword, limit and user id, and requestRares sends the same pairs plus rare=1. Each method
 * builds its own list and returns the reply text, or null after a printed exception.
 */
package com.lanvavio.sh.webservice.endpoint.product;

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

public class ShowTopItemsWS {
	public String request(Context context, String catId, String keyword, int limit) {
		try {
			List<BasicNameValuePair> params = new ArrayList<BasicNameValuePair>();
			params.add(new BasicNameValuePair("cat_id", catId));
			params.add(new BasicNameValuePair("keyword", keyword));
			// No start value is sent, only the limit under l.
			params.add(new BasicNameValuePair("l", limit + ""));
			params.add(new BasicNameValuePair("log_ui", AppConst.userState.getUserId() + ""));
			return UrlLinker.doPost(context, LesConst.WEB_SERVICE_ROOT + UniqueParams.TOP_SHS, params, LesConst.UTF_8);
		} catch (IOException e) {
			e.printStackTrace();
		} catch (XmlPullParserException e) {
			e.printStackTrace();
		} catch (Exception e) {
			e.printStackTrace();
		}
		return null;
	}

	/** Same as request, for rare items only. */
	public String requestRares(Context context, String catId, String keyword, int limit) {
		try {
			List<BasicNameValuePair> params = new ArrayList<BasicNameValuePair>();
			params.add(new BasicNameValuePair("cat_id", catId));
			params.add(new BasicNameValuePair("keyword", keyword));
			params.add(new BasicNameValuePair("l", limit + ""));
			// rare is fixed to the text 1 and placed before log_ui. request leaves the rare key
			// out entirely instead of sending 0.
			params.add(new BasicNameValuePair("rare", "1"));
			params.add(new BasicNameValuePair("log_ui", AppConst.userState.getUserId() + ""));
			return UrlLinker.doPost(context, LesConst.WEB_SERVICE_ROOT + UniqueParams.TOP_SHS, params, LesConst.UTF_8);
		} catch (IOException e) {
			e.printStackTrace();
		} catch (XmlPullParserException e) {
			e.printStackTrace();
		} catch (Exception e) {
			e.printStackTrace();
		}
		// As in request, a null here means an exception was caught and printed.
		return null;
	}
}
