/*
 * Sends a keyword search with paging values to the tblist path under WEB_SERVICE_ROOT and returns
 * the reply string, or null if the post or anything before it throws.
 */
package com.lanvavio.sh.webservice.endpoint.shop;

import android.content.Context;

import com.lanvavio.app.constant.AppConst;
import com.lanvavio.app.constant.LesConst;
import com.lanvavio.assistant.Utils;
import com.lanvavio.util.UrlLinker;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.xmlpull.v1.XmlPullParserException;

public class SearchBizsWS {

	public String request(Context pContext, String keywords, long start, int limit) {
		String xmlString = null;
		try {
			List <NameValuePair> nvps = new ArrayList <NameValuePair>();
			// The keywords key is left out entirely when Utils.isNullOrEmpty is true, so a blank
			// search still posts s, l and log_ui.
			if (!Utils.isNullOrEmpty(keywords)) {
				nvps.add(new BasicNameValuePair("keywords", keywords));
			}
			nvps.add(new BasicNameValuePair("s",  "" + start));
			nvps.add(new BasicNameValuePair("l",  "" + limit));
			nvps.add(new BasicNameValuePair("log_ui", "" + AppConst.userState.getUserId()));
			xmlString = UrlLinker.doPost(pContext,
					LesConst.WEB_SERVICE_ROOT + "/sh/tblist", nvps, LesConst.UTF_8);
		} catch (IOException e) {
			e.printStackTrace();
		} catch (XmlPullParserException e) {
			e.printStackTrace();
		} catch (Exception e) {
			// The broad catch also covers runtime failures, so callers see only a null result,
			// never an exception.
			e.printStackTrace();
		}
		return xmlString;
	}
}
