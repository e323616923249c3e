/*
 * Serves the buyer side of a purchase: listing, showing and saving delivery addresses, then
 * pricing, preparing and saving an order for one product. Every path needs a signed-in user. The
 * address paths are handled in handle, and the rest in order, which prices with BigDecimal. order
 * returns the total (cal_cart), adds an unpaid payments row with checkout details
 * (prepare_sh_order), or stores an orders row and one order_items row (saveorder). Records join
 * fields with ~v~ and records with ~o~, with text enc-encoded. The region helpers climb from
 * county to city to province through parent_id.
 */
package stubserver;

import com.sun.net.httpserver.HttpExchange;

import java.math.BigDecimal;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import static stubserver.StubServer.enc;
import static stubserver.StubServer.json;
import static stubserver.StubServer.reply;
import static stubserver.StubServer.row;

/** The paths of buying: preparing, pricing and saving an order, delivery addresses. */
class BuyPaths implements Area {
	/**
	 * Paths outside this set return null before the login check, so another Area can answer them.
	 */
	private static final Set<String> PATHS = Set.of("/sh/v2buy/prepare_sh_order", "/sh/v2buy/cal_cart", "/sh/v2buy/saveorder", "/ws/deliv_addrs",
			"/ws/show_deliv_addr", "/ws/hchain/save_del_addr");

	public String handle(StubServer s, String path, Map<String, String> p, Map<String, String> me, HttpExchange ex) {
		if (!PATHS.contains(path)) {
			return null;
		}
		if (me == null) {
			return reply(0, "login", "请先登录");
		}
		String uid = me.get("id");
		switch (path) {
		case "/ws/deliv_addrs": {
			List<String> rows = new ArrayList<>();
			// Each record is id, consignee, phone, province, city, county and street; the county
			// is empty for a city-level address.
			for (Map<String, String> a : mine(s, uid)) {
				String[] r = regions(s, a);
				rows.add(String.join("~v~", a.get("id"), enc(a.get("consignee")), enc(a.get("phone")), enc(r[0]), enc(r[1]), enc(r[2]), enc(a.get("address"))));
			}
			return reply(1, "del_addr_list", String.join("~o~", rows));
		}
		case "/ws/show_deliv_addr": {
			// Another user's address answers as missing, the same as an unknown id.
			Map<String, String> a = s.find("delivery_addrs", "id", p.get("addr_id"));
			if (a == null || !a.get("user_id").equals(uid)) {
				return reply(0, "e404", "收货地址不存在");
			}
			String[] ids = regionIds(s, a);
			// prov_info lists the regions under the province's own parent, that is, all provinces
			// beside it. cities_info is keyed by the province id and counties_info by the city id.
			return reply(1, "del_addr", String.join("~v~", a.get("id"), enc(a.get("consignee")), enc(a.get("phone")), enc(a.get("address"))),
					"prov_sel", ids[0], "city_sel", ids[1], "county_sel", ids[2], "prov_info", under(s, "province", s.find("regions", "id", ids[0]).get("parent_id")),
					"cities_info", under(s, "city", ids[0]), "counties_info", under(s, "county", ids[1]));
		}
		case "/ws/hchain/save_del_addr": {
			// district_id is optional; without a county the address is placed on the city itself.
			Map<String, String> city = s.find("regions", "id", p.get("city_id")), county = s.find("regions", "id", p.get("district_id"));
			String consignee = p.getOrDefault("consignee", "").trim(), phone = p.getOrDefault("phone", "").trim(), address = p.getOrDefault("address", "").trim();
			if (consignee.isEmpty() || phone.isEmpty() || address.isEmpty()) {
				return reply(0, "e500", "请填写收货人、电话和详细地址");
			}
			// city must be a city-level region, and a county, if given, must lie under it; for
			// example, city 12 with a county whose parent is 13 is refused.
			if (city == null || !"city".equals(city.get("level")) || county != null && !county.get("parent_id").equals(city.get("id"))) {
				return reply(0, "e500", "请选择城市");
			}
			// A missing address_id, or one of another user, creates a new row instead of editing.
			// The user's first address becomes the default.
			Map<String, String> a = s.find("delivery_addrs", "id", p.get("address_id"));
			if (a == null || !a.get("user_id").equals(uid)) {
				a = row("id", s.nextId("delivery_addrs"), "user_id", uid, "is_default", mine(s, uid).isEmpty() ? "1" : "0");
				s.table("delivery_addrs").add(a);
			}
			a.put("consignee", consignee);
			a.put("phone", phone);
			// region_id holds the county when one was given, else the city, which is how regionIds
			// reads it back.
			a.put("region_id", (county == null ? city : county).get("id"));
			a.put("address", address);
			return reply(1, "addressId", a.get("id"));
		}
		default:
			return order(s, path, p, me);
		}
	}

