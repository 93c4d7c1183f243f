// Stand-in for the zemaillib SMTP mail library (feedback mail): instead of sending, each message is
// written with its attachments as one MIME file (.eml) into an outbox folder, on a background thread.
// The folder is the system property "zemail.outbox", default <java.io.tmpdir>/zemail-outbox.
// The SMTP password is never written.
package com.android.zemaillib;

import com.android.zemaillib.callback.IEmailSendListener;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.Base64;
import java.util.Date;
import java.util.Locale;
import java.util.UUID;

public class ZMailManager {
    private final String fromAddr;
    private String nickName = "";
    private String password;
    private String host = "";
    private boolean ssl;
    private int port;
    private String subject = "";
    private String content = "";
    private String[] toAddrs = new String[0];
    private String[] files = new String[0];
    private IEmailSendListener listener;

    private ZMailManager(String fromAddr) {
        this.fromAddr = fromAddr;
    }

    public static ZMailManager fromAddr(String fromAddr) {
        return new ZMailManager(fromAddr);
    }

    public static File getOutboxDir() {
        return new File(System.getProperty("zemail.outbox",
                new File(System.getProperty("java.io.tmpdir"), "zemail-outbox").getPath()));
    }

    public ZMailManager nickName(String nickName) {
        this.nickName = nickName;
        return this;
    }

    public ZMailManager password(String password) {
        this.password = password;
        return this;
    }

    public ZMailManager host(String host) {
        this.host = host;
        return this;
    }

    public ZMailManager isSSLvertify(boolean ssl) {
        this.ssl = ssl;
        return this;
    }

    public ZMailManager port(int port) {
        this.port = port;
        return this;
    }

    public ZMailManager subject(String subject) {
        this.subject = subject;
        return this;
    }

    public ZMailManager content(String content) {
        this.content = content;
        return this;
    }

    public ZMailManager toAddrs(String[] toAddrs) {
        this.toAddrs = toAddrs == null ? new String[0] : toAddrs;
        return this;
    }

    public ZMailManager file(String[] files) {
        this.files = files == null ? new String[0] : files;
        return this;
    }

    public ZMailManager listener(IEmailSendListener listener) {
        this.listener = listener;
        return this;
    }

    public void send() {
        new Thread(() -> {
            if (listener != null) listener.sendStart();
            try {
                File out = write();
                System.out.println("[mail outbox] " + out.getAbsolutePath());
                if (listener != null) listener.sendSuccess();
            } catch (IOException e) {
                if (listener != null) listener.sendFailed(e.toString());
            }
        }, "zmail-send").start();
    }

    private File write() throws IOException {
        File dir = getOutboxDir();
        if (!dir.isDirectory() && !dir.mkdirs()) {
            throw new IOException("cannot create outbox " + dir);
        }
        String stamp = new SimpleDateFormat("yyyyMMdd-HHmmss-SSS", Locale.US).format(new Date());
        File out = new File(dir, stamp + "-" + UUID.randomUUID().toString().substring(0, 8) + ".eml");
        String boundary = "----=_Part_" + UUID.randomUUID();
        Base64.Encoder mime = Base64.getMimeEncoder();
        try (Writer w = new OutputStreamWriter(new FileOutputStream(out), StandardCharsets.UTF_8)) {
            w.write("From: " + encodeWord(nickName) + " <" + fromAddr + ">\r\n");
            w.write("To: " + String.join(", ", toAddrs) + "\r\n");
            w.write("Subject: " + encodeWord(subject) + "\r\n");
            // Host, port and the SSL flag reach only this header line: no connection is opened to
            // them, unlike the real library, which sends the message to that SMTP server.
            w.write("X-Smtp-Server: " + host + ":" + port + (ssl ? " (SSL)" : "") + "\r\n");
            w.write("MIME-Version: 1.0\r\n");
            w.write("Content-Type: multipart/mixed; boundary=\"" + boundary + "\"\r\n\r\n");
            w.write("--" + boundary + "\r\n");
            w.write("Content-Type: text/plain; charset=UTF-8\r\nContent-Transfer-Encoding: base64\r\n\r\n");
            w.write(mime.encodeToString(content.getBytes(StandardCharsets.UTF_8)) + "\r\n");
            for (String path : files) {
                File f = new File(path);
                if (!f.isFile()) {
                    throw new IOException("attachment not found: " + path);
                }
                w.write("--" + boundary + "\r\n");
                w.write("Content-Type: application/octet-stream; name=\"" + f.getName() + "\"\r\n");
                w.write("Content-Disposition: attachment; filename=\"" + f.getName() + "\"\r\n");
                w.write("Content-Transfer-Encoding: base64\r\n\r\n");
                w.write(mime.encodeToString(Files.readAllBytes(f.toPath())) + "\r\n");
            }
            w.write("--" + boundary + "--\r\n");
        }
        return out;
    }

    private static String encodeWord(String text) {
        return "=?UTF-8?B?" + Base64.getEncoder().encodeToString(text.getBytes(StandardCharsets.UTF_8)) + "?=";
    }
}
