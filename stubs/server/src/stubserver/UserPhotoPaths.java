package stubserver;

import com.sun.net.httpserver.HttpExchange;

import java.util.List;
import java.util.Map;

import static stubserver.StubServer.reply;

/** The paths of the signed-in user's own photos: the current photo (the avatar) and removing one of the uploaded photos. */
class UserPhotoPaths implements Area {
	public String handle(StubServer s, String path, Map<String, String> p, Map<String, String> me, HttpExchange ex) {
		if (!List.of("/ws/mp_photo", "/ws/del_user_photo").contains(path)) {
			return null;
		}
		if (me == null) {
			return reply(0, "login", "请先登录");
		}
		if (path.equals("/ws/mp_photo")) {
			return reply(1, "user_photo", me.get("photo").isEmpty() ? "" : s.site() + me.get("photo"));
		}
		Map<String, String> photo = s.find("user_photos", "id", p.get("photo_id"));
		if (photo == null) {
			return reply(0, "e404", "图片不存在");
		}
		if (!photo.get("user_id").equals(me.get("id"))) {
			return reply(0, "e500", "只能删除自己的照片");
		}
		s.table("user_photos").remove(photo);
		return reply(1, "deleted", photo.get("id"));
	}
}
