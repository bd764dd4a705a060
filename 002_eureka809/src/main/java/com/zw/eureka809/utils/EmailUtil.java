/*
 * Sends an HTML mail through Spring's JavaMailSender. The sender and the recipients come from
 * properties. sendEmail builds a UTF-8 MIME message addressed to every recipient at once, marks
 * the text as HTML, and sends it. Callers never see an exception.
 */
package com.zw.eureka809.utils;

import javax.mail.internet.MimeMessage;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.mail.javamail.JavaMailSender;
import org.springframework.mail.javamail.MimeMessageHelper;
import org.springframework.stereotype.Component;

/**
 * Mails alerts to the recipients of email.to (comma separated) through spring.mail.*.
 */
@Component
public class EmailUtil {

    private static final Logger log = LoggerFactory.getLogger(EmailUtil.class);

    @Autowired
    private JavaMailSender mailSender;

    @Value("${email.from}")
    private String from;

    @Value("${email.to}")
    private String[] to;

    /** A failed send is logged only. */
    public void sendEmail(String subject, String html) {
        try {
            MimeMessage message = mailSender.createMimeMessage();
            // UTF-8 lets Chinese subjects and text encode; no multipart flag is passed, so no
            // attachments can be added.
            MimeMessageHelper helper = new MimeMessageHelper(message, "UTF-8");
            helper.setFrom(from);
            helper.setTo(to);
            helper.setSubject(subject);
            // The true flag sends the text as text/html rather than plain text.
            helper.setText(html, true);
            mailSender.send(message);
        } catch (Exception ex) {
            // The trailing exception beyond the placeholders makes SLF4J log the stack trace as
            // well.
            log.error("发送邮件[{}]异常:{}", subject, ex.getMessage(), ex);
        }
    }
}
