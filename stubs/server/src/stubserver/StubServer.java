package stubserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLConnection;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.imageio.ImageIO;

import static java.nio.charset.StandardCharsets.ISO_8859_1;
import static java.nio.charset.StandardCharsets.UTF_8;

/**
 * The stand-in replacement for the app's web service: a JDK HTTP server keeping its data in memory,
 * loaded from the seed file, answering each path in the reply form <r><so>1</so><tag>text</tag>...</r>.
 */
public class StubServer {
	private static final String VSP = "~v~", ACCOUNT = "stub-merchant@pay.invalid";
	private static final Set<String> SIGNED_IN = Set.of("/sh/new_msg_count", "/sh/fav_sh", "/sh/like_sh", "/sh/hotitem",
			"/sh/topitem", "/sh/onoffshelf_sh", "/sh/del_sh", "/sh/po_sh_comment", "/sh/udp_sh", "/ws/v2chk_alipay_sign");
	private static final Set<String> ON_PRODUCT = Set.of("/sh/fav_sh", "/sh/like_sh", "/sh/hotitem", "/sh/topitem", "/sh/onoffshelf_sh",
			"/sh/del_sh", "/sh/po_sh_comment", "/sh/udp_sh");
	private static final Set<String> OWNER_ONLY = Set.of("/sh/onoffshelf_sh", "/sh/del_sh", "/sh/udp_sh");

	private final Map<String, List<Map<String, String>>> db = new LinkedHashMap<>();
	private final Map<String, String> sessions = new HashMap<>();
	private final Path files = Files.createTempDirectory("stubserver");
	private final HttpServer http;
	private final List<Area> areas = List.of(new HomePaths(), new ShopPaths(), new AccountPaths(), new PasswordPaths(),
			new ProductPaths(), new ReviewPaths(), new SearchPaths(), new CategoryPaths(), new MailPaths(),
			new PostPaths(), new SubmitPaths(), new MediaPaths(),
			new CommunityPostPaths(), new CommunityItemPaths(), new CommunityListPaths(), new CommunityMediaPaths(),
			new CirclePaths(), new SubjectPaths(),
			new UserPaths(), new FriendPaths(), new MessagePaths(),
			new SettingsPaths(), new UserPhotoPaths(), new VerifyPaths(), new MyListPaths(), new WorkSheetPaths(),
			new BuyPaths(), new OrderPaths(), new V2OrderPaths(),
			new BizViewPaths(), new BizSettingsPaths(), new OpenBizPaths(), new AdPaths());
	private byte[] png;

	private StubServer(int port) throws IOException {
		load(Paths.get(System.getProperty("stubserver.seed", "stubs/server/seed.txt")));
		http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
		http.createContext("/", this::serve);
		http.start();
	}

	public static StubServer start(int port) throws IOException {
		return new StubServer(port);
	}

	public int port() {
		return http.getAddress().getPort();
	}

	/** The address under which the server serves pictures and pages (the app's WEBSITE_ROOT). */
	String site() {
		return "http://" + InetAddress.getLoopbackAddress().getHostAddress() + ":" + port() + "/site/";
	}

	public void stop() {
		http.stop(0);
	}

	/** Confirms a payment, as only the payment provider (here: a test) may. */
	public synchronized void markPaid(String paymentId) {
		Map<String, String> pay = find("payments", "id", paymentId);
		if (pay != null) {
			pay.put("paid", "1");
		}
	}

	public static void main(String[] args) throws IOException {
		StubServer s = start(args.length > 0 ? Integer.parseInt(args[0]) : 8765);
		System.out.println("http://" + InetAddress.getLoopbackAddress().getHostAddress() + ":" + s.port());
	}

	private void load(Path seed) throws IOException {
		List<Map<String, String>> rows = null;
		String[] cols = null;
		for (String line : Files.readAllLines(seed, UTF_8)) {
			if (line.isBlank() || line.startsWith("#")) {
				continue;
			}
			if (line.startsWith("[")) {
				rows = table(line.substring(1, line.indexOf(']')));
				cols = null;
			} else if (cols == null) {
				cols = line.split("\t");
			} else {
				String[] v = line.split("\t", -1);
				Map<String, String> row = new LinkedHashMap<>();
				for (int i = 0; i < cols.length; i++) {
					row.put(cols[i], i < v.length ? v[i] : "");
				}
				rows.add(row);
			}
		}
	}

