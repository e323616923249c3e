package stubserver;

import com.sun.net.httpserver.HttpExchange;

import java.util.Arrays;
import java.util.List;
import java.util.Map;

import static stubserver.StubServer.reply;
import static stubserver.StubServer.row;

/** The paths of the app's circle screens. */
class CirclePaths implements Area {
	private static final String[] COLS = {"id", "parent_id", "name", "circle_icon", "member_count", "item_count", "update_time", "join_price", "profile_joined", "code"};

	public String handle(StubServer s, String path, Map<String, String> p, Map<String, String> me, HttpExchange ex) {
		String uid = me == null ? "" : me.get("id"), key = p.getOrDefault("keyword", ""), items = p.getOrDefault("item_list", "");
		switch (path) {
		case "/ws/v3profile":
			return me == null ? reply(0, "login", "请先登录") : reply(1, "user_info", "{\"userNameVerified\":" + verified(me) + "," + SettingsPaths.payAccount(me) + "}");
		case "/ws/listappcircles": {
			String parent = p.getOrDefault("circle_id", "0");
			List<Map<String, String>> rows = s.table("circles").stream().filter(c -> !key.isEmpty() ? c.get("name").contains(key)
					: !items.isEmpty() ? Arrays.asList(items.split(",")).contains(c.get("id")) : c.get("parent_id").equals(parent)).toList();
			return page(s, p, uid, rows);
		}
		case "/sh/appcircle": {
			Map<String, String> c = s.find("circles", "id", p.get("circle_id"));
			if (c == null) {
				return reply(0, "e404", "无此圈子");
			}
			List<Map<String, String>> pros = pros(s, c).stream().filter(x -> x.get("title").contains(key)).toList();
			List<Map<String, String>> window = StubServer.page(pros, p, 20);
			String o = StubServer.json(List.of(circle(s, c, uid)), COLS);
			return reply(1, "item", o.substring(1, o.length() - 1), "user_verified", me == null ? "0" : "" + verified(me),
					"rc", "" + pros.size(), "rl", window.isEmpty() ? "" : HomePaths.items(s, me, window));
		}
		case "/sh/joinpubliccircle": {
			if (me == null) {
				return reply(0, "login", "请先登录");
			}
			if (s.find("circles", "id", p.get("circle_id")) == null) {
				return reply(0, "e404", "无此圈子");
			}
			if (!joined(s, p.get("circle_id"), uid)) {
				s.table("circle_members").add(row("id", s.nextId("circle_members"), "circle_id", p.get("circle_id"), "user_id", uid, "created", StubServer.now()));
			}
			return reply(1);
		}
		case "/sh/myjoinedpubliccircles":
			if (me == null) {
				return reply(0, "login", "请先登录");
			}
			return page(s, p, uid, s.table("circles").stream().filter(c -> joined(s, c.get("id"), uid) && c.get("name").contains(key)).toList());
		default:
			return null;
		}
	}

	private static String page(StubServer s, Map<String, String> p, String uid, List<Map<String, String>> rows) {
		return reply(1, "rc", "" + rows.size(), "rl", StubServer.json(StubServer.page(rows, p, 20).stream().map(c -> circle(s, c, uid)).toList(), COLS));
	}

	private static Map<String, String> circle(StubServer s, Map<String, String> c, String uid) {
		return row("id", c.get("id"), "parent_id", c.get("parent_id"), "name", c.get("name"), "circle_icon", c.get("photo").isEmpty() ? "" : s.site() + c.get("photo"),
				"member_count", "" + s.table("circle_members").stream().filter(m -> m.get("circle_id").equals(c.get("id"))).count(),
				"item_count", "" + pros(s, c).size(), "update_time", c.get("created"), "join_price", c.get("price"),
				"profile_joined", joined(s, c.get("id"), uid) ? "1" : "0", "code", c.get("id"));
	}

	/** The products on shelf posted to the circle or in its category. */
	private static List<Map<String, String>> pros(StubServer s, Map<String, String> c) {
		return s.table("products").stream().filter(x -> "1".equals(x.get("onshelf"))
				&& (c.get("id").equals(x.get("circle_id")) || c.get("cat_id").equals(x.get("cat_id")))).toList();
	}

	private static boolean joined(StubServer s, String circleId, String uid) {
		return s.table("circle_members").stream().anyMatch(m -> m.get("circle_id").equals(circleId) && m.get("user_id").equals(uid));
	}

	/** A member whose membership has not run out counts as verified. */
	private static int verified(Map<String, String> me) {
		String until = me.getOrDefault("member_until", "");
		return !until.isEmpty() && until.compareTo(StubServer.now()) > 0 ? 1 : 0;
	}
}
