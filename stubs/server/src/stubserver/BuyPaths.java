package stubserver;

import com.sun.net.httpserver.HttpExchange;

import java.util.Map;

/** The paths of buying: preparing, pricing and saving an order, delivery addresses. */
class BuyPaths implements Area {
	public String handle(StubServer s, String path, Map<String, String> p, Map<String, String> me, HttpExchange ex) {
		return null;
	}
}
