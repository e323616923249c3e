package stubserver;

import com.sun.net.httpserver.HttpExchange;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import static stubserver.StubServer.reply;
import static stubserver.StubServer.row;

/** The paths of the app's community galleries: an item's photos, and removing one (its owner only). */
class CommunityMediaPaths implements Area {
	public String handle(StubServer s, String path, Map<String, String> p, Map<String, String> me, HttpExchange ex) {
		if (!path.equals("/sh/community/itemphotos") && !path.equals("/sh/community/removeitemphoto")) {
			return null;
		}
		Map<String, String> item = s.find("posts", "id", p.get("pro_id"));
		if (item == null) {
			return reply(0, "e404", "帖子不存在");
		}
		List<String> photos = new ArrayList<>(Arrays.asList(item.get("photos").split(",")));
		photos.remove("");
		if (path.equals("/sh/community/itemphotos")) {
			List<Map<String, String>> rows = new ArrayList<>();
			for (String photo : photos) {
				rows.add(row("url", photo));
			}
			return reply(1, "pro_photos", StubServer.json(rows, "url"));
		}
		if (me == null) {
			return reply(0, "login", "请先登录");
		}
		if (!item.get("user_id").equals(me.get("id"))) {
			return reply(0, "e500", "只能操作自己发布的帖子");
		}
		int pos = Integer.parseInt(p.getOrDefault("pos", "-1"));
		if (pos < 0 || pos >= photos.size()) {
			return reply(0, "e404", "图片不存在");
		}
		photos.remove(pos);
		item.put("photos", String.join(",", photos));
		return reply(1, "deleted", item.get("id"));
	}
}
