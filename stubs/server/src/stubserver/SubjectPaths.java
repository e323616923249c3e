package stubserver;

import com.sun.net.httpserver.HttpExchange;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/** The paths of the app's subject screens: the subject navigations of an app. */
class SubjectPaths implements Area {
	public String handle(StubServer s, String path, Map<String, String> p, Map<String, String> me, HttpExchange ex) {
		if (path.equals("/ws/hchain/app_navs")) {
			List<Map<String, String>> navs = new ArrayList<>();
			for (Map<String, String> n : s.table("app_navs")) {
				if (n.get("app").equals(p.get("app"))) {
					navs.add(StubServer.row("id", n.get("id"), "icon_url", s.site() + n.get("icon_url"), "name", n.get("name"), "code", n.get("code"), "nav_type", n.get("nav_type")));
				}
			}
			return StubServer.reply(1, "navs", StubServer.json(navs, "id", "icon_url", "name", "code", "nav_type"));
		}
		return null;
	}
}
