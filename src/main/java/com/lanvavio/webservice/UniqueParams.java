/*
 * Collects the web service's request paths as public static final String constants, so other code
 * can refer to each endpoint by name instead of repeating the literal. The class has no behaviour:
 * each constant is set once from a string literal and never changes. Most values start with "/sh/"
 * or "/ws/", some with "/ws/sh/", and a few with other segments. Constant names often differ from
 * their values, including any "V2" or "V3" marker, so read the string itself before relying on
 * what a name suggests.
 */
package com.lanvavio.webservice;

/**
 * Declares no constructor, field or method besides these constants, so the compiler's default
 * public constructor makes instances that hold nothing. Each field is a compile-time constant, so
 * Java copies its value into every class that reads it. After editing a value, recompile those
 * classes too, or they keep the old string.
 */
public class UniqueParams {

	/**
	 * LOGIN and SILENT_LOGIN sit under "/sh/", while the signup and password paths just below sit
	 * under "/ws/". The prefix changes between neighbouring constants, so copy it from an existing
	 * value rather than inferring it from the group.
	 */
	public static final String LOGIN = "/sh/login";

	public static final String SILENT_LOGIN = "/sh/slogin";

	public static final String SIGNUP = "/ws/signup";
	public static final String SIGNUP_BY_UNAME = "/ws/uname_signup";
	/**
	 * FIND_PASS, FIND_PASS_CODE and FIND_PASS_RESET are three unrelated strings. Nothing in this
	 * class links them or sets the order in which they are requested.
	 */
	public static final String FIND_PASS = "/ws/f_pass";
	public static final String FIND_PASS_CODE = "/ws/f_pass_code";
	public static final String FIND_PASS_RESET = "/ws/f_pass_reset";

	/**
	 * The value starts its last segment with "tshelf", unlike SHELF_PRODUCT's name. Like every
	 * other constant here, the literal is the only thing that matters at run time.
	 */
	public static final String SHELF_PRODUCT = "/ws/tshelf_pro";

	public static final String NEW_MSG_COUNT = "/sh/new_msg_count";
	/**
	 * PREPARE_ORDER and its later counterpart V2PREPARE_ORDER differ only in the "v2buy" segment,
	 * which V2PREPARE_ORDER inserts before the same "prepare_sh_order" tail.
	 */
	public static final String PREPARE_ORDER = "/sh/prepare_sh_order";
	/**
	 * SAVE_ORDER's value already contains "v2" ("/sh/v2saveorder"), while V2SAVE_ORDER on the next
	 * line points at "/sh/v2buy/saveorder". The two names do not map to the two paths the way
	 * their prefixes suggest.
	 */
	public static final String SAVE_ORDER = "/sh/v2saveorder";
	public static final String V2SAVE_ORDER = "/sh/v2buy/saveorder";
	public static final String MY_ORDERS = "/ws/my_orders";
	public static final String USER_INFO = "/ws/user_info";

	/**
	 * The two notice paths and the signing path all begin with "chk_" or "v2chk_" under "/ws/".
	 * CHECKOUT_ALIPAY_SIGN is the only one of them whose value carries a "v2" marker.
	 */
	public static final String CHECKOUT_WECHATPAY_NOTICE = "/ws/chk_wechatpay_syn_notice";
	public static final String CHECKOUT_ALIPAY_NOTICE = "/ws/chk_alipay_syn_notice";
	public static final String ADD_TO_CART = "/ws/add_to_cart";
	public static final String CHECKOUT_ALIPAY_SIGN = "/ws/v2chk_alipay_sign";

