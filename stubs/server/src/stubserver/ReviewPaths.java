package stubserver;

import com.sun.net.httpserver.HttpExchange;

import java.net.URLEncoder;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.StringJoiner;

import static java.nio.charset.StandardCharsets.UTF_8;
import static stubserver.StubServer.reply;
import static stubserver.StubServer.row;
import static stubserver.StubServer.num;

/** The paths of the app's review screens and product photo galleries: photos, photo favourites and reviews. */
class ReviewPaths implements Area {
	public String handle(StubServer s, String path, Map<String, String> p, Map<String, String> me, HttpExchange ex) {
		Map<String, String> pro = s.find("products", "id", p.get("pro_id"));
		int limit = num(p, "l", 20);
		switch (path) {
		case "/ws/pro_photos":
			if (pro == null) {
				return reply(0, "e404", "宝贝不存在");
			}
			// The whole list: the gallery shows the page "s" among all the photos.
			List<String> photos = List.of(pro.get("photos").split(","));
			return reply(1, "pro_photos", String.join("~o~", photos.subList(0, Math.min(photos.size(), limit))));
		case "/ws/fphoto": {
			if (me == null) {
				return reply(0, "login", "请先登录");
			}
			String url = p.getOrDefault("url", "");
			if (url.isEmpty()) {
				return reply(0, "e500", "图片不存在");
			}
			if (s.table("photo_favs").stream().noneMatch(f -> f.get("user_id").equals(me.get("id")) && f.get("url").equals(url))) {
				s.table("photo_favs").add(row("id", s.nextId("photo_favs"), "user_id", me.get("id"), "url", url, "created", StubServer.now()));
			}
			return reply(1, "photo_url", url);
		}
		case "/ws/pro_reviews": {
			if (pro == null) {
				return reply(0, "e404", "宝贝不存在");
			}
			List<Map<String, String>> rows = s.table("reviews").stream().filter(r -> r.get("pro_id").equals(pro.get("id")))
					.sorted(Comparator.comparing((Map<String, String> r) -> r.get("created")).thenComparing(r -> Long.parseLong(r.get("id"))).reversed()).toList();
			StringJoiner out = new StringJoiner("~o~");
			StubServer.page(rows, p, 20).forEach(r -> out.add(record(s, r)));
			return reply(1, "rc", "" + rows.size(), "pro_reviews", out.toString());
		}
		case "/ws/pro_review": {
			Map<String, String> r = s.find("reviews", "id", p.get("review_id"));
			return r == null ? reply(0, "e404", "评价不存在") : reply(1, "review", record(s, r));
		}
		case "/ws/submit_review": {
			if (me == null) {
				return reply(0, "login", "请先登录");
			}
			if (pro == null) {
				return reply(0, "e404", "宝贝不存在");
			}
			String rating = p.getOrDefault("rating", ""), text = p.getOrDefault("review", "").trim();
			if (!rating.matches("[1-5]") || text.isEmpty()) {
				return reply(0, "e500", "请填写评分和评价");
			}
			String id = s.nextId("reviews");
			s.table("reviews").add(row("id", id, "pro_id", pro.get("id"), "user_id", me.get("id"), "rating", rating, "content", text,
					"review_type", p.getOrDefault("review_type", ""), "created", StubServer.now()));
			return reply(1, "inserted", id);
		}
		default:
			return null;
		}
	}


	/** A review as the app's review rows read it: id, text, rating, time, reviewer id, name, photo, friends and review counts. */
	private static String record(StubServer s, Map<String, String> r) {
		Map<String, String> u = s.find("users", "id", r.get("user_id"));
		long friends = s.table("user_follows").stream().filter(f -> f.get("follower_id").equals(u.get("id"))).count(),
				reviews = s.table("reviews").stream().filter(x -> x.get("user_id").equals(u.get("id"))).count();
		return String.join("~v~", r.get("id"), URLEncoder.encode(r.get("content"), UTF_8), r.get("rating"), r.get("created"), u.get("id"),
				URLEncoder.encode(u.get("nickname"), UTF_8), u.get("photo"), "" + friends, "" + reviews);
	}
}
