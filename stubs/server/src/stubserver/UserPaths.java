package stubserver;

import com.sun.net.httpserver.HttpExchange;

import java.util.Map;

/** The paths of the app's user screens. */
class UserPaths implements Area {
	public String handle(StubServer s, String path, Map<String, String> p, Map<String, String> me, HttpExchange ex) {
		return null;
	}
}
