/*
 * Sends a full item listing to COMMUNITY_NEW_ITEM under WEB_SERVICE_ROOT: 29 named fields covering
 * identity, text, pricing, location, exchange terms, delivery, stock and auction timing, followed
 * by the current user's id, as UTF-8 form pairs. The method only packs and posts; it checks none
 * of the values and returns the server's text, or null when any step throws.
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

public class SubmitItemWS {
	/**
	 * All fields except itemNew are strings handed through unchanged, so prices, ids, dates and
	 * times must already be formatted by the caller; the argument list is long and a swapped pair
	 * of strings still compiles because the types match.
	 */
	public String request(Context context, String bizId, String circleId, String proId, String cat, String title, String detail, String tags, String price, String priceOri, String newPercentage, String countryId, String provinceId, String cityId, String countyId, String address, String neighborIds, String exchangeCat, String exchangeDesc, String tradeReasonDesc, String recommendDesc, String deliveryFee, String inventory, String itemType, int itemNew, String auctionStepPrice, String auctionBeginsDate, String auctionBeginsTime, String auctionEndsDate, String auctionEndsTime) {
		try {
			List<BasicNameValuePair> params = new ArrayList<BasicNameValuePair>();
			params.add(new BasicNameValuePair("biz_id", bizId));
			params.add(new BasicNameValuePair("circle_id", circleId));
			params.add(new BasicNameValuePair("pro_id", proId));
			params.add(new BasicNameValuePair("cat", cat));
			params.add(new BasicNameValuePair("title", title));
			params.add(new BasicNameValuePair("detail", detail));
			params.add(new BasicNameValuePair("tags", tags));
			params.add(new BasicNameValuePair("price", price));
			params.add(new BasicNameValuePair("price_ori", priceOri));
			params.add(new BasicNameValuePair("new_percentage", newPercentage));
			params.add(new BasicNameValuePair("country_id", countryId));
			// Parameter and form names differ here: provinceId is sent as prov_id and, further
			// down, neighborIds as neighbors.
			params.add(new BasicNameValuePair("prov_id", provinceId));
			params.add(new BasicNameValuePair("city_id", cityId));
			params.add(new BasicNameValuePair("county_id", countyId));
			params.add(new BasicNameValuePair("address", address));
			params.add(new BasicNameValuePair("neighbors", neighborIds));
			params.add(new BasicNameValuePair("exchange_cat", exchangeCat));
			params.add(new BasicNameValuePair("exchange_desc", exchangeDesc));
			params.add(new BasicNameValuePair("trade_reason_desc", tradeReasonDesc));
			params.add(new BasicNameValuePair("recommend_desc", recommendDesc));
			params.add(new BasicNameValuePair("delivery_fee", deliveryFee));
			params.add(new BasicNameValuePair("inventory", inventory));
			params.add(new BasicNameValuePair("item_type", itemType));
			// itemNew is the only int field and becomes decimal text, so 1 goes as "1".
			params.add(new BasicNameValuePair("item_new", itemNew + ""));
			params.add(new BasicNameValuePair("auction_step_price", auctionStepPrice));
			params.add(new BasicNameValuePair("auction_begins_date", auctionBeginsDate));
			params.add(new BasicNameValuePair("auction_begins_time", auctionBeginsTime));
			params.add(new BasicNameValuePair("auction_ends_date", auctionEndsDate));
			params.add(new BasicNameValuePair("auction_ends_time", auctionEndsTime));
			// With log_ui the request carries 30 pairs, in the order they are added.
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
