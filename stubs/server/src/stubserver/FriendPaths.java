package stubserver;

import com.sun.net.httpserver.HttpExchange;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.StringJoiner;

import static stubserver.StubServer.reply;
import static stubserver.StubServer.enc;

/** The paths of the app's friend screens: friends, fans, the users one follows, a friend's card and the friend search. */
class FriendPaths implements Area {
	public String handle(StubServer s, String path, Map<String, String> p, Map<String, String> me, HttpExchange ex) {
		String uid = p.getOrDefault("uid", "");
		switch (path) {
		case "/ws/my_friends":
		case "/ws/my_fans":
		case "/ws/my_fans_of":
			if (me == null) {
				return reply(0, "login", "请先登录");
			}
			uid = me.get("id");
		case "/ws/ufriends":
		case "/ws/ufans":
		case "/ws/uof_fans": {
			List<Map<String, String>> users = people(s, path, uid);
			List<Map<String, String>> page = StubServer.page(users, p, 20);
			if (!path.equals("/ws/ufriends")) {
				List<Map<String, String>> rows = new ArrayList<>();
				page.forEach(u -> rows.add(StubServer.row("id", u.get("id"), "name", u.get("nickname"), "photo", u.get("photo").isEmpty() ? "" : s.site() + u.get("photo"))));
				return reply(1, "rc", "" + users.size(), "rl", StubServer.json(rows, "id", "name", "photo"));
			}
			StringJoiner out = new StringJoiner("~o~");
			String viewer = me == null ? "" : me.get("id"), owner = uid;
			page.forEach(u -> out.add(String.join("~v~", u.get("id"), enc(u.get("nickname")), u.get("photo"), enc(u.get("story")), enc(u.get("profession")), "", "", "",
					friends(s, viewer, u.get("id")) ? "1" : "0", "+", enc(since(s, owner, u.get("id"))), "+")));
			return users.isEmpty() ? reply(1, "rc", "0") : reply(1, "rc", "" + users.size(), "rl", out.toString());
		}
		case "/ws/remove_friend":
		case "/ws/remove_fan": {
			if (me == null) {
				return reply(0, "login", "请先登录");
			}
			String other = uid;
			boolean gone = path.equals("/ws/remove_fan")
					? s.table("user_follows").removeIf(f -> f.get("follower_id").equals(other) && f.get("user_id").equals(me.get("id")))
					: s.table("friends").removeIf(f -> f.get("user_id").equals(me.get("id")) && f.get("friend_id").equals(other)
							|| f.get("user_id").equals(other) && f.get("friend_id").equals(me.get("id")));
			return gone ? reply(1, "removed", other) : reply(0, "e404", "该用户不在列表中");
		}
		case "/ws/thumb_user": {
			Map<String, String> u = s.find("users", "id", uid);
			return u == null ? reply(0, "e404", "用户不存在") : reply(1, "user_info", String.join("~v~", u.get("id"), enc(u.get("nickname")), u.get("photo") + " "));
		}
		case "/ws/gsch_friends": {
			String key = p.getOrDefault("keyword", "").trim();
			List<Map<String, String>> users = new ArrayList<>(s.table("users"));
			users.removeIf(u -> key.isEmpty() || !(u.get("nickname").contains(key) || u.get("user_name").contains(key)));
			StringJoiner out = new StringJoiner("~o~");
			for (Map<String, String> u : StubServer.page(users, p, 20)) {
				Map<String, String> r = s.find("regions", "id", u.get("region_id"));
				out.add(String.join("~v~", u.get("id"), enc(u.get("nickname")), u.get("photo"), enc(u.get("story")), enc(u.get("profession")),
						enc(r == null ? "" : r.get("name"))));
			}
			return users.isEmpty() ? reply(1, "rc", "0") : reply(1, "rc", "" + users.size(), "rl", out.toString());
		}
		default:
			return null;
		}
	}

	/** The user's friends, fans (followers) or the users he follows, newest first. */
	private static List<Map<String, String>> people(StubServer s, String path, String uid) {
		boolean friends = path.endsWith("friends"), fansOf = path.endsWith("fans_of") || path.equals("/ws/uof_fans");
		List<Map<String, String>> out = new ArrayList<>();
		for (Map<String, String> r : friends ? s.table("friends") : s.table("user_follows")) {
			String owner = friends ? r.get("user_id") : fansOf ? r.get("follower_id") : r.get("user_id");
			String other = friends ? r.get("friend_id") : fansOf ? r.get("user_id") : r.get("follower_id");
			Map<String, String> u = s.find("users", "id", other);
			if (owner.equals(uid) && u != null) {
				out.add(0, u);
			}
		}
		return out;
	}

	private static boolean friends(StubServer s, String a, String b) {
		return s.table("friends").stream().anyMatch(f -> f.get("user_id").equals(a) && f.get("friend_id").equals(b));
	}

	private static String since(StubServer s, String a, String b) {
		return s.table("friends").stream().filter(f -> f.get("user_id").equals(a) && f.get("friend_id").equals(b)).map(f -> f.get("created")).findFirst().orElse("");
	}
}
