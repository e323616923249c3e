package stubserver;

import com.sun.net.httpserver.HttpExchange;

import java.net.URLEncoder;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import static java.nio.charset.StandardCharsets.UTF_8;
import static stubserver.StubServer.reply;
import static stubserver.StubServer.row;
import static stubserver.StubServer.enc;

/** The paths of the app's submit screens: posting and editing a product, its photos and video, its guarantee, and the user's own products. */
class SubmitPaths implements Area {
	/** The posted fields kept on the product as they come. */
	private static final String[] FIELDS = {"biz_id", "circle_id", "detail", "tags", "price_ori", "boundary_prices", "new_percentage", "country_id",
			"county_id", "address", "neighbors", "exchange_cat", "exchange_desc", "trade_reason_desc", "recommend_desc", "delivery_fee", "item_type",
			"item_new", "auction_step_price", "auction_begins_date", "auction_begins_time", "auction_ends_date", "auction_ends_time"};
	private static final Pattern PRICE = Pattern.compile("\"p\"\\s*:\\s*\"?([0-9]+(\\.[0-9]+)?)");

	public String handle(StubServer s, String path, Map<String, String> p, Map<String, String> me, HttpExchange ex) {
		switch (path) {
		case "/sh/edit":
		case "/sh/submit_sh":
		case "/sh/upl_sh_photos":
		case "/ws/vvcommunity_upl_video":
		case "/sh/udp_sh_video":
		case "/sh/saveproguarantee":
		case "/sh/v2profile_shs":
			return me == null ? reply(0, "login", "请先登录") : signedIn(s, path, p, me);
		case "/ws/vvjson_file_upload_progress": {
			boolean done = s.find("video_uploads", "session_id", p.getOrDefault("session_id", "")) != null;
			String o = StubServer.json(List.of(row("session_id", p.get("session_id"), "percent", done ? "100" : "0")), "session_id", "percent");
			return reply(1, "progress_obj", o.substring(1, o.length() - 1));
		}
		default:
			return null;
		}
	}

	private static String signedIn(StubServer s, String path, Map<String, String> p, Map<String, String> me) {
		String uid = me.get("id"), proId = p.getOrDefault("pro_id", "");
		Map<String, String> pro = s.find("products", "id", proId);
		if (!proId.isEmpty()) {
			if (pro == null) {
				return reply(0, "e404", "宝贝不存在");
			}
			if (!pro.get("owner_id").equals(uid)) {
				return reply(0, "e500", "只能操作自己发布的宝贝");
			}
		}
		switch (path) {
		case "/sh/edit":
			return pro == null ? reply(1, biz(s, me)) : reply(1, with(biz(s, me), "pro_info", record(s, pro), "pro_photos", pro.get("photos").replace(",", "~o~")));
		case "/sh/submit_sh": {
			Matcher m = PRICE.matcher(p.getOrDefault("price", ""));
			if (p.getOrDefault("title", "").isBlank() || !m.find() || s.find("categories", "id", p.get("cat")) == null
					|| s.find("regions", "id", p.get("city_id")) == null) {
				return reply(0, "e500", "请填写标题、价格、分类和所在城市");
			}
			if (pro == null) {
				pro = row("id", s.nextId("products"), "owner_id", uid, "photos", "", "fav_count", "0", "like_count", "0", "comment_count", "0", "onshelf", "1",
						"top", "0", "hot", "0", "rare", "0", "stars", "0", "video", "", "created", StubServer.now());
				s.table("products").add(pro);
			}
			for (String f : FIELDS) {
				pro.put(f, p.getOrDefault(f, ""));
			}
			pro.put("title", p.get("title").trim());
			pro.put("price", m.group(1));
			pro.put("prices", p.get("price"));
			pro.put("cat_id", p.get("cat"));
			pro.put("region_id", p.get("city_id"));
			pro.put("inventory", p.getOrDefault("inventory", "").isEmpty() ? "1" : p.get("inventory"));
			return reply(1, with(biz(s, me), "inserted", pro.get("id"), "addContactPrice", "2.00"));
		}
		case "/sh/upl_sh_photos":
			return p.containsKey("file") ? reply(1, "photo_ids", p.get("file")) : reply(0, "e500", "未收到图片");
		case "/ws/vvcommunity_upl_video": {
			Map<String, String> up = s.find("uploads", "id", p.getOrDefault("file", "").split(",")[0]);
			if (up == null) {
				return reply(0, "e500", "未收到视频");
			}
			s.table("video_uploads").add(row("session_id", p.getOrDefault("session_id", ""), "upload_id", up.get("id")));
			return reply(1, "video_url", URLEncoder.encode(s.site() + up.get("path"), UTF_8));
		}
		case "/sh/udp_sh_video": {
			String url = p.getOrDefault("video_url", "");
			if (pro == null) {
				return reply(0, "e404", "宝贝不存在");
			}
			// An empty address clears the video.
			pro.put("video", url.startsWith(s.site()) ? url.substring(s.site().length()) : url);
			return reply(1, "updated", pro.get("id"));
		}
		case "/sh/saveproguarantee": {
			String opt = p.getOrDefault("opt_type", "");
			if (pro == null || s.usePayment(uid, opt) == null) {
				return reply(0, "e500", "尚未支付");
			}
			pro.put("guarantee", opt);
			return reply(1, "updated", pro.get("id"));
		}
		default: {
			List<Map<String, String>> mine = s.table("products").stream().filter(x -> x.get("owner_id").equals(uid))
					.sorted(Comparator.comparing((Map<String, String> x) -> x.get("created")).thenComparing(x -> Long.parseLong(x.get("id"))).reversed()).toList();
			List<String> out = new ArrayList<>();
			for (Map<String, String> x : StubServer.page(mine, p, 20)) {
				String[] f = new String[34];
				Arrays.fill(f, "");
				f[0] = x.get("id");
				f[1] = enc(x.get("title"));
				f[3] = enc(x.get("photos").replace(",", "~o~"));
				f[4] = x.get("created");
				f[5] = x.get("comment_count");
				f[11] = uid;
				f[12] = enc(me.get("nickname"));
				f[15] = x.get("top");
				f[25] = x.get("hot");
				f[31] = x.get("comment_count").equals("0") ? "0" : "1";
				f[32] = x.get("video").isEmpty() ? "" : s.site() + x.get("video");
				f[33] = x.get("id");
				out.add(String.join("~v~", f));
			}
			return reply(1, "rc", "" + mine.size(), "rl", String.join("~o~", out));
		}
		}
	}