	/**
	 * Several values, starting here, nest "/sh/" under "/ws/", giving "/ws/sh/". This is a third
	 * prefix form alongside plain "/sh/" and plain "/ws/".
	 */
	public static final String LIST_SHS = "/ws/sh/lst_shs";
	public static final String LIST_SAY_HIS = "/ws/sh/lst_sayhis";
	public static final String COMMUNITY_NEW_ITEM = "/sh/community/newitem";
	public static final String COMMUNITY_POST_REPLIY = "/sh/community/postreply";
	public static final String ADD_FRIEND = "/ws/add_friend";
	public static final String TAB_SHS = "/sh/tabshs";
	/**
	 * SEARCH ("/ws/sh/search") and SEARCH_SH ("/sh/v3search") are different paths despite the
	 * similar names.
	 */
	public static final String SEARCH = "/ws/sh/search";
	public static final String SEARCH_SH = "/sh/v3search";
	public static final String COMMUNITY_ITEM = "/sh/community/item";
	public static final String COMMUNITY_H5ITEM = "/sh/community/h5item";
	public static final String FAV_SH = "/sh/fav_sh";
	/**
	 * SH_CATEGORY_NAV and SH_SUB_CATEGORIES hold the identical string "/ws/community_cats". Code
	 * that compares a path against both cannot tell which constant it came from, and changing one
	 * value leaves the other unchanged.
	 */
	public static final String SH_CATEGORY_NAV = "/ws/community_cats";
	public static final String SH_SUB_CATEGORIES = "/ws/community_cats";
	public static final String LIKE_SH = "/sh/like_sh";
	public static final String MY_MSGS = "/sh/my_msgs";
	public static final String ADD_SKILL = "/ws/sh/plus_skill";
	public static final String ADD_INTEREST = "/ws/sh/plus_interest";
	public static final String GLOBAL_COUNTRIES = "/ws/g_countries";
	public static final String GLOBAL_PROVINCES = "/ws/g_provinces";
	public static final String GLOBAL_CITIES = "/ws/g_cities";
	public static final String GLOBAL_COUNTIES = "/ws/g_counties";
	public static final String GLOBAL_NEIGHBORS = "/ws/cc_neighbors";
	/**
	 * The final segment begins with an underscore ("_upd_uinfo"). Keep it exactly, since no code
	 * here normalises or trims values.
	 */
	public static final String UPDATE_USER_INFO = "/ws/_upd_uinfo";
	public static final String RECOMMENDS = "/ws/recommends";
	public static final String RESET_PASS = "/sh/reset_pass";
	public static final String FOLLOW_USER = "/ws/follow_user";
	public static final String PROFILE = "/sh/vprofile";
	public static final String PROFILE_CORE_TAGS = "/ws/sh/profile_core_tags";
	public static final String PROFILE_REVIEWS = "/ws/profile_reviews";
	public static final String PROFILE_SHS = "/sh/v2profile_shs";
	public static final String USER = "/sh/show_user";
	public static final String USER_SHS = "/sh/v2user_shs";
	/**
	 * V3_PROFILE lives under "/ws/", whereas PROFILE and PROFILE_SHS above sit under "/sh/".
	 */
	public static final String V3_PROFILE = "/ws/v3profile";
	public static final String SH_LIST = "/sh/vlist";
	public static final String SH_BIZ_LIST = "/sh/blist";
	public static final String SH_TAB_BIZ_LIST = "/sh/tblist";
	/**
	 * SH_HOME's value carries "v7", while SH_HOME3, SH_HOME4 and SH_HOME5 near the end of the
	 * class point at "v3home", "v4home" and "v5home". Each home path is its own independent
	 * constant.
	 */
	public static final String SH_HOME = "/sh/v7home";
	public static final String TOP_SHS = "/sh/jsontopitems";
	public static final String POPULAR_SHS = "/ws/sh/popshs";
	public static final String PROFILE_PHOTO = "/sh/profilephoto";
	public static final String USER_PHOTO = "/ws/mp_photo";
	public static final String MORE_PROFILE_INFO = "/sh/mp_info";
	public static final String MY_FANS = "/ws/my_fans";
	public static final String MY_FANS_OF = "/ws/my_fans_of";
	public static final String MY_FRIENDS = "/ws/my_friends";

