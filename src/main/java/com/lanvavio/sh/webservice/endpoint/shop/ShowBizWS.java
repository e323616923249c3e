/*
 * Fetches one business by id from the vprofile path under WEB_SERVICE_ROOT and returns the reply
 * text, or null on any caught exception.
 */
package com.lanvavio.sh.webservice.endpoint.shop;

import android.content.Context;

import com.lanvavio.app.constant.AppConst;
import com.lanvavio.app.constant.LesConst;
import com.lanvavio.util.UrlLinker;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.xmlpull.v1.XmlPullParserException;

public class ShowBizWS {

	public String request(Context pContext, long bizId) {
		String xmlString = null;
		try {
			List <NameValuePair> nvps = new ArrayList <NameValuePair>();
			nvps.add(new BasicNameValuePair("biz_id", "" + bizId));
			// show_biz and v are fixed on every call; only biz_id and log_ui change between
			// requests, and a bizId of 42 goes out as biz_id=42.
			nvps.add(new BasicNameValuePair("show_biz", "1"));
			nvps.add(new BasicNameValuePair("v", "2"));
			nvps.add(new BasicNameValuePair("log_ui", "" + AppConst.userState.getUserId()));
			xmlString = UrlLinker.doPost(pContext,
					LesConst.WEB_SERVICE_ROOT + "/sh/vprofile", nvps, LesConst.UTF_8);
		} catch (IOException e) {
			e.printStackTrace();
		} catch (XmlPullParserException e) {
			e.printStackTrace();
		} catch (Exception e) {
			e.printStackTrace();
		}
		return xmlString;
	}
}
