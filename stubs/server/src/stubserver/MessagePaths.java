package stubserver;

import com.sun.net.httpserver.HttpExchange;

import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import static java.nio.charset.StandardCharsets.UTF_8;
import static stubserver.StubServer.reply;
import static stubserver.StubServer.row;

/** The paths of the app's message screens. */
class MessagePaths implements Area {
	public String handle(StubServer s, String path, Map<String, String> p, Map<String, String> me, HttpExchange ex) {
		if (!List.of("/sh/my_msgs", "/sh/answer_msg", "/ws/skip_msg", "/ws/add_friend").contains(path)) {
			return null;
		}
		if (me == null) {
			return reply(0, "login", "请先登录");
		}
		String uid = me.get("id"), type = p.getOrDefault("msg_type", "-1"), status = p.getOrDefault("msg_status", "-1");
		Map<String, String> m = s.find("msgs", "id", p.get("msg_id"));
		if (m != null && !m.get("to_id").equals(uid)) {
			m = null;
		}
		switch (path) {
		case "/sh/my_msgs": {
			List<Map<String, String>> rows = new ArrayList<>(s.table("msgs").stream().filter(x -> x.get("to_id").equals(uid)
					&& (type.equals("-1") || x.get("msg_type").equals(type)) && (status.equals("-1") || x.get("read").equals(status))).toList());
			Collections.reverse(rows);
			List<String> out = new ArrayList<>();
			for (Map<String, String> x : StubServer.page(rows, p, 10)) {
				Map<String, String> u = s.find("users", "id", x.get("from_id"));
				String name = u == null ? "系统" : u.get("nickname"), photo = u == null || u.get("photo").isEmpty() ? "" : s.site() + u.get("photo");
				out.add(String.join("~v~", x.get("id"), x.get("from_id"), URLEncoder.encode(name, UTF_8), photo,
						URLEncoder.encode(x.get("content"), UTF_8), x.get("msg_type"), x.get("read"), x.get("created")));
			}
			return reply(1, "rc", "" + rows.size(), "rl", String.join("~o~", out));
		}
		case "/sh/answer_msg": {
			String to = p.getOrDefault("to_id", ""), text = p.getOrDefault("content", "").trim();
			if (s.find("users", "id", to) == null) {
				return reply(0, "e404", "用户不存在");
			}
			if (text.isEmpty()) {
				return reply(0, "e500", "请输入内容");
			}
			if (m != null) {
				m.put("read", "1");
			}
			s.table("msgs").add(row("id", s.nextId("msgs"), "from_id", uid, "to_id", to, "content", text, "read", "0", "created", StubServer.now(),
					"msg_type", type.equals("-1") ? "1" : type));
			return reply(1);
		}
		case "/ws/skip_msg":
			if (m == null) {
				return reply(0, "e404", "消息不存在");
			}
			m.put("read", "1");
			return reply(1);
		default: {
			String other = p.getOrDefault("uid", "");
			if (m == null || !m.get("from_id").equals(other)) {
				return reply(0, "e404", "消息不存在");
			}
			m.put("read", "1");
			if (s.table("friends").stream().noneMatch(f -> f.get("user_id").equals(uid) && f.get("friend_id").equals(other))) {
				s.table("friends").add(row("user_id", uid, "friend_id", other, "created", StubServer.now()));
				s.table("friends").add(row("user_id", other, "friend_id", uid, "created", StubServer.now()));
			}
			return reply(1);
		}
		}
	}
}
