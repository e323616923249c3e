package stubserver;

import com.sun.net.httpserver.HttpExchange;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import static stubserver.StubServer.reply;

/** The paths of the app's media screens: removing an uploaded photo of a product (its owner only). */
class MediaPaths implements Area {
	public String handle(StubServer s, String path, Map<String, String> p, Map<String, String> me, HttpExchange ex) {
		if (!path.equals("/sh/delshphoto")) {
			return null;
		}
		Map<String, String> pro = s.find("products", "id", p.get("pro_id"));
		if (me == null) {
			return reply(0, "login", "请先登录");
		}
		if (pro == null) {
			return reply(0, "e404", "宝贝不存在");
		}
		if (!pro.get("owner_id").equals(me.get("id"))) {
			return reply(0, "e500", "只能操作自己发布的宝贝");
		}
		List<String> photos = new ArrayList<>(Arrays.asList(pro.get("photos").split(",")));
		photos.remove("");
		int pos = Integer.parseInt(p.getOrDefault("pos", "-1"));
		if (pos < 0 || pos >= photos.size()) {
			return reply(0, "e404", "图片不存在");
		}
		photos.remove(pos);
		pro.put("photos", String.join(",", photos));
		return reply(1, "deleted", pro.get("id"));
	}
}
