package stubserver;

import com.sun.net.httpserver.HttpExchange;

import java.net.URLDecoder;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import static java.nio.charset.StandardCharsets.UTF_8;

/** The paths of orders seen by buyer and seller, second version (paths under /sh/v2profile/). */
class V2OrderPaths implements Area {
	private static final String[] ORDER_COLS = {"id", "order_no", "total_amount", "status", "status_text", "add_time", "initial_pay_id"};
	private static final String[] ITEM_COLS = {"item_id", "item_name", "item_photo", "item_video", "price", "quantity", "subtotal"};

	public String handle(StubServer s, String path, Map<String, String> p, Map<String, String> me, HttpExchange ex) {
		if (!path.startsWith("/sh/v2profile/") || !List.of("buyorders", "sellorders", "orderitem", "morderitems", "cancelorder", "udporder", "updateorderdelno")
				.contains(path.substring(14))) {
			return null;
		}
		if (me == null) {
			return StubServer.reply(0, "login", "请先登录");
		}
		String uid = me.get("id"), op = path.substring(14);
		if (op.equals("buyorders") || op.equals("sellorders")) {
			String who = op.equals("buyorders") ? "buyer_id" : "seller_id", status = p.getOrDefault("status", "null");
			List<Map<String, String>> rows = new ArrayList<>();
			for (Map<String, String> o : s.table("orders")) {
				if (o.get(who).equals(uid) && (status.isEmpty() || status.equals("null") || status.equals(o.get("status")))) {
					rows.add(0, o);
				}
			}
			int from = Math.min(rows.size(), Integer.parseInt(p.getOrDefault("s", "0"))), to = Math.min(rows.size(), from + Integer.parseInt(p.getOrDefault("l", "15")));
			StringBuilder rl = new StringBuilder("[");
			for (Map<String, String> o : rows.subList(from, to)) {
				String one = StubServer.json(List.of(StubServer.row("id", o.get("id"), "order_no", o.get("order_no"), "total_amount", o.get("total_amount"),
						"status", o.get("status"), "status_text", OrderPaths.TEXT.get(o.get("status")), "add_time", o.get("add_time"), "initial_pay_id", o.get("payment_id"))), ORDER_COLS);
				rl.append(rl.length() > 1 ? "," : "").append(one, 1, one.length() - 2).append(",\"goods_list\":").append(items(s, o, 0, 100)).append('}');
			}
			return StubServer.reply(1, "rc", "" + rows.size(), "rl", rl.append(']').toString());
		}
		Map<String, String> o = s.find("orders", "id", p.get("order_id"));
		boolean buyer = o != null && o.get("buyer_id").equals(uid), seller = o != null && o.get("seller_id").equals(uid);
		if (!buyer && !seller) {
			return StubServer.reply(0, "e404", "订单不存在");
		}
		String st = o.get("status");
		switch (op) {
		case "orderitem":
		case "morderitems": {
			int start = Integer.parseInt(p.getOrDefault("s", "0")), limit = Integer.parseInt(p.getOrDefault("l", "10"));
			String count = "" + s.table("order_items").stream().filter(i -> i.get("order_id").equals(o.get("id"))).count();
			if (op.equals("morderitems")) {
				return StubServer.reply(1, "order_item_count", count, "order_items", items(s, o, start, limit));
			}
			String delNo = o.get("delivery_no").isEmpty() ? "" : URLEncoder.encode("{\"" + o.get("delivery_company") + "\":\"" + o.get("delivery_no") + "\"}", UTF_8);
			String order = StubServer.json(List.of(StubServer.row("order_no", o.get("order_no"), "delivery_no", delNo, "status", st, "status_text", OrderPaths.TEXT.get(st),
					"adder_id", o.get("buyer_id"), "biz_id", o.get("biz_id"), "add_time", o.get("add_time"), "total_amount", o.get("total_amount"), "pay_way", o.get("pay_way"),
					"pay_way_text", "1".equals(o.get("pay_way")) ? "在线支付" : "", "note", o.get("note"))),
					"order_no", "delivery_no", "status", "status_text", "adder_id", "biz_id", "add_time", "total_amount", "pay_way", "pay_way_text", "note");
			Map<String, String> a = s.find("delivery_addrs", "id", o.get("delivery_address_id"));
			String order1 = order.substring(1, order.length() - 1);
			if (a == null) {
				return StubServer.reply(1, "order", order1, "order_item_count", count, "order_items", items(s, o, start, limit));
			}
			String prov = "", city = "";
			for (Map<String, String> r = s.find("regions", "id", a.get("region_id")); r != null; r = s.find("regions", "id", r.get("parent_id"))) {
				prov = r.get("level").equals("province") ? r.get("name") : prov;
				city = r.get("level").equals("city") ? r.get("name") : city;
			}
			String addr = StubServer.json(List.of(StubServer.row("consignee", a.get("consignee"), "phone", a.get("phone"), "prov_name", prov, "city_name", city,
					"address", a.get("address"))), "consignee", "phone", "prov_name", "city_name", "address");
			return StubServer.reply(1, "order", order1, "del_addr", addr.substring(1, addr.length() - 1), "order_item_count", count, "order_items", items(s, o, start, limit));
		}
		case "cancelorder": {
			String why = OrderPaths.change(o, "5", buyer, seller);
			return why == null ? StubServer.reply(1, "order_id", o.get("id")) : StubServer.reply(0, "e500", why);
		}
		case "updateorderdelno": {
			Matcher m = Pattern.compile("^\\{\"(.+)\":\"(.+)\"\\}$").matcher(URLDecoder.decode(p.getOrDefault("delivery_no", ""), UTF_8));
			if (!seller) {
				return StubServer.reply(0, "e500", "只有卖家可以发货");
			}
			if (!"123".contains(st)) {
				return StubServer.reply(0, "e500", "订单" + OrderPaths.TEXT.get(st) + "，不能发货");
			}
			if (!m.matches()) {
				return StubServer.reply(0, "e500", "请填写快递公司和运单号");
			}
			o.put("delivery_company", m.group(1));
			o.put("delivery_no", m.group(2));
			o.put("deliver_time", StubServer.now());
			return StubServer.reply(1, "order_id", o.get("id"));
		}
		default: { // udporder: the app's status code; payment is never set here
			String to = p.getOrDefault("status", ""), why = OrderPaths.change(o, to, buyer, seller);
			if (why != null) {
				return StubServer.reply(0, "e500", why.isEmpty() ? "不能进行此操作" : why);
			}
			return StubServer.reply(1, "order_id", o.get("id"), "new_status", to, "new_status_text", OrderPaths.TEXT.get(to));
		}
		}
	}

	/** One page of the order's items as a JSON array, each with its product's name, first photo and video. */
	private static String items(StubServer s, Map<String, String> o, int start, int limit) {
		List<Map<String, String>> rows = new ArrayList<>();
		for (Map<String, String> i : s.table("order_items")) {
			if (i.get("order_id").equals(o.get("id"))) {
				Map<String, String> pro = s.find("products", "id", i.get("item_id"));
				String photo = pro == null ? "" : pro.get("photos").split(",")[0], video = pro == null ? "" : pro.getOrDefault("video", "");
				rows.add(StubServer.row("item_id", i.get("item_id"), "item_name", pro == null ? "" : pro.get("title"), "item_photo", photo.isEmpty() ? "" : s.site() + photo,
						"item_video", video.isEmpty() ? "" : s.site() + video, "price", i.get("price"), "quantity", i.get("quantity"),
						"subtotal", String.format("%.2f", Double.parseDouble(i.get("price")) * Integer.parseInt(i.get("quantity")))));
			}
		}
		return StubServer.json(rows.subList(Math.min(rows.size(), start), Math.min(rows.size(), start + limit)), ITEM_COLS);
	}
}
