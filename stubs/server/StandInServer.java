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
    /** Accounts of the account screen (user -> password as sent) and their sessions (bduss -> user). */
    final Map<String, String> accounts = new ConcurrentHashMap<>();
    final Map<String, String> sessions = new ConcurrentHashMap<>();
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
        case "/text/query":           // GeoLocateView: the map picture of this server for the place asked
            return json("url", base + "map.png?", "paras", "q=" + q.getOrDefault("q", ""), "label", "");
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
            accounts.put(f.get("phonenum"), f.getOrDefault("passwd", ""));
            return json("status", 0);
        }
        case "/account/register":     // AuthRequest 44: the form's sealed fields are kept
        case "/ciku/sync":            // CloudDictRequest: the word backup is kept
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
            return json("status", 0, "msg", q.getOrDefault("name", "") + " " + base
                    + (theme ? "theme/download?token=" : "skin/") + q.getOrDefault("token", "") + (theme ? "" : ".bds"));
        }
        case "/freshword/list": {     // FreshWordLayout: the held fresh-word page if newer than ver
            File page = newest("freshword", "fresh-", ".html");
            if (page == null || version(page) <= toInt(q.get("ver"))) return json("status", 0, "msg", "已是最新");
            return "{\"status\":1,\"version\":" + version(page) + ",\"time\":" + page.lastModified()
                    + ",\"msg\":\"\",\"content\":" + quote(read(page)) + ",\"files\":[]}";
        }
        case "/":                     // FreshWordContentTask: the fresh-word cell (uri entry 4)
            return file("freshword", "fresh.cel");
        case "/account/auth": {       // AuthRequest 11 / 12: user and password as registered
            Map<String, String> f = form(text);
            String pass = accounts.get(f.getOrDefault("user", ""));
            if (pass == null || !pass.equals(f.get("pass")))
                return json("status", 1, "errcode", 4, "msg", "用户名或密码错误");
            String bduss = Long.toHexString(random.nextLong());
            sessions.put(bduss, f.get("user"));
            return json("status", 0, "baiduuid", Integer.toString(f.get("user").hashCode() & 0x7fffffff), "bduss", bduss,
                    "ptoken", md5(bduss.getBytes()), "stoken", md5(f.get("user").getBytes()));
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
        case "/media/upload": {       // MediaUpload: kept and served back under /m/<n>
            synchronized (uploads) {
                uploads.add(body);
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
