/*
 * Serves the public pages of a shop: its header and its product list, plus the table of business
 * subtypes. For the two shop paths it finds the shop by biz_id and filters the owner's products,
 * newest first, paging them 20 at a time. It then builds rows either through HomePaths.items or
 * through UserPaths.item patched with the owner's data. Membership state comes from
 * ShopPaths.member on the owner.
 */
package stubserver;

import com.sun.net.httpserver.HttpExchange;

import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.StringJoiner;

import static stubserver.StubServer.reply;

/** The paths of business pages: a business, its products and subtypes. */
class BizViewPaths implements Area {
	/**
	 * These are the biz_info columns in output order; the row built below supplies each of these
	 * keys.
	 */
	private static final String[] BIZ_COLS = {"id", "biz_type", "adder_id", "status", "is_biz_expired", "name", "photo_normal", "desc", "open_time",
			"biz_cat_name", "followed", "biz_weixin", "biz_phone", "biz_deposit_val"};

	public String handle(StubServer s, String path, Map<String, String> p, Map<String, String> me, HttpExchange ex) {
		// This is answered before the biz_id lookup, so it needs neither a shop nor a sign-in.
		if (path.equals("/sh/v2bizsubtypes")) {
			return reply(1, "rl", StubServer.json(s.table("biz_subtypes"), "key", "name"));
		}
		if (!path.equals("/sh/v2biz") && !path.equals("/sh/v2bizproducts")) {
			return null;
		}
		Map<String, String> b = s.find("shops", "id", p.get("biz_id"));
		if (b == null) {
			return reply(0, "e404", "店铺不存在");
		}
		Map<String, String> owner = s.find("users", "id", b.get("owner_id"));
		boolean mine = me != null && me.get("id").equals(b.get("owner_id"));
		// The owner's own list (my shop's products) holds every product he has; others see those on shelf.
		List<Map<String, String>> pros = s.table("products").stream().filter(x -> x.get("owner_id").equals(b.get("owner_id"))
				&& (mine && path.equals("/sh/v2bizproducts") || "1".equals(x.get("onshelf"))))
				.sorted(Comparator.comparing((Map<String, String> x) -> x.get("created")).reversed()).toList();
		List<Map<String, String>> page = StubServer.page(pros, p, 20);
		// rc counts every matching product, not just the 20 on this page. expired is the inverse
		// of ShopPaths.member, as 0 or 1.
		String expired = ShopPaths.member(owner) ? "0" : "1", rc = "" + pros.size();
		if (path.equals("/sh/v2biz")) {
			Map<String, String> cat = s.find("categories", "id", b.get("cat_id"));
			boolean followed = me != null && s.table("follows").stream().anyMatch(f -> f.get("user_id").equals(me.get("id")) && f.get("biz_id").equals(b.get("id")));
			String info = StubServer.json(List.of(StubServer.row("id", b.get("id"), "biz_type", b.get("biz_type"), "adder_id", b.get("owner_id"),
					"status", b.get("status"), "is_biz_expired", expired, "name", b.get("name"), "photo_normal", s.site() + b.get("logo"), "desc", b.get("desc"),
					"open_time", b.get("open_time"), "biz_cat_name", cat == null ? "" : cat.get("name"), "followed", followed ? "1" : "0",
					"biz_weixin", b.getOrDefault("weixin", ""), "biz_phone", b.get("phone"), "biz_deposit_val", b.getOrDefault("deposit", ""))), BIZ_COLS);
			// biz_info gets the bare object by cutting json's first and last characters, and the
			// product rows come from HomePaths.items.
			return reply(1, "biz_info", info.substring(1, info.length() - 1), "rc", rc, "rl", HomePaths.items(s, me, page));
		}
		// The owner's list uses HomePaths.items rows and carries none of the membership keys sent
		// to other viewers.
		if (mine) {
			return reply(1, "biz_id", b.get("id"), "rc", rc, "rl", HomePaths.items(s, me, page));
		}
		StringJoiner rl = new StringJoiner("~o~");
		for (Map<String, String> x : page) {
			// the rows read the owner's phone, and whether his membership has expired at 22
			String[] f = UserPaths.item(s, x, owner, b, me);
			f[22] = expired;
			// Every row gets the owner's phone at 24, and 48 is forced to 0, so the array from
			// UserPaths.item must hold at least 49 fields.
			f[24] = StubServer.enc(owner.get("phone"));
			f[48] = "0";
			rl.add(String.join("~v~", f));
		}
		// sh_shop_expire is 0 only for a shop whose status is 1.
		return reply(1, "biz_id", b.get("id"), "sh_membership", ShopPaths.member(owner) ? "1" : "0", "sh_membership_expire", expired, "sh_shop", "1",
				"sh_shop_expire", "1".equals(b.get("status")) ? "0" : "1", "rc", rc, "rl", rl.toString());
	}
}
