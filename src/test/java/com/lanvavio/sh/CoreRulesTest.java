/*
 * Plain checks that need no screen or server. They cover how MsgWrapper turns a server XML reply
 * into Message.what and bundle strings, and the input and conversion rules of Validator and Utils
 * that the screens depend on.
 */
package com.lanvavio.sh;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.os.Message;

import com.lanvavio.app.constant.AppConst;
import com.lanvavio.app.constant.LesConst;
import com.lanvavio.assistant.MsgWrapper;
import com.lanvavio.assistant.Utils;
import com.lanvavio.util.Validator;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The reply form and the input and conversion rules that the screens rest on. */
@RunWith(RobolectricTestRunner.class)
public class CoreRulesTest {

	@Test
	public void replyBecomesWhatAndBundleStrings() {
		Message msg = new Message();
		// so=1 gives LesConst.YES, and every other child element becomes a bundle string under its
		// tag name, with entities such as &lt; decoded. The rl element is read back with the key
		// AppConst.RESULT_LIST.
		MsgWrapper.wrap("<r><so>1</so><uid>7</uid><rl>[{\"id\":3,\"t\":\"a&lt;b\"}]</rl></r>", msg);
		assertEquals(LesConst.YES, msg.what);
		assertEquals("7", msg.getData().getString("uid"));
		assertEquals("[{\"id\":3,\"t\":\"a<b\"}]", msg.getData().getString(AppConst.RESULT_LIST));

		Message failed = new Message();
		// so=0 gives LesConst.NO. The login element's text is read back with the key
		// LesConst.LOGGED_IN.
		MsgWrapper.wrap("<r><so>0</so><login>请先登录</login></r>", failed);
		assertEquals(LesConst.NO, failed.what);
		assertEquals("请先登录", failed.getData().getString(LesConst.LOGGED_IN));
	}

	@Test
	public void missingOrBrokenReplyLeavesMessageUnfilled() {
		Message none = new Message();
		// A null reply or one that is not XML leaves what at its default 0 and adds no error
		// string.
		MsgWrapper.wrap(null, none);
		assertEquals(0, none.what);
		assertNull(none.getData().getString(LesConst.ERROR_500));

		Message broken = new Message();
		MsgWrapper.wrap("<html>502 Bad Gateway", broken);
		assertEquals(0, broken.what);
	}

	@Test
	public void passwordAndEmailRules() {
		// From these cases, a password is 6 to 16 characters, where 5 and 17 fail, it may contain
		// an underscore but not a space, and null gives false rather than an exception.
		assertTrue(Validator.validatePassword("abc_123"));
		assertTrue(Validator.validatePassword("1234567890123456"));
		assertFalse(Validator.validatePassword("12345"));
		assertFalse(Validator.validatePassword("12345678901234567"));
		assertFalse(Validator.validatePassword("abc 123"));
		assertFalse(Validator.validatePassword(null));
		assertTrue(Validator.validateEmail("li.si@mail.example.cn"));
		assertFalse(Validator.validateEmail("lisi@"));
		assertFalse(Validator.validateEmail("lisi.example.cn"));
	}

	@Test
	public void conversionsFallBackOnBadInput() {
		// Blank strings and the literal string "null" count as empty, while "0" does not.
		// toIntValue trims the input, cuts "3.7" down to 3, and falls back to 0 or the given
		// default.
		assertTrue(Utils.isNullOrEmpty(null));
		assertTrue(Utils.isNullOrEmpty(" "));
		assertTrue(Utils.isNullOrEmpty("null"));
		assertFalse(Utils.isNullOrEmpty("0"));
		assertEquals(12, Utils.toIntValue(" 12 "));
		assertEquals(3, Utils.toIntValue("3.7"));
		assertEquals(-1, Utils.toIntValue("x", -1));
		assertEquals(0, Utils.toIntValue(null));
		assertEquals(9L, Utils.toLongValue(null, 9L));
		assertTrue(Utils.toBooleanValue("1"));
		assertFalse(Utils.toBooleanValue("0"));
		assertEquals("默认", Utils.toStringValue(null, "默认"));
	}

	@Test
	public void encodedFieldsSurviveTheSeparators() {
		// Encoding each field keeps separator characters inside a value from splitting the record,
		// so the split still gives exactly two fields. A null value decodes to "".
		String record = Utils.encodeUTF8("张三~v~") + LesConst.VALUE_SP + Utils.encodeUTF8("a b&c");
		String[] fields = record.split(LesConst.VALUE_SP);
		assertEquals(2, fields.length);
		assertEquals("张三~v~", Utils.decodeUTF8(fields[0]));
		assertEquals("a b&c", Utils.decodeUTF8(fields[1]));
		assertEquals("", Utils.decodeUTF8(null));
	}

	@Test
	public void pricesAndCounts() {
		// Each price record is a JSON object with p and pu. A record with an empty unit drops the
		// slash, and the records are joined with a space, giving "¥100/件 ¥80".
		String prices = "{\"p\":\"100\",\"pu\":\"件\"}" + LesConst.VALUE_SP + "{\"p\":\"80\",\"pu\":\"\"}";
		assertEquals("¥100/件 ¥80", Utils.parsePrices(prices));
		assertEquals("100", Utils.parseFirstPrice(prices));
		// calculate gives two decimals, so 5 becomes "5.00", and 5.504 gives "5.5". calRowSize
		// rounds up, so 5 items in rows of 2 need 3 rows and 4 items need 2.
		assertEquals("5.00", Utils.calculate(5));
		assertEquals("5.5", Utils.calculate2(5.504));
		assertEquals(3, Utils.calRowSize(5, 2));
		assertEquals(2, Utils.calRowSize(4, 2));
		// Times are in milliseconds. 65400 is 1 minute and 5.4 seconds and shows as 01:05 without
		// the fraction, while an hour or more adds an hours field.
		assertEquals("01:05", Utils.getTimeText(65400));
		assertEquals("1:00:00", Utils.getTimeText(3600000));
	}
}
