package stubserver;

import com.sun.net.httpserver.HttpExchange;

import java.time.Duration;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import static stubserver.StubServer.reply;
import static stubserver.StubServer.row;
import static stubserver.StubServer.enc;

/** The paths of the app's product page: the product, its comments, reviews by type, following the poster, relative items, the item's contacts and payments. */
class ProductPaths implements Area {
	/** The review types in the order of the product record's fields 68 to 82. */
	private static final String[] REVIEWS = {"title_good", "title_common", "title_beyond", "desc_good", "desc_common", "desc_beyond", "video_good",
			"video_common", "video_beyond", "photo_good", "photo_common", "photo_beyond", "price_good", "price_not_good", "price_beyond"};
	/** The app's comment page size, which its "more" button counts on for the first page too. */
	private static final int COMMENTS_PAGE = 15;
	private static final String CONTACTS_PRICE = "2.00", ACCOUNT = "stub-merchant@pay.invalid";
	private static final DateTimeFormatter TIME = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm");

	public String handle(StubServer s, String path, Map<String, String> p, Map<String, String> me, HttpExchange ex) {
		Map<String, String> pro = s.find("products", "id", p.get("pro_id"));
		switch (path) {
		case "/sh/sh":
			return pro == null ? reply(0, "e404", "宝贝不存在") : show(s, pro, me);
		case "/sh/shcomments":
			return pro == null ? reply(0, "e404", "宝贝不存在") : reply(1, "pro_comments", comments(s, pro, num(p, "s"), num(p, "l")));
		case "/wx/relshitems": {
			List<Map<String, String>> rel = s.table("products").stream().filter(x -> pro != null && x != pro && "1".equals(x.get("onshelf"))
					&& x.get("cat_id").equals(pro.get("cat_id"))).limit(num(p, "l")).toList();
			return reply(1, "rrl", HomePaths.items(s, me, rel));
		}
		case "/ws/chk_wechatpay_syn_notice": {
			Map<String, String> pay = s.find("payments", "id", p.get("pay_id"));
			if (pay == null) {
				return reply(0, "e404", "无此支付");
			}
			return "1".equals(pay.get("paid")) ? reply(1, "payment", String.join("~v~", pay.get("id"), ACCOUNT, pay.get("amount"), ACCOUNT)) : reply(1);
		}
		case "/sh/remove_sh_comment":
		case "/sh/reviewitem":
		case "/ws/follow_user":
		case "/sh/saveprocontacts":
		case "/ws/chk_prepay":
			return me == null ? reply(0, "login", "请先登录") : signedIn(s, path, p, me, pro);
		default:
			return null;
		}
	}

	private static String signedIn(StubServer s, String path, Map<String, String> p, Map<String, String> me, Map<String, String> pro) {
		String uid = me.get("id");
		switch (path) {
		case "/sh/remove_sh_comment": {
			Map<String, String> c = s.find("comments", "id", p.get("comment_id"));
			if (c == null || !c.get("user_id").equals(uid)) {
				return reply(0, "e500", "只能删除自己的评论");
			}
			s.table("comments").remove(c);
			StubServer.add(s.find("products", "id", c.get("pro_id")), "comment_count", -1);
			return reply(1, "deleted", c.get("id"));
		}
		case "/sh/reviewitem": {
			String type = p.getOrDefault("review_type", "");
			if (pro == null || !Arrays.asList(REVIEWS).contains(type.replaceFirst("^review_type_", ""))) {
				return reply(0, "e404", "无此评价");
			}
			boolean had = s.table("item_reviews").removeIf(r -> r.get("user_id").equals(uid) && r.get("pro_id").equals(pro.get("id")) && r.get("type").equals(type));
			if (!had) {
				s.table("item_reviews").add(row("user_id", uid, "pro_id", pro.get("id"), "type", type));
			}
			return reply(1, "review_type_info", type + "#" + review(s, pro, type, me));
		}
		case "/ws/follow_user": {
			String target = p.getOrDefault("user_id", "");
			if (s.find("users", "id", target) == null || target.equals(uid)) {
				return reply(0, "e500", "无法关注该用户");
			}
			boolean had = s.table("user_follows").removeIf(f -> f.get("follower_id").equals(uid) && f.get("user_id").equals(target));
			if (!had) {
				s.table("user_follows").add(row("follower_id", uid, "user_id", target));
			}
			return reply(1, "user_id", target, "followed", had ? "0" : "1");
		}
		case "/sh/saveprocontacts": {
			if (pro == null || !pro.get("owner_id").equals(uid)) {
				return reply(0, "e500", "只能修改自己发布的宝贝");
			}
			if (s.find("shops", "owner_id", uid) == null) {
				if (s.usePayment(uid, "addcontacts") == null) {
					return reply(0, "e500", "尚未支付");
				}
			}
			for (String k : new String[] {"weixin", "phone", "qq"}) {
				pro.put(k, p.getOrDefault(k, ""));
			}
			return reply(1, "updated", pro.get("id"));
		}
		default: {
			String id = s.nextId("payments");
			s.table("payments").add(row("id", id, "user_id", uid, "pc", "", "subject", "", "amount", "", "paid", "0", "used", "0"));
			return reply(1, "pay_id", id);
		}
		}
	}

