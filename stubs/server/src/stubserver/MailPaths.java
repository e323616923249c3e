package stubserver;

import com.sun.net.httpserver.HttpExchange;

import java.util.Map;

import static stubserver.StubServer.reply;
import static stubserver.StubServer.row;

/** The paths of the app's report and mail screens: reports are stored, a shared product's mail is recorded, not sent. */
class MailPaths implements Area {
	public String handle(StubServer s, String path, Map<String, String> p, Map<String, String> me, HttpExchange ex) {
		switch (path) {
		case "/sh/flag":
			if (me == null) {
				return reply(0, "submit", "请先登录");
			}
			s.table("flags").add(row("id", s.nextId("flags"), "item_id", p.getOrDefault("item_id", ""), "type", p.getOrDefault("type", ""),
					"detail", p.getOrDefault("detail", ""), "user_id", me.get("id"), "created", StubServer.now()));
			return reply(1);
		case "/ws/mail_product": {
			Map<String, String> pro = s.find("products", "id", p.get("product_id"));
			if (me == null) {
				return reply(0, "login", "请先登录");
			}
			if (pro == null) {
				return reply(0, "e404", "宝贝不存在");
			}
			s.table("mails").add(row("id", s.nextId("mails"), "product_id", pro.get("id"), "user_id", me.get("id"), "to", p.getOrDefault("email_tos", ""),
					"cc", p.getOrDefault("ccs", ""), "subject", p.getOrDefault("title", ""),
					"body", p.getOrDefault("detail", "") + "\n" + s.site() + "sh/" + pro.get("id"), "created", StubServer.now()));
			return reply(1);
		}
		default:
			return null;
		}
	}
}
