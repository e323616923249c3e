package stubserver;

import com.sun.net.httpserver.HttpExchange;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import static stubserver.StubServer.reply;
import static stubserver.StubServer.row;
import static stubserver.StubServer.num;

/** The paths of the app's community item page: the item, its replies, replying and removing a reply, liking and favouring it. */
class CommunityItemPaths implements Area {
	/** The page's reply page size, which its "more" button counts on for the first page too. */
	private static final int REPLIES_PAGE = 15;

	public String handle(StubServer s, String path, Map<String, String> p, Map<String, String> me, HttpExchange ex) {
		if (!List.of("/sh/community/item", "/sh/community/itemreplies", "/sh/community/postreply", "/sh/community/removereply",
				"/sh/community/likeitem", "/sh/community/favitem").contains(path)) {
			return null;
		}
		Map<String, String> x = s.find("posts", "id", p.get("pro_id"));
		if (path.equals("/sh/community/item")) {
			return x == null ? reply(0, "e404", "帖子不存在") : show(s, x, me);
		}
		if (path.equals("/sh/community/itemreplies")) {
			return x == null ? reply(0, "e404", "帖子不存在") : reply(1, "pro_comments", replies(s, x, num(p, "s", 0), num(p, "l", REPLIES_PAGE)));
		}
		if (me == null) {
			return reply(0, "login", "请先登录");
		}
		String uid = me.get("id");
		if (path.equals("/sh/community/removereply")) {
			Map<String, String> r = s.find("post_replies", "id", p.get("reply_id"));
			if (r == null || !r.get("user_id").equals(uid)) {
				return reply(0, "e500", "只能删除自己的回复");
			}
			s.table("post_replies").remove(r);
			Map<String, String> post = s.find("posts", "id", r.get("pro_id"));
			if (post != null) {
				StubServer.add(post, "reply_count", -1);
			}
			return reply(1, "deleted", r.get("id"));
		}
		if (x == null) {
			return reply(0, "e404", "帖子不存在");
		}
		String id = x.get("id");
		switch (path) {
		case "/sh/community/postreply": {
			String text = p.getOrDefault("reply", "").trim();
			if (text.isEmpty()) {
				return reply(0, "e500", "回复内容不能为空");
			}
			Map<String, String> r = row("id", s.nextId("post_replies"), "pro_id", id, "user_id", uid, "content", text, "created", StubServer.now());
			s.table("post_replies").add(r);
			StubServer.add(x, "reply_count", 1);
			return reply(1, "pro_id", id, "reply_count", x.get("reply_count"), "pro_comments", json(s, List.of(r)));
		}
		case "/sh/community/likeitem": {
			boolean had = s.table("post_likes").removeIf(r -> r.get("user_id").equals(uid) && r.get("pro_id").equals(id));
			if (!had) {
				s.table("post_likes").add(row("user_id", uid, "pro_id", id));
			}
			StubServer.add(x, "like_count", had ? -1 : 1);
			return reply(1, "pro_id", id, "like_count", x.get("like_count"), "liked", had ? "0" : "1");
		}
		default: {
			boolean had = s.table("post_favs").removeIf(r -> r.get("user_id").equals(uid) && r.get("pro_id").equals(id));
			if (!had) {
				s.table("post_favs").add(row("user_id", uid, "pro_id", id));
			}
			return reply(1, "pro_id", id, "fav_count", "" + count(s, "post_favs", id, null), "faved", had ? "0" : "1");
		}
		}
	}