	private void serve(HttpExchange ex) throws IOException {
		String path = ex.getRequestURI().getPath(), type = "text/xml; charset=UTF-8";
		byte[] out;
		int status = 200;
		try {
			if (path.startsWith("/site/")) {
				String rel = path.substring(6);
				Path f = files.resolve(rel).normalize();
				type = URLConnection.guessContentTypeFromName(rel);
				if (f.startsWith(files) && Files.isRegularFile(f)) {
					out = Files.readAllBytes(f);
				} else if (rel.matches("(?i).*\\.(png|jpe?g)")) {
					out = png();
					type = "image/png";
				} else if (rel.toLowerCase().endsWith(".html")) {
					// A page with no stored file: a plain one naming its path.
					String name = path.replace("&", "&amp;").replace("<", "&lt;");
					out = ("<html><head><meta charset=\"UTF-8\"><title>" + name + "</title></head><body><p>" + name + "</p></body></html>").getBytes(UTF_8);
					type = "text/html; charset=UTF-8";
				} else {
					out = "not found".getBytes(UTF_8);
					status = 404;
				}
				if (type == null) {
					type = "application/octet-stream";
				}
			} else {
				out = handle(path, params(ex), ex).getBytes(UTF_8);
			}
		} catch (Exception e) {
			e.printStackTrace();
			out = reply(0, "e500", String.valueOf(e)).getBytes(UTF_8);
		}
		ex.getResponseHeaders().set("Content-Type", type);
		ex.sendResponseHeaders(status, out.length);
		ex.getResponseBody().write(out);
		ex.close();
	}

