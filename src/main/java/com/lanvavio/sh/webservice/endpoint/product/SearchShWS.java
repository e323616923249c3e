/*
 * Sends one search request with twelve filter values and the current user id to WEB_SERVICE_ROOT
 * plus SEARCH_SH. It returns the reply text, or null once an exception has been printed.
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

public class SearchShWS {
	/**
	 * Every filter is always put in the list, and nothing is dropped when blank. The four int
	 * arguments (rare, top, start, limit) become decimal text, so rare 1 and top 0 give rare=1 and
	 * top=0.
	 */
	public String request(Context context, String recommends, String itemType, int rare, int top, String catId, String keyword, String price, String sort, String type, String proId, int start, int limit) {
		try {
			List<BasicNameValuePair> params = new ArrayList<BasicNameValuePair>();
			params.add(new BasicNameValuePair("recommends", recommends));
			params.add(new BasicNameValuePair("item_type", itemType));
			params.add(new BasicNameValuePair("rare", rare + ""));
			params.add(new BasicNameValuePair("top", top + ""));
			params.add(new BasicNameValuePair("cat_id", catId));
			params.add(new BasicNameValuePair("keyword", keyword));
			params.add(new BasicNameValuePair("price", price));
			params.add(new BasicNameValuePair("sort", sort));
			params.add(new BasicNameValuePair("type", type));
			params.add(new BasicNameValuePair("pro_id", proId));
			// start and limit go out under the same short keys s and l that the other list
			// requests in this package use.
			params.add(new BasicNameValuePair("s", start + ""));
			params.add(new BasicNameValuePair("l", limit + ""));
			params.add(new BasicNameValuePair("log_ui", AppConst.userState.getUserId() + ""));
			return UrlLinker.doPost(context, LesConst.WEB_SERVICE_ROOT + UniqueParams.SEARCH_SH, params, LesConst.UTF_8);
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
