package stubserver;

import com.sun.net.httpserver.HttpExchange;

import java.util.Comparator;
import java.util.Map;

import static stubserver.StubServer.reply;

/** The paths of the app's search screens: the most searched keywords, counted from the searches made. */
class SearchPaths implements Area {
	public String handle(StubServer s, String path, Map<String, String> p, Map<String, String> me, HttpExchange ex) {
		if (!path.equals("/sh/topsearches")) {
			return null;
		}
		return reply(1, "rl", StubServer.json(s.table("searches").stream()
				.sorted(Comparator.comparing((Map<String, String> r) -> Integer.parseInt(r.get("times"))).reversed()).limit(12).toList(), "id", "keyword"));
	}

	/** Counts one more search for the keyword. */
	static void record(StubServer s, String keyword) {
		Map<String, String> r = s.find("searches", "keyword", keyword);
		if (r == null) {
			s.table("searches").add(StubServer.row("id", s.nextId("searches"), "keyword", keyword, "times", "1"));
		} else {
			StubServer.add(r, "times", 1);
		}
	}
}
