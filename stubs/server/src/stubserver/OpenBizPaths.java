package stubserver;

import com.sun.net.httpserver.HttpExchange;

import java.util.Map;

/** The paths of opening a shop or business, buying membership, the user's shops and businesses. */
class OpenBizPaths implements Area {
	public String handle(StubServer s, String path, Map<String, String> p, Map<String, String> me, HttpExchange ex) {
		return null;
	}
}
