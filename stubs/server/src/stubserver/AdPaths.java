package stubserver;

import com.sun.net.httpserver.HttpExchange;

import java.util.Map;

/** The paths of feedback and of buying and posting ads. */
class AdPaths implements Area {
	public String handle(StubServer s, String path, Map<String, String> p, Map<String, String> me, HttpExchange ex) {
		return null;
	}
}
