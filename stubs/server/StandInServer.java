/*
 * Stand-in for the app's servers (every address of the table src/main/assets/uri): the skin, theme,
 * cell and emoji stores, downloads, the update and notice checks, feedback/log/upload/backup posts,
 * the accounts, the user screens' Api and the cloud text (UserStorage), cloud pinyin, location
 * (sdk.php) and voice. Answers are computed from the request and the data folder; users, their
 * cloud text and posted data live in memory. Listens on 127.0.0.1 only.
 * It recognizes no speech: the text a finished voice input "hears" is the first line of
 * data/voice.txt, whatever audio is posted.
 *
 *     java stubs/server/StandInServer.java [port, 8765] [dataDir, stubs/server/data]
 *
 * Cloud pinyin is also answered over UDP on 127.0.0.1:4040, the port the app sends it to on Wi-Fi.
 */

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.zip.Inflater;
import java.util.zip.ZipFile;

public class StandInServer {
    final File data;
    /** Users of the user screens (UserId -> password), their cloud text, and issued SMS codes. */
    final Map<String, String> passwords = new ConcurrentHashMap<>();
    final Map<String, String> cloudText = new ConcurrentHashMap<>();
    final Map<String, String> codes = new ConcurrentHashMap<>();
    /** Accounts of the account screen (user -> password) and their sessions (bduss -> user). */
    final Map<String, String> accounts = new ConcurrentHashMap<>();
    final Map<String, String> sessions = new ConcurrentHashMap<>();
    /** The words each account keeps by the dictionary sync: user -> {Chinese lines, English lines}. */
    final Map<String, String[]> cikuWords = new ConcurrentHashMap<>();
    /** Everything posted (feedback, logs, uploads, backups, voice), by path; uploads are served back. */
    final List<String[]> posted = new ArrayList<>();
    final List<byte[]> uploads = new ArrayList<>();
    final Random random = new Random();

