package stubserver;

import com.sun.net.httpserver.HttpExchange;

import java.util.Map;

/** The paths of a shop's or business's account and settings: info, pay account, deposit. */
class BizSettingsPaths implements Area {
	public String handle(StubServer s, String path, Map<String, String> p, Map<String, String> me, HttpExchange ex) {
		return null;
	}
}
