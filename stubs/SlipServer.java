// Stand-in for the real slip-reading server that MeowJot uploads to, which can't be had here.
// It reads each slip with Debian's `tesseract` command (packages tesseract-ocr, tesseract-ocr-tha), takes the
// amount, receiver, bank and a category from the text by plain keyword rules, records each slip once, and
// serves a dashboard page. JDK classes only. Run: java stubs/SlipServer.java [port]   (default 8080)
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HexFormat;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class SlipServer {
    record Slip(String receiver, double amount, String category, String bank) {}

    static final List<Slip> slips = new ArrayList<>();
    static final Map<String, Slip> seen = new HashMap<>(); // SHA-256 of an image's bytes or of its text

    static final Pattern AMOUNT = Pattern.compile(
            "(?i)(?:จำนวนเงิน|จำนวน|ยอดเงิน|amount|฿)\\s*:?\\s*([0-9][0-9,]*\\.[0-9]{2})|([0-9][0-9,]*\\.[0-9]{2})\\s*(?:บาท|thb|baht)");
    static final Pattern RECEIVER = Pattern.compile("(?im)^.*?(?:ไปยัง|ผู้รับ|ถึง|\\bto\\b|receiver)\\s*:?\\s*(.*)$");
    static final String[][] BANKS = {
        {"KBank", "kbank|kasikorn|k plus|กสิกร"}, {"SCB", "scb|ไทยพาณิชย์"}, {"Krungthai", "krungthai|ktb|กรุงไทย"},
        {"Bangkok Bank", "bangkok bank|bualuang|กรุงเทพ"}, {"Krungsri", "krungsri|กรุงศรี"}, {"ttb", "ttb|ทีทีบี|ทหารไทย"},
        {"GSB", "gsb|mymo|ออมสิน"}, {"BAAC", "baac|ธ\\.ก\\.ส"}, {"TrueMoney", "truemoney|ทรูมันนี่"}, {"PromptPay", "promptpay|พร้อมเพย์"}};
    static final String[][] CATEGORIES = {
        {"อาหาร", "อาหาร|ร้าน|food|restaurant|cafe|coffee"}, {"เดินทาง", "grab|bolt|taxi|bts|mrt|น้ำมัน|fuel"},
        {"ช้อปปิ้ง", "shopee|lazada|shop"}, {"ค่าบริการ", "ค่าไฟ|ค่าน้ำ|internet|ais|dtac|bill|บิล"}};

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8080;
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/api/slips", SlipServer::upload);
        server.createContext("/", SlipServer::dashboard);
        server.start();
        System.out.println("Slip server stand-in on http://127.0.0.1:" + port);
    }

    static synchronized void upload(HttpExchange ex) throws IOException {
        byte[] image = "POST".equals(ex.getRequestMethod()) ? filePart(ex) : null;
        if (image == null) { answer(ex, 400, "application/json", "{\"detail\":\"POST a multipart field named file\"}"); return; }
        String text;
        try { text = readText(image); } catch (IOException | InterruptedException e) {
            answer(ex, 500, "application/json", "{\"detail\":" + json("tesseract failed: " + e.getMessage()) + "}"); return;
        }
        String byBytes = sha256(image), byText = sha256(text.replaceAll("\\s+", " ").trim());
        Slip slip = seen.containsKey(byBytes) ? seen.get(byBytes) : text.isBlank() ? null : seen.get(byText);
        boolean duplicate = slip != null;
        if (!duplicate) {
            Matcher amount = AMOUNT.matcher(text);
            if (!amount.find()) { answer(ex, 422, "application/json", "{\"detail\":\"no amount in the slip's text\"}"); return; }
            String digits = amount.group(1) != null ? amount.group(1) : amount.group(2);
            Matcher receiver = RECEIVER.matcher(text);
            String name = receiver.find() && !receiver.group(1).isBlank() ? receiver.group(1).trim() : "ไม่ทราบชื่อ";
            slip = new Slip(name, Double.parseDouble(digits.replace(",", "")),
                    firstMatch(CATEGORIES, text, "โอนเงิน"), firstMatch(BANKS, text, "ไม่ทราบธนาคาร"));
            slips.add(slip);
            seen.put(byBytes, slip);
            if (!text.isBlank()) seen.put(byText, slip);
        }
        answer(ex, 200, "application/json", "{\"receiver_name\":" + json(slip.receiver()) + ",\"amount\":" + slip.amount()
                + ",\"category\":" + json(slip.category()) + ",\"bank\":" + json(slip.bank()) + ",\"is_duplicate\":" + duplicate + "}");
    }

    static synchronized void dashboard(HttpExchange ex) throws IOException {
        StringBuilder rows = new StringBuilder();
        double total = 0;
        for (int i = slips.size() - 1; i >= 0; i--) {
            Slip s = slips.get(i);
            total += s.amount();
            rows.append(String.format("<tr><td>%s</td><td>%s</td><td>%s</td><td>฿%,.2f</td></tr>",
                    html(s.receiver()), html(s.bank()), html(s.category()), s.amount()));
        }
        answer(ex, 200, "text/html; charset=utf-8", "<!doctype html><html><head><meta charset=utf-8>"
                + "<meta name=viewport content='width=device-width'><title>สลิป</title></head><body>"
                + "<h1>รายการสลิป</h1><p>รวม " + slips.size() + " รายการ: ฿" + String.format("%,.2f", total) + "</p>"
                + "<table border=1><tr><th>ผู้รับ</th><th>ธนาคาร</th><th>หมวด</th><th>จำนวนเงิน</th></tr>" + rows + "</table>"
                + "<form method=post action='/api/slips' enctype='multipart/form-data'>"
                + "<input type=file name=file accept='image/*'> <button>ส่งสลิป</button></form></body></html>");
    }

    /** The bytes of the multipart field "file", or null. */
    static byte[] filePart(HttpExchange ex) throws IOException {
        String type = ex.getRequestHeaders().getFirst("Content-Type");
        Matcher b = Pattern.compile("boundary=\"?([^\";]+)").matcher(type == null ? "" : type);
        if (!b.find()) return null;
        String body = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.ISO_8859_1);
        for (String part : body.split("--" + Pattern.quote(b.group(1)))) {
            int end = part.indexOf("\r\n\r\n");
            if (end < 0 || !part.substring(0, end).matches("(?is).*content-disposition:[^\r\n]*name=\"file\".*")) continue;
            String data = part.substring(end + 4);
            return data.substring(0, data.endsWith("\r\n") ? data.length() - 2 : data.length()).getBytes(StandardCharsets.ISO_8859_1);
        }
        return null;
    }

    static String readText(byte[] image) throws IOException, InterruptedException {
        Path file = Files.createTempFile("slip", ".img");
        try {
            Files.write(file, image);
            Process p = new ProcessBuilder("tesseract", file.toString(), "stdout", "-l", "tha+eng")
                    .redirectError(ProcessBuilder.Redirect.DISCARD).start();
            String text = new String(p.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
            if (p.waitFor() != 0) throw new IOException("exit " + p.exitValue());
            return text.replace("\u0e4d\u0e32", "\u0e33"); // OCR's nikhahit + sara aa is sara am
        } finally {
            Files.deleteIfExists(file);
        }
    }

    static String firstMatch(String[][] rules, String text, String otherwise) {
        String best = otherwise;
        int at = Integer.MAX_VALUE;
        for (String[] rule : rules) {
            Matcher m = Pattern.compile("(?i)" + rule[1]).matcher(text);
            if (m.find() && m.start() < at) { at = m.start(); best = rule[0]; }
        }
        return best;
    }

    static String sha256(String text) { return sha256(text.getBytes(StandardCharsets.UTF_8)); }

    static String sha256(byte[] data) {
        try { return HexFormat.of().formatHex(MessageDigest.getInstance("SHA-256").digest(data)); }
        catch (Exception e) { throw new IllegalStateException(e); }
    }

    static String json(String s) {
        StringBuilder out = new StringBuilder("\"");
        for (char c : s.toCharArray()) out.append(c == '"' || c == '\\' ? "\\" + c : c < 0x20 ? String.format("\\u%04x", (int) c) : String.valueOf(c));
        return out.append('"').toString();
    }

    static String html(String s) { return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;"); }

    static void answer(HttpExchange ex, int status, String type, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(status, bytes.length);
        ex.getResponseBody().write(bytes);
        ex.close();
    }
}