    StandInServer(File data) {
        this.data = data;
    }

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8765;
        File data = new File(args.length > 1 ? args[1] : "stubs/server/data");
        StandInServer s = new StandInServer(data);
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", s::handle);
        server.setExecutor(Executors.newCachedThreadPool());
        server.start();
        s.serveCloudPinyinUdp(4040);
        System.out.println("stand-in server on http://127.0.0.1:" + server.getAddress().getPort() + "/ with " + data);
    }

    void handle(HttpExchange ex) throws IOException {
        try {
            String path = ex.getRequestURI().getPath();
            Map<String, String> q = form(ex.getRequestURI().getRawQuery());
            byte[] body = ex.getRequestBody().readAllBytes();
            String base = "http://" + ex.getRequestHeaders().getFirst("Host") + "/";
            Object answer = answer(ex, path, q, body, base);
            if (answer == null) {
                reply(ex, 404, "text/plain", new byte[0]);
            } else if (answer instanceof byte[]) {
                reply(ex, 200, path.matches(".*\\.(html|php)") ? "text/html; charset=utf-8"
                        : path.endsWith(".png") ? "image/png" : "application/octet-stream", (byte[]) answer);
            } else {
                reply(ex, 200, answer.toString().startsWith("<") ? "text/html; charset=utf-8"
                        : "application/json; charset=utf-8", answer.toString().getBytes(StandardCharsets.UTF_8));
            }
        } catch (Exception e) {
            e.printStackTrace();
            reply(ex, 500, "text/plain", String.valueOf(e).getBytes(StandardCharsets.UTF_8));
        } finally {
            ex.close();
        }
    }

    Object answer(HttpExchange ex, String path, Map<String, String> q, byte[] body, String base) throws Exception {
        String text = new String(body, StandardCharsets.UTF_8);
        switch (path) {
        case "/update/check": {       // VersionCheckRequest 5: the app's version_code against the held package
            File apk = newest("update", "ime-", ".apk");
            int client = toInt(form(text).get("version_code"));
            if (apk == null || version(apk) <= client) return json("update", "N");
            String[] p = apk.getName().replace(".apk", "").split("-", 3);
            File notes = new File(apk.getPath().replace(".apk", ".txt"));
            return json("update", "Y", "vercode", p[1], "version", p.length > 2 ? p[2] : p[1],
                    "dlink", base + "update/" + apk.getName(), "token", md5(apk), "size", apk.length(),
                    "summary", notes.exists() ? read(notes).trim() : "", "wdu_update", "N", "wduver", "0", "vtype", "1");
        }
        case "/update/launch":        // VersionCheckRequest 67 / 76: the gram and word packages
        case "/update/wdu":
        case "/update/gram": {
            File pkg = newest("update", path.equals("/update/wdu") ? "wdu-" : "gram-", ".bin");
            if (pkg == null || version(pkg) <= toInt(q.get("ver"))) return json("status", 0);
            return json("status", 1, "dlink", base + "update/" + pkg.getName(), "token", md5(pkg),
                    "filesize", pkg.length(), "name", pkg.getName());
        }
        case "/cell/version": {       // VersionCheckRequest 7 / 31: is a newer cell held for wid?
            File cell = cellFile(toInt(q.get("wid")));
            return cell != null && version(cell) > toInt(q.get("ver")) ? json("status", 1) : json("status", 0, "msg", "");
        }
        case "/cell/download": {
            File cell = cellFile(toInt(q.get("wid")));
            return cell == null ? null : Files.readAllBytes(cell.toPath());
        }
        case "/cell/store": {         // StoreCellView: one page of 20 cells, as "<id>-<ver>-<name>.cel"
            File[] cells = list("cell", ".cel");
            int page = Math.max(1, toInt(q.get("page")));
            StringBuilder items = new StringBuilder();
            for (int i = (page - 1) * 20; i < Math.min(cells.length, page * 20); i++) {
                String[] p = cells[i].getName().replace(".cel", "").split("-", 3);
                items.append(items.length() > 0 ? "," : "").append(json("id", toInt(p[0]), "name", p.length > 2 ? p[2] : p[0],
                        "dlink", "cell/" + cells[i].getName()));
            }
            return "{\"pageinfo\":" + json("total", Math.max(1, (cells.length + 19) / 20), "current", page)
                    + ",\"cellinfo\":{\"domain\":" + quote(base) + ",\"celllist\":[" + items + "]}}";
        }
        case "/skin/store": {         // StoreSkinView: the .bds skins with their names and previews
            StringBuilder items = new StringBuilder();
            for (File f : list("skin", ".bds")) {
                String id = f.getName().replace(".bds", "");
                items.append(items.length() > 0 ? "," : "").append(json("name", packName(f), "file", id,
                        "size", String.format("%.1fK", f.length() / 1000f).replace(',', '.'), "datasize", f.length(),
                        "desc", "skin/" + f.getName(), "detail", id + ".png", "ver", 1, "ratio", 1, "preview", id + ".png"));
            }
            return "{\"data\":{\"prefix\":" + quote(base) + ",\"path\":\"skin/\",\"skins\":[" + items + "]}}";
        }
        case "/theme/store": {        // StoreThemeView: the .bdt themes of data/theme, paged by 12
            File[] themes = list("theme", ".bdt");
            int page = Math.max(1, toInt(q.get("page")));
            StringBuilder items = new StringBuilder();
            for (int i = (page - 1) * 12; i < Math.min(themes.length, page * 12); i++) {
                String id = themes[i].getName().replace(".bdt", "");
                items.append(items.length() > 0 ? "," : "").append(json("name", packName(themes[i]), "detail", id + ".png",
                        "datasize", themes[i].length(), "desc", "theme/download?token=" + id,
                        "size", String.format("%.1fK", themes[i].length() / 1000f).replace(',', '.'), "file", id));
            }
            return "{\"data\":{\"prefix\":" + quote(base) + ",\"path\":\"theme/\",\"list\":[" + items + "]},\"paging\":"
                    + json("page", page, "total", Math.max(1, (themes.length + 11) / 12)) + ",\"types\":{}}";
        }
        case "/emoji/store": {        // EmojiStoreLayout: the emoji packs "<id>-<ver>-<name>.zip", paged by size
            File[] packs = list("emoji", ".zip");
            int page = Math.max(1, toInt(q.get("page"))), size = Math.max(1, toInt(q.getOrDefault("size", "12")));
            StringBuilder items = new StringBuilder();
            for (int i = (page - 1) * size; i < Math.min(packs.length, page * size); i++) {
                String[] p = packs[i].getName().replace(".zip", "").split("-", 3);
                int count;
                try (ZipFile zip = new ZipFile(packs[i])) {
                    count = zip.size();
                }
                String icon = packs[i].getName().replace(".zip", ".png");
                items.append(items.length() > 0 ? "," : "").append(json("id", toInt(p[0]), "name", p.length > 2 ? p[2] : p[0],
                        "path", packs[i].getName(), "size", packs[i].length(), "count", count, "etag", icon,
                        "ver", p.length > 1 ? toInt(p[1]) : 0).replaceAll("}$", ",\"thumbs\":[" + quote(icon) + "]}"));
            }
            return "{\"paging\":" + json("page", page, "total", Math.max(1, (packs.length + size - 1) / size))
                    + ",\"files\":{\"prefix\":" + quote(base + "emoji/") + ",\"cache\":\"\",\"list\":[" + items + "]}}";
        }
        case "/theme/download":
            return file("theme", q.get("token") + ".bdt");
        case "/noti/check": {         // NotiManager: the notices of data/noti/*.json stamped after the client's lasttime
            Object last = ((Map<?, ?>) new Json(form(text).getOrDefault("noti", "")).value()).get("lasttime");
            StringBuilder items = new StringBuilder();
            for (File f : list("noti", ".json")) {
                Object stamp = ((Map<?, ?>) new Json(read(f)).value()).get("stamp");
                if (!(stamp instanceof Number) || !(last instanceof Number)
                        || ((Number) stamp).longValue() > ((Number) last).longValue())
                    items.append(items.length() > 0 ? "," : "").append(read(f).trim());
            }
            return "{\"list\":[" + items + "],\"time\":" + System.currentTimeMillis() + "}";
        }
        case "/active/time":
            return json("actime", System.currentTimeMillis() / 1000);
        case "/cloud/pinyin":         // CloudPinyinTask: the word list's word for the typed pinyin
            return cloudPinyin(q.get("input"));
        case "/text/query":           // GeoLocateView: q is its sealed text, a place search or a point's map
            return textQuery(open(q.getOrDefault("q", "").replace(' ', '+')), base);
        case "/account/login": {      // AuthRequest 41: sends an SMS code to the phone (printed here)
            String phone = form(text).get("phonenum");
            String code = String.valueOf(100000 + random.nextInt(900000));
            codes.put(phone, code);
            System.out.println("SMS code for " + phone + ": " + code);
            return json("status", 0);
        }
        case "/account/verify": {     // AuthRequest 42: the SMS code registers the phone with its password
            Map<String, String> f = form(text);
            if (!f.getOrDefault("smscode", "").equals(codes.get(f.get("phonenum"))))
                return json("status", 1, "errcode", 2, "msg", "验证码错误");
            accounts.put(f.get("phonenum"), String.valueOf(open(f.get("passwd"))));
            return json("status", 0);
        }
        case "/account/register": {   // AuthRequest 44: the sealed fields {"phonenum","password"} register the user
            Object fields = new Json(String.valueOf(open(form(text).get("fields")))).value();
            Object user = fields instanceof Map ? ((Map<?, ?>) fields).get("phonenum") : null;
            if (user == null || ((Map<?, ?>) fields).get("password") == null)
                return json("status", 1, "errcode", 1, "msg", "注册信息无效");
            if (registered(user.toString()) != null) return json("status", 1, "errcode", 3, "msg", "用户已存在");
            accounts.put(user.toString(), ((Map<?, ?>) fields).get("password").toString());
            return json("status", 0, "msg", "");
        }
        case "/ciku/sync":            // CloudDictRequest 22: the account's words, with those sent, come back
            return cikuSync(body);
        case "/stat/log":
        case "/data/post": {          // FeedbackDialog
            synchronized (posted) {
                posted.add(new String[] {path, text});
            }
            return json("status", 0, "msg", "");
        }
        case "/share": {              // ShareImageTask: the text that goes with the shared picture
            synchronized (posted) {
                posted.add(new String[] {path, ex.getRequestURI().getRawQuery()});
            }
            boolean theme = "theme".equals(q.get("type"));
            String token = q.getOrDefault("token", "");
            // with no token (the default skin) the link is the app's page
            String link = token.isEmpty() ? "app/recommend" : (theme ? "theme/download?token=" : "skin/") + token + (theme ? "" : ".bds");
            return json("status", 0, "msg", q.getOrDefault("name", "") + " " + base + link);
        }
        case "/freshword/list": {     // FreshWordLayout: the held fresh-word page if newer than ver
            File page = newest("freshword", "fresh-", ".html");
            if (page == null || version(page) <= toInt(q.get("ver"))) return json("status", 0, "msg", "已是最新");
            return "{\"status\":1,\"version\":" + version(page) + ",\"time\":" + page.lastModified()
                    + ",\"msg\":\"\",\"content\":" + quote(read(page)) + ",\"files\":[]}";
        }
        case "/":                     // FreshWordContentTask: the fresh-word cell (uri entry 4)
            return file("freshword", "fresh.cel");
        case "/account/auth": {       // AuthRequest 11: user and password (sealed) as registered; 12: a live session
            Map<String, String> f = form(text);
            String user = sessions.get(f.getOrDefault("bduss", ""));
            if (user == null) {
                user = f.getOrDefault("user", "");
                String pass = registered(user);
                if (pass == null || !pass.equals(open(f.get("pass"))))
                    return json("status", 1, "errcode", 4, "msg", "用户名或密码错误");
            }
            String bduss = Long.toHexString(random.nextLong());
            sessions.put(bduss, user);
            return json("status", 0, "baiduuid", Integer.toString(user.hashCode() & 0x7fffffff), "bduss", bduss,
                    "ptoken", md5(bduss.getBytes()), "stoken", md5(user.getBytes()));
        }
        case "/account/info": {       // AuthRequest 71
            String user = sessions.get(form(text).getOrDefault("bduss", ""));
            if (user == null) return json("status", 1, "errcode", 1, "msg", "未登录");
            return json("status", 0, "baiduuid", Integer.toString(user.hashCode() & 0x7fffffff), "uname", user,
                    "mobile", user, "email", "");
        }
        case "/account/logout":       // AuthRequest 43
            return sessions.remove(form(text).getOrDefault("bduss", "")) != null ? json("status", 0)
                    : json("status", 1, "errcode", 1, "msg", "未登录");
        case "/media/upload": {       // MediaUpload: the uploaded file (the multipart's part) kept and served back under /m/<n>
            synchronized (uploads) {
                uploads.add(uploadedFile(ex, body));
                int n = uploads.size() - 1;
                return json("status", 0, "url", base + "m/" + n, "code", Integer.toString(n, 36), "width", "0");
            }
        }
        case "/voice/input": {        // DataPoster: a packet is taken, the last (idx <= 0) gets what data/voice.txt "hears"
            int n;
            synchronized (posted) {
                posted.add(new String[] {path, text});
                n = posted.size();
            }
            Map<?, ?> packet = (Map<?, ?>) new Json(voicePacket(ex, body)).value();
            String sn = String.valueOf(packet.get("glb"));
            int idx = toInt(String.valueOf(packet.get("idx")));
            if (idx > 0) return "{\"result\":" + json("sn", sn, "idx", idx, "err_no", 0) + "}";
            String heard = read(new File(data, "voice.txt")).trim().split("\n")[0].trim();
            return "{\"sn\":" + quote(sn) + ",\"idxs\":[{\"result\":" + json("corpus_no", n, "idx", Math.max(1, -idx),
                    "err_no", 0, "res_type", 3) + ",\"content\":{\"item\":[" + (heard.isEmpty() ? "" : quote(heard)) + "]}}]}";
        }
        case "/sdk.php":              // LocationClient: the point of the phone's cell from data/cells.txt
            return locate(form(text).get("bloc"));
        case "/Api":                  // ApiRequestTask: the user screens
            return userApi(text);
        case "/UserStorage/Api/SetCloudTxtTransmit":
        case "/UserStorage/Api/GetCloudTxtTransmit": {   // NetworkHelper: cloud copy and paste
            String uid = ex.getRequestHeaders().getFirst("Baoyi-UID");
            if (uid == null || uid.isEmpty()) return "{\"code\":401,\"message\":\"未登录\",\"data\":null}";
            if (path.endsWith("SetCloudTxtTransmit")) {
                cloudText.put(uid, String.valueOf(((Map<?, ?>) new Json(text).value()).get("Content")));
                return "{\"code\":200,\"message\":\"\",\"data\":null}";
            }
            return "{\"code\":200,\"message\":\"\",\"data\":" + quote(cloudText.getOrDefault(uid, "")) + "}";
        }
        default:
            if (path.startsWith("/m/")) {
                synchronized (uploads) {
                    int n = toInt(path.substring(3));
                    return n >= 0 && n < uploads.size() ? uploads.get(n) : null;
                }
            }
            byte[] held = file(path.substring(1));      // stores' files, packages, pictures, pages
            byte[] page = file(path.substring(1) + ".html");
            return held != null || page == null ? held : new String(page, StandardCharsets.UTF_8);
        }
    }

    /**
     * The JSON part of a voice packet: the first part of the multipart body (boundary from the
     * Content-Type), zlib data whose two-byte header the client replaced by "u{".
     */
    static String voicePacket(HttpExchange ex, byte[] body) throws Exception {
        String type = String.valueOf(ex.getRequestHeaders().getFirst("Content-Type"));
        String delim = "\r\n--" + type.substring(type.indexOf("boundary=") + 9) + "\r\n";
        String all = new String(body, StandardCharsets.ISO_8859_1);
        int start = all.indexOf(delim) + delim.length();
        byte[] part = Arrays.copyOfRange(body, start, all.indexOf(delim, start));
        part[0] = 0x78;
        part[1] = (byte) 0x9c;
        Inflater inflater = new Inflater();
        inflater.setInput(part);
        ByteArrayOutputStream json = new ByteArrayOutputStream();
        byte[] chunk = new byte[512];
        while (!inflater.finished() && !inflater.needsInput()) json.write(chunk, 0, inflater.inflate(chunk));
        inflater.end();
        return json.toString(StandardCharsets.UTF_8);
    }

    /** The uploaded file: the content of the multipart body's part (boundary from the Content-Type). */
    static byte[] uploadedFile(HttpExchange ex, byte[] body) {
        String type = String.valueOf(ex.getRequestHeaders().getFirst("Content-Type"));
        String all = new String(body, StandardCharsets.ISO_8859_1);
        int start = all.indexOf("\r\n\r\n") + 4;
        return Arrays.copyOfRange(body, start, all.indexOf("\r\n--" + type.substring(type.indexOf("boundary=") + 9), start));
    }

    /** ApiRequestTask's {"Mode", "Param"}: answered {"State", "Data", "Msg"}. */
    String userApi(String text) {
        Map<?, ?> request = (Map<?, ?>) new Json(text).value();
        String mode = String.valueOf(request.get("Mode"));
        Map<?, ?> p = (Map<?, ?>) new Json(String.valueOf(request.get("Param"))).value();
        String user = (String) p.get("UserId");
        String known = user == null ? null : passwords.get(user);
        switch (mode) {
        case "VerificationCode": {
            String code = String.valueOf(100000 + random.nextInt(900000));
            codes.put(String.valueOf(p.get("Phone")), code);
            return api(true, "", "验证码：" + code);
        }
        case "Register":
            if (known != null) return api(false, "", "该手机号已注册");
            if (!String.valueOf(p.get("Code")).equals(codes.get(user))) return api(false, "", "验证码错误");
            passwords.put(user, String.valueOf(p.get("Passwd")));
            return api(true, "", "注册成功");
        case "Check":
            if (known == null) return api(false, "", "账号不存在");
            return known.equals(p.get("Passwd")) ? api(true, "", "登录成功") : api(false, "", "密码错误");
        case "ResetPasswd":
            if (known == null || !String.valueOf(p.get("Code")).equals(codes.get(user))) return api(false, "", "验证码错误");
            passwords.put(user, String.valueOf(p.get("NewPasswd")));
            return api(true, "", "密码已重置");
        case "AlterPasswd":
            if (known == null || !known.equals(p.get("OldPasswd"))) return api(false, "", "原密码错误");
            passwords.put(user, String.valueOf(p.get("NewPasswd")));
            return api(true, "", "密码已修改");
        case "ReplacePhone":
            if (known == null || !known.equals(p.get("Passwd"))) return api(false, "", "密码错误");
            if (!String.valueOf(p.get("Code")).equals(codes.get(String.valueOf(p.get("NewPhone"))))) return api(false, "", "验证码错误");
            passwords.remove(user);
            passwords.put(String.valueOf(p.get("NewPhone")), known);
            return api(true, "", "手机号已更换");
        case "GetUserInfo":
        case "AlterUserInfo":
            if (known == null || !known.equals(p.get("Passwd"))) return api(false, "", "请重新登录");
            return api(true, json("UserId", user, "Phone", user, "NickName", p.get("NickName") == null ? user : p.get("NickName"),
                    "Sex", p.get("Sex") == null ? "" : p.get("Sex")), mode.equals("GetUserInfo") ? "" : "修改成功");
        default:
            return api(false, "", "未知的请求：" + mode);
        }
    }

    /** The key the app's cipher library (its stand-in stubs/native/chiperencoder.c) seals with: AES-128-ECB, PKCS#7. */
    static final javax.crypto.spec.SecretKeySpec KEY =
            new javax.crypto.spec.SecretKeySpec("StandInCipherKey".getBytes(StandardCharsets.US_ASCII), "AES");

    static byte[] aes(int mode, byte[] data) throws Exception {
        javax.crypto.Cipher cipher = javax.crypto.Cipher.getInstance("AES/ECB/PKCS5Padding");
        cipher.init(mode, KEY);
        return cipher.doFinal(data);
    }

    /** The clear text of what the app sealed with AESB64Encrypt, or null. */
    static String open(String sealed) {
        try {
            return new String(aes(javax.crypto.Cipher.DECRYPT_MODE, Base64.getDecoder().decode(sealed.trim())), StandardCharsets.UTF_8);
        } catch (Exception e) {
            return null;
        }
    }

    /** The password of a user registered here or listed in data/accounts.txt ("user password" lines). */
    String registered(String user) throws IOException {
        if (accounts.containsKey(user)) return accounts.get(user);
        for (String line : read(new File(data, "accounts.txt")).split("\n")) {
            String[] a = line.trim().split("\\s+");
            if (a.length == 2 && a[0].equals(user)) return a[1];
        }
        return null;
    }

    /**
     * The location page's text: "query=" finds the places of data/places.txt ("name|address|lng|lat|keywords")
     * whose name or keywords hold it, nearest first from "location=lng,lat"; without it, the map of the
     * point, labelled with its "addr" or the place at it.
     */
    String textQuery(String text, String base) throws IOException {
        if (text == null) return null;
        Map<String, String> f = form(text);
        String[] at = f.getOrDefault("location", "").split(",");
        double lng = at.length == 2 ? Double.parseDouble(at[0]) : 0, lat = at.length == 2 ? Double.parseDouble(at[1]) : 0;
        List<String[]> found = new ArrayList<>();
        for (String line : read(new File(data, "places.txt")).split("\n")) {
            String[] p = line.trim().split("\\|");
            if (p.length < 4) continue;
            String words = (p[0] + " " + (p.length > 4 ? p[4] : "")).toLowerCase();
            double d = distance(lng, lat, Double.parseDouble(p[2]), Double.parseDouble(p[3]));
            if (f.containsKey("query") ? !f.get("query").trim().isEmpty() && words.contains(f.get("query").trim().toLowerCase()) : d < 50)
                found.add(new String[] {p[0], p[1], p[2], p[3], String.valueOf(d), String.valueOf(found.size())});
        }
        found.sort((a, b) -> Double.compare(Double.parseDouble(a[4]), Double.parseDouble(b[4])));
        if (!f.containsKey("query")) {
            String label = f.getOrDefault("addr", found.isEmpty() ? "" : found.get(0)[0] + "\n" + found.get(0)[1]);
            return json("url", base + "map.png?", "paras", "center=" + lng + "," + lat + "&zoom=" + f.getOrDefault("zoom", ""),
                    "label", java.net.URLEncoder.encode(label, StandardCharsets.UTF_8));
        }
        StringBuilder items = new StringBuilder();
        for (String[] p : found) {
            double d = Double.parseDouble(p[4]);
            items.append(items.length() > 0 ? "," : "").append(json("name", java.net.URLEncoder.encode(p[0], StandardCharsets.UTF_8),
                    "address", p[1], "uid", p[0].hashCode() & 0x7fffffff, "distance_readable",
                    d < 1000 ? Math.round(d) + "米" : String.format("%.1f公里", d / 1000).replace(',', '.'))
                    .replaceAll("}$", ",\"location\":" + json("lng", p[2], "lat", p[3]) + "}"));
        }
        return "{\"results\":[" + items + "]}";
    }

    /** Metres between two points (longitude, latitude in degrees). */
    static double distance(double lng1, double lat1, double lng2, double lat2) {
        double x = Math.toRadians(lng2 - lng1) * Math.cos(Math.toRadians(lat1 + lat2) / 2), y = Math.toRadians(lat2 - lat1);
        return Math.sqrt(x * x + y * y) * 6371000;
    }

    /**
     * The dictionary sync (CloudDictRequest 22): the "ukey" part is the session, the "words" part the
     * hex MD5 of a body of a 4-byte little-endian JSON length, the JSON {data_len:{cn,en}} and the two
     * sealed blocks (4-byte size, zlib text). The account's words and the sent ones are kept and all of
     * them answered in the same form, which SynNetWorkCiKuPref reads.
     */
    Object cikuSync(byte[] body) throws Exception {
        String user = sessions.get(new String(part(body, "ukey"), StandardCharsets.UTF_8).trim());
        byte[] words = part(body, "words");
        if (user == null) return json("status", 1, "errcode", 1, "msg", "未登录");
        byte[] payload = Arrays.copyOfRange(words, Math.min(32, words.length), words.length);
        if (words.length < 36 || !md5(payload).equalsIgnoreCase(new String(words, 0, 32, StandardCharsets.US_ASCII)))
            return json("status", 1, "errcode", 2, "msg", "数据校验失败");
        int len = (payload[0] & 0xFF) | (payload[1] & 0xFF) << 8 | (payload[2] & 0xFF) << 16 | (payload[3] & 0xFF) << 24;
        Map<?, ?> sizes = (Map<?, ?>) ((Map<?, ?>) new Json(new String(payload, 4, len, StandardCharsets.UTF_8)).value()).get("data_len");
        int cn = sizes == null ? 0 : ((Number) sizes.get("cn")).intValue(), en = sizes == null ? 0 : ((Number) sizes.get("en")).intValue();
        String[] held = cikuWords.computeIfAbsent(user, u -> new String[] {"", ""});
        int sent = 0;
        synchronized (held) {
            for (int i = 0, at = 4 + len; i < 2; at += i == 0 ? cn : en, i++) {
                int size = i == 0 ? cn : en;
                if (size <= 0) continue;
                byte[] block = aes(javax.crypto.Cipher.DECRYPT_MODE, Arrays.copyOfRange(payload, at, at + size));
                byte[] clear = new byte[(block[0] & 0xFF) | (block[1] & 0xFF) << 8 | (block[2] & 0xFF) << 16 | (block[3] & 0xFF) << 24];
                Inflater inflater = new Inflater();
                inflater.setInput(block, 4, block.length - 4);
                inflater.inflate(clear);
                inflater.end();
                for (String line : new String(clear, StandardCharsets.UTF_8).replace("\uFEFF", "").split("\n")) {
                    String word = line.split("\t")[0].trim();
                    if (word.isEmpty()) continue;
                    sent++;
                    if (!("\n" + held[i]).contains("\n" + word + "\t")) held[i] += line.trim() + "\n";
                }
            }
            byte[][] blocks = new byte[2][];
            for (int i = 0; i < 2; i++) {
                byte[] clear = held[i].getBytes(StandardCharsets.UTF_8);
                java.util.zip.Deflater deflater = new java.util.zip.Deflater();
                deflater.setInput(clear);
                deflater.finish();
                ByteArrayOutputStream out = new ByteArrayOutputStream();
                out.write(new byte[] {(byte) clear.length, (byte) (clear.length >> 8), (byte) (clear.length >> 16), (byte) (clear.length >> 24)});
                byte[] chunk = new byte[1024];
                while (!deflater.finished()) out.write(chunk, 0, deflater.deflate(chunk));
                deflater.end();
                blocks[i] = clear.length == 0 ? new byte[0] : aes(javax.crypto.Cipher.ENCRYPT_MODE, out.toByteArray());
            }
            int count = (held[0] + held[1]).split("\n").length - ((held[0] + held[1]).isEmpty() ? 1 : 0);
            byte[] head = ("{\"status\":0,\"version\":" + System.currentTimeMillis() / 1000 + ",\"checkout_num\":" + count
                    + ",\"checkin_num\":" + sent + ",\"data_len\":" + json("cn", blocks[0].length, "en", blocks[1].length)
                    + ",\"checkout_example\":" + quote(held[0].isEmpty() ? "" : held[0].split("\t")[0]) + "}").getBytes(StandardCharsets.UTF_8);
            ByteArrayOutputStream answer = new ByteArrayOutputStream();
            answer.write(new byte[] {(byte) head.length, (byte) (head.length >> 8), (byte) (head.length >> 16), (byte) (head.length >> 24)});
            answer.write(head);
            answer.write(blocks[0]);
            answer.write(blocks[1]);
            byte[] all = answer.toByteArray();
            ByteArrayOutputStream signed = new ByteArrayOutputStream();
            signed.write(md5(all).getBytes(StandardCharsets.US_ASCII));
            signed.write(all);
            return signed.toByteArray();
        }
    }

    /** The bytes of the multipart part called name (CloudDictRequest's boundary), or none. */
    static byte[] part(byte[] body, String name) {
        String all = new String(body, StandardCharsets.ISO_8859_1);
        int head = all.indexOf("name=\"" + name + "\"");
        if (head < 0) return new byte[0];
        int start = all.indexOf("\r\n\r\n", head) + 4, end = all.indexOf("\r\n--6261696475696D65", start);
        return Arrays.copyOfRange(body, start, end < 0 ? body.length : end);
    }

    static String api(boolean state, String data, String msg) {
        return json("State", state, "Data", data, "Msg", msg);
    }

    /** The cloud pinyin answer, shaped as CloudPinyinTask reads it: the word for the input. */
    String cloudPinyin(String input) throws IOException {
        if (input == null) return null;
        String key = input.replace("|", "").replace(",", "").replace("'", "");
        int segments = input.indexOf('|') > 0 || input.indexOf(',') > 0 ? input.split(",").length : input.length();
        for (String line : read(new File(data, "words.txt")).split("\n")) {
            String[] w = line.trim().split("\\s+");
            if (w.length == 2 && w[0].equals(key)) {
                StringBuilder esc = new StringBuilder();
                for (char c : w[1].toCharArray()) esc.append(String.format("\\u%04x", (int) c));
                return "{\"status\":\"T\",\"errno\":\"0\",\"errmsg\":\"\",\"result\":[[\"" + esc + "\"," + segments + "]]}";
            }
        }
        return "{\"status\":\"F\",\"errno\":\"1\",\"errmsg\":\"\",\"result\":[]}";
    }

    /**
     * Cloud pinyin over UDP, as CloudPinyinTask sends it on Wi-Fi to uri entry 12's host, port 4040
     * (the port is the app's own): a packet is 12 header bytes (kind, seed, checksum of the masked
     * bytes, length at 10-11), then the text XORed with 0xAD; the query's fields are split by tabs.
     * The answer is the HTTP one from words.txt, with the word in UTF-8. If the port is taken, the
     * server goes on without it.
     */
    void serveCloudPinyinUdp(int port) {
        java.net.DatagramSocket socket;
        try {
            socket = new java.net.DatagramSocket(new InetSocketAddress("127.0.0.1", port));
        } catch (IOException e) {
            System.out.println("cloud pinyin UDP port " + port + " not served: " + e.getMessage());
            return;
        }
        Thread t = new Thread(() -> {
            byte[] buf = new byte[1024];
            while (true) {
                try {
                    java.net.DatagramPacket in = new java.net.DatagramPacket(buf, buf.length);
                    socket.receive(in);
                    int n = Math.min(((buf[10] & 0xff) << 8) | (buf[11] & 0xff), in.getLength() - 12);
                    byte[] query = Arrays.copyOfRange(buf, 12, 12 + n);
                    for (int i = 0; i < n; i++) query[i] ^= (byte) 0xad;
                    String input = null;
                    for (String field : new String(query, StandardCharsets.UTF_8).split("\t"))
                        if (field.startsWith("input=")) input = field.substring(6);
                    String answer = java.util.regex.Pattern.compile("\\\\u([0-9a-f]{4})").matcher(cloudPinyin(input))
                            .replaceAll(m -> String.valueOf((char) Integer.parseInt(m.group(1), 16)));
                    byte[] text = answer.getBytes(StandardCharsets.UTF_8);
                    byte[] out = Arrays.copyOf(buf, 12 + text.length);
                    out[10] = (byte) (text.length >> 8);
                    out[11] = (byte) text.length;
                    Arrays.fill(out, 6, 10, (byte) 0);
                    for (int i = 0; i < text.length; i++) {
                        out[12 + i] = (byte) (text[i] ^ 0xad);
                        out[6 + i % 4] ^= out[12 + i];
                    }
                    socket.send(new java.net.DatagramPacket(out, out.length, in.getSocketAddress()));
                } catch (Exception e) {
                    System.out.println("cloud pinyin UDP: " + e);
                }
            }
        });
        t.setDaemon(true);
        t.start();
    }

    /** The location answer for the cell in bloc ("&cl=mcc|mnc|lac|cid..." in Base64, then "|tp=n"). */
    String locate(String bloc) throws IOException {
        String query = bloc == null ? "" : bloc.replaceAll("\\|tp=\\d+$", "");
        String decoded = new String(Base64.getMimeDecoder().decode(query), StandardCharsets.UTF_8);
        String cell = decoded.replaceAll("(?s).*&cl=([^&]*).*|.*", "$1");
        for (String line : read(new File(data, "cells.txt")).split("\n")) {
            String[] c = line.trim().split("\\s+");
            if (c.length == 3 && !cell.isEmpty() && cell.startsWith(c[0]))
                return "{\"content\":{\"point\":" + json("x", c[1], "y", c[2]) + "},\"result\":{\"error\":\"161\"}}";
        }
        return "{\"result\":{\"error\":\"167\"}}";
    }

    File[] list(String dir, String suffix) {
        File[] files = new File(data, dir).listFiles((d, n) -> n.endsWith(suffix));
        if (files == null) return new File[0];
        Arrays.sort(files);
        return files;
    }

    /** The held file of data/dir whose name starts with prefix and has the highest "-<version>". */
    File newest(String dir, String prefix, String suffix) {
        File best = null;
        for (File f : list(dir, suffix))
            if (f.getName().startsWith(prefix) && (best == null || version(f) > version(best))) best = f;
        return best;
    }

    File cellFile(int id) {
        for (File f : list("cell", ".cel")) if (f.getName().startsWith(id + "-")) return f;
        return null;
    }

    /** The number after the first '-' of a file name: "ime-99-9.9.apk" and "7-3-travel.cel" give 99 and 3. */
    static int version(File f) {
        String[] p = f.getName().split("-");
        return p.length > 1 ? toInt(p[1].replaceAll("\\..*", "")) : 0;
    }

    /** A skin or theme package's name: the "Name=" line of its "name" entry, or its file name. */
    static String packName(File pack) {
        try (ZipFile zip = new ZipFile(pack)) {
            if (zip.getEntry("name") != null)
                for (String line : new String(zip.getInputStream(zip.getEntry("name")).readAllBytes(), StandardCharsets.UTF_8).split("\n"))
                    if (line.startsWith("Name=")) return line.substring(5).trim();
        } catch (IOException e) {
            // not a package: its file name stands
        }
        return pack.getName().replaceAll("\\.[^.]*$", "");
    }

    /** A file of the data folder (no way out of it), or null. */
    byte[] file(String... parts) throws IOException {
        File f = new File(data, String.join("/", parts));
        if (!f.getCanonicalPath().startsWith(data.getCanonicalPath() + File.separator) || !f.isFile()) return null;
        return Files.readAllBytes(f.toPath());
    }

    static String read(File f) throws IOException {
        return f.isFile() ? new String(Files.readAllBytes(f.toPath()), StandardCharsets.UTF_8) : "";
    }

    static String md5(File f) throws Exception {
        return md5(Files.readAllBytes(f.toPath()));
    }

    static String md5(byte[] b) throws Exception {
        StringBuilder s = new StringBuilder();
        for (byte x : MessageDigest.getInstance("MD5").digest(b)) s.append(String.format("%02x", x));
        return s.toString();
    }

    static int toInt(String s) {
        try {
            return Integer.parseInt(s.trim());
        } catch (Exception e) {
            return 0;
        }
    }

    static Map<String, String> form(String s) {
        Map<String, String> m = new LinkedHashMap<>();
        if (s != null)
            for (String pair : s.split("&")) {
                int eq = pair.indexOf('=');
                if (eq > 0) m.put(URLDecoder.decode(pair.substring(0, eq), StandardCharsets.UTF_8),
                        URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
            }
        return m;
    }

    static void reply(HttpExchange ex, int status, String type, byte[] body) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        if (body.length > 0)
            try (OutputStream out = ex.getResponseBody()) {
                out.write(body);
            }
    }

    /** A JSON object of name, value pairs (strings quoted, numbers and booleans as they are). */
    static String json(Object... kv) {
        StringBuilder s = new StringBuilder("{");
        for (int i = 0; i + 1 < kv.length; i += 2) {
            Object v = kv[i + 1];
            s.append(i > 0 ? "," : "").append(quote(kv[i].toString())).append(':')
                    .append(v instanceof Number || v instanceof Boolean ? v.toString() : quote(String.valueOf(v)));
        }
        return s.append('}').toString();
    }

    static String quote(String v) {
        StringBuilder s = new StringBuilder("\"");
        for (char c : v.toCharArray()) {
            if (c == '"' || c == '\\') s.append('\\').append(c);
            else if (c < 0x20) s.append(String.format("\\u%04x", (int) c));
            else s.append(c);
        }
        return s.append('"').toString();
    }

    /** A small JSON reader for the request bodies: objects, arrays, strings, numbers, literals. */
    static final class Json {
        final String s;
        int i;

        Json(String s) {
            this.s = s;
        }

        Object value() {
            while (i < s.length() && Character.isWhitespace(s.charAt(i))) i++;
            if (i >= s.length()) return new LinkedHashMap<String, Object>();
            char c = s.charAt(i);
            if (c == '{') {
                Map<String, Object> m = new LinkedHashMap<>();
                for (i++; skip() != '}'; ) {
                    String k = (String) value();
                    skip();
                    i++;                                        // ':'
                    m.put(k, value());
                    if (skip() == ',') i++;
                }
                i++;
                return m;
            }
            if (c == '[') {
                List<Object> l = new ArrayList<>();
                for (i++; skip() != ']'; ) {
                    l.add(value());
                    if (skip() == ',') i++;
                }
                i++;
                return l;
            }
            if (c == '"') {
                StringBuilder b = new StringBuilder();
                for (i++; s.charAt(i) != '"'; i++) {
                    char x = s.charAt(i);
                    if (x == '\\') {
                        x = s.charAt(++i);
                        if (x == 'u') {
                            x = (char) Integer.parseInt(s.substring(i + 1, i + 5), 16);
                            i += 4;
                        } else if (x == 'n') x = '\n';
                        else if (x == 't') x = '\t';
                        else if (x == 'r') x = '\r';
                    }
                    b.append(x);
                }
                i++;
                return b.toString();
            }
            int start = i;
            while (i < s.length() && ",}] \n\r\t".indexOf(s.charAt(i)) < 0) i++;
            String word = s.substring(start, i);
            return word.equals("null") ? null : word.equals("true") || word.equals("false") ? Boolean.valueOf(word)
                    : word.contains(".") ? (Object) Double.valueOf(word) : (Object) Long.valueOf(word);
        }

        char skip() {
            while (Character.isWhitespace(s.charAt(i))) i++;
            return s.charAt(i);
        }
    }
}