	private synchronized String handle(String path, Map<String, String> p, HttpExchange ex) {
		Map<String, String> me = signedInUser(p, ex), pro = find("products", "id", p.get("pro_id"));
		if (me == null && SIGNED_IN.contains(path)) {
			return reply(0, "login", "请先登录");
		}
		if (pro == null && ON_PRODUCT.contains(path)) {
			return reply(0, "e404", "宝贝不存在");
		}
		if (OWNER_ONLY.contains(path) && !pro.get("owner_id").equals(me.get("id"))) {
			return reply(0, "e500", "只能操作自己发布的宝贝");
		}
		String id = pro == null ? "" : pro.get("id");
		switch (path) {
		case "/sh/login": {
			Map<String, String> u = find("users", "user_name", p.get("user_name"));
			return u != null && u.get("password").equals(p.get("password")) ? signIn(u, ex) : reply(0, "signin", "用户名或密码错误");
		}
		case "/sh/slogin": {
			boolean byName = p.containsKey("user_name");
			Map<String, String> u = byName ? find("users", "user_name", p.get("user_name")) : find("users", "id", p.get("uid"));
			boolean ok = u != null && (byName ? u.get("password").equals(p.get("password")) : !u.get("open_id").isEmpty());
			return ok ? signIn(u, ex) : reply(0, "login", "请先登录");
		}
		case "/sh/logout":
			sessions.remove(cookie(ex));
			ex.getResponseHeaders().add("Set-Cookie", "sid=; Path=/; Max-Age=0");
			return reply(1);
		case "/ws/check_social_id": {
			if (p.getOrDefault("open_id", "").isEmpty()) {
				return reply(0, "e500", "未取得第三方账号");
			}
			Map<String, String> u = find("users", "open_id", p.get("open_id"));
			return u == null ? reply(1, "uid", "0") : signIn(u, ex);
		}
		case "/sh/new_msg_count":
			return reply(1, "mc", "" + table("msgs").stream().filter(m -> m.get("to_id").equals(me.get("id")) && "0".equals(m.get("read"))).count());
		case "/sh/fav_sh":
			return toggle("favs", me, pro, "fav_count", "faved");
		case "/sh/like_sh":
			return toggle("likes", me, pro, "like_count", "liked");
		case "/sh/hotitem":
		case "/sh/topitem": {
			String kind = path.equals("/sh/hotitem") ? "hot" : "top", optType = p.getOrDefault("opt_type", kind);
			Map<String, String> pay = usePayment(me.get("id"), optType);
			table("placements").add(row("id", nextId("placements"), "pro_id", id, "user_id", me.get("id"), "kind", kind, "opt_type", optType,
					"payment_id", pay == null ? "" : pay.get("id")));
			if (pay == null) {
				return reply(0, "e500", "尚未支付");
			}
			pro.put(kind, "1");
			return reply(1, "updated", id);
		}
		case "/sh/onoffshelf_sh":
			pro.put("onshelf", "1".equals(pro.get("onshelf")) ? "0" : "1");
			return reply(1, "updated", id, "onshelf", pro.get("onshelf"));
		case "/sh/del_sh":
			table("products").remove(pro);
			return reply(1, "deleted", id);
		case "/sh/po_sh_comment": {
			String text = p.getOrDefault("comment", "").trim();
			if (text.isEmpty()) {
				return reply(0, "e500", "评论内容不能为空");
			}
			Map<String, String> c = row("id", nextId("comments"), "pro_id", id, "user_id", me.get("id"), "content", text, "created", now());
			table("comments").add(c);
			add(pro, "comment_count", 1);
			return reply(1, "sh_id", id, "reply_count", pro.get("comment_count"), "pro_comments",
					String.join(VSP, c.get("id"), me.get("id"), URLEncoder.encode(me.get("nickname"), UTF_8),
							me.get("photo").isEmpty() ? "" : site() + me.get("photo"), URLEncoder.encode(text, UTF_8), c.get("created")));
		}
		case "/sh/udp_sh":
			if (p.containsKey("detail")) {
				pro.put("detail", p.get("detail"));
			}
			for (String uid : p.getOrDefault("photo_ids", "").split(",")) {
				Map<String, String> up = find("uploads", "id", uid.trim());
				if (up != null) {
					pro.put("photos", pro.get("photos").isEmpty() ? up.get("path") : pro.get("photos") + "," + up.get("path"));
				}
			}
			return reply(1, "updated", id);
		case "/ws/v2chk_alipay_sign": {
			String pid = nextId("payments"), amount = p.getOrDefault("ta", "");
			table("payments").add(row("id", pid, "user_id", me.get("id"), "pc", p.getOrDefault("pc", ""), "subject", p.getOrDefault("subject", ""),
					"amount", amount, "paid", "0", "used", "0"));
			return reply(1, "order_info", "out_trade_no=" + pid + "&subject=" + p.getOrDefault("subject", "") + "&total_fee=" + amount + "&sign=none",
					"payment_id", pid);
		}
		case "/ws/chk_alipay_syn_notice": {
			Map<String, String> pay = find("payments", "id", p.get("payment_id"));
			if (pay == null) {
				return reply(0, "e404", "无此支付");
			}
			return "1".equals(pay.get("paid")) ? reply(1, "payment", String.join(VSP, pay.get("id"), ACCOUNT, pay.get("amount"), ACCOUNT)) : reply(1);
		}
		default:
			for (Area area : areas) {
				String r = area.handle(this, path, p, me, ex);
				if (r != null) {
					return r;
				}
			}
			System.err.println("stubserver: unknown path " + path);
			return reply(0, "e404", "unknown path");
		}
	}

	/** The user of the request's session (or of its cookie_un/cookie_up fields), if log_ui names no other. */
	private Map<String, String> signedInUser(Map<String, String> p, HttpExchange ex) {
		Map<String, String> u = find("users", "id", sessions.get(cookie(ex)));
		if (u == null && p.containsKey("cookie_un")) {
			u = find("users", "user_name", p.get("cookie_un"));
			u = u != null && u.get("password").equals(p.get("cookie_up")) ? u : null;
		}
		String logUi = p.getOrDefault("log_ui", "0");
		return u != null && (logUi.isEmpty() || logUi.equals("0") || logUi.equals(u.get("id"))) ? u : null;
	}

