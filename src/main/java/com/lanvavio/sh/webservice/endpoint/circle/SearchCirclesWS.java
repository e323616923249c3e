/*
 * Sends a circle search to the PNTAR_SERVICE_ROOT base and returns the raw response text, or null
 * when anything in the call throws. The query carries the filter strings, the circle id, a paging
 * window and the current user's id, all as form pairs that UrlLinker.doPost sends with UTF-8.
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

public class SearchCirclesWS {
	public String request(Context context, String recommends, String itemList, long circleId, String keyword, String sort, int start, int limit) {
		try {
			List<BasicNameValuePair> params = new ArrayList<BasicNameValuePair>();
			params.add(new BasicNameValuePair("recommends", recommends));
			params.add(new BasicNameValuePair("item_list", itemList));
			// circleId is a long turned into decimal text by concatenation, so 42 is sent as "42".
			params.add(new BasicNameValuePair("circle_id", circleId + ""));
			params.add(new BasicNameValuePair("keyword", keyword));
			params.add(new BasicNameValuePair("sort", sort));
			// s carries the start offset and l the limit, both as decimal text: start 20 with
			// limit 10 sends "20" and "10", with no range check here.
			params.add(new BasicNameValuePair("s", start + ""));
			params.add(new BasicNameValuePair("l", limit + ""));
			params.add(new BasicNameValuePair("log_ui", AppConst.userState.getUserId() + ""));
			return UrlLinker.doPost(context, LesConst.PNTAR_SERVICE_ROOT + UniqueParams.SEARCH_CIRCLES, params, LesConst.UTF_8);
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
