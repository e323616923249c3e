package stubserver;

import com.sun.net.httpserver.HttpExchange;

import java.util.List;
import java.util.Map;
import java.util.Set;

import static stubserver.StubServer.enc;
import static stubserver.StubServer.reply;
import static stubserver.StubServer.row;

/** The paths of the signed-in user's settings: profile, contacts, story, pay account, deposit. */
class SettingsPaths implements Area {
	private static final Set<String> PATHS = Set.of("/sh/mp_info", "/sh/upd_profile_info", "/ws/v3updateprofilecontacts", "/ws/save_user_story",
			"/ws/v3savepayaccount", "/ws/v3savedeposit");
	private static final String[] CONTACTS = {"phone", "weixin", "qq", "weibo"}, PROFILE = {"first_name", "last_name", "gender", "email"},
			PAY_ACCOUNT = {"pa_type", "pa_no", "pa_name"};

	public String handle(StubServer s, String path, Map<String, String> p, Map<String, String> me, HttpExchange ex) {
		if (!PATHS.contains(path)) {
			return null;
		}
		if (me == null) {
			return reply(0, "login", "请先登录");
		}
		switch (path) {
		case "/sh/mp_info": {
			// Fields by position as the settings screens read them; the created time last, so no trailing field is empty.
			Map<String, String> region = s.find("regions", "id", me.get("region_id")), city = null, prov = region;
			if (region != null && region.get("level").equals("city")) {
				city = region;
				prov = s.find("regions", "id", region.get("parent_id"));
			}
			return reply(1, "user_info", String.join("~v~", me.get("id"), enc(get(me, "email")), enc(get(me, "first_name")), enc(get(me, "last_name")),
					me.get("gender"), get(me, "birthday"), me.get("phone"), prov == null ? "" : enc(prov.get("name")), prov == null ? "" : prov.get("id"),
					city == null ? "" : city.get("id"), city == null ? "" : enc(city.get("name")), get(me, "weixin"), get(me, "weibo"), get(me, "qq"),
					me.get("created")));
		}
		case "/sh/upd_profile_info": {
			String city = p.getOrDefault("city", "");
			me.put("region_id", city.isEmpty() ? p.getOrDefault("prov", "") : city);
			keep(me, p, PROFILE);
			keep(me, p, CONTACTS);
			return reply(1, "updated", me.get("id"));
		}
		case "/ws/v3updateprofilecontacts":
			keep(me, p, CONTACTS);
			return reply(1, "updated", me.get("id"));
		case "/ws/save_user_story":
			me.put("story", p.getOrDefault("user_story", "").trim());
			return reply(1, "updated", me.get("id"));
		case "/ws/v3savepayaccount":
			if (!List.of("0", "1", "2").contains(p.getOrDefault("pa_type", ""))) {
				return reply(0, "e500", "请选择收款账号类型");
			}
			keep(me, p, PAY_ACCOUNT);
			return reply(1, "updated", me.get("id"));
		default: {
			// The deposit is kept only against a confirmed payment of its type not used before.
			String type = p.getOrDefault("dep_type", "");
			if (s.usePayment(me.get("id"), type) == null) {
				return reply(0, "e500", "保证金尚未支付");
			}
			me.put("deposit", type);
			return reply(1, "updated", me.get("id"));
		}
		}
	}

	/** The user's pay account as members of a JSON object, for /ws/v3profile; no type chosen is -1. */
	static String payAccount(Map<String, String> me) {
		String j = StubServer.json(List.of(row("pa_type", me.getOrDefault("pa_type", "-1"), "pa_no", get(me, "pa_no"), "pa_name", get(me, "pa_name"))), PAY_ACCOUNT);
		return j.substring(2, j.length() - 2);
	}

	private static void keep(Map<String, String> me, Map<String, String> p, String[] cols) {
		for (String c : cols) {
			me.put(c, p.getOrDefault(c, "").trim());
		}
	}

	private static String get(Map<String, String> me, String col) {
		return me.getOrDefault(col, "");
	}
}
