package stubserver;

import com.sun.net.httpserver.HttpExchange;

import java.time.LocalDate;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import static stubserver.StubServer.enc;

/** The paths of the app's shop screens: the shop list, following shops, the profile and its verification request. */
class ShopPaths implements Area {
	private static final String[] BIZ_COLS = {"id", "name", "desc", "photo_normal", "biz_cat_name", "status", "open_time", "items_count", "followed"};

	public String handle(StubServer s, String path, Map<String, String> p, Map<String, String> me, HttpExchange ex) {
		boolean mine = path.equals("/sh/v2profile/myfollowingbizs");
		if (mine || path.equals("/sh/v2bizlist")) {
			if (mine && me == null) {
				return StubServer.reply(0, "login", "请先登录");
			}
			List<Map<String, String>> rows = new ArrayList<>();
			String kw = p.getOrDefault("keyword", "");
			for (Map<String, String> b : s.table("shops")) {
				Map<String, String> owner = s.find("users", "id", b.get("owner_id"));
				boolean followed = me != null && s.table("follows").stream().anyMatch(f -> f.get("user_id").equals(me.get("id")) && f.get("biz_id").equals(b.get("id")));
				if ((!mine || followed) && "1".equals(b.get("status")) && (!"1".equals(p.get("is_member")) || member(owner)) && match(p, "cat_id", b.get("cat_id"))
						&& match(p, "biz_type", b.get("biz_type")) && match(p, "biz_subtype", b.get("biz_subtype"))
						&& (b.get("name").contains(kw) || b.get("desc").contains(kw))) {
					Map<String, String> cat = s.find("categories", "id", b.get("cat_id"));
					Map<String, String> r = StubServer.row("photo_normal", s.site() + b.get("logo"), "biz_cat_name", cat == null ? "" : cat.get("name"),
							"items_count", "" + s.table("products").stream().filter(x -> x.get("owner_id").equals(b.get("owner_id")) && "1".equals(x.get("onshelf"))).count(),
							"followed", followed ? "1" : "0");
					b.forEach(r::putIfAbsent);
					rows.add(r);
				}
			}
			return StubServer.reply(1, "rc", "" + rows.size(), "rl", StubServer.json(StubServer.page(rows, p, 20), BIZ_COLS));
		}
		if (path.equals("/sh/followunfollowbiz") || path.equals("/sh/vprofile") || path.equals("/ws/add_user_verify")) {
			if (me == null) {
				return StubServer.reply(0, "login", "请先登录");
			}
			String uid = me.get("id");
			if (path.equals("/ws/add_user_verify")) {
				String id = s.nextId("verifies");
				s.table("verifies").add(StubServer.row("id", id, "user_id", uid, "detail", p.getOrDefault("detail", ""), "status", "待审核", "created", StubServer.now()));
				return StubServer.reply(1, "inserted", id);
			}
			if (path.equals("/sh/followunfollowbiz")) {
				if (s.find("shops", "id", p.get("biz_id")) == null) {
					return StubServer.reply(0, "e404", "店铺不存在");
				}
				boolean had = s.table("follows").removeIf(f -> f.get("user_id").equals(uid) && f.get("biz_id").equals(p.get("biz_id")));
				if (!had) {
					s.table("follows").add(StubServer.row("user_id", uid, "biz_id", p.get("biz_id")));
				}
				return StubServer.reply(1, "biz_id", p.get("biz_id"), "followed", had ? "0" : "1");
			}
			Map<String, String> shop = s.find("shops", "id", p.getOrDefault("biz_id", "")), verify = null;
			shop = shop != null && shop.get("owner_id").equals(uid) ? shop : s.find("shops", "owner_id", uid);
			for (Map<String, String> v : s.table("verifies")) {
				verify = v.get("user_id").equals(uid) ? v : verify;
			}
			String photo = me.get("photo"), until = me.get("member_until");
			String user = String.join("~v~", uid, enc(me.get("nickname")), photo, me.get("created"), me.get("gender"), me.get("phone"), enc(me.get("story")),
					shop == null ? "0" : shop.get("id"), "0", "0", "", "", member(me) ? "1" : "0", "", enc(until), photo.isEmpty() ? "" : s.site() + photo,
					photo.isEmpty() ? "0" : "1", verify == null ? "" : enc(verify.get("status")), "0", "0", "0",
					"" + ChronoUnit.DAYS.between(LocalDate.parse(me.get("created").substring(0, 10)), LocalDate.now()));
			// the verification steps read "user": photo at 3, profession 11, skill 12, interest 16, verify state 17 (0 pending, 1 passed)
			String state = verify == null ? "-1" : verify.get("status").equals("待审核") ? "0" : verify.get("status").equals("已通过") ? "1" : "-1";
			String steps = String.join("~v~", uid, enc(me.get("nickname")), me.get("gender"), photo.isEmpty() ? "image/blank_user_small.gif" : photo,
					"", "", "", "", "", "", "", enc(me.getOrDefault("profession", "")), enc(me.getOrDefault("skill", "")), "", "", "",
					enc(me.getOrDefault("interest", "")), state);
			if (shop == null) {
				return StubServer.reply(1, "user_info", user, "user", steps);
			}
			// biz_info by position, as the older shop screens read it: 1 name, 2 logo, 4 desc, 6 deposit, 7 weixin, 8 phone,
			// 10-12 pay account type, number, name, 13/14 member and membership expired, 15 category id, 16 its name,
			// 18/19 shop opened and expired, 20 member, 21 membership end, 22 shop status, 23 shop end ("0" for none)
			Map<String, String> cat = s.find("categories", "id", shop.get("cat_id"));
			String end = shop.getOrDefault("expire_time", ""), today = LocalDate.now().toString();
			String biz = String.join("~v~", shop.get("id"), enc(shop.get("name")), shop.get("logo"), shop.get("open_time"), enc(shop.get("desc")), "",
					shop.getOrDefault("deposit", "0"), enc(shop.getOrDefault("weixin", "")), enc(shop.get("phone")), "", shop.getOrDefault("pa_type", "-1"),
					enc(shop.getOrDefault("pa_no", "")), enc(shop.getOrDefault("pa_name", "")), until.isEmpty() ? "0" : "1",
					!until.isEmpty() && until.compareTo(today) < 0 ? "1" : "0", shop.get("cat_id"), cat == null ? "" : enc(cat.get("name")), "",
					"1".equals(shop.get("status")) ? "1" : "0", !end.isEmpty() && end.compareTo(today) < 0 ? "1" : "0",
					member(me) ? "1" : "0", until.isEmpty() ? "0" : enc(until), shop.get("status"), end.isEmpty() ? "0" : end);
			return StubServer.reply(1, "user_info", user, "user", steps, "biz_info", biz,
					"all_cats", StubServer.json(s.table("categories").stream().filter(c -> "0".equals(c.get("parent_id"))).toList(), "id", "name"));
		}
		return null;
	}

	private static boolean match(Map<String, String> p, String key, String value) {
		return !p.containsKey(key) || p.get(key).equals(value);
	}

	static boolean member(Map<String, String> u) {
		return u != null && !u.get("member_until").isEmpty() && u.get("member_until").compareTo(LocalDate.now().toString()) >= 0;
	}
}
