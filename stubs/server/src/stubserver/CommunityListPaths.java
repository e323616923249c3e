package stubserver;

import com.sun.net.httpserver.HttpExchange;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.function.Predicate;

import static stubserver.StubServer.reply;
import static stubserver.StubServer.row;

/** The paths of the app's community lists: search and its top keywords, the user's own items (and removing one) and favourite items. */
class CommunityListPaths implements Area {
	private static final String[] COLS = {"id", "adder_id", "adder_name", "adder_avatar", "item_photo", "name", "favers_count", "faved", "video_url"};
	private static final String[] PROFILE_COLS = {"id", "adder_id", "adder_name", "add_time", "item_photo", "name", "address", "on_shelf", "replies_count"};

	public String handle(StubServer s, String path, Map<String, String> p, Map<String, String> me, HttpExchange ex) {
		switch (path) {
		case "/sh/community/lsttopsearches":
			return reply(1, "rl", StubServer.json(s.table("post_searches").stream()
					.sorted(Comparator.comparing((Map<String, String> r) -> Integer.parseInt(r.get("times"))).reversed()).limit(12).toList(), "id", "keyword"));
		case "/sh/community/search": {
			String cat = p.getOrDefault("cat_id", ""), kw = p.getOrDefault("keyword", "").trim(), newId = p.getOrDefault("pro_id", "");
			if (!kw.isEmpty() && "0".equals(p.getOrDefault("s", "0"))) {
				Map<String, String> r = s.find("post_searches", "keyword", kw);
				if (r == null) {
					s.table("post_searches").add(row("id", s.nextId("post_searches"), "keyword", kw, "times", "1"));
				} else {
					StubServer.add(r, "times", 1);
				}
			}
			List<Map<String, String>> rows = new ArrayList<>(posts(s, x -> inCat(s, x, cat) && (x.get("title").contains(kw) || x.get("content").contains(kw))));
			if ("popular".equals(p.get("sort"))) {
				rows.sort(Comparator.comparing((Map<String, String> x) -> Integer.parseInt(x.get("like_count"))).reversed());
			}
			rows.sort(Comparator.comparing(x -> !x.get("id").equals(newId)));
			return page(s, p, me, rows, COLS);
		}
		case "/sh/community/myitems":
		case "/sh/community/myitemfavs":
		case "/sh/community/removeitem":
			return me == null ? reply(0, "login", "请先登录") : signedIn(s, path, p, me);
		default:
			return null;
		}
	}

	private static String signedIn(StubServer s, String path, Map<String, String> p, Map<String, String> me) {
		String uid = me.get("id");
		switch (path) {
		case "/sh/community/myitems":
			return page(s, p, me, posts(s, x -> x.get("user_id").equals(uid)), PROFILE_COLS);
		case "/sh/community/myitemfavs":
			return page(s, p, me, posts(s, x -> s.table("post_favs").stream().anyMatch(f -> f.get("user_id").equals(uid) && f.get("pro_id").equals(x.get("id")))), COLS);
		default: {
			String id = p.getOrDefault("pro_id", "");
			Map<String, String> post = s.find("posts", "id", id);
			if (post == null) {
				return reply(0, "e404", "帖子不存在");
			}
			if (!post.get("user_id").equals(uid)) {
				return reply(0, "e500", "只能删除自己发布的帖子");
			}
			s.table("posts").remove(post);
			for (String t : List.of("post_replies", "post_likes", "post_favs")) {
				s.table(t).removeIf(r -> id.equals(r.get("pro_id")));
			}
			return reply(1, "deleted", id);
		}
		}
	}

	/** The posts that pass, newest first. */
	private static List<Map<String, String>> posts(StubServer s, Predicate<Map<String, String>> keep) {
		return s.table("posts").stream().filter(keep)
				.sorted(Comparator.comparing((Map<String, String> x) -> x.get("created")).thenComparing(x -> Long.parseLong(x.get("id"))).reversed()).toList();
	}

	private static boolean inCat(StubServer s, Map<String, String> x, String cat) {
		Map<String, String> c = s.find("categories", "id", x.get("cat_id"));
		return cat.isEmpty() || List.of(cat.split(",")).stream().anyMatch(k -> k.equals(x.get("cat_id")) || c != null && k.equals(c.get("parent_id")));
	}

	/** One page (s, l) of the posts as the app's item lists read them, with the total; no rows send no list. */
	private static String page(StubServer s, Map<String, String> p, Map<String, String> me, List<Map<String, String>> rows, String[] cols) {
		if (rows.isEmpty()) {
			return reply(1, "rc", "0");
		}
		List<Map<String, String>> out = new ArrayList<>();
		for (Map<String, String> x : StubServer.page(rows, p, 20)) {
			Map<String, String> u = s.find("users", "id", x.get("user_id"));
			String video = x.getOrDefault("video", "");
			long favs = s.table("post_favs").stream().filter(f -> f.get("pro_id").equals(x.get("id"))).count();
			out.add(row("id", x.get("id"), "adder_id", u.get("id"), "adder_name", u.get("nickname"), "adder_avatar", u.get("photo").isEmpty() ? "" : s.site() + u.get("photo"),
					"item_photo", x.get("photos").split(",")[0], "name", x.get("title"), "favers_count", "" + favs,
					"faved", me != null && s.table("post_favs").stream().anyMatch(f -> f.get("user_id").equals(me.get("id")) && f.get("pro_id").equals(x.get("id"))) ? "1" : "0",
					"video_url", video.isEmpty() ? "" : s.site() + video, "add_time", x.get("created"), "address", x.getOrDefault("address", ""),
					"on_shelf", x.getOrDefault("on_shelf", "1"), "replies_count", x.get("reply_count")));
		}
		return reply(1, "rc", "" + rows.size(), "rl", StubServer.json(out, cols));
	}
}
