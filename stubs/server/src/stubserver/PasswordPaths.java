package stubserver;

import com.sun.net.httpserver.HttpExchange;

import java.security.SecureRandom;
import java.util.Map;

/** The paths of the app's password screens; a reset code is printed to the log, as no mail is sent. */
class PasswordPaths implements Area {
	private final SecureRandom random = new SecureRandom();

	public String handle(StubServer s, String path, Map<String, String> p, Map<String, String> me, HttpExchange ex) {
		String pass = p.getOrDefault("password", "");
		Map<String, String> u = s.find("users", "user_name", p.get("user_name"));
		boolean codeOk = u != null && u.containsKey("reset_code") && u.get("reset_code").equals(p.get("code"));
		switch (path) {
		case "/ws/f_pass":
			if (u == null) {
				return StubServer.reply(0, "e500", "该账号不存在");
			}
			u.put("reset_code", String.format("%06d", random.nextInt(1000000)));
			System.out.println("stubserver: reset code for " + p.get("user_name") + ": " + u.get("reset_code"));
			return StubServer.reply(1);
		case "/ws/f_pass_code":
			return codeOk ? StubServer.reply(1) : StubServer.reply(0, "e500", "验证码错误");
		case "/ws/f_pass_reset":
			if (!codeOk) {
				return StubServer.reply(0, "e500", "验证码错误");
			}
			if (!pass.matches("[A-Za-z0-9_]{6,16}") || !pass.equals(p.get("repassword"))) {
				return StubServer.reply(0, "e500", "密码无效或两次输入不一致");
			}
			u.remove("reset_code");
			u.put("password", pass);
			return StubServer.reply(1);
		case "/sh/reset_pass":
			if (me == null) {
				return StubServer.reply(0, "login", "请先登录");
			}
			if (!pass.matches("[A-Za-z0-9_]{6,16}")) {
				return StubServer.reply(0, "e500", "密码必须为6-16位的数字、字母或'_'组合.");
			}
			me.put("password", pass);
			return StubServer.reply(1);
		default:
			return null;
		}
	}
}
