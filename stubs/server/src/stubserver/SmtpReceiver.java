package stubserver;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import static java.nio.charset.StandardCharsets.ISO_8859_1;

/** Stand-in for the mail server: a minimal SMTP receiver on this machine that keeps each message's envelope and data in memory. */
public class SmtpReceiver {
	public record Mail(String from, List<String> to, String data) {
	}

	private final ServerSocket socket;
	private final List<Mail> mails = new CopyOnWriteArrayList<>();

	private SmtpReceiver(int port) throws IOException {
		socket = new ServerSocket(port, 50, InetAddress.getLoopbackAddress());
		Thread t = new Thread(() -> {
			try {
				while (true) {
					Socket c = socket.accept();
					new Thread(() -> talk(c)).start();
				}
			} catch (IOException closed) {
			}
		});
		t.setDaemon(true);
		t.start();
	}

	public static SmtpReceiver start(int port) throws IOException {
		return new SmtpReceiver(port);
	}

	public int port() {
		return socket.getLocalPort();
	}

	public List<Mail> messages() {
		return mails;
	}

	public void stop() throws IOException {
		socket.close();
	}

	private void talk(Socket c) {
		try (c) {
			BufferedReader in = new BufferedReader(new InputStreamReader(c.getInputStream(), ISO_8859_1));
			Writer out = new OutputStreamWriter(c.getOutputStream(), ISO_8859_1);
			say(out, "220 localhost SMTP");
			String from = null;
			List<String> to = new ArrayList<>();
			for (String line; (line = in.readLine()) != null;) {
				String cmd = line.toUpperCase();
				if (cmd.startsWith("EHLO") || cmd.startsWith("HELO")) {
					say(out, "250 localhost");
				} else if (cmd.startsWith("MAIL FROM:")) {
					from = address(line);
					to = new ArrayList<>();
					say(out, "250 OK");
				} else if (cmd.startsWith("RCPT TO:")) {
					to.add(address(line));
					say(out, "250 OK");
				} else if (cmd.equals("DATA")) {
					say(out, "354 End data with <CR><LF>.<CR><LF>");
					StringBuilder data = new StringBuilder();
					for (String l; (l = in.readLine()) != null && !l.equals(".");) {
						data.append(l.startsWith(".") ? l.substring(1) : l).append("\r\n");
					}
					mails.add(new Mail(from, to, data.toString()));
					say(out, "250 OK");
				} else if (cmd.equals("QUIT")) {
					say(out, "221 Bye");
					return;
				} else {
					// RSET and NOOP, which SMTP servers must support, land here and get 502.
					say(out, "502 Command not implemented");
				}
			}
		} catch (IOException e) {
		}
	}

	private static String address(String line) {
		int a = line.indexOf('<'), b = line.indexOf('>');
		return a >= 0 && b > a ? line.substring(a + 1, b) : line.substring(line.indexOf(':') + 1).trim();
	}

	private static void say(Writer out, String reply) throws IOException {
		out.write(reply + "\r\n");
		out.flush();
	}
}
