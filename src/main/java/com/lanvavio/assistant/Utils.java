/*
 * Static helpers shared by the screens, with no state beyond one compiled pattern. Most converters
 * take any object, parse its trimmed text, and fall back to a default on any failure, including
 * null, so callers never get an exception from them. MsgWrapper relies on toIntValue to read a
 * reply's status. The file helpers all resolve names through appFile, so saveFile and readTxtFile
 * meet in the same folder. The price helpers read entries separated by LesConst.VALUE_SP.
 */
package com.lanvavio.assistant;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Environment;
import android.util.DisplayMetrics;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.lanvavio.app.constant.LesConst;
import com.lanvavio.sh.R;

import java.io.File;
import java.io.FileOutputStream;
import java.math.BigDecimal;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONObject;

/**
 * Conversions, text helpers and the small files the app keeps on the device.
 */
public class Utils {
	/**
	 * Matches http or https followed by a run of URL characters. Since \w is ASCII-only here, a
	 * match ends at the first space, quote, angle bracket or non-ASCII character.
	 */
	private static final Pattern URL_PATTERN = Pattern.compile("https?://[\\w\\-.~:/?#@!$&'*+,;=%]+");

	public static boolean isNullOrEmpty(String s) {
		// The literal text "null" counts as empty, but only untrimmed, so " null " does not.
		return s == null || s.trim().length() == 0 || "null".equals(s);
	}

	public static int toIntValue(Object o) {
		return toIntValue(o, 0);
	}

	public static int toIntValue(Object o, int defaultValue) {
		try {
			// "12.7" fails here and falls to the double parse, which truncates it to 12. A null
			// throws inside the try and yields the default.
			return Integer.parseInt(o.toString().trim());
		} catch (Exception e) {
			try {
				return (int) Double.parseDouble(o.toString().trim());
			} catch (Exception e2) {
				return defaultValue;
			}
		}
	}

	public static long toLongValue(Object o) {
		return toLongValue(o, 0L);
	}

	public static long toLongValue(Object o, long defaultValue) {
		try {
			// Unlike toIntValue there is no double fallback, so "12.7" gives the default.
			return Long.parseLong(o.toString().trim());
		} catch (Exception e) {
			return defaultValue;
		}
	}

	public static float toFloatValue(Object o) {
		return toFloatValue(o, 0f);
	}

	public static float toFloatValue(Object o, float defaultValue) {
		try {
			return Float.parseFloat(o.toString().trim());
		} catch (Exception e) {
			return defaultValue;
		}
	}

	public static double toDoubleValue(Object o) {
		return toDoubleValue(o, 0d);
	}

	public static double toDoubleValue(Object o, double defaultValue) {
		try {
			return Double.parseDouble(o.toString().trim());
		} catch (Exception e) {
			return defaultValue;
		}
	}

	public static boolean toBooleanValue(Object o) {
		// Only "1" or "true" in any case, after trimming, counts as true; everything else, null
		// included, is false.
		return o != null && ("1".equals(o.toString().trim()) || "true".equalsIgnoreCase(o.toString().trim()));
	}

	public static String toStringValue(Object o) {
		return toStringValue(o, "");
	}

	public static String toStringValue(Object o, String defaultValue) {
		// Only null takes the default; an empty string is returned as is.
		return o == null ? defaultValue : o.toString();
	}

	public static String decodeUTF8(String s) {
		if (s == null) {
			return "";
		}
		try {
			// URLDecoder also turns '+' into a space. Malformed escapes such as a lone '%' throw,
			// and the input is returned unchanged.
			return URLDecoder.decode(s, "UTF-8");
		} catch (Exception e) {
			return s;
		}
	}

	public static String decodeUTF8(String s, String defaultValue) {
		// Unlike the one-argument form, null gives the caller's default instead of "".
		return s == null ? defaultValue : decodeUTF8(s);
	}

	public static String encodeUTF8(String s) {
		try {
			// A null is encoded as the empty string.
			return URLEncoder.encode(s == null ? "" : s, "UTF-8");
		} catch (Exception e) {
			return s;
		}
	}

	public static int getWindowWidth(Activity activity) {
		DisplayMetrics dm = new DisplayMetrics();
		activity.getWindowManager().getDefaultDisplay().getMetrics(dm);
		return dm.widthPixels;
	}

