/*
 * Wraps four list requests, each a UTF-8 form post through UrlLinker.doPost that returns the raw
 * response string, or null once any exception is caught and printed. request and requestMembers
 * both hit the v2bizlist path under the web service root with the same optional filters and
 * paging, differing only in how is_member is set. requestTabList posts an itype with paging to
 * v7home, and requestBizList posts only the current user id to tblist. No state is kept between
 * calls; each request reads the user id from AppConst.userState.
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

public class BizHomeWS {	
	public String request(Context context, int isMember, String catId,  String keyword,
			String bizType, String bizSubtype , int start, int limit){
		try {
			List<BasicNameValuePair> params = new ArrayList<BasicNameValuePair>();
			// -1 means no member filter: with isMember -1 the key is omitted, while any other
			// value, for example 0, is sent as its text "0".
			if(isMember != -1){
				params.add(new BasicNameValuePair("is_member", "" + isMember));
			}
			// Each text filter is added only when Utils.isNullOrEmpty reports false, so unset
			// filters are left out of the form.
			if(!Utils.isNullOrEmpty(catId))
				params.add(new BasicNameValuePair("cat_id", catId));
			if(!Utils.isNullOrEmpty(keyword))
				params.add(new BasicNameValuePair("keyword", keyword));
			if(!Utils.isNullOrEmpty(bizType))
				params.add(new BasicNameValuePair("biz_type", bizType));
			if(!Utils.isNullOrEmpty(bizSubtype))
				params.add(new BasicNameValuePair("biz_subtype", bizSubtype));
			// s and l carry start and limit as decimal text; for example start 20 and limit 10
			// give s=20 and l=10.
			params.add(new BasicNameValuePair("s", start + ""));
			params.add(new BasicNameValuePair("l", limit +""));
			params.add(new BasicNameValuePair("log_ui", AppConst.userState.getUserId() + ""));
			return UrlLinker.doPost(context, LesConst.WEB_SERVICE_ROOT + "/sh/v2bizlist", params, LesConst.UTF_8);
		} catch (IOException e) {
			e.printStackTrace();
		} catch (XmlPullParserException e) {
			e.printStackTrace();
		} catch (Exception e) {
			e.printStackTrace();
		}
		return null;
	}
	
	public String requestMembers(Context context, String catId,  String keyword,
			String bizType, String bizSubtype , int start, int limit){
		try {
			List<BasicNameValuePair> params = new ArrayList<BasicNameValuePair>();
			// Unlike request, is_member is fixed to "1" here, so this call matches request with
			// isMember 1.
			params.add(new BasicNameValuePair("is_member", "1"));
			if(!Utils.isNullOrEmpty(catId))
				params.add(new BasicNameValuePair("cat_id", catId));
			if(!Utils.isNullOrEmpty(keyword))
				params.add(new BasicNameValuePair("keyword", keyword));
			if(!Utils.isNullOrEmpty(bizType))
				params.add(new BasicNameValuePair("biz_type", bizType));
			if(!Utils.isNullOrEmpty(bizSubtype))
				params.add(new BasicNameValuePair("biz_subtype", bizSubtype));
			params.add(new BasicNameValuePair("s", start + ""));
			params.add(new BasicNameValuePair("l", limit +""));
			params.add(new BasicNameValuePair("log_ui", AppConst.userState.getUserId() + ""));
			return UrlLinker.doPost(context, LesConst.WEB_SERVICE_ROOT + "/sh/v2bizlist", params, LesConst.UTF_8);
		} catch (IOException e) {
			e.printStackTrace();
		} catch (XmlPullParserException e) {
			e.printStackTrace();
		} catch (Exception e) {
			e.printStackTrace();
		}
		return null;
	}
	
	public String requestTabList(Context context, String itype,  int start, int limit){
		try {
			List<BasicNameValuePair> params = new ArrayList<BasicNameValuePair>();
			// itype is added without a null or empty check, unlike the filters in the list methods
			// above.
			params.add(new BasicNameValuePair("itype", itype));			
			params.add(new BasicNameValuePair("s", start + ""));
			params.add(new BasicNameValuePair("l", limit +""));
			params.add(new BasicNameValuePair("log_ui", AppConst.userState.getUserId() + ""));
			return UrlLinker.doPost(context, LesConst.WEB_SERVICE_ROOT + "/sh/v7home", params, LesConst.UTF_8);
		} catch (IOException e) {
			e.printStackTrace();
		} catch (XmlPullParserException e) {
			e.printStackTrace();
		} catch (Exception e) {
			e.printStackTrace();
		}
		return null;
	}
	
	
	
	public String requestBizList(Context context){
		try {
			List<BasicNameValuePair> params = new ArrayList<BasicNameValuePair>();
			// Only log_ui is sent; this endpoint gets no filters or paging.
			params.add(new BasicNameValuePair("log_ui", AppConst.userState.getUserId() + ""));
			return UrlLinker.doPost(context, LesConst.WEB_SERVICE_ROOT + "/sh/tblist", params, LesConst.UTF_8);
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