	public static final String MY_FAVS = "/ws/my_favs";
	public static final String USER_PHOTOS = "/ws/uphotos";
	public static final String USER_FANS = "/ws/ufans";
	public static final String USER_FANS_OF = "/ws/uof_fans";
	public static final String USER_FRIENDS = "/ws/ufriends";
	public static final String UPD_USER_PHOTO = "/ws/upd_user_photo";
	public static final String UPLOAD_USER_PHOTO = "/sh/upl_user_photo";
	public static final String UPDATE_PROFILE_INFO = "/sh/upd_profile_info";
	public static final String UPDATE_USER_PHOTO_INFO = "/sh/upho_info_upd";

	public static final String UNLIKE_USER = "/ws/unlik_user";
	public static final String LIKE_USER = "/ws/lik_user";
	public static final String REMOVE_FRIEND = "/ws/remove_friend";
	public static final String REMOVE_FAN = "/ws/remove_fan";
	public static final String SHOW_USER_FOLLOWING_BIZS = "/ws/u_fbizs";
	public static final String SHOW_USER_PROMOTING_BIZS = "/ws/u_pbizs";
	public static final String REMOVE_USER_PHOTO = "/ws/del_user_photo";
	public static final String REMOVE_FAV = "/ws/remove_fav";
	public static final String LOGOUT = "/sh/logout";

	public static final String CONTACT = "/ws/feedback";

	public static final String UPDATE_PROFILE_CONTACTS = "/ws/v3updateprofilecontacts";

	/**
	 * SEARCH_CIRCLE ("/sh/appcircle") and SEARCH_CIRCLES ("/ws/listappcircles") share a name stem
	 * but differ in both prefix and segment.
	 */
	public static final String SEARCH_CIRCLE = "/sh/appcircle";
	public static final String SEARCH_CIRCLES = "/ws/listappcircles";

	public static final String CREATE_USER_CONNECTIONS = "/ws/sh/cuconns";
	public static final String USER_CONNECTIONS = "/ws/sh/uconns";
	public static final String DISCOVER_BY_INTEREST = "/ws/sh/dis_by_interest";
	public static final String SEARCH_FRIEND = "/ws/gsch_friends";
	public static final String ADD_PROFESSION = "/ws/sh/plus_prof";
	public static final String LIST_PROMOTES = "/ws/sh/lst_proms";
	public static final String REMOVE_INTEREST = "/ws/sh/minus_interest";
	public static final String REMOVE_SKILL = "/ws/sh/minus_skill";
	public static final String REMOVE_PROFESSION = "/ws/sh/minus_prof";
	public static final String CHECK_SOCIAL_ID = "/ws/check_social_id";
	public static final String UPDATE_CURRENT_CRUSH = "/ws/update_current_crush";
	public static final String MY_INTERESTS = "/ws/sh/my_interests";

	public static final String LIST_PRICE_UNITS = "/ws/lst_pus";
	/**
	 * The deposit and pay-account constants come in versioned pairs or triples, such as
	 * BIZ_DEPOSIT_ALIPAY and V2_BIZ_DEPOSIT_ALIPAY. In each, the version shows up only as a "v2"
	 * or "v3" prefix on the last segment. The V3 entries, V3_SAVE_PAY_ACCOUNT and V3_SAVE_DEPOSIT,
	 * move from "/sh/" to "/ws/".
	 */
	public static final String BIZ_DEPOSIT_ALIPAY = "/sh/bdepositalipay";
	public static final String V2_BIZ_DEPOSIT_ALIPAY = "/sh/v2bdepositalipay";
	public static final String SAVE_BIZ_DEPOSIT = "/sh/savebizdeposit";
	public static final String V2_SAVE_BIZ_DEPOSIT = "/sh/v2savebizdeposit";

	public static final String SAVE_PAY_ACCOUNT = "/sh/savepayaccount";
	public static final String V2_SAVE_PAY_ACCOUNT = "/sh/v2savepayaccount";
	public static final String V3_SAVE_PAY_ACCOUNT = "/ws/v3savepayaccount";

	public static final String SAVE_BIZ_INFO = "/sh/savebizinfo";
	public static final String V2_SAVE_BIZ_INFO = "/sh/v2savebizinfo";
	public static final String SAVE_ITEM_GUARANTEE_INFO = "/sh/saveproguarantee";

