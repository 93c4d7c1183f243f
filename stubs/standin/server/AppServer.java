// Stand-in for the app's own server (https://sdk.vendor.example/v1/...), which can't be had: a plain
// JDK HTTP server on this machine answering the paths the app calls, in the JSON its beans parse
// ({"status":0 for ok,"msg":..,"result":..}).
//
// Start it with one command (JDK 11+, no other jars):
//   java stubs/standin/server/AppServer.java --port 8089 --dir server-data
// and point the app at it with -Dapp.server.url=http://127.0.0.1:8089/v1/
//
// Paths (a leading /v1 and doubled slashes are ignored):
//   POST sms/sendSms {area_code, mcc, phone_number, serial_number} -> makes a 6-digit code, prints it
//        (where a phone would get it), result {id}. Status 8 bad phone number, 14 no mcc,
//        11 asked again within 60 s for the same number.
//   GET  sms/checkCode?id=&msgCode=  -> result {mcc} of that request; 10 wrong code, 12 code older
//        than 10 minutes, 9 unknown or already used id.
//   GET  sms/checkSerial?serialNumber= -> status 13, serial refused: it stands in for a licence
//        check, so it refuses every serial.
//   GET  auth/getSnInfo?serialNumber= -> result {desc}: the extra area code kept for that device
//        serial in sn_areas.properties ("" when none).
//   GET  area/GetAreaByTime?timestamp= -> result: the (already encrypted) area table area/auth.txt
//        when it is newer than timestamp (ms), else "".
//   GET  app/update?packName=&system=&version=&lang= -> result {hasUpdate, appNeedUpdate, version, info,
//        sign, file} from app/update.properties (appNeedUpdate, version, info, file = a file in app/).
//   GET  firmware/update?deviceName=&version=&sn=&appVersion= -> result {hasUpdate, firmwareVersion,
//        version, info, sign, file, appNeedUpdate, appVersion} from firmware/firmware.properties
//        (<deviceName>.version, .info, .file = a file in firmware/, .appVersion = lowest app version).
//   GET  download/app/<file>, download/firmware/<file> -> the file; "sign" is its MD5 (lower-case hex).
//   POST bury/ and statistic/ -> printed and appended to reports.log.
package standin.server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class AppServer {
    private static final long CODE_LIFETIME_MS = 10 * 60 * 1000L;
    private static final long RESEND_INTERVAL_MS = 60 * 1000L;

    private final File dir;
    private final HttpServer server;
    private final SecureRandom random = new SecureRandom();
    private final Map<Integer, SmsRequest> smsRequests = new HashMap<>();
    private final Map<String, Long> lastSmsTime = new HashMap<>();
    private int nextSmsId = 1;

    private static class SmsRequest {
        final String code;
        final String mcc;
        final long time;
        boolean used;

        SmsRequest(String code, String mcc, long time) {
            this.code = code;
            this.mcc = mcc;
            this.time = time;
        }
    }

    public AppServer(int port, File dir) throws IOException {
        this.dir = dir;
        new File(dir, "app").mkdirs();
        new File(dir, "firmware").mkdirs();
        new File(dir, "area").mkdirs();
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", this::handle);
        server.setExecutor(Executors.newFixedThreadPool(4));
    }

    public AppServer start() {
        server.start();
        System.out.println("[app server] listening on " + getBaseUrl() + " , data in " + dir.getAbsolutePath());
        return this;
    }

    public void stop() {
        server.stop(0);
    }

    public int getPort() {
        return server.getAddress().getPort();
    }

    /** The value for the app's setting app.server.url. */
    public String getBaseUrl() {
        return "http://127.0.0.1:" + getPort() + "/v1/";
    }

    public static void main(String[] args) throws IOException {
        int port = 8089;
        String dir = "server-data";
        for (int i = 0; i + 1 < args.length; i += 2) {
            if ("--port".equals(args[i])) port = Integer.parseInt(args[i + 1]);
            else if ("--dir".equals(args[i])) dir = args[i + 1];
        }
        new AppServer(port, new File(dir)).start();
    }

    private void handle(HttpExchange ex) throws IOException {
        try {
            String path = ex.getRequestURI().getPath().replaceAll("/+", "/");
            if (path.startsWith("/v1/")) path = path.substring(3);
            if (path.endsWith("/") && path.length() > 1) path = path.substring(0, path.length() - 1);
            Map<String, String> query = parseQuery(ex.getRequestURI().getRawQuery());
            String body = new String(readAll(ex.getRequestBody()), StandardCharsets.UTF_8);
            System.out.println("[app server] " + ex.getRequestMethod() + " " + path + " " + query + (body.isEmpty() ? "" : " " + body));
            if (path.startsWith("/download/")) {
                download(ex, path.substring("/download/".length()));
                return;
            }
            String answer;
            switch (path) {
                case "/sms/sendSms": answer = sendSms(parseFlatJson(body)); break;
                case "/sms/checkCode": answer = checkCode(query); break;
                // A licence check: every serial is refused.
                case "/sms/checkSerial": answer = answer(13, "serial refused", null); break;
                case "/auth/getSnInfo": answer = snInfo(query); break;
                case "/area/GetAreaByTime": answer = areaByTime(query); break;
                case "/app/update": answer = appUpdate(ex, query); break;
                case "/firmware/update": answer = firmwareUpdate(ex, query); break;
                case "/bury":
                case "/statistic": answer = report(path, body); break;
                default:
                    send(ex, 404, "application/json", answer(404, "unknown path " + path, null).getBytes(StandardCharsets.UTF_8));
                    return;
            }
            send(ex, 200, "application/json; charset=utf-8", answer.getBytes(StandardCharsets.UTF_8));
        } catch (Exception e) {
            e.printStackTrace();
            send(ex, 500, "application/json", answer(500, String.valueOf(e), null).getBytes(StandardCharsets.UTF_8));
        }
    }

    // ---- sms ----

    private synchronized String sendSms(Map<String, String> req) {
        String phone = req.getOrDefault("phone_number", "");
        String areaCode = req.getOrDefault("area_code", "");
        String mcc = req.getOrDefault("mcc", "");
        if (!phone.matches("\\d{5,15}")) return answer(8, "invalid phone number", null);
        if (mcc.isEmpty()) return answer(14, "no mcc", null);
        long now = System.currentTimeMillis();
        String target = areaCode + " " + phone;
        Long last = lastSmsTime.get(target);
        if (last != null && now - last < RESEND_INTERVAL_MS) return answer(11, "code sent less than a minute ago", null);
        lastSmsTime.put(target, now);
        String code = String.format("%06d", random.nextInt(1_000_000));
        int id = nextSmsId++;
        smsRequests.put(id, new SmsRequest(code, mcc, now));
        System.out.println("[sms] to +" + target + ": verification code " + code + " (id " + id + ")");
        return answer(0, "ok", "{\"id\":" + id + "}");
    }

    private synchronized String checkCode(Map<String, String> q) {
        SmsRequest req;
        try {
            req = smsRequests.get(Integer.parseInt(q.getOrDefault("id", "")));
        } catch (NumberFormatException e) {
            req = null;
        }
        if (req == null || req.used) return answer(9, "unknown or used request", null);
        if (System.currentTimeMillis() - req.time > CODE_LIFETIME_MS) return answer(12, "code expired", null);
        if (!req.code.equals(q.get("msgCode"))) return answer(10, "wrong code", null);
        req.used = true;
        return answer(0, "ok", "{\"mcc\":" + quote(req.mcc) + "}");
    }

    // ---- areas ----

    private String snInfo(Map<String, String> q) throws IOException {
        String desc = load(new File(dir, "sn_areas.properties")).getProperty(q.getOrDefault("serialNumber", ""), "");
        return answer(0, "ok", "{\"desc\":" + quote(desc) + "}");
    }

    private String areaByTime(Map<String, String> q) throws IOException {
        File table = new File(dir, "area/auth.txt");
        long since;
        try {
            since = Long.parseLong(q.getOrDefault("timestamp", "0"));
        } catch (NumberFormatException e) {
            since = 0;
        }
        String result = table.isFile() && table.lastModified() > since
                ? new String(Files.readAllBytes(table.toPath()), StandardCharsets.UTF_8).trim() : "";
        return answer(0, "ok", quote(result));
    }

    // ---- updates ----

    private String appUpdate(HttpExchange ex, Map<String, String> q) throws IOException {
        Properties p = load(new File(dir, "app/update.properties"));
        String version = p.getProperty("version");
        if (version == null) return answer(1, "no app update record", null);
        Map<String, Object> r = new LinkedHashMap<>();
        r.put("hasUpdate", compareVersions(version, q.getOrDefault("version", "")) > 0);
        r.put("appNeedUpdate", Boolean.parseBoolean(p.getProperty("appNeedUpdate", "false")));
        r.put("version", version);
        r.put("info", p.getProperty("info", ""));
        putFile(ex, r, "app", p.getProperty("file", ""));
        return answer(0, "ok", toJson(r));
    }

    private String firmwareUpdate(HttpExchange ex, Map<String, String> q) throws IOException {
        Properties p = load(new File(dir, "firmware/firmware.properties"));
        String device = q.getOrDefault("deviceName", "");
        String version = p.getProperty(device + ".version");
        if (version == null) return answer(1, "no firmware for " + device, null);
        String minApp = p.getProperty(device + ".appVersion", "");
        Map<String, Object> r = new LinkedHashMap<>();
        r.put("hasUpdate", compareVersions(version, q.getOrDefault("version", "")) > 0);
        r.put("appNeedUpdate", !minApp.isEmpty() && compareVersions(minApp, q.getOrDefault("appVersion", "")) > 0);
        r.put("appVersion", minApp);
        r.put("firmwareVersion", version);
        r.put("version", version);
        r.put("info", p.getProperty(device + ".info", ""));
        putFile(ex, r, "firmware", p.getProperty(device + ".file", ""));
        return answer(0, "ok", toJson(r));
    }

    private void putFile(HttpExchange ex, Map<String, Object> r, String folder, String name) throws IOException {
        File f = new File(new File(dir, folder), name);
        if (name.isEmpty() || !f.isFile()) {
            r.put("sign", "");
            r.put("file", "");
            return;
        }
        String host = ex.getRequestHeaders().getFirst("Host");
        if (host == null) host = "127.0.0.1:" + getPort();
        r.put("sign", md5(f));
        r.put("file", "http://" + host + "/v1/download/" + folder + "/" + name);
    }

    private void download(HttpExchange ex, String rest) throws IOException {
        String[] parts = rest.split("/", 2);
        File f = parts.length == 2 && (parts[0].equals("app") || parts[0].equals("firmware"))
                && !parts[1].contains("/") && !parts[1].startsWith(".")
                ? new File(new File(dir, parts[0]), parts[1]) : null;
        if (f == null || !f.isFile()) {
            send(ex, 404, "text/plain", "not found".getBytes(StandardCharsets.UTF_8));
            return;
        }
        send(ex, 200, "application/octet-stream", Files.readAllBytes(f.toPath()));
    }

    // ---- reports ----

    private synchronized String report(String path, String body) throws IOException {
        try (PrintWriter w = new PrintWriter(new FileWriter(new File(dir, "reports.log"), true))) {
            w.println(System.currentTimeMillis() + " " + path + " " + body);
        }
        return answer(0, "ok", null);
    }

    // ---- helpers ----

    static int compareVersions(String a, String b) {
        String[] x = a.replaceAll("[^0-9.]", "").split("\\.");
        String[] y = b.replaceAll("[^0-9.]", "").split("\\.");
        for (int i = 0; i < Math.max(x.length, y.length); i++) {
            long u = i < x.length && !x[i].isEmpty() ? Long.parseLong(x[i]) : 0;
            long v = i < y.length && !y[i].isEmpty() ? Long.parseLong(y[i]) : 0;
            if (u != v) return u > v ? 1 : -1;
        }
        return 0;
    }

    static String md5(File f) throws IOException {
        try (InputStream in = new FileInputStream(f)) {
            MessageDigest md = MessageDigest.getInstance("MD5");
            byte[] buf = new byte[8192];
            int n;
            while ((n = in.read(buf)) > 0) md.update(buf, 0, n);
            StringBuilder sb = new StringBuilder();
            for (byte b : md.digest()) sb.append(String.format("%02x", b));
            return sb.toString();
        } catch (NoSuchAlgorithmException e) {
            throw new IOException(e);
        }
    }

    private static Properties load(File f) throws IOException {
        Properties p = new Properties();
        if (f.isFile()) {
            try (InputStream in = new FileInputStream(f)) {
                p.load(in);
            }
        }
        return p;
    }

    private static String answer(int status, String msg, String resultJson) {
        return "{\"status\":" + status + ",\"msg\":" + quote(msg) + (resultJson == null ? "" : ",\"result\":" + resultJson) + "}";
    }

    private static String toJson(Map<String, Object> map) {
        StringBuilder sb = new StringBuilder("{");
        for (Map.Entry<String, Object> e : map.entrySet()) {
            if (sb.length() > 1) sb.append(',');
            sb.append(quote(e.getKey())).append(':');
            sb.append(e.getValue() instanceof String ? quote((String) e.getValue()) : String.valueOf(e.getValue()));
        }
        return sb.append('}').toString();
    }

    private static String quote(String s) {
        StringBuilder sb = new StringBuilder("\"");
        for (char c : s.toCharArray()) {
            if (c == '"' || c == '\\') sb.append('\\').append(c);
            else if (c < 0x20) sb.append(String.format("\\u%04x", (int) c));
            else sb.append(c);
        }
        return sb.append('"').toString();
    }

    /** Reads a flat JSON object of string, number, boolean or null members. */
    static Map<String, String> parseFlatJson(String json) {
        Map<String, String> map = new HashMap<>();
        Matcher m = Pattern.compile("\"((?:[^\"\\\\]|\\\\.)*)\"\\s*:\\s*(\"((?:[^\"\\\\]|\\\\.)*)\"|[-0-9.eE+]+|true|false|null)").matcher(json);
        while (m.find()) {
            String value = m.group(3) != null ? unescape(m.group(3)) : m.group(2);
            if (!"null".equals(value)) map.put(unescape(m.group(1)), value);
        }
        return map;
    }

    private static String unescape(String s) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            if (c != '\\' || i + 1 >= s.length()) {
                sb.append(c);
                continue;
            }
            char n = s.charAt(++i);
            switch (n) {
                case 'n': sb.append('\n'); break;
                case 't': sb.append('\t'); break;
                case 'r': sb.append('\r'); break;
                case 'b': sb.append('\b'); break;
                case 'f': sb.append('\f'); break;
                case 'u':
                    if (i + 4 < s.length()) {
                        sb.append((char) Integer.parseInt(s.substring(i + 1, i + 5), 16));
                        i += 4;
                    }
                    break;
                default: sb.append(n);
            }
        }
        return sb.toString();
    }

    private static Map<String, String> parseQuery(String raw) {
        Map<String, String> map = new LinkedHashMap<>();
        if (raw == null || raw.isEmpty()) return map;
        for (String pair : raw.split("&")) {
            int eq = pair.indexOf('=');
            String k = eq < 0 ? pair : pair.substring(0, eq);
            String v = eq < 0 ? "" : pair.substring(eq + 1);
            map.put(URLDecoder.decode(k, StandardCharsets.UTF_8), URLDecoder.decode(v, StandardCharsets.UTF_8));
        }
        return map;
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[8192];
        int n;
        while ((n = in.read(buf)) > 0) out.write(buf, 0, n);
        return out.toByteArray();
    }

    private static void send(HttpExchange ex, int code, String type, byte[] data) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(code, data.length == 0 ? -1 : data.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(data);
        }
    }
}
