/*
 * Posts bizId as biz_id and start as s, with log_ui, to V2_SHOW_SH_BIZ under WEB_SERVICE_ROOT and
 * returns the reply text.
 */
package com.lanvavio.sh.webservice.endpoint.biz;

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

public class ShowBizWS {
	/**
	 * start is sent as decimal text, so 0 gives s=0 and 20 gives s=20. No limit is sent, unlike
	 * SearchCircleWS, which pairs s with l.
	 */
	public String request(Context context, String bizId, int start) {
		try {
			List<BasicNameValuePair> params = new ArrayList<BasicNameValuePair>();
			params.add(new BasicNameValuePair("biz_id", bizId));
			params.add(new BasicNameValuePair("s", start + ""));
			params.add(new BasicNameValuePair("log_ui", AppConst.userState.getUserId() + ""));
			return UrlLinker.doPost(context, LesConst.WEB_SERVICE_ROOT + UniqueParams.V2_SHOW_SH_BIZ, params, LesConst.UTF_8);
		} catch (IOException e) {
			e.printStackTrace();
		} catch (XmlPullParserException e) {
			e.printStackTrace();
		} catch (Exception e) {
			e.printStackTrace();
		}
		// Null after any caught and printed exception.
		return null;
	}
}