	public static final String SAVE_ITEM_CONTACT_INFO = "/sh/saveprocontacts";
	public static final String V3_SAVE_DEPOSIT = "/ws/v3savedeposit";
	public static final String POST_AD_INFO = "/sh/postadinfo";

	public static final String OPEN_BIZ = "/sh/openbiz";
	public static final String V2_OPEN_BIZ = "/sh/v2openbiz";
	/**
	 * "distribution/listitems" is the only value in this class that does not begin with a slash.
	 * Any code that joins a base address to these constants will produce a different shape for
	 * this one than for the slash-led values.
	 */
	public static final String LIST_PNTAR_ADS = "distribution/listitems";

	public static final String FOLLOW_V2BIZ = "/sh/followunfollowbiz";

	public static final String ANSWER_MSG = "/sh/answer_msg";
	public static final String SKIP_MSG = "/ws/skip_msg";

	public static final String FINISH_SIGNUP = "/ws/sh/finish_signup";

	public static final String SHOW_PRODUCT_INFO = "/ws/pro_info";
	public static final String SHOW_PRODUCT_PHOTOS = "/ws/pro_photos";
	public static final String SHOW_PRODUCT_REVIEW = "/ws/pro_review";
	public static final String SHOW_PRODUCT_REVIEWS = "/ws/pro_reviews";
	public static final String MAIL_PRODUCT = "/ws/mail_product";
	/**
	 * CHECKOUT_STEP1 to CHECKOUT_STEP3 and CHECKOUT_PREPAY are plain strings. Any sequence between
	 * the steps comes from the code that sends the requests, not from this class.
	 */
	public static final String CHECKOUT_STEP1 = "/ws/chk_step1";
	public static final String CHECKOUT_STEP2 = "/ws/chk_step2";
	public static final String CHECKOUT_STEP3 = "/ws/chk_step3";
	public static final String CHECKOUT_PREPAY = "/ws/chk_prepay";

	public static final String ADD_USER_VERIFY = "/ws/add_user_verify";
	public static final String ADD_USER_VERIFY_CHECK = "/ws/sh/chk_user_verify";
	/**
	 * SAVE_USER_NAME_VERIFY points at "/ws/put_user_meta", a path unrelated to the name's wording.
	 */
	public static final String SAVE_USER_NAME_VERIFY = "/ws/put_user_meta";
	public static final String MY_DELIVERY_ADDRS = "/ws/deliv_addrs";
	public static final String SHOW_DELIVERY_ADDR = "/ws/show_deliv_addr";
	/**
	 * SAVE_ADDRESS, APP_NAVS and APP_UPDATE share the "/ws/hchain/" prefix. LIST_BCHAIN_ADS later
	 * uses "/ws/bchain/" instead.
	 */
	public static final String SAVE_ADDRESS = "/ws/hchain/save_del_addr";
	public static final String REMOVE_ORDER_ITEM = "/ws/remove_order_item";

	public static final String APP_NAVS = "/ws/hchain/app_navs";
	public static final String APP_UPDATE = "/ws/hchain/appupdate";
	/**
	 * SUBMIT_PRODUCT_STEP1 is declared here, apart from SUBMIT_PRODUCT_STEP2 and
	 * SUBMIT_PRODUCT_STEP3 further down. All three share the "/ws/bo_pro_step" stem.
	 */
	public static final String SUBMIT_PRODUCT_STEP1 = "/ws/bo_pro_step1";
	public static final String LIST_BIZS = "/ws/sh/lst_bizs";

	public static final String UNFOLLOW_BIZ = "/ws/unfol_biz";

	public static final String REVIEW_SH = "/sh/reviewitem";

	public static final String SHOW_BIZ = "/ws/biz";

