package stubserver;

import com.sun.net.httpserver.HttpExchange;

import java.util.Arrays;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.StringJoiner;

import static stubserver.StubServer.reply;
import static stubserver.StubServer.enc;

/** The paths of the app's user screens: a user's profile, products, reviews and photos. */
class UserPaths implements Area {
	public String handle(StubServer s, String path, Map<String, String> p, Map<String, String> me, HttpExchange ex) {
		Map<String, String> u = s.find("users", "id", p.getOrDefault("user_id", p.getOrDefault("uid", me == null ? null : me.get("id"))));
		if (!List.of("/sh/show_user", "/sh/v2user_shs", "/ws/user_reviews", "/ws/uphotos").contains(path)) {
			return null;
		}
		if (u == null) {
			return reply(0, "e404", "用户不存在");
		}
		String uid = u.get("id");
		Map<String, String> shop = s.find("shops", "owner_id", uid);
		List<Map<String, String>> pros = s.table("products").stream().filter(x -> x.get("owner_id").equals(uid) && "1".equals(x.get("onshelf")))
				.sorted(Comparator.comparing((Map<String, String> x) -> x.get("created")).reversed()).toList();
		switch (path) {
		case "/sh/show_user": {
			Map<String, String> reg = s.find("regions", "id", u.get("region_id")), verify = null;
			for (Map<String, String> v : s.table("verifies")) {
				verify = v.get("user_id").equals(uid) ? v : verify;
			}
			String[] f = new String[16];
			Arrays.fill(f, "");
			f[0] = uid;
			f[1] = enc(u.get("nickname"));
			f[2] = u.get("photo");
			f[3] = u.get("created");
			f[4] = u.get("gender");
			f[5] = enc(u.get("story"));
			f[6] = enc(reg == null ? "" : reg.get("name"));
			f[9] = "" + pros.size();
			f[11] = enc(shop == null ? "" : shop.get("open_time"));
			f[12] = verify != null && !"待审核".equals(verify.get("status")) ? "1" : "0";
			f[14] = shop == null ? "0" : "1";
			f[15] = me != null && s.table("user_follows").stream().anyMatch(x -> x.get("follower_id").equals(me.get("id")) && x.get("user_id").equals(uid)) ? "1" : "0";
			return reply(1, "user_info", String.join("~v~", f));
		}
		case "/sh/v2user_shs": {
			StringJoiner rl = new StringJoiner("~o~");
			for (Map<String, String> x : StubServer.page(pros, p, 20)) {
				rl.add(String.join("~v~", item(s, x, u, shop, me)));
			}
			String rc = "" + pros.size(), info = show(s, u);
			return shop == null ? reply(1, "rc", rc, "rl", rl.toString(), "sh_shop", "0", "user_info", info)
					: reply(1, "rc", rc, "rl", rl.toString(), "sh_shop", "1", "sh_shop_expire", "0", "biz_id", shop.get("id"), "biz_name", shop.get("name"),
							"biz_photo", shop.get("logo"), "biz_desc", shop.get("desc"), "biz_open_time", shop.get("open_time"), "biz_phone", shop.get("phone"), "user_info", info);
		}
		case "/ws/user_reviews": {
			return reply(1, "review_info", String.join("~o~", StubServer.page(reviews(s, uid), p, 20)));
		}
		default: {
			StringJoiner out = new StringJoiner("~o~");
			s.table("user_photos").stream().filter(x -> x.get("user_id").equals(uid)).forEach(x -> out.add(x.get("id") + "~v~" + x.get("path")));
			return reply(1, "rl", out.toString());
		}
		}
	}

	/** The user's reviews, newest first, as the review rows read them: id, product title, product photo, text, rating, time. */
	static List<String> reviews(StubServer s, String uid) {
		return s.table("reviews").stream().filter(r -> r.get("user_id").equals(uid))
				.sorted(Comparator.comparing((Map<String, String> r) -> r.get("created")).thenComparing(r -> Long.parseLong(r.get("id"))).reversed())
				.map(r -> {
					Map<String, String> pro = s.find("products", "id", r.get("pro_id"));
					return String.join("~v~", r.get("id"), enc(pro == null ? "" : pro.get("title")), pro == null ? "" : pro.get("photos").split(",")[0],
							enc(r.get("content")), r.get("rating"), r.get("created"));
				}).toList();
	}

	/** The profile record the shop screen reads: id, name, photo, sign-up time, gender, signature. */
	private static String show(StubServer s, Map<String, String> u) {
		return String.join("~v~", u.get("id"), enc(u.get("nickname")), u.get("photo"), u.get("created"), u.get("gender"), enc(u.get("story")));
	}

	/** A product as the user's (and a business's) product rows read it: fields at the indexes the rows read, the rest empty; the last is a blank promotion text so that splitting keeps all 50. */
	static String[] item(StubServer s, Map<String, String> x, Map<String, String> u, Map<String, String> shop, Map<String, String> me) {
		Map<String, String> reg = s.find("regions", "id", x.get("region_id"));
		String[] f = new String[50];
		Arrays.fill(f, "");
		f[0] = x.get("id");
		f[1] = enc(x.get("title"));
		f[3] = enc(String.join("~o~", x.get("photos").split(",")));
		f[4] = x.get("created");
		f[6] = x.get("fav_count");
		f[9] = enc(reg == null ? "" : reg.get("name"));
		f[10] = enc(x.get("price"));
		f[11] = u.get("id");
		f[12] = enc(u.get("nickname"));
		f[13] = u.get("photo").isEmpty() ? "" : s.site() + u.get("photo");
		f[20] = me != null && s.table("favs").stream().anyMatch(v -> v.get("user_id").equals(me.get("id")) && v.get("pro_id").equals(x.get("id"))) ? "1" : "0";
		f[21] = shop == null ? "0" : "1";
		f[22] = "0";
		f[32] = x.getOrDefault("video", "").isEmpty() ? "" : s.site() + x.get("video");
		f[47] = x.get("stars");
		f[49] = enc(" ");
		return f;
	}
}