	/** The order paths, on a product that is on the shelf. */
	private static String order(StubServer s, String path, Map<String, String> p, Map<String, String> me) {
		Map<String, String> pro = s.find("products", "id", p.get("pro_id"));
		if (pro == null || !"1".equals(pro.get("onshelf"))) {
			return reply(0, "emsg", "宝贝不存在或已下架", "e500", "宝贝不存在或已下架");
		}
		String uid = me.get("id");
		// inventory is 1 when the product has none. quantity falls back to 1 when it is missing or
		// not a number (see num).
		int inventory = Integer.parseInt(pro.getOrDefault("inventory", "1")), quantity = num(p.get("quantity"), 1);
		BigDecimal price = money(pro.get("price")), dfee = money(pro.get("delivery_fee")), plus = money(p.get("price_plus"));
		boolean auction = "auction".equals(pro.get("item_type"));
		// An auction bid is one item at the last price plus the bid's increment; other items are price times quantity.
		BigDecimal total = (auction ? price.add(plus) : price.multiply(BigDecimal.valueOf(quantity))).add(dfee).setScale(2);
		switch (path) {
		case "/sh/v2buy/cal_cart":
			// cal_cart only prices: no row is written and quantity is not checked against
			// inventory.
			return reply(1, "t_a", total.toPlainString());
		case "/sh/v2buy/prepare_sh_order": {
			// Each prepare call adds another unpaid, unused payment with pc secondhand<id>.
			// saveorder later takes the last matching one.
			String payId = s.nextId("payments");
			s.table("payments").add(row("id", payId, "user_id", uid, "pc", "secondhand" + pro.get("id"), "subject", pro.get("title"),
					"amount", total.toPlainString(), "paid", "0", "used", "0"));
			Map<String, String> a = latestAddr(s, uid, p.get("addr_id"));
			List<Map<String, String>> photos = new ArrayList<>();
			// photos is a comma list of relative paths. Empty entries are skipped and the rest are
			// prefixed with site().
			for (String ph : pro.get("photos").split(",")) {
				if (!ph.isEmpty()) {
					photos.add(row("url", s.site() + ph));
				}
			}
			String video = pro.getOrDefault("video", "");
			String item = json(List.of(row("title", pro.get("title"), "inventory", "" + inventory, "total_amount", total.toPlainString(),
					"item_type", pro.get("item_type"), "video_url", video.isEmpty() ? "" : s.site() + video,
					"auction_step_price", pro.getOrDefault("auction_step_price", "").isEmpty() ? "1" : pro.get("auction_step_price"),
					"first_auction", s.find("order_items", "item_id", pro.get("id")) == null ? "1" : "0")),
					"title", "inventory", "total_amount", "item_type", "video_url", "auction_step_price", "first_auction");
			// Cutting the first character and the last two assumes json closes the one-row list
			// with }], so the photos array can be spliced in before the brace is put back.
			item = item.substring(1, item.length() - 2) + ",\"photos\":" + json(photos, "url") + "}";
			String latest = "";
			if (a != null) {
				String[] r = regions(s, a);
				// The city name is left out when it equals the province name. For example,
				// province A, city A, county B and street S give ABS.
				latest = json(List.of(row("id", a.get("id"), "consignee", a.get("consignee"), "phone", a.get("phone"),
						"address", r[0] + (r[0].equals(r[1]) ? "" : r[1]) + r[2] + a.get("address"))), "id", "consignee", "phone", "address");
				latest = latest.substring(1, latest.length() - 1);
			}
			return reply(1, "pay_id", payId, "del_addr_latest", latest, "del_addr_list_size", "" + mine(s, uid).size(), "item", item,
					"pu", enc(price.setScale(2).toPlainString()), "dfee", enc(dfee.setScale(2).toPlainString()));
		}
		default: {
			Map<String, String> a = s.find("delivery_addrs", "id", p.get("delivery_address_id"));
			// The address is checked before stock, so a foreign or missing address is reported
			// first.
			if (a == null || !a.get("user_id").equals(uid)) {
				return reply(0, "e500", "请填写收货地址");
			}
			// quantity must be between 1 and inventory even for an auction, though an auction item
			// is stored with quantity 1.
			if (quantity <= 0 || quantity > inventory) {
				return reply(0, "e500", "库存不足");
			}
			// The order pays through the latest payment of this buyer on this product: the one prepared for it (WeChat) or the
			// Alipay one, whose code adds quantity and bid, secondhand<id>_<quantity>_<price_plus>.
			String payId = "";
			// payId is overwritten on every match, so the last matching row in table order wins,
			// and with none it stays empty. secondhand7 and secondhand7_2_5 match product 7, while
			// secondhand70 does not.
			for (Map<String, String> pay : s.table("payments")) {
				payId = pay.get("user_id").equals(uid) && pay.get("pc").matches("secondhand" + pro.get("id") + "(_.*)?") ? pay.get("id") : payId;
			}
			String id = s.nextId("orders");
			// order_no is the current yyyyMMddHHmmss time followed by the order id, so two orders
			// in one second still differ.
			s.table("orders").add(row("id", id, "order_no", LocalDateTime.now().format(DateTimeFormatter.ofPattern("yyyyMMddHHmmss")) + id,
					"buyer_id", uid, "seller_id", pro.get("owner_id"), "biz_id", "", "status", "0", "total_amount", total.toPlainString(),
					"dfee", dfee.setScale(2).toPlainString(), "pay_way", p.getOrDefault("pay_way", ""), "payment_id", payId,
					"deliver_way", p.getOrDefault("deliver_way", ""), "delivery_address_id", a.get("id"), "delivery_company", "", "delivery_no", "",
					"deliver_time", p.getOrDefault("deliver_time", ""), "note", p.getOrDefault("note", ""), "add_time", StubServer.now()));
			// The stored price is the unit price, or the whole bid for an auction.
			s.table("order_items").add(row("id", s.nextId("order_items"), "order_id", id, "item_id", pro.get("id"), "quantity", auction ? "1" : "" + quantity,
					"price", (auction ? price.add(plus) : price).setScale(2).toPlainString()));
			return reply(1, "order_id", id);
		}
		}
	}

