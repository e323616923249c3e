package stubserver;

import com.sun.net.httpserver.HttpExchange;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.StringJoiner;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import static java.nio.charset.StandardCharsets.UTF_8;
import static stubserver.StubServer.enc;
import static stubserver.StubServer.reply;

/** The paths of orders seen by buyer and seller, first version (paths under /sh/ and /ws/). */
class OrderPaths implements Area {
	/** The text of each status the seed's [orders] stores: the app's codes (LesConst.ORDER_*); also used by V2OrderPaths and WorkSheetPaths. */
	static final Map<String, String> TEXT = Map.of("0", "待付款", "1", "已付款", "2", "已接单", "3", "已发货", "4", "已完成", "5", "已取消");
	/** The changes of status: the code asked for, who may ask (s seller, b buyer), the codes it starts from, its name. */
	private static final String[][] CHANGES = {{"0", "b", "0", "改为待付款"}, {"2", "s", "1", "接单"}, {"3", "s", "12", "发货"}, {"4", "b", "3", "确认收货"},
			{"5", "sb", "012", "取消"}};
	private static final Pattern DELIVERY = Pattern.compile("\\{\\s*\"((?:[^\"\\\\]|\\\\.)+)\"\\s*:\\s*\"((?:[^\"\\\\]|\\\\.)+)\"\\s*\\}");

	public String handle(StubServer s, String path, Map<String, String> p, Map<String, String> me, HttpExchange ex) {
		if (!path.matches("/sh/(buyorders|sellorders|orderitem|morderitems|cancelorder|udporder|remove_my_order_item|dnudporder)|/ws/my_orders")) {
			return null;
		}
		if (me == null) {
			return reply(0, "login", "请先登录");
		}
		if (path.endsWith("orders")) {
			return list(s, path, p, me);
		}
		Map<String, String> item = s.find("order_items", "id", p.get("item_id"));
		Map<String, String> o = s.find("orders", "id", path.equals("/sh/remove_my_order_item") ? item == null ? null : item.get("order_id") : p.get("order_id"));
		boolean buyer = o != null && o.get("buyer_id").equals(me.get("id")), seller = o != null && o.get("seller_id").equals(me.get("id"));
		if (!buyer && !seller) {
			return reply(0, "e404", "订单不存在");
		}
		String status = o.get("status"), now = "订单" + TEXT.get(status);
		switch (path) {
		case "/sh/orderitem":
		case "/sh/morderitems": {
			List<Map<String, String>> items = items(s, o.get("id"));
			StringJoiner out = new StringJoiner("~o~");
			for (Map<String, String> i : StubServer.page(items, p, 15)) {
				Map<String, String> pro = s.find("products", "id", i.get("item_id"));
				out.add(String.join("~v~", i.get("id"), i.get("item_id"), enc(pro == null ? "" : pro.get("title")), pro == null ? "" : pro.get("photos").split(",")[0],
						i.get("price"), i.get("quantity"), money(new BigDecimal(i.get("price")).multiply(new BigDecimal(i.get("quantity"))))));
			}
			List<String> r = new ArrayList<>(List.of("order_item_count", "" + items.size(), "order_items", out.toString()));
			if (path.equals("/sh/orderitem")) {
				r.addAll(List.of("order", record(o)));
				String addr = address(s, o);
				if (addr != null) {
					r.addAll(List.of("del_addr", addr));
				}
			}
			return reply(1, r.toArray(new String[0]));
		}
		case "/sh/cancelorder":
		case "/sh/udporder": {
			String code = path.equals("/sh/cancelorder") ? "5" : p.getOrDefault("status", ""), why = change(o, code, buyer, seller);
			return why == null ? reply(1, "order_id", o.get("id"), "status", code) : reply(0, "e500", why.isEmpty() ? "不能这样更改订单状态" : why);
		}
		case "/sh/remove_my_order_item": {
			if (!"012".contains(status)) {
				return reply(0, "e500", now + "，不能删除商品");
			}
			s.table("order_items").remove(item);
			BigDecimal total = new BigDecimal(o.get("dfee"));
			for (Map<String, String> i : items(s, o.get("id"))) {
				total = total.add(new BigDecimal(i.get("price")).multiply(new BigDecimal(i.get("quantity"))));
			}
			o.put("total_amount", money(total));
			return reply(1, "item_id", item.get("id"), "total_amount", o.get("total_amount"));
		}
		default: {
			String why = deliver(o, seller, p);
			return why == null ? reply(1, "order_id", o.get("id")) : reply(0, "e500", why);
		}
		}
	}

