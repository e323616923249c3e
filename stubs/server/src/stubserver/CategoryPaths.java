/*
 * Answers the category and shop-list paths from the server's tables, and returns null for any
 * other path so another area can serve it. Each record joins its fields with "~v~". A window of
 * records, taken from the request's paging parameters, is then joined with "~o~", while the count
 * field reports every matching record before paging.
 */
package stubserver;

import com.sun.net.httpserver.HttpExchange;

import java.time.LocalDate;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import static stubserver.StubServer.enc;

/** The paths of the app's category screens: a category's sub-categories and the member shops. */
class CategoryPaths implements Area {
	public String handle(StubServer s, String path, Map<String, String> p, Map<String, String> me, HttpExchange ex) {
		List<String> rows = new ArrayList<>();
		if (path.equals("/ws/l_subcats")) {
			for (Map<String, String> c : s.table("categories")) {
				// A missing cat_id never equals a parent id, so the reply has no rows.
				if (c.get("parent_id").equals(p.get("cat_id"))) {
					// The flag covers only products filed directly under this sub-category, not
					// under its own children.
					boolean hasProd = s.table("products").stream().anyMatch(x -> c.get("id").equals(x.get("cat_id")));
					rows.add(String.join("~v~", hasProd ? "1" : "0", c.get("id"), enc(c.get("name"))));
				}
			}
			return StubServer.reply(1, "cat_rc", "" + rows.size(), "cats", page(p, rows));
		}
		if (path.equals("/sh/tblist")) {
			// An empty keyword matches every shop, since contains("") is always true.
			String kw = p.getOrDefault("keywords", "");
			for (Map<String, String> b : s.table("shops")) {
				Map<String, String> u = s.find("users", "id", b.get("owner_id")), cat = s.find("categories", "id", b.get("cat_id"));
				// The dates are ISO strings, so comparing them as text orders them by date; a
				// membership ending today still lists the shop.
				if (u.get("member_until").compareTo(LocalDate.now().toString()) >= 0 && (b.get("name").contains(kw) || b.get("desc").contains(kw))) {
					// Counts the owner's on-shelf products across all the owner's products, not
					// just those of this shop.
					long items = s.table("products").stream().filter(x -> x.get("owner_id").equals(u.get("id")) && "1".equals(x.get("onshelf"))).count();
					rows.add(String.join("~v~", b.get("id"), u.get("id"), enc(u.get("nickname")), enc(b.get("name")), enc(b.get("desc")), enc(b.get("logo")),
							b.get("phone"), enc(b.get("address")), b.get("region_id"), b.get("cat_id"), b.get("open_time"), "" + items, enc(cat == null ? "" : cat.get("name"))));
				}
			}
			return StubServer.reply(1, "rc", "" + rows.size(), "rl", page(p, rows));
		}
		return null;
	}

	/** The s/l window of the records, joined as the app splits them. */
	private static String page(Map<String, String> p, List<String> rows) {
		// Passes 20 as the page size for the window.
		return String.join("~o~", StubServer.page(rows, p, 20));
	}
}
