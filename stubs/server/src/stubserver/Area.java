package stubserver;

import com.sun.net.httpserver.HttpExchange;

import java.util.Map;

/** The paths of one area of the app: the reply for a path it serves, else null (me: the signed-in user or null). */
interface Area {
	String handle(StubServer s, String path, Map<String, String> p, Map<String, String> me, HttpExchange ex);
}
