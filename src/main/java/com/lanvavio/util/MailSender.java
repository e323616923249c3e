/*
 * Collects a message's addresses, subject and body through setters. send() then builds a
 * MimeMessage from the system properties and hands it to Transport with the configured login. send
 * reads the fields as they stand at the call.
 */
package com.lanvavio.util;

import com.lanvavio.app.constant.LesConst;
import com.lanvavio.assistant.Utils;

import java.util.Date;
import java.util.Properties;

import javax.mail.Message;
import javax.mail.Session;
import javax.mail.Transport;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeMessage;

/**
 * Sends one mail over SMTP with JavaMail; the server and sender are the mail.* settings
 * (mail.smtp.host, mail.smtp.port, mail.from, mail.user, mail.password) of the system properties.
 */
public class MailSender {
	private String emailType;
	private String to;
	private String cc;
	private String subject;
	private String content;

	public void setEmailType(String emailType) {
		this.emailType = emailType;
	}

	public void setTo(String to) {
		this.to = to;
	}

	public void setCc(String cc) {
		this.cc = cc;
	}

	public void setSubject(String subject) {
		this.subject = subject;
	}

	public void setContent(String content) {
		this.content = content;
	}

	public void send() throws Exception {
		Properties props = System.getProperties();
		MimeMessage msg = new MimeMessage(Session.getInstance(props));
		msg.setFrom();
		msg.setRecipients(Message.RecipientType.TO, InternetAddress.parse(to));
		// cc is optional and skipped when null or empty; to and cc each accept a comma-separated
		// list as parsed by InternetAddress.parse.
		if (!Utils.isNullOrEmpty(cc)) {
			msg.setRecipients(Message.RecipientType.CC, InternetAddress.parse(cc));
		}
		msg.setSubject(subject, LesConst.UTF_8);
		// With emailType text/html, the content type becomes text/html;charset= followed by
		// LesConst.UTF_8.
		msg.setContent(content, emailType + ";charset=" + LesConst.UTF_8);
		msg.setSentDate(new Date());
		Transport.send(msg, props.getProperty("mail.user"), props.getProperty("mail.password"));
	}
}
