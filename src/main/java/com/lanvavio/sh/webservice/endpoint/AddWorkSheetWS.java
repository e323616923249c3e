/*
 * Posts a work sheet entry to the add_work_sheet endpoint under the PNTAR service root and returns
 * the raw response string, or null when any exception is caught. Item type, subtype and order id
 * are optional; detail, source and the current user id are always added.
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

public class AddWorkSheetWS {	
	public String request(Context context, String itemType, String itemSubtype, String orderId, String detail){
		try {
			List<BasicNameValuePair> params = new ArrayList<BasicNameValuePair>();
			// Each optional key is added only when Utils.isNullOrEmpty reports false for its
			// value; otherwise the key is left out of the form entirely.
			if(!Utils.isNullOrEmpty(itemType)){
				params.add(new BasicNameValuePair("item_type", itemType));
			}
			if(!Utils.isNullOrEmpty(itemSubtype)){
				params.add(new BasicNameValuePair("item_subtype", itemSubtype));
			}
			if(!Utils.isNullOrEmpty(orderId)){
				params.add(new BasicNameValuePair("order_id", orderId));
			}
			// detail has no such check and is added whatever its value.
			params.add(new BasicNameValuePair("detail", detail));
			params.add(new BasicNameValuePair("source", AppConst.T_ANDROID));
			params.add(new BasicNameValuePair("log_ui", AppConst.userState.getUserId() + ""));
			return UrlLinker.doPost(context, LesConst.PNTAR_SERVICE_ROOT + "/ws/add_work_sheet", params, LesConst.UTF_8);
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