	/** The item as the page reads it: a JSON object of its fields, with whether the user faved/liked it, its photos and first replies. */
	private static String show(StubServer s, Map<String, String> x, Map<String, String> me) {
		Map<String, String> u = s.find("users", "id", x.get("user_id")), cat = s.find("categories", "id", x.get("cat_id")),
				prov = s.find("regions", "id", x.getOrDefault("prov_id", ""));
		String id = x.get("id"), uid = me == null ? "" : me.get("id"), video = x.getOrDefault("video", ""), circle = x.getOrDefault("circle_id", "");
		x.merge("reads", "1", (a, b) -> "" + (Integer.parseInt(a) + 1));
		List<String> neighbors = new ArrayList<>();
		for (String n : x.getOrDefault("neighbors", "").split(",")) {
			Map<String, String> r = s.find("regions", "id", n.trim());
			if (r != null) {
				neighbors.add(r.get("name"));
			}
		}
		Map<String, String> info = row("name", x.get("title"), "add_time", x.get("created"), "adder_id", u.get("id"), "adder_name", u.get("nickname"),
				"adder_avatar", u.get("photo").isEmpty() ? "" : s.site() + u.get("photo"), "desc", x.get("content"), "tags", x.getOrDefault("tags", ""),
				"view_count", x.get("reads"), "likers_count", x.get("like_count"), "replies_count", x.get("reply_count"),
				"video_url", video.isEmpty() ? "" : s.site() + video, "favers_count", "" + count(s, "post_favs", id, null),
				"cat", cat == null ? "" : cat.get("name"), "province", prov == null ? "" : prov.get("name"), "address", x.getOrDefault("address", ""),
				"neighborhoods", String.join(" ", neighbors), "lat", "", "lon", "", "on_shelf", x.getOrDefault("on_shelf", "1"), "is_biz_member", "0",
				"is_adder_biz_member", "0", "is_adder_biz_membership_expired", "0", "v2_biz_id", x.getOrDefault("biz_id", "0").isEmpty() ? "0" : x.get("biz_id"),
				"poster_verified", "0", "circles", circle.equals("0") ? "" : circle,
				"followed", s.table("user_follows").stream().anyMatch(f -> f.get("follower_id").equals(uid) && f.get("user_id").equals(u.get("id"))) ? "1" : "0");
		String o = StubServer.json(List.of(info), info.keySet().toArray(new String[0]));
		List<Map<String, String>> photos = new ArrayList<>();
		for (String ph : x.get("photos").split(",")) {
			if (!ph.isEmpty()) {
				photos.add(row("url", ph));
			}
		}
		return reply(1, "pro_info", o.substring(1, o.length() - 1), "pro_faved", count(s, "post_favs", id, uid) > 0 ? "1" : "0",
				"pro_liked", count(s, "post_likes", id, uid) > 0 ? "1" : "0",
				"poster_posts_count", "" + s.table("posts").stream().filter(r -> r.get("user_id").equals(u.get("id"))).count(),
				"pro_photos", photos.isEmpty() ? "" : StubServer.json(photos, "url"), "pro_comments", replies(s, x, 0, REPLIES_PAGE));
	}

	/** The item's replies from the newest, limit of them from the start-th, as the page's JSON rows (none: empty). */
	private static String replies(StubServer s, Map<String, String> x, int start, int limit) {
		List<Map<String, String>> rs = s.table("post_replies").stream().filter(r -> r.get("pro_id").equals(x.get("id"))).toList(), out = new ArrayList<>();
		for (int i = rs.size() - 1 - start; i >= 0 && out.size() < limit; i--) {
			out.add(rs.get(i));
		}
		return out.isEmpty() ? "" : json(s, out);
	}

	private static String json(StubServer s, List<Map<String, String>> rs) {
		List<Map<String, String>> out = new ArrayList<>();
		for (Map<String, String> r : rs) {
			Map<String, String> u = s.find("users", "id", r.get("user_id"));
			out.add(row("id", r.get("id"), "user_id", u.get("id"), "user_name", u.get("nickname"), "user_photo", u.get("photo").isEmpty() ? "" : s.site() + u.get("photo"),
					"content", r.get("content"), "add_time", r.get("created")));
		}
		return StubServer.json(out, "id", "user_id", "user_name", "user_photo", "content", "add_time");
	}

	/** The rows of the table on the item (of the user, unless null). */
	private static long count(StubServer s, String table, String id, String uid) {
		return s.table(table).stream().filter(r -> r.get("pro_id").equals(id) && (uid == null || r.get("user_id").equals(uid))).count();
	}
}
