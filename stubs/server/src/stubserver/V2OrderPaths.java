package stubserver;

import com.sun.net.httpserver.HttpExchange;

import java.util.Map;

/** The paths of orders seen by buyer and seller, second version (paths under /sh/v2profile/). */
class V2OrderPaths implements Area {
	public String handle(StubServer s, String path, Map<String, String> p, Map<String, String> me, HttpExchange ex) {
		return null;
	}
}