	/** The product as the edit form reads it: one ~v~ record of fields 0 to 29, and a closing field. */
	private static String record(StubServer s, Map<String, String> x) {
		Map<String, String> city = s.find("regions", "id", x.get("region_id")), cat = s.find("categories", "id", x.get("cat_id"));
		String[] f = new String[31];
		Arrays.fill(f, "");
		f[0] = x.get("id");
		f[1] = enc(x.get("title"));
		f[2] = enc(x.get("detail"));
		f[3] = enc(x.getOrDefault("tags", ""));
		f[4] = x.get("item_type");
		f[5] = x.get("cat_id");
		f[6] = city == null ? "" : city.get("parent_id");
		f[7] = x.get("region_id");
		f[8] = x.getOrDefault("county_id", "");
		f[9] = enc(x.getOrDefault("address", ""));
		f[10] = x.getOrDefault("neighbors", "");
		f[11] = enc(x.getOrDefault("prices", "{\"p\":\"" + x.get("price") + "\",\"pu\":\"元\"}"));
		f[13] = enc(x.getOrDefault("exchange_desc", ""));
		f[15] = x.getOrDefault("inventory", "1");
		f[16] = x.getOrDefault("delivery_fee", "");
		f[17] = enc(cat == null ? "" : cat.get("name"));
		f[18] = x.getOrDefault("item_new", "0");
		f[19] = enc(x.getOrDefault("recommend_desc", ""));
		f[20] = x.get("video").isEmpty() ? "" : s.site() + x.get("video");
		f[21] = x.get("price_ori");
		f[22] = x.getOrDefault("new_percentage", "");
		f[23] = x.getOrDefault("auction_step_price", "");
		f[24] = x.getOrDefault("auction_begins_time", "");
		f[25] = x.getOrDefault("auction_ends_time", "");
		f[26] = x.getOrDefault("auction_begins_date", "");
		f[27] = x.getOrDefault("auction_ends_date", "");
		f[28] = enc(x.getOrDefault("trade_reason_desc", ""));
		f[29] = enc(x.getOrDefault("boundary_prices", ""));
		f[30] = x.get("id");
		return String.join("~v~", f);
	}

	/** The poster's standing, as the submit screens read it: products posted, shop and membership. */
	private static String[] biz(StubServer s, Map<String, String> me) {
		Map<String, String> shop = s.find("shops", "owner_id", me.get("id"));
		String until = me.getOrDefault("member_until", "");
		boolean member = !until.isEmpty() && until.compareTo(LocalDate.now().toString()) >= 0;
		return new String[] {"prosCount", "" + s.table("products").stream().filter(x -> x.get("owner_id").equals(me.get("id"))).count(),
				"isShop", shop == null ? "0" : "1", "isShopExpired", shop != null && !"1".equals(shop.get("status")) ? "1" : "0",
				"isAdderBizMember", member ? "1" : "0", "isAdderBizMembershipExpired", !until.isEmpty() && !member ? "1" : "0"};
	}

	private static String[] with(String[] a, String... b) {
		String[] r = Arrays.copyOf(a, a.length + b.length);
		System.arraycopy(b, 0, r, a.length, b.length);
		return r;
	}
}