	/** Rows needed for size items at columns a row. */
	public static int calRowSize(int size, int columns) {
		// Ceiling division: 7 items in 3 columns give (7 + 2) / 3 = 3 rows. columns must not be
		// zero.
		return (size + columns - 1) / columns;
	}

	public static String padZeroValue(int value) {
		// 5 gives "05", and 12 stays "12".
		return value < 10 ? "0" + value : "" + value;
	}

	public static String formatDate(Date date, String pattern) {
		// A new formatter is made per call, using the default locale.
		return new SimpleDateFormat(pattern).format(date);
	}

	public static Date dateAfter(Date date, int days) {
		Calendar c = Calendar.getInstance();
		c.setTime(date);
		// Calendar carries over month and year ends, and negative days go back.
		c.add(Calendar.DATE, days);
		return c.getTime();
	}

	/** "mm:ss", or "h:mm:ss" from an hour on, for a length in milliseconds. */
	public static String getTimeText(long millis) {
		long s = millis / 1000;
		// Trace: 3,725,000 ms is 3725 s, so minutes 3725 / 60 % 60 = 2 and seconds 5 give "02:05".
		// Being at least 3600 s, the hour 1 is prefixed, giving "1:02:05".
		String ms = padZeroValue((int) (s / 60 % 60)) + ":" + padZeroValue((int) (s % 60));
		return s >= 3600 ? (s / 3600) + ":" + ms : ms;
	}

	public static String getSessionId() {
		// A random UUID without its dashes, which is 32 hex characters.
		return UUID.randomUUID().toString().replace("-", "");
	}

	/** The folder on the device where the app keeps its small files. */
	private static File appFile(String name) {
		File dir = new File(Environment.getExternalStorageDirectory(), "sh");
		// The folder is created on each call when missing. The result of mkdirs is not checked, so
		// a failure shows up only when the file is opened.
		dir.mkdirs();
		return new File(dir, name);
	}

