/*
 * Serves sign-up, finishing a new profile and the list of users to follow, working on the users
 * and user_follows tables held by StubServer. Both sign-up paths share one check sequence (e-mail,
 * nickname, password) before adding a users row and handing it to signIn. The finish path updates
 * the user's row in place and adds follow rows. The follow list ranks followed users first. A path
 * it does not know gives null, so another Area can answer it.
 */
package stubserver;

import com.sun.net.httpserver.HttpExchange;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Map;

import static stubserver.StubServer.reply;
import static stubserver.StubServer.row;
import static stubserver.StubServer.enc;

/** The paths of the app's account screens: sign up (by e-mail or user name), finishing the profile and the users to follow. */
class AccountPaths implements Area {
	public String handle(StubServer s, String path, Map<String, String> p, Map<String, String> me, HttpExchange ex) {
		switch (path) {
		case "/ws/signup":
		case "/ws/uname_signup": {
			String nickname = p.getOrDefault("nickname", ""), password = p.getOrDefault("password", "");
			// For /ws/signup the account name is the e-mail; for /ws/uname_signup it is the
			// nickname itself, so the nickname check below also covers it.
			String userName = path.equals("/ws/signup") ? p.getOrDefault("email", "") : nickname;
			if (path.equals("/ws/signup") && s.find("users", "user_name", userName) != null) {
				return reply(0, "e_uname", "该邮箱已被注册");
			}
			// A nickname is refused if any user has it as a nickname or as a user name, so it
			// cannot clash with a name-based account.
			if (s.find("users", "user_name", nickname) != null || s.find("users", "nickname", nickname) != null) {
				return reply(0, "e_nickname", "该用户名已被使用");
			}
			// Example: abc_12 passes, while abc12 (five characters) and abc-123 (a hyphen) fail.
			if (!password.matches("[A-Za-z0-9_]{6,16}")) {
				return reply(0, "e_pass", "密码必须为6-16位的数字、字母或'_'组合");
			}
			Map<String, String> u = row("id", s.nextId("users"), "user_name", userName, "password", password, "nickname", nickname,
					"phone", p.getOrDefault("mobile", ""), "photo", "", "gender", "", "region_id", "", "open_id", p.getOrDefault("open_id", ""),
					"created", StubServer.now(), "story", "", "member_until", "", "profession", "", "circles", "");
			s.table("users").add(u);
			return s.signIn(u, ex);
		}
		case "/ws/sh/finish_signup": {
			// Without user_id the signed-in user is used, so a request with neither a known
			// user_id nor a sign-in gets the e500 reply.
			Map<String, String> u = p.containsKey("user_id") ? s.find("users", "id", p.get("user_id")) : me;
			if (u == null) {
				return reply(0, "e500", "用户不存在");
			}
			u.put("gender", p.getOrDefault("gender", ""));
			u.put("profession", p.getOrDefault("profession", ""));
			u.put("circles", p.getOrDefault("ccs", ""));
			// ucs is a comma list of user ids. Ids with no user, the user's own id and ids already
			// followed are skipped, so a repeated id adds only one row.
			for (String id : p.getOrDefault("ucs", "").split(",")) {
				if (s.find("users", "id", id) != null && !id.equals(u.get("id")) && !follows(s, u.get("id"), id)) {
					s.table("user_follows").add(row("follower_id", u.get("id"), "user_id", id));
				}
			}
			return reply(1, "updated", u.get("id"));
		}
		case "/ws/sh/uconns": {
			String uid = p.getOrDefault("uid", "");
			List<Map<String, String>> users = new ArrayList<>(s.table("users"));
			users.removeIf(u -> u.get("id").equals(uid));
			// false sorts before true, so followed users come first, then higher ids. For example,
			// followed 3 with unfollowed 9 and 7 gives 3, 9, 7.
			users.sort(Comparator.comparing((Map<String, String> u) -> !follows(s, uid, u.get("id"))).thenComparing(u -> -Long.parseLong(u.get("id"))));
			List<String> out = new ArrayList<>();
			// l caps the list at 5 by default. Each record is id, nickname, photo, profession and
			// a 1/0 followed flag.
			for (Map<String, String> u : users.subList(0, Math.min(users.size(), Integer.parseInt(p.getOrDefault("l", "5"))))) {
				out.add(String.join("~v~", u.get("id"), enc(u.get("nickname")), u.get("photo"), enc(u.get("profession")), follows(s, uid, u.get("id")) ? "1" : "0"));
			}
			// With no other users the reply carries no user_list key at all.
			return out.isEmpty() ? reply(1) : reply(1, "user_list", String.join("~o~", out));
		}
		default:
			return null;
		}
	}

	/**
	 * This is a linear scan of user_follows for the exact follower-to-user pair.
	 */
	private static boolean follows(StubServer s, String follower, String user) {
		return s.table("user_follows").stream().anyMatch(f -> f.get("follower_id").equals(follower) && f.get("user_id").equals(user));
	}
}
