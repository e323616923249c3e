/*
 * Exercises three ways an item leaves the device: a report through FlagActivity, a product share
 * that the server records as a mail, and a mail written on the device and delivered over SMTP to
 * an in-process SmtpReceiver. The first two tests read the server's stored rows through its
 * private table method. They match rows by a nanoTime-stamped text, so rows left by earlier runs
 * cannot satisfy them. The SMTP test points javax.mail at the receiver through system properties
 * and clears them in finally, so later tests see no leftover host, port or sender.
 */
package com.lanvavio.sh;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.EditText;

import com.lanvavio.app.constant.LesConst;
import com.lanvavio.sh.product.ProductActivity;

import java.io.ByteArrayInputStream;
import java.lang.reflect.Method;
import java.net.InetAddress;
import java.util.List;
import java.util.Map;

import javax.mail.Message.RecipientType;
import javax.mail.Session;
import javax.mail.internet.MimeMessage;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import stubserver.SmtpReceiver;
import stubserver.StubServer;

/** Reporting an item, sharing a product by mail through the server, and writing a mail that goes out over SMTP. */
@RunWith(RobolectricTestRunner.class)
public class FlagMailTest extends AppTestBase {

	/** The rows the stub server now holds in a table. */
	@SuppressWarnings("unchecked")
	private static List<Map<String, String>> held(String table) throws Exception {
		// table is private on StubServer, so it is reached by reflection. The unchecked cast
		// assumes it returns rows as string maps.
		Method m = StubServer.class.getDeclaredMethod("table", String.class);
		m.setAccessible(true);
		return (List<Map<String, String>>) m.invoke(server, table);
	}

	/**
	 * Sets the field and hands the same string back, so a test can later search the server's rows
	 * for it.
	 */
	private static String text(Activity a, int id, String s) {
		((EditText) a.findViewById(id)).setText(s);
		return s;
	}

	@Test
	public void reportNeedsAReasonAndIsStored() throws Exception {
		signIn("zhangsan", "zs123456");
		// Extras as ActivityBase's long-press popup gives them for a product.
		FlagActivity flag = Robolectric.buildActivity(FlagActivity.class, new Intent().putExtra("item_id", "4").putExtra("type", LesConst.SH)).setup().get();
		// Without a reason the report is refused before anything is sent.
		flag.findViewById(R.id.saveBtn).performClick();
		assertEquals("请输入举报理由", lastToast());

		String reason = text(flag, R.id.flagDesc, "疑似假货 " + System.nanoTime());
		flag.findViewById(R.id.saveBtn).performClick();
		waitFor(flag::isFinishing);
		assertEquals(flag.getString(R.string.DATA_POSTED), lastToast());
		// findFirst().get() throws when no row carries the reason, which fails the test if the
		// report was not stored.
		Map<String, String> r = held("flags").stream().filter(f -> reason.equals(f.get("detail"))).findFirst().get();
		// Joining the fields checks item 4, type sh and signed-in user 1 in one assertion.
		assertEquals("4 sh 1", r.get("item_id") + " " + r.get("type") + " " + r.get("user_id"));
	}

	@Test
	public void productSharedByMailIsRecordedByTheServer() throws Exception {
		signIn("zhangsan", "zs123456");
		ProductActivity page = Robolectric.buildActivity(ProductActivity.class, new Intent().putExtra("pro_id", "3")).setup().get();
		page.findViewById(R.id.shareBtn).performClick();
		// The share button opens a dialog, and its email button starts the share screen with the
		// product id as an extra.
		ShadowDialog.getLatestDialog().findViewById(R.id.emailBtn).performClick();
		Intent next = shadowOf(page).getNextStartedActivity();
		// Class name and product id are compared as one string, so a mismatch in either shows
		// both.
		assertEquals(ShareProductByEmailActivity.class.getName() + " 3", next.getComponent().getClassName() + " " + next.getStringExtra("product_id"));

		ShareProductByEmailActivity share = Robolectric.buildActivity(ShareProductByEmailActivity.class, next).setup().get();
		text(share, R.id.inp1, "lisi@mail.invalid");
		String subject = text(share, R.id.inp3, "看看这台电脑 " + System.nanoTime());
		text(share, R.id.inp4, "价格合适");
		share.findViewById(R.id.submit).performClick();
		waitFor(share::isFinishing);
		assertEquals(share.getString(R.string.sended), lastToast());
		Map<String, String> m = held("mails").stream().filter(x -> subject.equals(x.get("subject"))).findFirst().get();
		// The stored row names product 3, sender 1 and the typed recipient.
		assertEquals("3 1 lisi@mail.invalid", m.get("product_id") + " " + m.get("user_id") + " " + m.get("to"));
		// The body must be the typed note, a newline, then a link ending in /site/sh/3. The body
		// itself is the failure message.
		assertTrue(m.get("body"), m.get("body").startsWith("价格合适\n") && m.get("body").endsWith("/site/sh/3"));
	}

	@Test
	public void writtenMailArrivesAtTheMailServer() throws Exception {
		// Port 0 lets the receiver take any free port, which port() then reports.
		SmtpReceiver smtp = SmtpReceiver.start(0);
		System.setProperty("mail.smtp.host", InetAddress.getLoopbackAddress().getHostAddress());
		System.setProperty("mail.smtp.port", "" + smtp.port());
		System.setProperty("mail.from", "zhangsan@mail.invalid");
		try {
			// Extras as ActivityBase's long-press popup gives them for a product.
			String link = LesConst.WEBSITE_ROOT + "sh/1";
			WriteEmailActivity write = Robolectric.buildActivity(WriteEmailActivity.class,
					new Intent().putExtra("title", "九成新 iPhone 12 128G").putExtra("text", link)).setup().get();
			// The first field holds two space-separated addresses and the second field one more.
			text(write, R.id.inp1, "a@mail.invalid b@mail.invalid");
			text(write, R.id.inp2, "c@mail.invalid");
			write.findViewById(R.id.submit).performClick();
			waitFor(write::isFinishing);
			assertEquals(write.getString(R.string.POST_SUCCEED), lastToast());

			// Two messages are expected, and the second one carries both b and c as recipients.
			assertEquals(2, smtp.messages().size());
			SmtpReceiver.Mail mail = smtp.messages().get(1);
			assertEquals(List.of("b@mail.invalid", "c@mail.invalid"), mail.to());
			// The raw DATA text is turned back into bytes with ISO-8859-1, which maps each char to
			// one byte. It is then parsed as MIME to read the headers and the body.
			MimeMessage msg = new MimeMessage(Session.getInstance(System.getProperties()), new ByteArrayInputStream(mail.data().getBytes("ISO-8859-1")));
			assertEquals("b@mail.invalid", msg.getRecipients(RecipientType.TO)[0].toString());
			assertEquals("九成新 iPhone 12 128G", msg.getSubject());
			// The body is the link given in the text extra, trimmed of surrounding line ends.
			assertEquals(link, msg.getContent().toString().trim());
		} finally {
			smtp.stop();
			System.clearProperty("mail.smtp.host");
			System.clearProperty("mail.smtp.port");
			System.clearProperty("mail.from");
		}
	}
}
