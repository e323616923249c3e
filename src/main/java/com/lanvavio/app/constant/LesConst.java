/*
 * Gathers the app's fixed values: the service roots, the separators of the record format, reply
 * tag names, user-facing messages, list sizes, and numeric codes for messages, gender, payment and
 * order state. SERVER is read once, when the class loads, so setting the property afterwards has
 * no effect. windowWidth is the only field here that is not final.
 */
package com.lanvavio.app.constant;

/**
 * Shared constants. The service roots come from the system property "lanvavio.server" (default
 * http://127.0.0.1:8765), so a run points the app at the service on this machine. The reply keys
 * (ERROR_500, LOGGED_IN, ...) are the tag names of the reply that MsgWrapper reads.
 */
public class LesConst {
	public static final String SERVER = System.getProperty("lanvavio.server", "http://127.0.0.1:8765");
	/**
	 * Both service roots equal SERVER. WEBSITE_ROOT adds "/site/" so that adapters can append
	 * relative paths, so "img/a.jpg" becomes SERVER followed by "/site/img/a.jpg".
	 */
	public static final String WEB_SERVICE_ROOT = SERVER;
	public static final String PNTAR_SERVICE_ROOT = SERVER;
	public static final String WEBSITE_ROOT = SERVER + "/site/";
	public static final String UTF_8 = "UTF-8";
	public static final String TEXT_HTML = "text/html";

	/**
	 * YES leads the category tag that AllCatsAdapter builds. NO0 equals NO and NO1 equals YES.
	 */
	public static final int YES = 1;
	public static final int NO = 0;
	public static final int NO0 = 0;
	public static final int NO1 = 1;

	/**
	 * Records are joined by OBJECT_SP, and fields inside a record by VALUE_SP. The adapters split
	 * on them with String.split, which takes a regex, but the tilde has no special meaning there,
	 * so the text matches literally. A field value must not contain either separator, or the split
	 * shifts every later field.
	 */
	public static final String OBJECT_SP = "~o~";
	public static final String VALUE_SP = "~v~";
	public static final String PAIR_SP = ",";

	public static final String ERROR_500 = "e500";
	public static final String ERROR_404 = "e404";
	public static final String ERROR_MSG = "emsg";
	public static final String LOGGED_IN = "login";
	public static final String SUBMIT = "submit";
	public static final String SIGNIN = "signin";
	public static final String PASS = "e_pass";
	public static final String NICKNAME = "e_nickname";
	public static final String USER_NAME = "e_uname";
	public static final String INTEREST = "e_interest";
	public static final String DATA_INSERTED = "inserted";
	public static final String DATA_UPDATED = "updated";
	public static final String DATA_DELETED = "deleted";
	public static final String ONSHELF = "onshelf";
	public static final String ALL_CATEGORIES = "all_cats";
	public static final String CATEGORIES = "cats";
	public static final String MEMBER_ONLY = "member_only";

	/**
	 * User-facing messages for an unavailable or failed connection, a failed load, loading in
	 * progress, a failed post, an empty order list and a failed action.
	 */
	public static final String CONN_UNAVAILABLE = "网络不可用，请检查网络连接";
	public static final String CONN_NOT_AVAILABLE = "网络连接失败，请稍后再试";
	public static final String DATA_UNLOADED = "数据加载失败";
	public static final String DATA_LOADING = "正在加载...";
	public static final String DATA_POSTING_FAILED = "提交失败";
	public static final String DATA_ORDERS_EMPTY = "暂无订单";
	public static final String ACTION_FAILED = "操作失败";

	public static final String SH = "sh";
	public static final String MEMBER = "member";
	public static final String BLANK_USER_SMALL = "images/blank_user_small.png";

	public static final int TOP_3 = 3;
	public static final int TOP_5 = 5;
	public static final int TOP_8 = 8;
	public static final int TOP_10 = 10;
	public static final int TOP_12 = 12;
	public static final int TOP_15 = 15;
	public static final int TOP_20 = 20;
	public static final int TOP_24 = 24;
	public static final int TOP_25 = 25;
	public static final int TOP_30 = 30;
	public static final int TOP_50 = 50;
	public static final int TOP_100 = 100;
	public static final int TOP_500 = 500;
	public static final int DEFAULT_LIST_SIZE = 20;
	public static final int COMMON_PAGE_SIZE = 10;
	public static final int LIST_PAGE_SIZE = 20;
	public static final int DEFAULT_COUNTRY_ID = 1;

	/**
	 * Starts at 0, so any code reading it must allow for 0.
	 */
	public static int windowWidth = 0;

	/**
	 * UN_READ shares 0 with SYS_TO_USER and NONE, so the meaning of 0 depends on which field it is
	 * compared with.
	 */
	public static final int ALL = -1;
	public static final int UN_READ = 0;
	public static final int SYS_TO_USER = 0;
	public static final int USER_TO_USER = 1;
	public static final int USER_TO_USER_FRIEND = 2;
	public static final int USER_TO_USER_BARGIN = 3;

	public static final int NONE = 0;
	public static final int MALE = 1;
	public static final int FEMALE = 2;
	public static final int OTHERS = 3;

	/**
	 * PAY_ONLINE and DELIVERY are both 1, and OTHER is 0.
	 */
	public static final int PAY_ONLINE = 1;
	public static final int DELIVERY = 1;
	public static final int OTHER = 0;

	/**
	 * ORDER_SOLD and ORDER_BOUGHT are text values, while the status codes below run from 0 to 6.
	 * OrderItemAdapter shows its remove control only at ORDER_UNACCEPTED, which is 1.
	 */
	public static final String ORDER_SOLD = "sold";
	public static final String ORDER_BOUGHT = "bought";
	public static final int ORDER_UNPAY = 0;
	public static final int ORDER_UNACCEPTED = 1;
	public static final int ORDER_PREPARING = 2;
	public static final int ORDER_DELIVERING = 3;
	public static final int ORDER_FINISHED = 4;
	public static final int ORDER_CANCELED = 5;
	public static final int ORDER_REFUND = 6;
}
