package stubserver;

import com.sun.net.httpserver.HttpExchange;

import java.time.Duration;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.StringJoiner;
import java.util.function.Predicate;

import static stubserver.StubServer.reply;
import static stubserver.StubServer.row;
import static stubserver.StubServer.num;

/** The paths of the app's home screens: version check, user photos, categories, the home feed, top items, search, browse history and ads. */
class HomePaths implements Area {
	private static final String[] PRO_COLS = {"id", "adder_id", "adder_name", "adder_photo", "add_time", "title", "price", "price_ori", "discount", "city",
			"is_top", "is_hot", "is_rare", "isShop", "isShopExpired", "weixin", "phone", "qq", "favs_count", "faved", "replies_count", "video_url",
			"new_percentage", "item_new", "inventory", "item_type", "stars", "before_after", "before_after_text"};
	private static final DateTimeFormatter TIME = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm");

	public String handle(StubServer s, String path, Map<String, String> p, Map<String, String> me, HttpExchange ex) {
		String itype = p.getOrDefault("itype", ""), cat = p.getOrDefault("cat_id", ""), kw = p.getOrDefault("keyword", "");
		switch (path) {
		case "/ws/hchain/appupdate": {
			Map<String, String> v = null;
			for (Map<String, String> r : s.table("app_versions")) {
				v = r.get("app").equals(p.get("app")) ? r : v;
			}
			if (v == null) {
				return reply(0, "e404", "无此应用");
			}
			String info = String.join("~v~", v.get("version"), s.site() + v.get("url"), v.get("desc"), v.get("interval")), o = StubServer.json(List.of(row("versionUdpInfo", info)), "versionUdpInfo");
			return reply(1, "app_version_info", o.substring(1, o.length() - 1));
		}
		case "/ws/community_cats":
			return reply(1, "all_cats", StubServer.json(s.table("categories").stream().filter(c -> "0".equals(c.get("parent_id"))).toList(), "id", "name"));
		case "/sh/v7home": {
			if (itype.startsWith("cat")) {
				return page(s, p, me, products(s, x -> inCat(s, x, itype.substring(3)), false));
			}
			if (itype.equals("follow")) {
				if (me == null) {
					return reply(0, "login", "请先登录");
				}
				return page(s, p, me, products(s, x -> s.table("user_follows").stream().anyMatch(f -> f.get("follower_id").equals(me.get("id")) && f.get("user_id").equals(x.get("owner_id")))
						|| s.table("follows").stream().anyMatch(f -> f.get("user_id").equals(me.get("id")) && x.get("owner_id").equals(owner(s, f.get("biz_id")))), false));
			}
			return page(s, p, me, products(s, x -> !itype.equals("nearby") || me == null || x.get("region_id").equals(me.get("region_id")), itype.equals("recommend")));
		}
		case "/sh/jsontopitems": {
			List<Map<String, String>> rows = products(s, x -> "1".equals(x.get("1".equals(p.get("rare")) ? "rare" : "top")) && inCat(s, x, cat) && has(x, kw), false);
			return reply(1, "rl", items(s, me, rows.subList(0, Math.min(rows.size(), num(p, "l", 5)))));
		}
		case "/sh/v3search": {
			String type = p.getOrDefault("type", ""), itemType = p.getOrDefault("item_type", ""), sort = p.getOrDefault("sort", "");
			if (!kw.isEmpty() && num(p, "s", 0) == 0) {
				SearchPaths.record(s, kw);
			}
			List<Map<String, String>> rows = products(s, x -> inCat(s, x, cat) && has(x, kw) && (itemType.isEmpty() || itemType.equals(x.get("item_type")))
					&& (!"1".equals(p.get("rare")) || "1".equals(x.get("rare"))) && (!"1".equals(p.get("top")) && !type.equals("top") || "1".equals(x.get("top")))
					&& (!type.equals("hot") || "1".equals(x.get("hot"))) && inPrice(x, p.getOrDefault("price", "")), "1".equals(p.get("recommends")) || sort.equals("popular"));
			if (sort.startsWith("price_")) {
				Comparator<Map<String, String>> byPrice = Comparator.comparing(x -> Double.parseDouble(x.get("price")));
				rows = rows.stream().sorted(sort.equals("price_desc") ? byPrice.reversed() : byPrice).toList();
			}
			return rows.isEmpty() ? reply(1, "rc", "0") : page(s, p, me, rows);
		}
		case "/sh/my_browsed_items": {
			if (me == null) {
				return reply(0, "login", "请先登录");
			}
			List<Map<String, String>> rows = new ArrayList<>();
			s.table("browses").stream().filter(b -> b.get("user_id").equals(me.get("id"))).sorted(Comparator.comparing((Map<String, String> b) -> b.get("created")).reversed())
					.map(b -> s.find("products", "id", b.get("pro_id"))).filter(x -> x != null && !rows.contains(x)).forEach(rows::add);
			return page(s, p, me, rows);
		}
		case "/distribution/listitems":
		case "/ws/bchain/displaymobilemarketingads": {
			String kind = path.startsWith("/ws") ? "bchain" : "pntar";
			List<Map<String, String>> ads = new ArrayList<>();
			for (Map<String, String> a : s.table("ads")) {
				if (a.get("kind").equals(kind) && a.get("type").equals(p.get("t")) && ads.size() < num(p, "l", 99)) {
					ads.add(row("id", a.get("id"), "title", a.get("title"), "photo", s.site() + a.get("photo"), "url", s.site() + a.get("url"), "price", a.get("price")));
				}
			}
			return reply(1, "rl", StubServer.json(ads, "id", "title", "photo", "url", "price"));
		}
		case "/sh/upl_user_photo":
		case "/ws/upd_user_photo":
		case "/sh/upho_info_upd": {
			if (me == null) {
				return reply(0, "login", "请先登录");
			}
			if (path.equals("/sh/upl_user_photo")) {
				return p.containsKey("file") ? reply(1, "photo_ids", p.get("file")) : reply(0, "e500", "未收到图片");
			}
			StringJoiner ids = new StringJoiner(",");
			for (String id : p.getOrDefault(path.equals("/ws/upd_user_photo") ? "file" : "photo_ids", "").split(",")) {
				Map<String, String> up = s.find("uploads", "id", id.trim());
				if (up != null) {
					s.table("user_photos").add(row("id", s.nextId("user_photos"), "user_id", me.get("id"), "path", up.get("path"), "created", StubServer.now()));
					me.put("photo", up.get("path"));
					ids.add(up.get("id"));
				}
			}
			return ids.length() > 0 ? reply(1, "updated", ids.toString()) : reply(0, "e500", "图片不存在");
		}
		default:
			return null;
		}
	}

