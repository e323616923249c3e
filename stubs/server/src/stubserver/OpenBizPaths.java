package stubserver;

import com.sun.net.httpserver.HttpExchange;

import java.time.LocalDate;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/** The paths of opening a shop or business, buying membership, the user's shops and businesses. */
class OpenBizPaths implements Area {
	private static final String[] BIZ_COLS = {"id", "name", "desc", "photo_normal", "biz_cat_name", "status", "open_time", "items_count", "followed"};

	public String handle(StubServer s, String path, Map<String, String> p, Map<String, String> me, HttpExchange ex) {
		if (!path.equals("/sh/v2openbiz") && !path.equals("/sh/savemembership") && !path.equals("/sh/myv2bizlist") && !path.equals("/sh/v2uplbizlogo")) {
			return null;
		}
		if (me == null) {
			return StubServer.reply(0, "login", "请先登录");
		}
		String uid = me.get("id");
		if (path.equals("/sh/myv2bizlist")) {
			List<Map<String, String>> rows = new ArrayList<>();
			for (Map<String, String> b : s.table("shops")) {
				if (b.get("owner_id").equals(uid) && (!p.containsKey("biz_type") || p.get("biz_type").equals(b.get("biz_type")))
						&& (!p.containsKey("biz_subtype") || p.get("biz_subtype").equals(b.get("biz_subtype")))) {
					Map<String, String> cat = s.find("categories", "id", b.get("cat_id"));
					Map<String, String> r = StubServer.row("photo_normal", b.get("logo").isEmpty() ? "" : s.site() + b.get("logo"),
							"biz_cat_name", cat == null ? "" : cat.get("name"),
						"followed", s.table("follows").stream().anyMatch(f -> f.get("user_id").equals(uid) && f.get("biz_id").equals(b.get("id"))) ? "1" : "0",
							"items_count", "" + s.table("products").stream().filter(x -> x.get("owner_id").equals(uid) && "1".equals(x.get("onshelf"))).count());
					b.forEach(r::putIfAbsent);
					rows.add(r);
				}
			}
			return StubServer.reply(1, "rc", "" + rows.size(), "rl", StubServer.json(StubServer.page(rows, p, 20), BIZ_COLS));
		}
		String bizId = p.getOrDefault("biz_id", "0");
		Map<String, String> shop = shop(s, bizId, uid);
		if (shop == null && !meansOwnShop(bizId)) {
			return StubServer.reply(0, "e404", "店铺不存在");
		}
		if (shop != null && !shop.get("owner_id").equals(uid)) {
			return StubServer.reply(0, "e500", "只能操作自己的店铺");
		}
		if (path.equals("/sh/v2uplbizlogo")) {
			Map<String, String> up = s.find("uploads", "id", p.get("file"));
			if (shop == null || up == null) {
				return shop == null ? StubServer.reply(0, "e404", "店铺不存在") : StubServer.reply(0, "e500", "请选择图片");
			}
			shop.put("logo", up.get("path"));
			return StubServer.reply(1, "logo", s.site() + up.get("path"));
		}
		// Opening and membership need a confirmed payment of this product code that nothing has used yet.
		String code = p.getOrDefault(path.equals("/sh/v2openbiz") ? "pro_code" : "pc", "");
		if (s.usePayment(uid, code) == null) {
			return StubServer.reply(0, "e500", "尚未支付");
		}
		if (path.equals("/sh/savemembership")) {
			me.put("member_until", until(me.get("member_until"), code));
			return StubServer.reply(1, "member_until", me.get("member_until"));
		}
		// Without a shop of their own, the paid opening makes one (a business for the biz codes).
		if (shop == null) {
			shop = StubServer.row("id", s.nextId("shops"), "owner_id", uid, "name", me.get("nickname"), "phone", me.get("phone"), "address", "", "logo", "",
					"region_id", me.get("region_id"), "cat_id", "", "biz_type", code.startsWith("biz") ? "biz" : "shop", "biz_subtype", "", "desc", "", "open_time", LocalDate.now().toString(), "status", "1");
			s.table("shops").add(shop);
		}
		shop.put("status", "1");
		shop.put("expire_time", until(shop.get("expire_time"), code));
		return StubServer.reply(1, "biz_id", shop.get("id"), "expire_time", shop.get("expire_time"));
	}

	/** The date the paid period ends: the product code's trailing number of months after today or after the current end, whichever is later. */
	static String until(String current, String code) {
		LocalDate from = LocalDate.now();
		if (current != null && !current.isEmpty() && LocalDate.parse(current).isAfter(from)) {
			from = LocalDate.parse(current);
		}
		String months = code.replaceAll("^.*?(\\d*)$", "$1");
		return from.plusMonths(months.isEmpty() ? 12 : Integer.parseInt(months)).toString();
	}

	/** A biz_id of 0 (or none) means the user's own shop. */
	static boolean meansOwnShop(String bizId) {
		return bizId.isEmpty() || bizId.equals("0");
	}

	/** The shop the biz_id names, or the user's own one for a biz_id of 0 (or none). */
	static Map<String, String> shop(StubServer s, String bizId, String uid) {
		return meansOwnShop(bizId) ? s.find("shops", "owner_id", uid) : s.find("shops", "id", bizId);
	}
}
