package stubserver;

import com.sun.net.httpserver.HttpExchange;

import java.util.Map;

import static stubserver.StubServer.reply;

/** The paths of verification and membership: interests, professions, skills, user meta. */
class VerifyPaths implements Area {
	public String handle(StubServer s, String path, Map<String, String> p, Map<String, String> me, HttpExchange ex) {
		String field = path.equals("/ws/sh/plus_interest") ? "interest" : path.equals("/ws/sh/plus_prof") ? "profession" : path.equals("/ws/sh/plus_skill") ? "skill" : null;
		if (field == null && !path.equals("/ws/put_user_meta")) {
			return null;
		}
		if (me == null) {
			return reply(0, "login", "请先登录");
		}
		if (field != null) {
			String value = p.getOrDefault(field, "").trim(), old = me.getOrDefault(field, "");
			if (!p.getOrDefault("user_id", me.get("id")).equals(me.get("id"))) {
				return reply(0, "e500", "只能修改自己的资料");
			}
			if (value.isEmpty()) {
				return reply(0, "e500", "内容不能为空");
			}
			// update 1 replaces the saved text, any other value adds to it
			me.put(field, "1".equals(p.get("update")) || old.isEmpty() ? value : old + "," + value);
			return reply(1, "updated", me.get("id"));
		}
		// the name verification screen posts no product code: it pays under "usernameverify" (a year)
		String pc = p.getOrDefault("pc", "usernameverify"), name = p.getOrDefault("user_name", "").trim();
		if (!pc.matches("usernameverify|membership[1-9][0-9]?")) {
			return reply(0, "e404", "无此会员类型");
		}
		if (name.isEmpty() || name.length() > 30) {
			return reply(0, "e500", "会员名称须为1-30个字符");
		}
		Map<String, String> other = s.find("users", "nickname", name);
		if (other != null && other != me) {
			return reply(0, "e500", "该用户名已被使用");
		}
		if (s.usePayment(me.get("id"), pc) == null) {
			return reply(0, "e500", "尚未支付");
		}
		me.put("member_until", OpenBizPaths.until(me.get("member_until"), pc));
		me.put("nickname", name);
		if (p.containsKey("user_story")) {
			me.put("story", p.get("user_story").trim());
		}
		return reply(1, "member_until", me.get("member_until"));
	}
}