	public static final String FOLLOW_BIZ = "/ws/fol_biz";
	public static final String SHOW_SH = "/sh/sh";
	/**
	 * ADD_PRODUCT_PROPERTIES, DEL_PRODUCT_PROPERTY and EDIT_PRODUCT_PROPERTIES differ only in the
	 * verb between "/ws/t" and "_ppro".
	 */
	public static final String ADD_PRODUCT_PROPERTIES = "/ws/tadd_ppro";
	public static final String DEL_PRODUCT_PROPERTY = "/ws/tdel_ppro";
	public static final String EDIT_PRODUCT_PROPERTIES = "/ws/tedit_ppro";
	public static final String PUSH_SH_TO_BIZ = "/ws/sh/ptt_biz";
	public static final String REMOVE_SH_FROM_BIZ = "/ws/sh/rtf_biz";

	public static final String HOT_SH = "/sh/hotitem";
	public static final String TOP_SH = "/sh/topitem";
	public static final String SHOW_SH_TOPICS = "/ws/sh/tlst_topic";

	public static final String HOT_SHS = "/ws/sh/hotshs";

	public static final String BASE_BIZ = "/ws/base_biz";

	public static final String COMMUNITY_ITEM_PHOTOS = "/sh/community/itemphotos";
	public static final String LIKE_PHOTO = "/ws/like_photo";
	public static final String FAV_PHOTO = "/ws/fphoto";
	public static final String REMOVE_PHOTO_FAV = "/ws/dfphoto";
	public static final String SHOW_SH_COMMENTS = "/sh/shcomments";
	public static final String REMOVE_SH_COMMENT = "/sh/remove_sh_comment";

	public static final String SHOW_SH_BIZ = "/sh/vbiz";
	public static final String EDIT_SH = "/sh/edit";
	public static final String SUBMIT_SH_COMMENT = "/sh/po_sh_comment";

	/**
	 * V2UPDATE_ORDER_DELIVERY_NO and UPDATE_ORDER_DELIVERY_INFO use unrelated path shapes,
	 * "/sh/v2profile/..." and "/sh/dnudporder".
	 */
	public static final String V2UPDATE_ORDER_DELIVERY_NO = "/sh/v2profile/updateorderdelno";
	public static final String UPDATE_ORDER_DELIVERY_INFO = "/sh/dnudporder";
	public static final String SHOW_SECONDHAND_PHOTOS = "/sh/pro_photos";

	// BIZ OWNER

	public static final String SHOW_BIZOWNER_BIZS = "/ws/bo_lstbiz";
	/**
	 * Most constants in this group put "bo_" at the start of their last segment, under "/ws/".
	 */
	public static final String SHOW_BIZOWNER_BIZ = "/ws/bo_biz";
	/**
	 * SUBMIT_BIZ_STEP1 to SUBMIT_BIZ_STEP3 use "b_biz_step", not the "bo_" form of the surrounding
	 * constants.
	 */
	public static final String SUBMIT_BIZ_STEP1 = "/ws/b_biz_step1";
	public static final String SUBMIT_BIZ_STEP2 = "/ws/b_biz_step2";
	public static final String SUBMIT_BIZ_STEP3 = "/ws/b_biz_step3";
	public static final String UPLOAD_BIZ_PHOTOS = "/ws/bo_upl_bphotos";
	public static final String UPLOAD_PRODUCT_PHOTOS = "/ws/bo_upl_pphotos";
	public static final String SHOW_BIZOWNER_PRODUCTS = "/ws/bo_lstpro";
	public static final String SHOW_BIZOWNER_PRODUCT = "/ws/bo_pro";