	/** The products on shelf that pass the filter, newest first, or most popular first when recommended. */
	private static List<Map<String, String>> products(StubServer s, Predicate<Map<String, String>> filter, boolean recommended) {
		Comparator<Map<String, String>> order = Comparator.comparing(x -> x.get("created"));
		if (recommended) {
			order = Comparator.<Map<String, String>, Integer>comparing(x -> Integer.parseInt(x.get("hot")))
					.thenComparing(x -> Integer.parseInt(x.get("fav_count")) + Integer.parseInt(x.get("like_count"))).thenComparing(order);
		}
		return s.table("products").stream().filter(x -> "1".equals(x.get("onshelf")) && filter.test(x)).sorted(order.reversed()).toList();
	}

	/** The s/l window of the rows, with their count. */
	private static String page(StubServer s, Map<String, String> p, Map<String, String> me, List<Map<String, String>> rows) {
		return reply(1, "rc", "" + rows.size(), "rl", items(s, me, StubServer.page(rows, p, 20)));
	}

	/** The products as the app's product lists read them, photos as an array of {url}. */
	static String items(StubServer s, Map<String, String> me, List<Map<String, String>> pros) {
		StringJoiner j = new StringJoiner(",", "[", "]");
		for (Map<String, String> x : pros) {
			Map<String, String> u = s.find("users", "id", x.get("owner_id")), reg = s.find("regions", "id", x.get("region_id")), auc = s.find("auctions", "pro_id", x.get("id"));
			String ori = x.getOrDefault("price_ori", "");
			Map<String, String> r = row("adder_id", u.get("id"), "adder_name", u.get("nickname"), "adder_photo", u.get("photo").isEmpty() ? "" : s.site() + u.get("photo"),
					"add_time", x.get("created"), "city", reg == null ? "" : reg.get("name"), "is_top", x.get("top"), "is_hot", x.get("hot"), "is_rare", x.get("rare"),
					"discount", ori.isEmpty() ? "" : "" + Math.round(Double.parseDouble(x.get("price")) * 100 / Double.parseDouble(ori)) / 10.0,
					"isShop", s.find("shops", "owner_id", u.get("id")) == null ? "0" : "1", "phone", u.get("phone"), "favs_count", x.get("fav_count"),
					"faved", me != null && s.table("favs").stream().anyMatch(f -> f.get("user_id").equals(me.get("id")) && f.get("pro_id").equals(x.get("id"))) ? "1" : "0",
					"replies_count", x.get("comment_count"));
			if (auc != null) {
				LocalDateTime now = LocalDateTime.now(), start = LocalDateTime.parse(auc.get("starts"), TIME), end = LocalDateTime.parse(auc.get("ends"), TIME);
				Duration d = Duration.between(now, now.isBefore(start) ? start : end);
				r.put("before_after", now.isBefore(start) ? "0" : now.isBefore(end) ? "1" : "2");
				r.put("before_after_text", now.isBefore(end) ? d.toDays() + "天" + d.toHoursPart() + "小时" : "拍卖已结束");
			}
			x.forEach(r::putIfAbsent);
			List<Map<String, String>> photos = new ArrayList<>();
			for (String ph : x.get("photos").split(",")) {
				if (!ph.isEmpty()) {
					photos.add(row("url", s.site() + ph));
				}
			}
			String o = StubServer.json(List.of(r), PRO_COLS);
			j.add(o.substring(1, o.length() - 2) + ",\"photos\":" + StubServer.json(photos, "url") + "}");
		}
		return j.toString();
	}

	/** Whether the product is in one of the comma-separated categories or in a subcategory of one; an empty category holds all. */
	private static boolean inCat(StubServer s, Map<String, String> x, String cat) {
		Map<String, String> c = s.find("categories", "id", x.get("cat_id"));
		return cat.isEmpty() || List.of(cat.split(",")).stream().anyMatch(k -> k.equals(x.get("cat_id")) || c != null && k.equals(c.get("parent_id")));
	}

	/** Whether the price lies in one of the "|"-separated ranges "low-high" (high open when empty); no range holds all. */
	private static boolean inPrice(Map<String, String> x, String ranges) {
		double v = Double.parseDouble(x.get("price"));
		return ranges.isEmpty() || List.of(ranges.split("\\|")).stream().anyMatch(r -> {
			String[] b = r.split("-", -1);
			return v >= Double.parseDouble(b[0]) && (b[1].isEmpty() || v < Double.parseDouble(b[1]));
		});
	}

	private static boolean has(Map<String, String> x, String kw) {
		return x.get("title").contains(kw) || x.get("detail").contains(kw);
	}

	private static String owner(StubServer s, String bizId) {
		Map<String, String> b = s.find("shops", "id", bizId);
		return b == null ? "" : b.get("owner_id");
	}
}
