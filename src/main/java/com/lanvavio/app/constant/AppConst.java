/*
 * Holds process-wide state in public static fields that any class can read and replace, alongside
 * string key names. The user state, the two edit states and KVS are created once when the class
 * loads and are shared by every screen. The string constants are names looked up in reply data,
 * such as RESULT_LIST in the bundle that OrderListAdapterV2 reads.
 */
package com.lanvavio.app.constant;

import com.lanvavio.state.CommunityItemEditState;
import com.lanvavio.state.ProductEditState;
import com.lanvavio.state.UserState;

import java.util.HashMap;
import java.util.Map;

/**
 * The app's shared state (the signed-in user, the product and community item being edited), the
 * SDK keys that the service hands out (kept in KVS) and the reply keys of the app's own replies.
 */
public class AppConst {
	/**
	 * ProductCommentItemAdapter compares each comment's user id with this state's id to decide
	 * whether to show the delete control.
	 */
	public static UserState userState = new UserState();
	public static ProductEditState proEditState = new ProductEditState();
	public static CommunityItemEditState communityItemEditState = new CommunityItemEditState();
	/**
	 * Starts empty when the class loads.
	 */
	public static Map<String, String> KVS = new HashMap<String, String>();
	public static String SPONSOR_ADS_URLS = "";

	/**
	 * RESULT_LIST names the bundle entry that holds OBJECT_SP-joined records, as
	 * OrderListAdapterV2 reads it.
	 */
	public static final String RESULT_LIST = "rl";
	public static final String RESULT_LIST_TOP = "rlt";
	public static final String RESULT_COUNT = "rc";
	public static final String LATEST_VERSION = "latest_version";
	public static final String WEIBO_API = "weibo_api";
	public static final String USER_ID = "uid";
	public static final String USER_INFO = "user_info";
	public static final String SPONSOR_ADS = "sponsor_ads";
	public static final String IS_MEMBER = "is_member";
	public static final String BIZ_INFO = "biz_info";
	public static final String BIZ_ID = "biz_id";
	public static final String BIZ_NAME = "biz_name";
	public static final String BIZ_PHOTO = "biz_photo";
	public static final String BIZ_PHONE = "biz_phone";
	public static final String BIZ_WEIXIN = "biz_weixin";
	public static final String BIZ_DESC = "biz_desc";
	public static final String BIZ_CATEGORY = "biz_category";
	public static final String BIZ_OPEN_TIME = "biz_open_time";
	public static final String BIZ_DEPOSIT = "biz_deposit";
	public static final String SH_MEMBERSHIP = "sh_membership";
	public static final String SH_MEMBERSHIP_KEY = "sh_membership_key";
	public static final String SH_MEMBERSHIP_EXPIRE = "sh_membership_expire";
	public static final String SH_SHOP = "sh_shop";
	public static final String SH_SHOP_EXPIRE = "sh_shop_expire";

	/**
	 * These are the names of entries, not the values, which are kept under them in KVS.
	 */
	public static final String WEIBO_TOKEN_URL = "weibo_token_url";
	public static final String WEIBO_AK = "weibo_ak";
	public static final String WEIBO_AS = "weibo_as";
	public static final String WEIXIN_AK = "weixin_ak";
	public static final String WEIXIN_AS = "weixin_as";
	public static final String SNS_QQ = "qq";
	public static final String SNS_SINA_WEIBO = "weibo";
	public static final String T_ANDROID = "android";
	public static final String PNTAR_ADS_SP_ID = "1";
	/**
	 * Has the same value as LesConst.TOP_50, which is also 50.
	 */
	public static final int TOP_50 = 50;

	public static final String QQ_AP_ID = "";
	public static final String QQ_APP_ID = "";
	public static final String QQ_AD1_POST_ID = "";
	public static final String SplashPosID = "";
	public static final String InterteristalPosID = "";
}