	/** Keeps the seller's delivery info, posted as the encoded JSON {"company":"number"}: null when done, else why not. */
	static String deliver(Map<String, String> o, boolean seller, Map<String, String> p) {
		Matcher m = DELIVERY.matcher(URLDecoder.decode(p.getOrDefault("delivery_no", ""), UTF_8));
		if (!seller) {
			return "只有卖家能填写物流信息";
		}
		if (!"123".contains(o.get("status"))) {
			return "订单" + TEXT.get(o.get("status")) + "，不能发货";
		}
		if (!m.matches()) {
			return "请填写快递公司和运单号";
		}
		o.put("delivery_company", m.group(1).replaceAll("\\\\(.)", "$1"));
		o.put("delivery_no", m.group(2).replaceAll("\\\\(.)", "$1"));
		o.put("deliver_time", StubServer.now());
		return null;
	}

	/** The order's delivery info as the screens read it, the encoded JSON {"company":"number"}; empty when none. */
	static String delivery(Map<String, String> o) {
		return o.get("delivery_company").isEmpty() ? "" : enc("{" + quote(o.get("delivery_company")) + ":" + quote(o.get("delivery_no")) + "}");
	}

	/** One page of the user's bought or sold orders, newest first: status 0 the open ones, 1 the done or cancelled; the wallet lists the paid ones and their sum. */
	private static String list(StubServer s, String path, Map<String, String> p, Map<String, String> me) {
		boolean sold = path.equals("/sh/sellorders"), wallet = sold && "wallet".equals(p.get("filter_by")), old = "1".equals(p.get("status"));
		List<Map<String, String>> rows = new ArrayList<>();
		BigDecimal total = BigDecimal.ZERO;
		for (Map<String, String> o : s.table("orders")) {
			String st = o.get("status");
			if (o.get(sold ? "seller_id" : "buyer_id").equals(me.get("id")) && (wallet ? "1234".contains(st) : "45".contains(st) == old)) {
				rows.add(o);
				total = total.add(new BigDecimal(o.get("total_amount")));
			}
		}
		rows.sort(Comparator.comparing((Map<String, String> o) -> o.get("add_time")).thenComparing(o -> Long.parseLong(o.get("id"))).reversed());
		StringJoiner out = new StringJoiner("~o~");
		StubServer.page(rows, p, 15).forEach(o -> out.add(record(o)));
		return reply(1, "rc", "" + rows.size(), "rl", out.toString(), "total_amount", money(total));
	}

	/**
	 * An order as the screens split it by ~v~: id, number, status code and text, time, total, delivery fee, buyer, seller,
	 * payment, pay way and its text, note, address, shop, group-buy number, delivery info (the last two blank when none).
	 */
	private static String record(Map<String, String> o) {
		String info = delivery(o).isEmpty() ? " " : delivery(o);
		return String.join("~v~", o.get("id"), o.get("order_no"), o.get("status"), enc(TEXT.get(o.get("status"))), o.get("add_time"), o.get("total_amount"), o.get("dfee"), o.get("buyer_id"),
				o.get("seller_id"), o.get("payment_id"), o.get("pay_way"), enc("1".equals(o.get("pay_way")) ? "在线支付" : "线下支付"), enc(o.get("note")),
				o.get("delivery_address_id"), o.get("biz_id"), " ", info);
	}

	/** The order's delivery address: id, consignee, phone, province, city, county, address; null without one. */
	private static String address(StubServer s, Map<String, String> o) {
		Map<String, String> a = s.find("delivery_addrs", "id", o.get("delivery_address_id"));
		if (a == null) {
			return null;
		}
		String[] names = BuyPaths.regions(s, a);
		return String.join("~v~", a.get("id"), enc(a.get("consignee")), enc(a.get("phone")), enc(names[0]), enc(names[1]), enc(names[2]), enc(a.get("address")));
	}

	private static List<Map<String, String>> items(StubServer s, String orderId) {
		List<Map<String, String>> items = new ArrayList<>(s.table("order_items"));
		items.removeIf(i -> !i.get("order_id").equals(orderId));
		return items;
	}

	/** Sets the status code asked for if this buyer or seller may: null when done, else why not (blank when he may not ask for it at all). */
	static String change(Map<String, String> o, String code, boolean buyer, boolean seller) {
		for (String[] c : CHANGES) {
			if (c[0].equals(code) && (seller && c[1].contains("s") || buyer && c[1].contains("b"))) {
				if (!c[2].contains(o.get("status"))) {
					return "订单" + TEXT.get(o.get("status")) + "，不能" + c[3];
				}
				o.put("status", code);
				return null;
			}
		}
		return "";
	}

	private static String money(BigDecimal v) {
		return v.setScale(2, RoundingMode.HALF_UP).toPlainString();
	}

	private static String quote(String v) {
		return "\"" + v.replace("\\", "\\\\").replace("\"", "\\\"") + "\"";
	}
}
