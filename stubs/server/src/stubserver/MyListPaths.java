package stubserver;

import com.sun.net.httpserver.HttpExchange;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;
import java.util.Map;

import static stubserver.StubServer.enc;
import static stubserver.StubServer.page;
import static stubserver.StubServer.reply;

/** The paths of the signed-in user's own lists: favourites, browse history, reviews. */
class MyListPaths implements Area {
	public String handle(StubServer s, String path, Map<String, String> p, Map<String, String> me, HttpExchange ex) {
		if (!List.of("/sh/myv2shfavs", "/sh/remove_sh_fav", "/ws/my_photo_favs", "/ws/dfphoto", "/ws/profile_reviews", "/ws/sh/remove_reply").contains(path)) {
			return null;
		}
		if (me == null) {
			return reply(0, "login", "请先登录");
		}
		String uid = me.get("id");
		switch (path) {
		case "/sh/myv2shfavs": {
			// Newest favourite first; favourites of products since deleted are left out.
			List<Map<String, String>> favs = new ArrayList<>(s.table("favs").stream().filter(f -> f.get("user_id").equals(uid)).toList());
			List<String> out = new ArrayList<>();
			for (int i = favs.size() - 1; i >= 0; i--) {
				Map<String, String> x = s.find("products", "id", favs.get(i).get("pro_id"));
				if (x != null) {
					out.add(record(s, x));
				}
			}
			return reply(1, "rc", "" + out.size(), "rl", String.join("~o~", page(out, p, 20)));
		}
		case "/sh/remove_sh_fav": {
			String proId = p.getOrDefault("pro_id", "");
			boolean had = s.table("favs").removeIf(f -> f.get("user_id").equals(uid) && f.get("pro_id").equals(proId));
			if (!had) {
				return reply(0, "e404", "没有这个收藏");
			}
			Map<String, String> x = s.find("products", "id", proId);
			if (x != null) {
				StubServer.add(x, "fav_count", -1);
			}
			return reply(1, "item_id", proId);
		}
		case "/ws/my_photo_favs": {
			List<String> urls = new ArrayList<>();
			s.table("photo_favs").stream().filter(f -> f.get("user_id").equals(uid))
					.sorted(Comparator.comparing((Map<String, String> f) -> Long.parseLong(f.get("id"))).reversed()).forEach(f -> urls.add(f.get("url")));
			return reply(1, "rc", "" + urls.size(), "rl", String.join(",", page(urls, p, 20)));
		}
		case "/ws/dfphoto": {
			String url = p.getOrDefault("photo_url", "");
			boolean had = s.table("photo_favs").removeIf(f -> f.get("user_id").equals(uid) && f.get("url").equals(url));
			return had ? reply(1, "photo_url", url) : reply(0, "e404", "没有这个收藏");
		}
		case "/ws/profile_reviews": {
			List<String> out = UserPaths.reviews(s, uid);
			return reply(1, "rc", "" + out.size(), "review_info", String.join("~o~", page(out, p, 20)));
		}
		default: {
			Map<String, String> r = s.find("reviews", "id", p.get("review_id"));
			if (r == null) {
				return reply(0, "e404", "评价不存在");
			}
			if (!r.get("user_id").equals(uid)) {
				return reply(0, "e500", "只能删除自己的评价");
			}
			s.table("reviews").remove(r);
			return reply(1, "deleted", r.get("id"));
		}
		}
	}

	/** A product as the V7 product rows read it: one ~v~ record of fields 0 to 25. */
	private static String record(StubServer s, Map<String, String> x) {
		Map<String, String> u = s.find("users", "id", x.get("owner_id")), city = s.find("regions", "id", x.get("region_id")),
				shop = s.find("shops", "owner_id", x.get("owner_id"));
		String[] f = new String[26];
		Arrays.fill(f, "");
		f[0] = x.get("id");
		f[1] = enc(x.get("title"));
		f[3] = enc(x.get("photos").replace(",", "~o~"));
		f[4] = x.get("created");
		f[6] = x.get("fav_count");
		f[9] = enc(city == null ? "" : city.get("name"));
		f[10] = enc(x.getOrDefault("prices", x.get("price")));
		f[11] = u.get("id");
		f[12] = enc(u.get("nickname"));
		f[13] = u.get("photo").isEmpty() ? "" : s.site() + u.get("photo");
		f[15] = x.get("top");
		// Listed among the user's favourites, so always faved.
		f[20] = "1";
		f[21] = shop == null ? "0" : "1";
		f[22] = shop != null && !"1".equals(shop.get("status")) ? "1" : "0";
		f[24] = enc(u.get("phone"));
		f[25] = x.get("hot");
		return String.join("~v~", f);
	}

}
