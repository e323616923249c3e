package stubserver;

import com.sun.net.httpserver.HttpExchange;

import java.util.Map;

/** The paths of business pages: a business, its products and subtypes. */
class BizViewPaths implements Area {
	public String handle(StubServer s, String path, Map<String, String> p, Map<String, String> me, HttpExchange ex) {
		return null;
	}
}
