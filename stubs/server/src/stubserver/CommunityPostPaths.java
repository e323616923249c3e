package stubserver;

import com.sun.net.httpserver.HttpExchange;

import java.time.LocalDate;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import static stubserver.StubServer.reply;
import static stubserver.StubServer.row;

/** The paths of the app's community posting screens: submitting and editing an item, its photos and video. */
class CommunityPostPaths implements Area {
	/** The posted fields kept on the item as they come. */
	private static final String[] FIELDS = {"biz_id", "circle_id", "tags", "country_id", "prov_id", "city_id", "county_id", "address", "neighbors", "item_type",
			"price", "price_ori", "new_percentage", "exchange_cat", "exchange_desc", "trade_reason_desc", "recommend_desc", "delivery_fee", "inventory", "item_new",
			"auction_step_price", "auction_begins_date", "auction_begins_time", "auction_ends_date", "auction_ends_time"};

	public String handle(StubServer s, String path, Map<String, String> p, Map<String, String> me, HttpExchange ex) {
		if (!List.of("/sh/community/newitem", "/sh/community/edititem", "/sh/community/uploaditemphotos", "/sh/community/updateitem",
				"/sh/community/updateitemvideo").contains(path)) {
			return null;
		}
		if (me == null) {
			return reply(0, "login", "请先登录");
		}
		String uid = me.get("id"), id = p.getOrDefault("pro_id", "");
		Map<String, String> item = s.find("posts", "id", id);
		if (!id.isEmpty() && item == null) {
			return reply(0, "e404", "信息不存在");
		}
		if (item != null && !item.get("user_id").equals(uid)) {
			return reply(0, "e500", "只能操作自己发布的信息");
		}
		switch (path) {
		case "/sh/community/newitem": {
			if (p.getOrDefault("title", "").isBlank() || s.find("categories", "id", p.get("cat")) == null) {
				return reply(0, "e500", "请填写标题和分类");
			}
			if (item == null) {
				item = row("id", s.nextId("posts"), "user_id", uid, "photos", "", "like_count", "0", "reply_count", "0", "created", StubServer.now(), "video", "");
				s.table("posts").add(item);
			}
			for (String f : FIELDS) {
				item.put(f, p.getOrDefault(f, ""));
			}
			item.put("cat_id", p.get("cat"));
			item.put("title", p.get("title").trim());
			item.put("content", p.getOrDefault("detail", ""));
			Map<String, String> shop = s.find("shops", "owner_id", uid);
			String until = me.getOrDefault("member_until", "");
			boolean member = !until.isEmpty() && until.compareTo(LocalDate.now().toString()) >= 0;
			return reply(1, "inserted", item.get("id"), "isShop", shop == null ? "0" : "1", "isShopExpired", shop != null && !"1".equals(shop.get("status")) ? "1" : "0",
					"isAdderBizMember", member ? "1" : "0", "isAdderBizMembershipExpired", !until.isEmpty() && !member ? "1" : "0");
		}
		case "/sh/community/edititem": {
			if (item == null) {
				return reply(1);
			}
			Map<String, String> cat = s.find("categories", "id", item.get("cat_id"));
			String video = item.getOrDefault("video", "");
			Map<String, String> info = row("id", item.get("id"), "name", item.get("title"), "desc", item.get("content"), "tags", item.getOrDefault("tags", ""),
					"item_type", item.getOrDefault("item_type", ""), "cat_id", item.get("cat_id"), "country_id", item.getOrDefault("country_id", ""),
					"prov_id", item.getOrDefault("prov_id", ""), "city_id", item.getOrDefault("city_id", ""), "county_id", item.getOrDefault("county_id", ""),
					"address1", item.getOrDefault("address", ""), "neighborhood_ids", item.getOrDefault("neighbors", ""), "cat", cat == null ? "" : cat.get("name"),
					"video_url", video.isEmpty() ? "" : s.site() + video);
			String o = StubServer.json(List.of(info), info.keySet().toArray(new String[0]));
			List<Map<String, String>> photos = new ArrayList<>();
			for (String ph : item.get("photos").split(",")) {
				if (!ph.isEmpty()) {
					photos.add(row("url", ph));
				}
			}
			return reply(1, "pro_info", o.substring(1, o.length() - 1), "pro_photos", StubServer.json(photos, "url"));
		}
		case "/sh/community/uploaditemphotos":
			return p.containsKey("file") ? reply(1, "photo_ids", p.get("file")) : reply(0, "e500", "未收到图片");
		case "/sh/community/updateitem":
			if (item == null) {
				return reply(0, "e404", "信息不存在");
			}
			if (p.containsKey("detail")) {
				item.put("content", p.get("detail"));
			}
			for (String up : p.getOrDefault("photo_ids", "").split(",")) {
				Map<String, String> u = s.find("uploads", "id", up.trim());
				if (u != null) {
					item.put("photos", item.get("photos").isEmpty() ? u.get("path") : item.get("photos") + "," + u.get("path"));
				}
			}
			return reply(1, "updated", item.get("id"));
		default: {
			if (item == null) {
				return reply(0, "e404", "信息不存在");
			}
			String url = p.getOrDefault("video_url", "");
			item.put("video", url.startsWith(s.site()) ? url.substring(s.site().length()) : url);
			return reply(1, "updated", item.get("id"));
		}
		}
	}
}
