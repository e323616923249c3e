/*
 * Posts a city id, a county id and a paging window to the cc_neighbors endpoint under the PNTAR
 * service root, returning the raw response string or null if any exception is caught.
 */
package com.lanvavio.sh.webservice.endpoint;

import android.content.Context;

import com.lanvavio.app.constant.AppConst;
import com.lanvavio.app.constant.LesConst;
import com.lanvavio.util.UrlLinker;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.message.BasicNameValuePair;
import org.xmlpull.v1.XmlPullParserException;

public class GlobalNeighborsWS {	
	public String request(Context context, String cityId, String countyId , long start, int limit){
		try {
			List<BasicNameValuePair> params = new ArrayList<BasicNameValuePair>();
			// Both ids are added unchecked, unlike the isNullOrEmpty filtering in DiscoverWS, so
			// null values still get keys.
			params.add(new BasicNameValuePair("city_id", cityId));
			params.add(new BasicNameValuePair("county_id", countyId));
			// start is a long and limit an int; both become decimal text under s and l.
			params.add(new BasicNameValuePair("s", start + ""));
			params.add(new BasicNameValuePair("l", limit +""));
			params.add(new BasicNameValuePair("log_ui", AppConst.userState.getUserId() + ""));
			return UrlLinker.doPost(context, LesConst.PNTAR_SERVICE_ROOT + "/ws/cc_neighbors", params, LesConst.UTF_8);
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
