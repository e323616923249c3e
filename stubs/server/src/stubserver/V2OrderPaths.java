package stubserver;

import com.sun.net.httpserver.HttpExchange;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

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
			StringBuilder rl = new StringBuilder("[");
			for (Map<String, String> o : StubServer.page(rows, p, 15)) {
				String one = StubServer.json(List.of(StubServer.row("id", o.get("id"), "order_no", o.get("order_no"), "total_amount", o.get("total_amount"),
						"status", o.get("status"), "status_text", OrderPaths.TEXT.get(o.get("status")), "add_time", o.get("add_time"), "initial_pay_id", o.get("payment_id"))), ORDER_COLS);
				rl.append(rl.length() > 1 ? "," : "").append(one, 1, one.length() - 2).append(",\"goods_list\":").append(items(s, o, Map.of(), 100)).append('}');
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
			String count = "" + s.table("order_items").stream().filter(i -> i.get("order_id").equals(o.get("id"))).count();
			if (op.equals("morderitems")) {
				return StubServer.reply(1, "order_item_count", count, "order_items", items(s, o, p, 10));
			}
			String order = StubServer.json(List.of(StubServer.row("order_no", o.get("order_no"), "delivery_no", OrderPaths.delivery(o), "status", st, "status_text", OrderPaths.TEXT.get(st),
					"adder_id", o.get("buyer_id"), "biz_id", o.get("biz_id"), "add_time", o.get("add_time"), "total_amount", o.get("total_amount"), "pay_way", o.get("pay_way"),
					"pay_way_text", "1".equals(o.get("pay_way")) ? "在线支付" : "", "note", o.get("note"))),
					"order_no", "delivery_no", "status", "status_text", "adder_id", "biz_id", "add_time", "total_amount", "pay_way", "pay_way_text", "note");
			Map<String, String> a = s.find("delivery_addrs", "id", o.get("delivery_address_id"));
			String order1 = order.substring(1, order.length() - 1);
			if (a == null) {
				return StubServer.reply(1, "order", order1, "order_item_count", count, "order_items", items(s, o, p, 10));
			}
			String[] names = BuyPaths.regions(s, a);
			String addr = StubServer.json(List.of(StubServer.row("consignee", a.get("consignee"), "phone", a.get("phone"), "prov_name", names[0], "city_name", names[1],
					"district_name", names[2], "address", a.get("address"))), "consignee", "phone", "prov_name", "city_name", "district_name", "address");
			return StubServer.reply(1, "order", order1, "del_addr", addr.substring(1, addr.length() - 1), "order_item_count", count, "order_items", items(s, o, p, 10));
		}
		case "cancelorder": {
			String why = OrderPaths.change(o, "5", buyer, seller);
			return why == null ? StubServer.reply(1, "order_id", o.get("id")) : StubServer.reply(0, "e500", why);
		}
		case "updateorderdelno": {
			String why = OrderPaths.deliver(o, seller, p);
			return why == null ? StubServer.reply(1, "order_id", o.get("id")) : StubServer.reply(0, "e500", why);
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

	/** One page of the order's items (s, l as posted, else the first limit ones) as a JSON array, each with its product's name, first photo and video. */
	private static String items(StubServer s, Map<String, String> o, Map<String, String> p, int limit) {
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
		return StubServer.json(StubServer.page(rows, p, limit), ITEM_COLS);
	}
}
