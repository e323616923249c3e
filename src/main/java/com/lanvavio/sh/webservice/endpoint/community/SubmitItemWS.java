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

public class SubmitItemWS {
	public String request(Context context, String bizId, String circleId, String proId, String cat, String title, String detail, String tags, String countryId, String provinceId, String cityId, String countyId, String address, String neighborIds, String itemType) {
		try {
			List<BasicNameValuePair> params = new ArrayList<BasicNameValuePair>();
			params.add(new BasicNameValuePair("biz_id", bizId));
			params.add(new BasicNameValuePair("circle_id", circleId));
			params.add(new BasicNameValuePair("pro_id", proId));
			params.add(new BasicNameValuePair("cat", cat));
			params.add(new BasicNameValuePair("title", title));
			params.add(new BasicNameValuePair("detail", detail));
			params.add(new BasicNameValuePair("tags", tags));
			params.add(new BasicNameValuePair("country_id", countryId));
			params.add(new BasicNameValuePair("prov_id", provinceId));
			params.add(new BasicNameValuePair("city_id", cityId));
			params.add(new BasicNameValuePair("county_id", countyId));
			params.add(new BasicNameValuePair("address", address));
			params.add(new BasicNameValuePair("neighbors", neighborIds));
			params.add(new BasicNameValuePair("item_type", itemType));
			params.add(new BasicNameValuePair("log_ui", AppConst.userState.getUserId() + ""));
			return UrlLinker.doPost(context, LesConst.WEB_SERVICE_ROOT + UniqueParams.COMMUNITY_NEW_ITEM, params, LesConst.UTF_8);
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