	/** The product as the page reads it: one ~v~ record whose fields sit at the indexes the page reads, with its photos and first comments. */
	private static String show(StubServer s, Map<String, String> x, Map<String, String> me) {
		Map<String, String> u = s.find("users", "id", x.get("owner_id")), cat = s.find("categories", "id", x.get("cat_id")),
				reg = s.find("regions", "id", x.get("region_id")), shop = s.find("shops", "owner_id", u.get("id")), auc = s.find("auctions", "pro_id", x.get("id"));
		String id = x.get("id"), uid = me == null ? "" : me.get("id"), until = u.get("member_until");
		String member = !until.isEmpty() && until.compareTo(LocalDate.now().toString()) >= 0 ? "1" : "0";
		x.merge("reads", "1", (a, b) -> "" + (Integer.parseInt(a) + 1));
		String[] f = new String[91];
		Arrays.fill(f, "");
		f[0] = id;
		f[1] = enc(x.get("title"));
		f[2] = x.get("created");
		f[3] = u.get("id");
		f[4] = enc(u.get("nickname"));
		f[5] = enc(x.get("detail"));
		f[7] = x.get("reads");
		f[8] = x.get("like_count");
		f[9] = x.get("comment_count");
		f[10] = x.get("fav_count");
		f[11] = enc(x.get("price"));
		f[12] = enc(cat == null ? "" : cat.get("name"));
		f[13] = enc(reg == null ? "" : reg.get("name"));
		f[21] = x.get("onshelf");
		f[23] = x.getOrDefault("inventory", "1");
		f[24] = "0";
		f[25] = member;
		f[27] = member;
		f[28] = until.isEmpty() ? "0" : member.equals("1") ? "0" : "1";
		f[29] = x.getOrDefault("weixin", "");
		f[30] = x.getOrDefault("phone", "");
		f[31] = x.get("item_type");
		f[41] = shop == null ? "0" : "1";
		f[42] = "0";
		f[43] = u.get("photo").isEmpty() ? "" : s.site() + u.get("photo");
		f[44] = x.get("hot");
		f[46] = member;
		f[52] = shop == null ? "0" : shop.get("id");
		f[54] = x.getOrDefault("video", "").isEmpty() ? "" : s.site() + x.get("video");
		f[56] = x.get("price_ori");
		if (auc != null) {
			LocalDateTime now = LocalDateTime.now(), start = LocalDateTime.parse(auc.get("starts"), TIME), end = LocalDateTime.parse(auc.get("ends"), TIME);
			Duration d = Duration.between(now, now.isBefore(start) ? start : end);
			f[61] = auc.get("starts").substring(0, 10);
			f[59] = auc.get("starts").substring(11);
			f[62] = auc.get("ends").substring(0, 10);
			f[60] = auc.get("ends").substring(11);
			f[64] = now.isBefore(start) ? "0" : now.isBefore(end) ? "1" : "2";
			f[65] = now.isBefore(end) ? d.toDays() + "天" + d.toHoursPart() + "小时" : "拍卖已结束";
			f[67] = x.get("price");
			f[83] = now.isBefore(start) ? "0" : "1";
		}
		for (int i = 0; i < REVIEWS.length; i++) {
			f[68 + i] = review(s, x, "review_type_" + REVIEWS[i], me).replace('#', '_');
		}
		f[84] = s.table("user_follows").stream().anyMatch(r -> r.get("follower_id").equals(uid) && r.get("user_id").equals(u.get("id"))) ? "1" : "0";
		f[86] = x.get("stars");
		f[88] = enc(x.get("price"));
		f[89] = x.getOrDefault("qq", "");
		// A closing field, so that the page's split keeps the empty fields before it.
		f[90] = id;
		return reply(1, "pro_info", String.join("~v~", f), "forbidden", "0", "addContactPrice", CONTACTS_PRICE,
				"pro_faved", has(s, "favs", uid, id), "pro_liked", has(s, "likes", uid, id),
				"poster_posts_count", "" + s.table("products").stream().filter(r -> r.get("owner_id").equals(u.get("id"))).count(),
				"pro_photos", x.get("photos").replace(",", "~o~"), "pro_comments", comments(s, x, 0, COMMENTS_PAGE));
	}

	/** The count of the review type on the product and whether the user gave it, as count#0 or count#1. */
	private static String review(StubServer s, Map<String, String> x, String type, Map<String, String> me) {
		List<Map<String, String>> rs = s.table("item_reviews").stream().filter(r -> r.get("pro_id").equals(x.get("id")) && r.get("type").equals(type)).toList();
		return rs.size() + "#" + (me != null && rs.stream().anyMatch(r -> r.get("user_id").equals(me.get("id"))) ? "1" : "0");
	}

	/** The product's comments from the newest, limit of them from the start-th, as ~o~ records: id, user id, name, photo, text, time. */
	private static String comments(StubServer s, Map<String, String> x, int start, int limit) {
		List<Map<String, String>> cs = s.table("comments").stream().filter(c -> c.get("pro_id").equals(x.get("id"))).toList();
		List<String> out = new ArrayList<>();
		for (int i = cs.size() - 1 - start; i >= 0 && out.size() < limit; i--) {
			Map<String, String> c = cs.get(i), u = s.find("users", "id", c.get("user_id"));
			out.add(String.join("~v~", c.get("id"), u.get("id"), enc(u.get("nickname")), u.get("photo").isEmpty() ? "" : s.site() + u.get("photo"),
					enc(c.get("content")), c.get("created")));
		}
		return String.join("~o~", out);
	}

	private static String has(StubServer s, String table, String uid, String proId) {
		return s.table(table).stream().anyMatch(r -> r.get("user_id").equals(uid) && r.get("pro_id").equals(proId)) ? "1" : "0";
	}

	private static int num(Map<String, String> p, String key) {
		String v = p.getOrDefault(key, "");
		return v.matches("\\d+") ? Integer.parseInt(v) : key.equals("s") ? 0 : COMMENTS_PAGE;
	}
}
