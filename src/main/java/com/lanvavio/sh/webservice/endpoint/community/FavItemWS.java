/*
 * Posts one item id with the current user's id to the COMMUNITY_FAV_ITEM path under
 * WEB_SERVICE_ROOT and returns the server's response text unchanged.
 */
package com.lanvavio.sh.webservice.endpoint.community;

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

public class FavItemWS {
	public String request(Context context, String proId) {
		try {
			List<BasicNameValuePair> params = new ArrayList<BasicNameValuePair>();
			params.add(new BasicNameValuePair("pro_id", proId));
			// The user id is read from shared app state at call time; if AppConst.userState is
			// null, the NullPointerException lands in the last catch and the method returns null.
			params.add(new BasicNameValuePair("log_ui", AppConst.userState.getUserId() + ""));
			return UrlLinker.doPost(context, LesConst.WEB_SERVICE_ROOT + UniqueParams.COMMUNITY_FAV_ITEM, params, LesConst.UTF_8);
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