	public static final String SUBMIT_PRODUCT_STEP2 = "/ws/bo_pro_step2";
	public static final String SUBMIT_PRODUCT_STEP3 = "/ws/bo_pro_step3";
	public static final String SHOW_BIZOWNER_PRODUCT_REVIEWS = "/ws/bo_lstproreviews";
	public static final String SHOW_BIZOWNER_PRODUCT_REVIEW = "/ws/bo_proreview";
	public static final String SHOW_BIZOWNER_BIZ_REVIEWS = "/ws/bo_lstbizreviews";
	public static final String SHOW_BIZOWNER_BIZ_REVIEW = "/ws/bo_bizreview";
	public static final String SHOW_BIZOWNER_ORDERS = "/ws/bo_lstorder";
	public static final String SHOW_BIZOWNER_ORDER = "/ws/bo_order";
	public static final String SHOW_BIZOWNER_ORDER_ITEMS = "/ws/bo_lstoi";
	/**
	 * The value spells "udporder", and the constant name keeps the same spelling.
	 */
	public static final String SHOW_BIZOWNER_UDPORDER = "/ws/bo_udporder";
	public static final String ADD_BIZ_ANNO = "/ws/bo_addbizanno";
	public static final String DEL_PRODUCT = "/ws/tpro_del";
	/**
	 * V3_ADD_WORK_SHEET and V3_QUICK_MY_WORKSHEET carry "V3" only in their names. Their values
	 * contain no version marker.
	 */
	public static final String V3_ADD_WORK_SHEET = "/ws/add_work_sheet";
	public static final String V3_QUICK_MY_WORKSHEET = "/ws/quick_work_sheet";
	/**
	 * From here, several unversioned order paths under "/sh/" have a V2 twin under
	 * "/sh/v2profile/" with the same last segment. For example, MY_ORDER ("/sh/orderitem") pairs
	 * with V2MY_ORDER ("/sh/v2profile/orderitem"). Each twin is a separate constant, so editing
	 * one leaves the other as it was.
	 */
	public static final String MY_ORDER = "/sh/orderitem";
	public static final String V2MY_ORDER = "/sh/v2profile/orderitem";
	public static final String CANCEL_ORDER = "/sh/cancelorder";
	public static final String V2CANCEL_ORDER = "/sh/v2profile/cancelorder";
	public static final String REMOVE_MY_ORDER_ITEM = "/sh/remove_my_order_item";
	/**
	 * V2CALCULATE_CART places "cal_cart" under "/sh/v2buy/", the same prefix used by V2SAVE_ORDER
	 * and V2PREPARE_ORDER.
	 */
	public static final String CALCULATE_CART = "/sh/cal_cart";
	public static final String V2CALCULATE_CART = "/sh/v2buy/cal_cart";
	public static final String CLEAR_CART = "/ws/clear_cart";
	/**
	 * LIST_REL_ITEMS is the only value that starts with "/wx/".
	 */
	public static final String LIST_REL_ITEMS = "/wx/relshitems";
	public static final String MY_ORDER_ITEMS = "/sh/morderitems";
	public static final String V2MY_ORDER_ITEMS = "/sh/v2profile/morderitems";
	public static final String LIST_BCHAIN_ADS = "/ws/bchain/displaymobilemarketingads";

	/**
	 * The value of MY_SH_FAVS carries "v2" although the name does not.
	 */
	public static final String MY_SH_FAVS = "/sh/myv2shfavs";
	public static final String REMOVE_SH_FAV = "/sh/remove_sh_fav";
	public static final String SHOW_SH_FAVS = "/sh/sh_favs";

	public static final String COMMUNITY_ITEM_REPLIES = "/sh/community/itemreplies";
	public static final String COMMUNITY_LIKE_ITEM = "/sh/community/likeitem";

	public static final String COMMUNITY_MY_ITEMS = "/sh/community/myitems";

	public static final String COMMUNITY_MY_ITEM_FAVS = "/sh/community/myitemfavs";

	public static final String COMMUNITY_FAV_ITEM = "/sh/community/favitem";

	public static final String COMMUNITY_REMOVE_ITEM_FAV = "/sh/community/removeitemfav";