	/** The address asked for if it is the user's, else the one of the user's latest order, else the default or latest one. */
	private static Map<String, String> latestAddr(StubServer s, String uid, String addrId) {
		Map<String, String> a = s.find("delivery_addrs", "id", addrId);
		// Only an address that belongs to the user is returned directly.
		if (a != null && a.get("user_id").equals(uid)) {
			return a;
		}
		a = null;
		// Only the buyer's last order counts. If its address row is gone, a ends null even when
		// earlier orders had addresses, and the search below runs.
		for (Map<String, String> o : s.table("orders")) {
			a = o.get("buyer_id").equals(uid) ? s.find("delivery_addrs", "id", o.get("delivery_address_id")) : a;
		}
		if (a != null) {
			return a;
		}
		for (Map<String, String> m : mine(s, uid)) {
			// The last default address wins, and with no default the last address wins. For
			// addresses 1, 2 (default) and 3, a goes 1, then 2, then stays 2.
			a = a == null || "1".equals(m.get("is_default")) || !"1".equals(a.get("is_default")) ? m : a;
		}
		return a;
	}

	private static List<Map<String, String>> mine(StubServer s, String uid) {
		// These are the user's addresses in table order.
		return s.table("delivery_addrs").stream().filter(a -> a.get("user_id").equals(uid)).toList();
	}

	/** Province, city and county ids of the address (county empty when the address names a city). */
	private static String[] regionIds(StubServer s, Map<String, String> a) {
		// region_id must name an existing region. A county climbs one parent to its city, and the
		// city's parent is the province.
		Map<String, String> r = s.find("regions", "id", a.get("region_id"));
		boolean county = "county".equals(r.get("level"));
		Map<String, String> city = county ? s.find("regions", "id", r.get("parent_id")) : r;
		return new String[] {city.get("parent_id"), city.get("id"), county ? r.get("id") : ""};
	}

	/** Province, city and county names of the address (county empty when the address names a city). */
	static String[] regions(StubServer s, Map<String, String> a) {
		String[] ids = regionIds(s, a), names = new String[3];
		for (int i = 0; i < 3; i++) {
			Map<String, String> r = s.find("regions", "id", ids[i]);
			// An id with no region row gives an empty name.
			names[i] = r == null ? "" : r.get("name");
		}
		return names;
	}

	/** id~v~name records of the regions of the level under the parent. */
	private static String under(StubServer s, String level, String parent) {
		List<String> out = new ArrayList<>();
		for (Map<String, String> r : s.table("regions")) {
			// Matching is exact on both level and parent, and the order follows the regions table.
			if (r.get("level").equals(level) && r.get("parent_id").equals(parent)) {
				out.add(r.get("id") + "~v~" + enc(r.get("name")));
			}
		}
		return String.join("~o~", out);
	}

	private static BigDecimal money(String v) {
		try {
			// Missing, blank or malformed amounts count as 0, so a bad price_plus or a missing
			// delivery_fee adds nothing to the total.
			return new BigDecimal(v == null || v.isBlank() ? "0" : v.trim());
		} catch (NumberFormatException e) {
			return BigDecimal.ZERO;
		}
	}

	private static int num(String v, int def) {
		try {
			// Catching RuntimeException covers both a null v (NullPointerException) and a
			// non-number, and both give def.
			return Integer.parseInt(v.trim());
		} catch (RuntimeException e) {
			return def;
		}
	}
}
