package com.jsbsoft.jtf.email;

import com.calrafen.core.config.PropertyHelper;
import com.jsbsoft.jtf.lang.CharEncoding;

import java.io.IOException;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.nio.file.FileAlreadyExistsException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardOpenOption;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Properties;
import java.util.concurrent.atomic.AtomicLong;

import javax.mail.Message;
import javax.mail.MessagingException;
import javax.mail.Session;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeMessage;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.mail.EmailException;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Stand-in for the CMS (host): the mail sender. Instead of handing messages to a mail server it
 * writes each one, as a MIME message (From, To, Subject, Date, then the HTML body in UTF-8, 8 bit),
 * to its own file in the outbox folder named by the core setting mail.outbox.dir. The file names
 * ("yyyyMMdd-HHmmss-SSS-nnnnnn.eml") sort in the order the messages were written.
 */
public class JSBMailbox {

    private static final Logger LOG = LoggerFactory.getLogger(JSBMailbox.class);

    private static final String DEFAULT_OUTBOX = "target/outbox";

    private static final AtomicLong COUNTER = new AtomicLong();

    /** Traces the building of the messages (mail session debug). */
    private final boolean debug;

    public JSBMailbox(boolean debug) {
        this.debug = debug;
    }

    /**
     * Writes one HTML message. The sender may be "name &lt;address&gt;"; the recipients are one
     * address or several separated by commas.
     *
     * @throws EmailException when the sender or the recipient is missing, or the outbox cannot be written
     * @throws MessagingException when an address is not valid
     */
    public void sendHtmlMsg(String from, String to, String subject, String html) throws MessagingException, EmailException {
        if (StringUtils.isBlank(from)) {
            throw new EmailException("From address required");
        }
        if (StringUtils.isBlank(to)) {
            throw new EmailException("At least one receiver address required");
        }
        InternetAddress[] senders = parse(from);
        if (senders.length != 1) {
            throw new EmailException(String.format("Exactly one sender address required: \"%s\"", from));
        }
        InternetAddress[] recipients = parse(to);

        Properties properties = new Properties();
        properties.setProperty("mail.from", senders[0].getAddress());
        Session session = Session.getInstance(properties);
        session.setDebug(debug);

        MimeMessage message = new MimeMessage(session);
        message.setFrom(senders[0]);
        message.setRecipients(Message.RecipientType.TO, recipients);
        message.setSubject(StringUtils.defaultString(subject), CharEncoding.DEFAULT);
        message.setSentDate(new Date());
        message.setText(StringUtils.defaultString(html), CharEncoding.DEFAULT, "html");
        message.setHeader("Content-Transfer-Encoding", "8bit");
        message.saveChanges();

        Path file = write(message);
        LOG.info("Mail \"{}\" from {} to {} written to {}", subject, senders[0].getAddress(), to, file);
    }

    /**
     * Strictly parsed and validated addresses, display names kept (encoded in UTF-8).
     */
    private static InternetAddress[] parse(String addresses) throws MessagingException, EmailException {
        InternetAddress[] parsed = InternetAddress.parse(addresses, true);
        InternetAddress[] result = new InternetAddress[parsed.length];
        for (int i = 0; i < parsed.length; i++) {
            parsed[i].validate();
            try {
                result[i] = new InternetAddress(parsed[i].getAddress(), parsed[i].getPersonal(), CharEncoding.DEFAULT);
            } catch (UnsupportedEncodingException e) {
                throw new EmailException(e);
            }
        }
        return result;
    }

    /**
     * Writes the message to a new file of the outbox, a name taken by another message moving on to
     * the next number.
     */
    private static Path write(MimeMessage message) throws MessagingException, EmailException {
        Path outbox = Paths.get(StringUtils.defaultIfBlank(PropertyHelper.getCoreProperty("mail.outbox.dir"), DEFAULT_OUTBOX));
        String timestamp = new SimpleDateFormat("yyyyMMdd-HHmmss-SSS").format(new Date());
        try {
            Files.createDirectories(outbox);
            while (true) {
                Path file = outbox.resolve(String.format("%s-%06d.eml", timestamp, COUNTER.incrementAndGet()));
                try (OutputStream out = Files.newOutputStream(file, StandardOpenOption.CREATE_NEW, StandardOpenOption.WRITE)) {
                    message.writeTo(out);
                    return file;
                } catch (FileAlreadyExistsException e) {
                    LOG.debug("{} already exists", file);
                }
            }
        } catch (IOException e) {
            throw new EmailException(String.format("Unable to write the message to the outbox %s", outbox.toAbsolutePath()), e);
        }
    }
}
