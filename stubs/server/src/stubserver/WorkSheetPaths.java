package stubserver;

import com.sun.net.httpserver.HttpExchange;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import static stubserver.StubServer.reply;

/** The paths of work sheets (service requests a user files, on an order or otherwise) and of the user's orders to pick one from. */
class WorkSheetPaths implements Area {
	private static final Map<String, String> TYPES = Map.of("order", "订单问题", "gurantee", "担保交易", "bugreport", "程序错误", "others", "其他问题");
	private static final Map<String, String> SUBTYPES = Map.of("query", "订单查询", "tuikuan", "申请退款", "item", "担保宝贝", "seller", "担保卖家");
	private static final Map<String, String> SUBTYPES_OF = Map.of("query", "order", "tuikuan", "order", "item", "gurantee", "seller", "gurantee");
	private static final Map<String, String> STATUS = Map.of("0", "待处理", "1", "处理中", "2", "已处理");
	private static final String[] SHEET_COLS = { "id", "item_type", "item_type_text", "item_subtype", "item_subtype_text", "order_id", "detail", "status",
			"status_text", "notice_time", "process_desc", "add_time" };

	public String handle(StubServer s, String path, Map<String, String> p, Map<String, String> me, HttpExchange ex) {
		if (!List.of("/sh/myv3shorders", "/ws/add_work_sheet", "/sh/myv3worksheetlist", "/sh/myv3worksheet", "/ws/quick_work_sheet").contains(path)) {
			return null;
		}
		if (me == null) {
			return path.equals("/ws/add_work_sheet") ? reply(0, "login", "请先登录", "submit", "请先登录") : reply(0, "login", "请先登录");
		}
		Map<String, String> sheet = s.find("work_sheets", "id", p.get("item_id"));
		if (sheet != null && !sheet.get("user_id").equals(me.get("id"))) {
			sheet = null;
		}
		switch (path) {
		case "/sh/myv3shorders": {
			List<Map<String, String>> rows = new ArrayList<>();
			for (Map<String, String> o : s.table("orders")) {
				if (o.get("buyer_id").equals(me.get("id")) && (!p.containsKey("status") || o.get("status").equals(p.get("status")))) {
					Map<String, String> r = StubServer.row("status_text", OrderPaths.TEXT.getOrDefault(o.get("status"), ""));
					r.putAll(o);
					rows.add(0, r);
				}
			}
			return reply(1, "rc", "" + rows.size(), "rl",
					StubServer.json(StubServer.page(rows, p, 20), "id", "order_no", "total_amount", "status", "status_text", "add_time"));
		}
		case "/ws/add_work_sheet": {
			String type = p.getOrDefault("item_type", ""), subtype = p.getOrDefault("item_subtype", ""), orderId = p.getOrDefault("order_id", "");
			String detail = p.getOrDefault("detail", "").trim();
			if (!TYPES.containsKey(type)) {
				return reply(0, "submit", "请选择工单类型");
			}
			if (!type.equals("order") && !type.equals("gurantee")) {
				subtype = "";
			} else if (!type.equals(SUBTYPES_OF.get(subtype))) {
				return reply(0, "submit", "请选择二级分类");
			}
			if (detail.isEmpty() || detail.length() > 2000) {
				return reply(0, "submit", "反馈内容须为 1 到 2000 字符");
			}
			Map<String, String> order = s.find("orders", "id", orderId);
			if (!orderId.isEmpty() && (order == null || !order.get("buyer_id").equals(me.get("id")))) {
				return reply(0, "submit", "订单不存在");
			}
			String id = s.nextId("work_sheets");
			s.table("work_sheets").add(StubServer.row("id", id, "user_id", me.get("id"), "item_type", type, "item_subtype", subtype, "order_id", orderId,
					"detail", detail, "status", "0", "notice_time", "", "process_desc", "", "source", p.getOrDefault("source", ""), "add_time", StubServer.now()));
			return reply(1, "id", id);
		}
		case "/sh/myv3worksheetlist": {
			List<Map<String, String>> rows = new ArrayList<>();
			for (Map<String, String> w : s.table("work_sheets")) {
				if (w.get("user_id").equals(me.get("id")) && p.getOrDefault("item_type", w.get("item_type")).equals(w.get("item_type"))
						&& p.getOrDefault("item_subtype", w.get("item_subtype")).equals(w.get("item_subtype"))) {
					rows.add(0, texts(w));
				}
			}
			return reply(1, "rc", "" + rows.size(), "rl", StubServer.json(StubServer.page(rows, p, 20), SHEET_COLS));
		}
		case "/sh/myv3worksheet": {
			if (sheet == null) {
				return reply(0, "e404", "工单不存在");
			}
			String list = StubServer.json(List.of(texts(sheet)), SHEET_COLS);
			return reply(1, "item", list.substring(1, list.length() - 1));
		}
		default: {
			if (sheet == null) {
				return reply(0, "e500", "工单不存在");
			}
			sheet.put("notice_time", StubServer.now());
			return reply(1, "id", sheet.get("id"));
		}
		}
	}

	/** The sheet with the texts of its type, sub-type and status. */
	private static Map<String, String> texts(Map<String, String> w) {
		Map<String, String> r = StubServer.row("item_type_text", TYPES.getOrDefault(w.get("item_type"), ""), "item_subtype_text",
				SUBTYPES.getOrDefault(w.get("item_subtype"), ""), "status_text", STATUS.getOrDefault(w.get("status"), ""));
		r.putAll(w);
		return r;
	}
}
