/*
 * Lets a signed-in user create and edit the settings of their own shop row in the shops table.
 * v2addbiz finds or creates the user's shop. Every other path resolves the shop from biz_id
 * through OpenBizPaths.shop and refuses it unless the caller owns it. After that it reads the shop
 * (myv2biz) or overwrites its fields in place. A deposit is recorded only after
 * StubServer.usePayment hands back a payment of the deposit's type.
 */
package stubserver;

import com.sun.net.httpserver.HttpExchange;

import java.time.LocalDate;
import java.util.List;
import java.util.Map;
import java.util.Set;

/** The paths of a shop's or business's account and settings: info, pay account, deposit. */
class BizSettingsPaths implements Area {
	/**
	 * Both the v2 and the plain names are listed, and the save handlers below match by suffix, so
	 * each pair behaves the same.
	 */
	private static final Set<String> PATHS = Set.of("/sh/myv2biz", "/sh/v2addbiz", "/sh/v2savebizinfo", "/sh/savebizinfo",
			"/sh/v2savepayaccount", "/sh/savepayaccount", "/sh/v2savebizdeposit", "/sh/savebizdeposit");
	/**
	 * pa_type must be one of these exact strings; anything else, a missing value included, is
	 * refused.
	 */
	private static final Set<String> PAY_ACCOUNT_TYPES = Set.of("0", "1", "2");

	public String handle(StubServer s, String path, Map<String, String> p, Map<String, String> me, HttpExchange ex) {
		// Unknown paths return null before the login check, so they never get the login reply.
		if (!PATHS.contains(path)) {
			return null;
		}
		if (me == null) {
			return StubServer.reply(0, "login", "请先登录");
		}
		// This is idempotent: an owner who already has a shop gets that shop's id back. Otherwise
		// a new empty shop with status 0 is made, taking the user's phone and region.
		if (path.equals("/sh/v2addbiz")) {
			Map<String, String> mine = s.find("shops", "owner_id", me.get("id"));
			if (mine == null) {
				mine = StubServer.row("id", s.nextId("shops"), "owner_id", me.get("id"), "name", "", "phone", me.get("phone"), "address", "", "logo", "",
						"region_id", me.get("region_id"), "cat_id", "", "biz_type", "shop", "biz_subtype", "", "desc", "", "open_time", "", "status", "0");
				s.table("shops").add(mine);
			}
			return StubServer.reply(1, "biz_id", mine.get("id"));
		}
		// The owner test below refuses any shop not owned by the caller, whatever shop() returns
		// for the given biz_id.
		Map<String, String> shop = OpenBizPaths.shop(s, p.getOrDefault("biz_id", "0"), me.get("id"));
		if (shop == null || !shop.get("owner_id").equals(me.get("id"))) {
			return StubServer.reply(0, "e404", "店铺不存在");
		}
		String id = shop.get("id");
		if (path.equals("/sh/myv2biz")) {
			Map<String, String> cat = s.find("categories", "id", shop.get("cat_id"));
			// is_biz is 1 whenever member_until is set. is_biz_expired compares the two as text
			// with today's yyyy-MM-dd date, which follows date order only if member_until is in
			// the same form.
			String until = me.get("member_until"), logo = shop.get("logo");
			Map<String, String> info = StubServer.row("id", id, "name", shop.get("name"), "desc", shop.get("desc"),
					"photo_normal", logo.isEmpty() ? "" : s.site() + logo, "biz_cat", shop.get("cat_id"), "biz_cat_name", cat == null ? "" : cat.get("name"),
					"biz_weixin", shop.getOrDefault("weixin", ""), "biz_phone", shop.get("phone"), "status", shop.get("status"),
					"is_biz", until.isEmpty() ? "0" : "1", "is_biz_expired", !until.isEmpty() && until.compareTo(LocalDate.now().toString()) < 0 ? "1" : "0",
					"expire_time", until, "verify_type", "", "biz_pa_type", shop.getOrDefault("pa_type", "-1"), "biz_pa_no", shop.getOrDefault("pa_no", ""),
					"biz_pa_name", shop.getOrDefault("pa_name", ""), "biz_deposit_val", shop.getOrDefault("deposit", "0"));
			// Cutting the first and last characters assumes json wraps its rows in one pair of
			// brackets, leaving the single object for biz_info.
			String json = StubServer.json(List.of(info), info.keySet().toArray(new String[0]));
			return StubServer.reply(1, "biz_info", json.substring(1, json.length() - 1));
		}
		if (path.endsWith("savebizinfo")) {
			String name = p.getOrDefault("biz_name", "").trim(), phone = p.getOrDefault("biz_phone", "").trim();
			if (name.isEmpty() || phone.isEmpty()) {
				return StubServer.reply(0, "e500", "请填写小店名称和电话");
			}
			// biz_cat must name an existing category. The shop is changed only after every check
			// passes, so a refused save leaves it as it was.
			if (s.find("categories", "id", p.get("biz_cat")) == null) {
				return StubServer.reply(0, "e500", "请选择经营范围");
			}
			shop.put("name", name);
			shop.put("desc", p.getOrDefault("biz_desc", "").trim());
			shop.put("cat_id", p.get("biz_cat"));
			shop.put("phone", phone);
			shop.put("weixin", p.getOrDefault("biz_weixin", "").trim());
			// biz_type and biz_subtype keep their old values when the parameter is absent, while
			// the other fields are overwritten; for example, a missing biz_desc clears the
			// description.
			shop.put("biz_type", p.getOrDefault("biz_type", shop.get("biz_type")));
			shop.put("biz_subtype", p.getOrDefault("biz_subtype", shop.get("biz_subtype")));
			return StubServer.reply(1, "biz_id", id);
		}
		if (path.endsWith("savepayaccount")) {
			String no = p.getOrDefault("pa_no", "").trim(), name = p.getOrDefault("pa_name", "").trim();
			// The type is checked first, so a bad type gives this error even when pa_no is also
			// empty.
			if (!PAY_ACCOUNT_TYPES.contains(p.getOrDefault("pa_type", ""))) {
				return StubServer.reply(0, "e500", "请选择收款账号类型");
			}
			if (no.isEmpty() || name.isEmpty()) {
				return StubServer.reply(0, "e500", "请填写收款账号和户名");
			}
			shop.put("pa_type", p.get("pa_type"));
			shop.put("pa_no", no);
			shop.put("pa_name", name);
			return StubServer.reply(1, "biz_id", id);
		}
		// The deposit (its type names the amount, e.g. deposit500) is kept only against a confirmed payment of that type not used before.
		String type = p.getOrDefault("dep_type", "");
		// The type must be deposit followed by a positive whole number with no leading zero:
		// deposit500 passes, while deposit0, deposit05 and deposit fail.
		if (!type.matches("deposit[1-9][0-9]*")) {
			return StubServer.reply(0, "e500", "需要配置订单类型");
		}
		// The type itself is handed to usePayment. A refused deposit leaves the shop's earlier
		// deposit value unchanged.
		if (s.usePayment(me.get("id"), type) == null) {
			return StubServer.reply(0, "e500", "尚未支付");
		}
		// substring(7) drops the seven letters of deposit, so deposit500 stores 500.
		shop.put("deposit", type.substring(7));
		return StubServer.reply(1, "biz_id", id);
	}
}
