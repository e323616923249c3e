package stubserver;

import com.sun.net.httpserver.HttpExchange;

import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import static java.nio.charset.StandardCharsets.UTF_8;
import static stubserver.StubServer.reply;

/** The paths of the app's post screens: price units, regions down to the neighbourhood, and all categories. */
class PostPaths implements Area {
	public String handle(StubServer s, String path, Map<String, String> p, Map<String, String> me, HttpExchange ex) {
		switch (path) {
		case "/ws/lst_pus":
			return reply(1, "rl", page(p, rows(s.table("price_units"), null, null)));
		case "/ws/g_countries":
			return reply(1, "countries", String.join("~o~", rows(s.table("regions"), "country", "0")));
		case "/ws/g_provinces":
			return reply(1, "provinces", String.join("~o~", rows(s.table("regions"), "province", p.getOrDefault("country_id", "").isEmpty() ? s.find("regions", "level", "country").get("id") : p.get("country_id"))));
		case "/ws/g_cities":
			return reply(1, "cities", String.join("~o~", rows(s.table("regions"), "city", p.get("prov_id"))));
		case "/ws/g_counties":
			return reply(1, "counties", String.join("~o~", rows(s.table("regions"), "county", p.get("city_id"))));
		case "/ws/cc_neighbors": {
			// Without a county, the neighbourhoods of all the city's counties.
			String county = p.getOrDefault("county_id", ""), in = county.isEmpty() ? p.get("city_id") : county;
			List<Map<String, String>> nbrs = new ArrayList<>();
			for (Map<String, String> r : s.table("regions")) {
				Map<String, String> up = s.find("regions", "id", r.get("parent_id"));
				if (r.get("level").equals("neighbor") && (r.get("parent_id").equals(in) || up != null && up.get("parent_id").equals(in))) {
					nbrs.add(r);
				}
			}
			return reply(1, "rl", page(p, rows(nbrs, null, null)));
		}
		case "/ws/all_cats": {
			// flag 1: a category without sub-categories, which is picked as it is.
			List<String> rows = new ArrayList<>();
			for (Map<String, String> c : s.table("categories")) {
				boolean leaf = s.find("categories", "parent_id", c.get("id")) == null;
				rows.add(String.join("~v~", leaf ? "1" : "0", c.get("id"), URLEncoder.encode(c.get("name"), UTF_8)));
			}
			return reply(1, "rl", String.join("~o~", rows));
		}
		default:
			return null;
		}
	}

	/** id~v~name records of the rows of the level under the parent (any, when level is null). */
	private static List<String> rows(List<Map<String, String>> table, String level, String parent) {
		List<String> out = new ArrayList<>();
		for (Map<String, String> r : table) {
			if (level == null || r.get("level").equals(level) && r.get("parent_id").equals(parent)) {
				out.add(r.get("id") + "~v~" + URLEncoder.encode(r.get("name"), UTF_8));
			}
		}
		return out;
	}

	private static String page(Map<String, String> p, List<String> rows) {
		return String.join("~o~", StubServer.page(rows, p, 100));
	}
}