	public static final String COMMUNITY_EDIT_ITEM = "/sh/community/edititem";
	public static final String COMMUNITY_UPDATE_ITEM = "/sh/community/updateitem";
	public static final String COMMUNITY_REMOVE_ITEM = "/sh/community/removeitem";
	public static final String COMMUNITY_REMOVE_REPLY = "/sh/community/removereply";
	public static final String MANAGE_ORDER = "/sh/udporder";
	public static final String V2MANAGE_ORDER = "/sh/v2profile/udporder";
	public static final String SELL_ORDERS = "/sh/sellorders";
	/**
	 * V2SOLD_ORDERS and V2BOUGHT_ORDERS end in "sellorders" and "buyorders", matching SELL_ORDERS
	 * and BUY_ORDERS rather than the words in their own names.
	 */
	public static final String V2SOLD_ORDERS = "/sh/v2profile/sellorders";
	public static final String COMMUNITY_SEARCH = "/sh/community/search";
	public static final String TOP_COMMUNITY_SEARCHES = "/sh/community/lsttopsearches";
	public static final String BUY_ORDERS = "/sh/buyorders";
	public static final String V2BOUGHT_ORDERS = "/sh/v2profile/buyorders";
	public static final String V2UPDATE_ORDERS_PAYMENT = "/sh/v2profile/updateorderspayment";
	public static final String COMMUNITY_UPDATE_ITEM_VIDEO = "/sh/community/updateitemvideo";
	public static final String V2PREPARE_ORDER = "/sh/v2buy/prepare_sh_order";
	public static final String UNPROMOTE_BIZ = "/ws/unpromo_biz";

	public static final String SHOW_BIZ_REVIEWS = "/ws/breviews";
	public static final String SHOW_BIZ_REVIEW = "/ws/breview";
	public static final String SHOW_BIZ_PROMOTIONS = "/ws/bproms";
	public static final String SEARCH_BIZ_PROS = "/ws/bpros";
	public static final String SEARCH_BIZS = "/ws/sh/blst_biz";

	public static final String TOP_SEARCHES = "/sh/topsearches";

	public static final String PROMOTE_BIZ = "/ws/promo_biz";
	public static final String BOOKMARK_BIZ = "/ws/bm_biz";
	public static final String LIKE_BIZ = "/ws/lik_biz";
	public static final String MY_PHOTO_FAVS = "/ws/my_photo_favs";
	public static final String USER_REVIEWS = "/ws/user_reviews";
	/**
	 * UPLOAD_COMMUNITY_VIDEO_PROGRESS and UPLOAD_COMMUNITY_VIDEO are two independent paths, both
	 * with a "vv" segment prefix.
	 */
	public static final String UPLOAD_COMMUNITY_VIDEO_PROGRESS = "/ws/vvjson_file_upload_progress";
	public static final String UPLOAD_COMMUNITY_VIDEO = "/ws/vvcommunity_upl_video";
	public static final String UPLOAD_SH_PHOTOS = "/sh/upl_sh_photos";
	public static final String UPLOAD_SH_VIDEOS = "/ws/sh/a_sh_videos";
	public static final String UPDATE_SH = "/sh/udp_sh";
	public static final String UPDATE_SH_VIDEO = "/sh/udp_sh_video";

	public static final String VERIFY_BIZ = "/ws/app_v_biz";
	public static final String VERIFY_LIST = "/ws/sh/verify_list";

	public static final String SHOW_BIZ_FILTERS = "/ws/bfilters";
	public static final String SHOW_BIZ_PHOTOS = "/ws/bphotos";
	public static final String SHOW_BIZS_NEARBY = "/ws/bizs_nearby";
	public static final String SHOW_BIZ_PROMOTERS = "/ws/bpromoters";
	public static final String SHOW_BIZ_FOLLOWERS = "/ws/bfollowers";
	public static final String USER_THUMB = "/ws/thumb_user";
	public static final String BIZ_SHS = "/sh/v2bizproducts";
	/**
	 * REMOVE_REPLY ("/ws/sh/remove_reply") is distinct from COMMUNITY_REMOVE_REPLY
	 * ("/sh/community/removereply").
	 */
	public static final String REMOVE_REPLY = "/ws/sh/remove_reply";

	public static final String SHOW_SH_ACTIVITIES = "/ws/sh/alst_act";

	public static final String SHOW_BASE_PRODUCT = "/ws/thumb_product";