	String signIn(Map<String, String> u, HttpExchange ex) {
		sessions.remove(cookie(ex));
		String sid = UUID.randomUUID().toString();
		sessions.put(sid, u.get("id"));
		ex.getResponseHeaders().add("Set-Cookie", "sid=" + sid + "; Path=/");
		return reply(1, "uid", u.get("id"), "uname", u.get("user_name"), "uphoto", u.get("photo"), "hasuphoto", u.get("photo").isEmpty() ? "0" : "1",
				"uphone", u.get("phone"));
	}

	private String toggle(String table, Map<String, String> me, Map<String, String> pro, String countCol, String flag) {
		boolean had = table(table).removeIf(r -> r.get("user_id").equals(me.get("id")) && r.get("pro_id").equals(pro.get("id")));
		if (!had) {
			table(table).add(row("user_id", me.get("id"), "pro_id", pro.get("id")));
		}
		add(pro, countCol, had ? -1 : 1);
		return reply(1, "sh_id", pro.get("id"), countCol, pro.get(countCol), flag, had ? "0" : "1");
	}

	private static String cookie(HttpExchange ex) {
		String h = ex.getRequestHeaders().getFirst("Cookie");
		Matcher m = Pattern.compile("(?:^|;\\s*)sid=([^;]*)").matcher(h == null ? "" : h);
		return m.find() ? m.group(1) : "";
	}

	/** The posted fields: URL-encoded form or multipart, whose files are stored and given as upload ids. */
	private Map<String, String> params(HttpExchange ex) throws IOException {
		Map<String, String> p = new HashMap<>();
		form(ex.getRequestURI().getRawQuery(), p);
		byte[] body = ex.getRequestBody().readAllBytes();
		String ct = String.valueOf(ex.getRequestHeaders().getFirst("Content-Type"));
		int b = ct.indexOf("boundary=");
		if (b < 0) {
			form(new String(body, UTF_8), p);
			return p;
		}
		byte[] sep = ("--" + ct.substring(b + 9).split(";")[0].replace("\"", "").trim()).getBytes(ISO_8859_1);
		for (int at = indexOf(body, sep, 0), next; at >= 0; at = next) {
			int start = at + sep.length + 2, headEnd = indexOf(body, "\r\n\r\n".getBytes(ISO_8859_1), start);
			next = indexOf(body, sep, start);
			if (next < 0 || headEnd < 0 || headEnd > next) {
				break;
			}
			String head = new String(body, start, headEnd - start, UTF_8), name = attr(head, "name"), file = attr(head, "filename");
			byte[] data = Arrays.copyOfRange(body, headEnd + 4, next - 2);
			if (file == null) {
				p.put(name, new String(data, UTF_8));
			} else if (data.length > 0) {
				String id = nextId("uploads"), rel = "upload/" + id + "_" + file.replaceAll("[^A-Za-z0-9._-]", "_");
				Files.createDirectories(files.resolve("upload"));
				Files.write(files.resolve(rel), data);
				table("uploads").add(row("id", id, "path", rel));
				p.merge(name, id, (x, y) -> x + "," + y);
			}
		}
		return p;
	}

	private static void form(String s, Map<String, String> p) {
		if (s == null || s.isEmpty()) {
			return;
		}
		for (String kv : s.split("&")) {
			int i = kv.indexOf('=');
			p.put(URLDecoder.decode(i < 0 ? kv : kv.substring(0, i), UTF_8), i < 0 ? "" : URLDecoder.decode(kv.substring(i + 1), UTF_8));
		}
	}

	private static String attr(String head, String key) {
		Matcher m = Pattern.compile("[; ]" + key + "=\"([^\"]*)\"").matcher(head);
		return m.find() ? m.group(1) : null;
	}

	private static int indexOf(byte[] a, byte[] b, int from) {
		outer: for (int i = Math.max(from, 0); i <= a.length - b.length; i++) {
			for (int j = 0; j < b.length; j++) {
				if (a[i + j] != b[j]) {
					continue outer;
				}
			}
			return i;
		}
		return -1;
	}