	public static void saveFile(String name, String content) {
		// Overwrites any earlier content; write failures are printed and swallowed.
		try (FileOutputStream out = new FileOutputStream(appFile(name))) {
			out.write(content.getBytes(StandardCharsets.UTF_8));
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public static String readTxtFile(String name) {
		try {
			// A missing or unreadable file gives "", and the text is trimmed.
			return new String(Files.readAllBytes(appFile(name).toPath()), StandardCharsets.UTF_8).trim();
		} catch (Exception e) {
			return "";
		}
	}

	public static String readFile(String name) {
		// Same result as readTxtFile.
		return readTxtFile(name);
	}

	/** A local picture, sampled down to about 800 pixels on its longer side. */
	public static Bitmap decodeFile(String path) {
		BitmapFactory.Options opts = new BitmapFactory.Options();
		opts.inJustDecodeBounds = true;
		// With inJustDecodeBounds set, only the size is read and no pixels are allocated.
		BitmapFactory.decodeFile(path, opts);
		int sample = 1;
		// Doubles the sample until the longer side fits: 3000 x 2000 goes 3000, 1500, 750, so
		// sample ends at 4. The sample always stays a power of two.
		while (Math.max(opts.outWidth, opts.outHeight) / sample > 800) {
			sample *= 2;
		}
		opts.inJustDecodeBounds = false;
		opts.inSampleSize = sample;
		return BitmapFactory.decodeFile(path, opts);
	}

	/** Two decimals, as a fee is kept: 5 gives "5.00". */
	public static String calculate(double value) {
		// BigDecimal.valueOf goes through the double's shortest decimal text, so 2.345 rounds half
		// up to "2.35". toPlainString avoids exponent notation.
		return BigDecimal.valueOf(value).setScale(2, BigDecimal.ROUND_HALF_UP).toPlainString();
	}

	/** Rounded to two decimals without trailing zeros: 5.50 gives "5.5". */
	public static String calculate2(double value) {
		// toPlainString matters after stripping: 10.00 strips to 1E+1 but prints "10".
		return BigDecimal.valueOf(value).setScale(2, BigDecimal.ROUND_HALF_UP).stripTrailingZeros().toPlainString();
	}

	/** The price set holds VALUE_SP-separated {"p":price,"pu":unit} entries; shows "¥p/pu" each. */
	public static String parsePrices(String priceSet) {
		StringBuilder sb = new StringBuilder();
		// String.split treats VALUE_SP as a regular expression.
		for (String entry : priceSet.split(LesConst.VALUE_SP)) {
			try {
				JSONObject o = new JSONObject(entry);
				String unit = o.optString("pu");
				// optString gives "" for a missing "pu", and a unit of "" or "null" adds no slash.
				// {"p":"9.9","pu":"kg"} gives "¥9.9/kg".
				sb.append(sb.length() > 0 ? " " : "").append("¥").append(o.getString("p")).append(isNullOrEmpty(unit) ? "" : "/" + unit);
			} catch (Exception e) {
				// An entry that is not JSON or has no "p" is shown raw after the currency sign.
				sb.append(sb.length() > 0 ? " " : "").append("¥").append(entry);
			}
		}
		return sb.toString();
	}

	public static String parseFirstPrice(String priceSet) {
		// An empty set yields one empty entry, so the result is "". The split is outside the try,
		// so priceSet must not be null.
		String first = priceSet.split(LesConst.VALUE_SP)[0];
		try {
			return new JSONObject(first).getString("p");
		} catch (Exception e) {
			return first;
		}
	}

	public static String getDiscountHeader(String discount, Context context) {
		// Returns a fixed label, whatever the arguments.
		return "特价";
	}

	public static String getDataTypeText(String type) {
		// "hot", "top" and "new" map to their labels; any other value, null included, gets the
		// last label.
		return "hot".equals(type) ? "热门" : ("top".equals(type) ? "置顶" : ("new".equals(type) ? "最新" : "宝贝"));
	}

	/** Fills the box with five stars, as many lit as the rating says. */
	public static void setStarImage(String stars, LinearLayout box) {
		// Clearing first keeps repeated calls from stacking stars.
		box.removeAllViews();
		// The count is parsed with toIntValue, so "3.5" lights 3. Anything above 5 lights all
		// stars, and anything below 1 lights none.
		int lit = toIntValue(stars);
		for (int i = 0; i < 5; i++) {
			ImageView star = new ImageView(box.getContext());
			star.setImageResource(i < lit ? R.drawable.stars_yel : R.drawable.stars_grey);
			box.addView(star);
		}
	}

	public static void setStarImage(String stars, LinearLayout box, int type) {
		// The type argument does not change the result.
		setStarImage(stars, box);
	}

	/** The name of the drawable that shows a rating. */
	public static String parseBigStarImg(double rating, int type) {
		// Only the sign of the rating matters: any positive value gives the lit drawable.
		return rating > 0 ? "stars_yel" : "stars_grey";
	}

	/** Removes markup from user text. */
	public static String filterText(String text, String replacement) {
		// Removes each <...> span, so "a<b>c" with "" gives "ac". The replacement follows
		// replaceAll rules, so '$' and '\' in it are special.
		return text.replaceAll("<[^>]*>", replacement);
	}

	public static String filterHttp(String url) {
		// The prefix checks are case-sensitive.
		return url.startsWith("http://") || url.startsWith("https://") ? url : "http://" + url;
	}

	public static List<String> parseUrlLink(String text) {
		List<String> urls = new ArrayList<String>();
		Matcher m = URL_PATTERN.matcher(text == null ? "" : text);
		while (m.find()) {
			// Keeps the first occurrence of each link, in text order. A null text gives an empty
			// list.
			if (!urls.contains(m.group())) {
				urls.add(m.group());
			}
		}
		return urls;
	}

	/** A link that goes through the site's redirect, which the detail pages catch. */
	public static String formatUrlLink(String url) {
		// The address is URL-encoded inside the redir query but shown as is in the link text.
		return "<a href=\"" + LesConst.WEBSITE_ROOT + "redir?url=" + encodeUTF8(url) + "\">" + url + "</a>";
	}

	public static String addCss(String html) {
		// Caps images at the page width and lets long words wrap.
		return "<style>img{max-width:100%;height:auto;}body{word-wrap:break-word;}</style>" + html;
	}

	/** 6 to 16 digits, letters or '_'. */
	public static boolean validatePassword(String pass) {
		// matches() must cover the whole string, and null is rejected.
		return pass != null && pass.matches("[A-Za-z0-9_]{6,16}");
	}
}