	/**
	 * USER_DELIVERY_ADDRS holds the same string as MY_DELIVERY_ADDRS, "/ws/deliv_addrs". As with
	 * the category pair, the two cannot be told apart by value.
	 */
	public static final String USER_DELIVERY_ADDRS = "/ws/deliv_addrs";
	public static final String SUBMIT_BIZ_REVIEW = "/ws/submit_review";
	public static final String VOTE_BIZ_REVIEW = "/ws/vote_review";

	public static final String DEL_BIZ = "/ws/tdel_biz";

	public static final String SHOW_SUBCATS = "/ws/l_subcats";

	public static final String BROWSING_HISTORY = "/ws/browsing_history";

	public static final String SUBMIT_SH = "/sh/submit_sh";
	public static final String MORE_SH_HOME = "/ws/sh/mhome";
	public static final String COMMUNITY_UPLOAD_ITEM_PHOTOS = "/sh/community/uploaditemphotos";
	public static final String COMMUNITY_REMOVE_ITEM_PHOTO = "/sh/community/removeitemphoto";

	public static final String FLAG = "/sh/flag";
	public static final String SAVE_MEMBERSHIP = "/sh/savemembership";
	/**
	 * V3_MY_ALL_SHORDERS and V3_MY_SHORDERS differ only by "all" in the segment, so a one-word
	 * slip here silently targets the other path.
	 */
	public static final String V3_MY_ALL_SHORDERS = "/sh/myv3allshorders";
	public static final String V3_MY_SHORDERS = "/sh/myv3shorders";
	public static final String SAVE_USER_STORY = "/ws/save_user_story";
	public static final String V3_MY_WORKSHEET_LIST = "/sh/myv3worksheetlist";
	public static final String V2_MY_BIZ = "/sh/myv2biz";
	public static final String V2_MY_BIZ_LIST = "/sh/myv2bizlist";
	public static final String V2_BIZ_LIST = "/sh/v2bizlist";
	public static final String V2_BIZ_SUBTYPES = "/sh/v2bizsubtypes";

	public static final String V2_SHOW_SH_BIZ = "/sh/v2biz";

	/**
	 * SH_BIZ_LIST_V2 ("/sh/v2blist") is the versioned form of SH_BIZ_LIST ("/sh/blist"). Unlike
	 * most constants, its name puts V2 at the end.
	 */
	public static final String SH_BIZ_LIST_V2 = "/sh/v2blist";
	public static final String V2_MY_FOLLOWING_BIZ_LIST = "/sh/v2profile/myfollowingbizs";
	/**
	 * V2__PRE_ADD_BIZ has a double underscore in its name. Its value is simply "/sh/v2addbiz".
	 */
	public static final String V2__PRE_ADD_BIZ = "/sh/v2addbiz";
	/**
	 * UPLOAD_BIZ_LOGO and V2_UPLOAD_BIZ_LOGO differ only by the "v2" before the segment.
	 */
	public static final String UPLOAD_BIZ_LOGO = "/sh/uplbizlogo";
	public static final String V2_UPLOAD_BIZ_LOGO = "/sh/v2uplbizlogo";
	public static final String JOIN_PUBLIC_CIRCLE = "/sh/joinpubliccircle";
	public static final String MY_JOINED_PUBLIC_CIRCLES = "/sh/myjoinedpubliccircles";

	public static final String MY_BROWSED_ITEMS = "/sh/my_browsed_items";

	public static final String ONOFFSHELF_SH = "/sh/onoffshelf_sh";
	public static final String REMOVE_SH = "/sh/del_sh";
	public static final String REMOVE_SH_PHOTO = "/sh/delshphoto";
	public static final String V3_MY_WORKSHEET = "/sh/myv3worksheet";
	/**
	 * These three constants and SH_HOME all name separate home paths. No code here picks one of
	 * them over another.
	 */
	public static final String SH_HOME3 = "/sh/v3home";
	public static final String SH_HOME4 = "/sh/v4home";
	public static final String SH_HOME5 = "/sh/v5home";

	/**
	 * EXCHANGE_SHS uses the "/ws/sh/" form, like LIST_SHS and HOT_SHS.
	 */
	public static final String EXCHANGE_SHS = "/ws/sh/exshs";
}