	/** The user's latest confirmed payment of the product code (of any code when null) that nothing has used yet, now marked used; null when none. */
	Map<String, String> usePayment(String uid, String pc) {
		Map<String, String> pay = null;
		for (Map<String, String> r : table("payments")) {
			pay = r.get("user_id").equals(uid) && (pc == null || r.get("pc").equals(pc)) && "1".equals(r.get("paid")) && "0".equals(r.get("used")) ? r : pay;
		}
		if (pay != null) {
			pay.put("used", "1");
		}
		return pay;
	}

	static String reply(int so, String... tagsAndTexts) {
		StringBuilder r = new StringBuilder("<r><so>").append(so).append("</so>");
		for (int i = 0; i + 1 < tagsAndTexts.length; i += 2) {
			r.append('<').append(tagsAndTexts[i]).append('>').append(xml(tagsAndTexts[i + 1])).append("</").append(tagsAndTexts[i]).append('>');
		}
		return r.append("</r>").toString();
	}

	/** The rows as a JSON array of objects with the given columns (all as strings), as the app's lists read them. */
	static String json(List<Map<String, String>> rows, String... cols) {
		StringBuilder j = new StringBuilder("[");
		for (Map<String, String> r : rows) {
			j.append(j.length() > 1 ? ",{" : "{");
			for (int i = 0; i < cols.length; i++) {
				j.append(i > 0 ? "," : "").append('"').append(cols[i]).append("\":\"").append(jsonText(r.get(cols[i]))).append('"');
			}
			j.append('}');
		}
		return j.append(']').toString();
	}

	private static String jsonText(String s) {
		StringBuilder j = new StringBuilder();
		for (char c : (s == null ? "" : s).toCharArray()) {
			j.append(c == '"' || c == '\\' ? "\\" + c : c < 0x20 ? String.format("\\u%04x", (int) c) : String.valueOf(c));
		}
		return j.toString();
	}

	private static String xml(String s) {
		return s == null ? "" : s.replaceAll("[\\x00-\\x08\\x0B\\x0C\\x0E-\\x1F]", "").replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
	}

	List<Map<String, String>> table(String name) {
		return db.computeIfAbsent(name, k -> new ArrayList<>());
	}

	Map<String, String> find(String table, String col, String value) {
		for (Map<String, String> r : table(table)) {
			if (value != null && value.equals(r.get(col))) {
				return r;
			}
		}
		return null;
	}

	String nextId(String table) {
		return "" + (table(table).stream().mapToLong(r -> Long.parseLong(r.get("id"))).max().orElse(0) + 1);
	}

	static Map<String, String> row(String... kv) {
		Map<String, String> r = new LinkedHashMap<>();
		for (int i = 0; i + 1 < kv.length; i += 2) {
			r.put(kv[i], kv[i + 1]);
		}
		return r;
	}

	/** The window of the rows that the posted s (first row) and l (row count, else the given one) ask for. */
	static <T> List<T> page(List<T> rows, Map<String, String> p, int limit) {
		int from = Math.min(rows.size(), num(p, "s", 0));
		return rows.subList(from, Math.min(rows.size(), from + num(p, "l", limit)));
	}

	static int num(Map<String, String> p, String key, int dflt) {
		return p.getOrDefault(key, "").matches("\\d+") ? Integer.parseInt(p.get(key)) : dflt;
	}

	/** The text URL-encoded, as the app's ~v~ records carry text (null as empty). */
	static String enc(String v) {
		return URLEncoder.encode(v == null ? "" : v, UTF_8);
	}

	static void add(Map<String, String> r, String col, int n) {
		r.put(col, "" + Math.max(0, Integer.parseInt(r.get(col)) + n));
	}

	static String now() {
		return LocalDateTime.now().format(DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm"));
	}

	/** A plain grey square, answered for a picture the server does not hold. */
	private byte[] png() throws IOException {
		if (png == null) {
			BufferedImage img = new BufferedImage(64, 64, BufferedImage.TYPE_INT_RGB);
			for (int x = 0; x < 64; x++) {
				for (int y = 0; y < 64; y++) {
					img.setRGB(x, y, 0xC8C8C8);
				}
			}
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			ImageIO.write(img, "png", out);
			png = out.toByteArray();
		}
		return png;
	}
}
