package stubserver;

import com.sun.net.httpserver.HttpExchange;

import java.util.Map;

import static stubserver.StubServer.reply;
import static stubserver.StubServer.row;

/** The paths of feedback and of buying and posting ads. */
class AdPaths implements Area {
	public String handle(StubServer s, String path, Map<String, String> p, Map<String, String> me, HttpExchange ex) {
		switch (path) {
		case "/ws/feedback": {
			String d = p.getOrDefault("d", "").trim();
			if (d.isEmpty()) {
				return reply(0, "submit", "请填写反馈内容");
			}
			s.table("feedbacks").add(row("id", s.nextId("feedbacks"), "user_id", me == null ? "0" : me.get("id"), "email", p.getOrDefault("em", ""),
					"description", d, "source", p.getOrDefault("s", ""), "created", StubServer.now()));
			return reply(1);
		}
		case "/sh/postadinfo": {
			if (me == null) {
				return reply(0, "submit", "请先登录");
			}
			// The ad is kept only against a confirmed payment of this user that no ad has used yet.
			Map<String, String> pay = s.usePayment(me.get("id"), null);
			if (pay == null) {
				return reply(0, "submit", "尚未支付");
			}
			s.table("ad_requests").add(row("id", s.nextId("ad_requests"), "user_id", me.get("id"), "payment_id", pay.get("id"), "pc", pay.get("pc"),
					"title", p.getOrDefault("title", ""), "phone", p.getOrDefault("phone", ""), "contact", p.getOrDefault("em", ""),
					"description", p.getOrDefault("d", ""), "source", p.getOrDefault("s", ""), "created", StubServer.now()));
			return reply(1);
		}
		default:
			return null;
		}
	}
}
