/*
 * SchoolServer: a small stand-in for the school's web services, written for this project so that
 * the app can be run and tested without the real hosts (api.school-app.example,
 * a.campus-app.example, api.example, api.replyqs.example, api.campus-vote.example). It is not the
 * real service: it keeps a little state in memory (seeded from a plain text file) and computes
 * every answer from that state and the request.
 *
 * Run it on its own from the project root:
 *     java stubs/server/SchoolServer.java PORT [seedfile]      (seed default stubs/server/seed.txt)
 * It binds 127.0.0.1 and prints the port it listens on. Tests use it in-process (Maven compiles
 * stubs/server as a test source root): SchoolServer.start(0) and then read its public fields.
 *
 * How the app reaches it: the JVM running the app sets http.proxyHost=127.0.0.1 and
 * http.proxyPort=PORT, so java.net sends every http://<host>/... request here as a proxy request
 * with an absolute URI. The server ignores the host and routes on the path only. Parameters come
 * from the query string and from the body (application/x-www-form-urlencoded UTF-8 or
 * multipart/form-data). Unknown paths get 404.
 *
 * https://<host>/... (login and password change): with https.proxyHost=127.0.0.1 and
 * https.proxyPort=tlsPort(), java.net asks for a CONNECT tunnel, which leads to a TLS listener that
 * serves the same paths. Its certificate names TLS_HOST; it is self-signed, made once with the JDK's
 * keytool in keystore(), and the app's JVM trusts it through javax.net.ssl.trustStore.
 */
package server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URLDecoder;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;
import javax.imageio.ImageIO;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public class SchoolServer {
    public static final String DEFAULT_SEED = "stubs/server/seed.txt";
    /** Host put in front of the image paths it names; any host reaches the same server. */
    public static final String IMAGE_HOST = "http://api.campus-vote.example";
    public static final String APK_HOST = "http://a.campus-app.example";
    /** The host the app reaches over https; the TLS listener's certificate names it. */
    public static final String TLS_HOST = "api.school-app.example";
    public static final String KEYSTORE_PASSWORD = "school";

    public static class User {
        public String loginName, password, userId, userType, stuId, nickName, headerImg;
        public boolean blacklisted;
    }

    public static class Course {
        public String stuId, name;
        public int total, done;
    }

    public static class NewsItem {
        public String id, title;
        public int up, down;
        /** userId -> "1" (up) or "2" (down). */
        public final Map<String, String> userVotes = new LinkedHashMap<>();
        /** userIds that have collected this item. */
        public final Set<String> collectors = new LinkedHashSet<>();
    }

    public static class Vote {
        public String id, votetype, optiontype, votemodel, begintime, endtime, title, content, image;
        public final List<Option> options = new ArrayList<>();
        /** userId -> optionId the user chose. */
        public final Map<String, String> choices = new LinkedHashMap<>();
    }

    public static class Option {
        public String id, name, image;
        public int count;
    }

    // The state. Guarded by this instance: read it in a synchronized (server) block while the app runs.
    public final Map<String, User> users = new LinkedHashMap<>();
    public final List<Course> courses = new ArrayList<>();
    public final Map<String, NewsItem> news = new LinkedHashMap<>();
    public final Map<String, Vote> votes = new LinkedHashMap<>();
    /** Each install report's params. */
    public final List<Map<String, String>> installs = new CopyOnWriteArrayList<>();
    /** Each reply's text params; a file part NAME adds NAME -> file name and NAME.size -> byte count. */
    public final List<Map<String, String>> replies = new CopyOnWriteArrayList<>();
    /** The paths asked for over TLS. */
    public final Set<String> securePaths = ConcurrentHashMap.newKeySet();
    public String newestVersion = "";
    public String versionDes = "";

    private HttpServer http;
    private HttpsServer https;
    private ServerSocket tunnel;
    private ExecutorService pool;

    private record Reply(int status, String type, byte[] body) {
    }

    private record FilePart(String filename, byte[] data) {
    }

    public static SchoolServer start(int port) throws IOException {
        return start(port, DEFAULT_SEED);
    }

    public static SchoolServer start(int port, String seedPath) throws IOException {
        SchoolServer s = new SchoolServer();
        s.load(seedPath);
        s.http = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        s.http.createContext("/", s::handle);
        s.pool = Executors.newCachedThreadPool(r -> {
            Thread t = new Thread(r, "school-server");
            t.setDaemon(true);
            return t;
        });
        s.http.setExecutor(s.pool);
        s.http.start();
        s.https = HttpsServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        s.https.setHttpsConfigurator(new HttpsConfigurator(tlsContext()));
        s.https.createContext("/", ex -> {
            s.securePaths.add(ex.getRequestURI().getPath());
            s.handle(ex);
        });
        s.https.setExecutor(s.pool);
        s.https.start();
        s.tunnel = new ServerSocket(0, 50, InetAddress.getLoopbackAddress());
        s.pool.execute(s::acceptTunnels);
        return s;
    }

    public int port() {
        return http.getAddress().getPort();
    }

    /** The port for https.proxyPort. */
    public int tlsPort() {
        return tunnel.getLocalPort();
    }

    public void stop() {
        http.stop(0);
        https.stop(0);
        try {
            tunnel.close();
        } catch (IOException e) {
            // already closed
        }
        pool.shutdownNow();
    }

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 0;
        SchoolServer s = start(port, args.length > 1 ? args[1] : DEFAULT_SEED);
        System.out.println("SchoolServer listening on 127.0.0.1:" + s.port() + " (https tunnel: " + s.tlsPort()
                + ", trust store " + keystore() + ")");
    }

    // ---- TLS ----

    /** The self-signed key and certificate for TLS_HOST (PKCS12, KEYSTORE_PASSWORD), made once. */
    public static Path keystore() throws IOException {
        Path ks = Paths.get(System.getProperty("java.io.tmpdir"), "school-server-" + TLS_HOST + ".p12");
        if (!Files.exists(ks)) {
            String keytool = Paths.get(System.getProperty("java.home"), "bin", "keytool").toString();
            Process p = new ProcessBuilder(keytool, "-genkeypair", "-alias", "school", "-keyalg", "RSA",
                    "-keysize", "2048", "-validity", "3650", "-dname", "CN=" + TLS_HOST, "-ext", "SAN=dns:" + TLS_HOST,
                    "-storetype", "PKCS12", "-keystore", ks.toString(), "-storepass", KEYSTORE_PASSWORD)
                    .inheritIO().start();
            try {
                if (p.waitFor() != 0) {
                    throw new IOException("keytool failed");
                }
            } catch (InterruptedException e) {
                throw new IOException(e);
            }
        }
        return ks;
    }

    private static SSLContext tlsContext() throws IOException {
        try (InputStream in = Files.newInputStream(keystore())) {
            KeyStore ks = KeyStore.getInstance("PKCS12");
            ks.load(in, KEYSTORE_PASSWORD.toCharArray());
            KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
            kmf.init(ks, KEYSTORE_PASSWORD.toCharArray());
            SSLContext ctx = SSLContext.getInstance("TLS");
            ctx.init(kmf.getKeyManagers(), null, null);
            return ctx;
        } catch (GeneralSecurityException e) {
            throw new IOException(e);
        }
    }

    /** Each CONNECT on the tunnel port is answered 200 and then joined to the TLS listener. */
    private void acceptTunnels() {
        while (true) {
            Socket client;
            try {
                client = tunnel.accept();
            } catch (IOException e) {
                return;
            }
            pool.execute(() -> {
                try (client; Socket tls = new Socket(InetAddress.getLoopbackAddress(), https.getAddress().getPort())) {
                    InputStream in = client.getInputStream();
                    // the CONNECT request's head ends with an empty line
                    for (int last = 0; last != 0x0d0a0d0a; ) {
                        int b = in.read();
                        if (b < 0) {
                            return;
                        }
                        last = last << 8 | b;
                    }
                    client.getOutputStream().write("HTTP/1.1 200 Connection established\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1));
                    pool.execute(() -> pipe(tls, client));
                    pipe(client, tls);
                } catch (IOException e) {
                    // the app hung up
                }
            });
        }
    }

    private static void pipe(Socket from, Socket to) {
        try {
            from.getInputStream().transferTo(to.getOutputStream());
            to.shutdownOutput();
        } catch (IOException e) {
            // closed
        }
    }

    // ---- seed ----

    private void load(String seedPath) throws IOException {
        for (String line : Files.readAllLines(Paths.get(seedPath), StandardCharsets.UTF_8)) {
            if (line.isBlank() || line.startsWith("#")) {
                continue;
            }
            String[] f = line.split("\\|", -1);
            switch (f[0]) {
                case "version":
                    newestVersion = f[1];
                    versionDes = f[2];
                    break;
                case "user": {
                    User u = new User();
                    u.loginName = f[1];
                    u.password = f[2];
                    u.userId = f[3];
                    u.userType = f[4];
                    u.stuId = f[5];
                    u.nickName = f[6];
                    u.headerImg = f[7];
                    u.blacklisted = "1".equals(f[8]);
                    users.put(u.userId, u);
                    break;
                }
                case "course": {
                    Course c = new Course();
                    c.stuId = f[1];
                    c.name = f[2];
                    c.total = Integer.parseInt(f[3]);
                    c.done = Integer.parseInt(f[4]);
                    courses.add(c);
                    break;
                }
                case "news": {
                    NewsItem n = new NewsItem();
                    n.id = f[1];
                    n.title = f[2];
                    n.up = Integer.parseInt(f[3]);
                    n.down = Integer.parseInt(f[4]);
                    news.put(n.id, n);
                    break;
                }
                case "newsvote":
                    news.get(f[1]).userVotes.put(f[2], f[3]);
                    break;
                case "collect":
                    news.get(f[1]).collectors.add(f[2]);
                    break;
                case "vote": {
                    Vote v = new Vote();
                    v.id = f[1];
                    v.votetype = f[2];
                    v.optiontype = f[3];
                    v.votemodel = f[4];
                    v.begintime = f[5];
                    v.endtime = f[6];
                    v.title = f[7];
                    v.content = f[8];
                    v.image = f[9];
                    votes.put(v.id, v);
                    break;
                }
                case "option": {
                    Option o = new Option();
                    o.id = f[2];
                    o.name = f[3];
                    o.image = f[4];
                    o.count = Integer.parseInt(f[5]);
                    votes.get(f[1]).options.add(o);
                    break;
                }
                case "choice":
                    votes.get(f[1]).choices.put(f[2], f[3]);
                    break;
                default:
                    throw new IOException("unknown seed line: " + line);
            }
        }
    }

    // ---- HTTP ----

    private void handle(HttpExchange ex) throws IOException {
        try {
            Map<String, String> p = new LinkedHashMap<>();
            Map<String, FilePart> files = new LinkedHashMap<>();
            readParams(ex, p, files);
            Reply r;
            synchronized (this) {
                r = route(ex.getRequestURI().getPath(), p, files);
            }
            send(ex, r);
        } catch (Exception e) {
            send(ex, new Reply(500, "text/plain;charset=UTF-8", String.valueOf(e).getBytes(StandardCharsets.UTF_8)));
        } finally {
            ex.close();
        }
    }

    private static void send(HttpExchange ex, Reply r) throws IOException {
        ex.getResponseHeaders().set("Content-Type", r.type());
        ex.sendResponseHeaders(r.status(), r.body().length == 0 ? -1 : r.body().length);
        if (r.body().length > 0) {
            ex.getResponseBody().write(r.body());
        }
    }

    private Reply route(String path, Map<String, String> p, Map<String, FilePart> files) throws IOException {
        switch (path) {
            case "/interface/auser/login.do":
                return login(p);
            case "/interface/auser/setNewPwd.do":
                return setNewPwd(p);
            case "/interface/auser/isBlacklistV2.do":
                return isBlacklist(p);
            case "/interface/iappstatistics/saveInstallInfo.do":
                installs.add(new LinkedHashMap<>(p));
                return json(obj("errorCode", "1"));
            case "/interface/auser/checkUpdate.do":
                return checkUpdate(p);
            case "/interface/rongcloud/getToken.do":
                return json(obj("token", token(p.getOrDefault("userId", ""))));
            case "/interface/astudent/queryCourseData.do":
                return courseData(p);
            case "/interface/AschoolState/jumpSchoolStateInfo.do":
                return newsInfo(p);
            case "/interface/AschoolState/addZambia.do":
                return addZambia(p);
            case "/interface/AschoolState/SchoolStateInfoUrl.do":
                return newsPage(p);
            case "/interface/ames/messageInfo":
                return messagePage(p);
            case "/interface/aCollection/saveCollectAV2.do":
                return collect(p, true);
            case "/interface/aCollection/deleteCollectAV2.do":
                return collect(p, false);
            case "/interface/aquestion/replay.do":
                return reply(p, files);
            case "/interface/avote/voteList.do":
                return voteList(p);
            case "/interface/avote/voteInfo.do":
                return voteInfo(p);
            case "/interface/avote/vote.do":
                return vote(p);
            default:
                if (path.startsWith("/images/")) {
                    return image(path.substring("/images/".length()));
                }
                if (path.equals("/download/" + apkName())) {
                    return apk();
                }
                return notFound();
        }
    }

    // ---- users ----

    private Reply login(Map<String, String> p) {
        for (User u : users.values()) {
            if (u.loginName.equals(p.get("userName")) && u.password.equals(p.get("password"))) {
                return json(obj("errorCode", "1", "userId", u.userId, "userType", u.userType,
                        "stuId", u.stuId, "nickName", u.nickName, "headerImg", u.headerImg));
            }
        }
        return json(obj("errorCode", "0", "msg", "用户名或密码错误"));
    }

    private Reply setNewPwd(Map<String, String> p) {
        User u = users.get(p.getOrDefault("userId", ""));
        String pass = p.getOrDefault("newPass", "");
        if (u == null || pass.isEmpty()) {
            return json(obj("errorCode", "0"));
        }
        u.password = pass;
        return json(obj("errorCode", "1"));
    }

    private Reply isBlacklist(Map<String, String> p) {
        User u = users.get(p.getOrDefault("userId", ""));
        String msg = "1";
        if (u != null && u.blacklisted) {
            msg = "0";
        } else if (u != null && "23".equals(u.userType) && u.stuId.isEmpty()) {
            msg = "-1";
        }
        return json(obj("errorCode", "1", "msg", msg));
    }

    /**
     * RongCloud's server API issues real tokens, but this one is made locally: "tk" followed by 32
     * hex digits from the first 16 bytes of SHA-256 over "rong:" plus the userId, so it is always
     * 34 characters long. A real RongCloud client would reject it; only the RongIM stub's connect
     * accepts it, and that stub passes the token itself on as the user id. An empty userId gives
     * an empty token, which that stub answers with onTokenIncorrect().
     */
    private static String token(String userId) {
        if (userId.isEmpty()) {
            return "";
        }
        try {
            byte[] d = MessageDigest.getInstance("SHA-256").digest(("rong:" + userId).getBytes(StandardCharsets.UTF_8));
            StringBuilder sb = new StringBuilder("tk");
            for (int i = 0; i < 16; i++) {
                sb.append(String.format("%02x", d[i]));
            }
            return sb.toString();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    // ---- update ----

    private String apkName() {
        return "szdt_bz_" + newestVersion + ".apk";
    }

    private Reply checkUpdate(Map<String, String> p) {
        String sent = p.getOrDefault("version", "");
        if (sent.isEmpty() || compareVersions(sent, newestVersion) < 0) {
            return json(obj("msg", "true", "versionDes", versionDes, "url", APK_HOST + "/download/" + apkName()));
        }
        return json(obj("msg", "false"));
    }

    /** Compares dotted version names number by number; a part that is not a number counts as 0. */
    static int compareVersions(String a, String b) {
        String[] x = a.split("\\.");
        String[] y = b.split("\\.");
        for (int i = 0; i < Math.max(x.length, y.length); i++) {
            int c = Long.compare(num(i < x.length ? x[i] : "0"), num(i < y.length ? y[i] : "0"));
            if (c != 0) {
                return c;
            }
        }
        return 0;
    }

    private static long num(String s) {
        try {
            return Long.parseLong(s.trim());
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    /** A small zip standing for the new build; it is not a signed apk of the app. */
    private Reply apk() throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ZipOutputStream zip = new ZipOutputStream(bytes)) {
            zip.putNextEntry(new ZipEntry("README.txt"));
            zip.write(("Stand-in for version " + newestVersion + ": " + versionDes + "\n").getBytes(StandardCharsets.UTF_8));
            zip.closeEntry();
        }
        return new Reply(200, "application/vnd.android.package-archive", bytes.toByteArray());
    }

    // ---- courses ----

    private Reply courseData(Map<String, String> p) {
        String stuId = p.getOrDefault("stuId", "");
        String type = p.getOrDefault("type", "");
        List<Object> data = new ArrayList<>();
        for (Course c : courses) {
            if (!c.stuId.equals(stuId)) {
                continue;
            }
            int n;
            if (type.equals("0")) {
                n = c.total;
            } else if (type.equals("1")) {
                n = c.done;
            } else if (type.equals("2")) {
                n = c.total - c.done;
                if (n <= 0) {
                    continue;
                }
            } else {
                continue;
            }
            data.add(obj("NAME", c.name, "courseNum", String.valueOf(n)));
        }
        return json(obj("data", data));
    }

    // ---- news ----

    private Reply newsInfo(Map<String, String> p) {
        NewsItem n = news.get(p.getOrDefault("etItemId", ""));
        if (n == null) {
            return new Reply(404, JSON, toJson(obj("errorCode", "0")).getBytes(StandardCharsets.UTF_8));
        }
        String userId = p.getOrDefault("userId", "");
        return json(obj("url", "/interface/AschoolState/SchoolStateInfoUrl.do?id=" + n.id,
                "isGood", n.userVotes.getOrDefault(userId, "0"),
                "isCollection", n.collectors.contains(userId) ? "1" : "0",
                "latestTopCount", n.up, "latestStepCount", n.down));
    }

    private Reply addZambia(Map<String, String> p) {
        NewsItem n = news.get(p.getOrDefault("infoId", ""));
        User u = users.get(p.getOrDefault("userId", ""));
        String tag = p.getOrDefault("tag", "");
        String statu = p.getOrDefault("statu", "");
        if (n == null || u == null || !(statu.equals("1") || statu.equals("2"))) {
            return json(obj("errorCode", "0"));
        }
        String had = n.userVotes.get(u.userId);
        int delta;
        if (tag.equals("0") && had == null) {
            n.userVotes.put(u.userId, statu);
            delta = 1;
        } else if (tag.equals("1") && statu.equals(had)) {
            n.userVotes.remove(u.userId);
            delta = -1;
        } else {
            return json(obj("errorCode", "0"));
        }
        if (statu.equals("1")) {
            n.up += delta;
        } else {
            n.down += delta;
        }
        return json(obj("errorCode", "1"));
    }

    private Reply collect(Map<String, String> p, boolean add) {
        NewsItem n = news.get(p.getOrDefault("tableId", ""));
        User u = users.get(p.getOrDefault("userId", ""));
        if (n == null || u == null) {
            return json(obj("errorCode", "0"));
        }
        boolean changed = add ? n.collectors.add(u.userId) : n.collectors.remove(u.userId);
        return json(obj("errorCode", changed ? "1" : "0"));
    }

    private Reply newsPage(Map<String, String> p) {
        NewsItem n = news.get(p.getOrDefault("id", ""));
        if (n == null) {
            return notFound();
        }
        return html(n.title, "<h1>" + esc(n.title) + "</h1><p>顶 " + n.up + " · 踩 " + n.down + "</p>");
    }

    /**
     * No message is stored here. Any non-empty mesId gets a page whose text is built from the id
     * alone, so an id that does not exist still gives 200. Only an empty mesId gives 404.
     */
    private Reply messagePage(Map<String, String> p) {
        String mesId = p.getOrDefault("mesId", "");
        if (mesId.isEmpty()) {
            return notFound();
        }
        return html("消息 " + mesId, "<h1>消息 " + esc(mesId) + "</h1><p>学校通知内容（消息编号 " + esc(mesId) + "）。</p>");
    }

    // ---- replies ----

    private Reply reply(Map<String, String> p, Map<String, FilePart> files) {
        Map<String, String> r = new LinkedHashMap<>(p);
        for (Map.Entry<String, FilePart> e : files.entrySet()) {
            r.put(e.getKey(), e.getValue().filename());
            r.put(e.getKey() + ".size", String.valueOf(e.getValue().data().length));
        }
        replies.add(r);
        return json(obj("errorCode", "1"));
    }

    // ---- votes ----

    private static boolean inProgress(Vote v) {
        LocalDate today = LocalDate.now();
        return !today.isBefore(LocalDate.parse(v.begintime)) && !today.isAfter(LocalDate.parse(v.endtime));
    }

    private Reply voteList(Map<String, String> p) {
        int page = Math.max(1, (int) num(p.getOrDefault("pageNo", "1")));
        List<Vote> all = new ArrayList<>(votes.values());
        all.sort(Comparator.comparing((Vote v) -> v.begintime).thenComparing(v -> num(v.id)).reversed());
        List<Object> data = new ArrayList<>();
        for (int i = (page - 1) * 10; i < Math.min(all.size(), page * 10); i++) {
            Vote v = all.get(i);
            data.add(obj("id", v.id, "image", IMAGE_HOST + v.image, "title", v.title,
                    "createTime", v.begintime, "descript", v.content));
        }
        return json(obj("data", data));
    }

    private Reply voteInfo(Map<String, String> p) {
        Vote v = votes.get(p.getOrDefault("voteId", ""));
        if (v == null) {
            return new Reply(404, JSON, toJson(obj("errorCode", "0")).getBytes(StandardCharsets.UTF_8));
        }
        String userId = p.getOrDefault("userId", "");
        String chosen = v.choices.get(userId);
        boolean open = inProgress(v);
        List<Object> options = new ArrayList<>();
        for (Option o : v.options) {
            options.add(obj("oId", o.id, "oImage", IMAGE_HOST + o.image, "oDescript", o.name,
                    "count", String.valueOf(o.count), "cOptionId", o.id.equals(chosen) ? "1" : "0"));
        }
        return json(obj("id", v.id, "title", v.title, "content", v.content, "begintime", v.begintime,
                "endtime", v.endtime, "votetype", v.votetype, "optiontype", v.optiontype,
                "votemodel", v.votemodel, "canVote", open && chosen == null ? "1" : "0",
                "process", open ? "进行中" : "已结束", "options", options));
    }

    private Reply vote(Map<String, String> p) {
        Vote v = votes.get(p.getOrDefault("voteId", ""));
        User u = users.get(p.getOrDefault("userId", ""));
        if (v == null || u == null || !inProgress(v) || v.choices.containsKey(u.userId)) {
            return json(obj("msg", "0"));
        }
        for (Option o : v.options) {
            if (o.id.equals(p.get("optionId"))) {
                o.count++;
                v.choices.put(u.userId, o.id);
                return json(obj("msg", "1"));
            }
        }
        return json(obj("msg", "0"));
    }

    // ---- images ----

    private static Reply image(String file) throws IOException {
        // No image is stored or looked up, unlike a real image host. Any name of letters, digits,
        // '_' or '-' ending in ".png" gets a 16x16 single-colour PNG. The hue comes from the low
        // 16 bits of the name's hashCode scaled to 0..1, with saturation 0.5 and brightness 0.9,
        // so the same name always gives the same colour. Other names, including ones with '/' or
        // '.', get 404.
        if (!file.matches("[A-Za-z0-9_-]+\\.png")) {
            return notFound();
        }
        int rgb = java.awt.Color.HSBtoRGB((file.hashCode() & 0xffff) / 65535f, 0.5f, 0.9f);
        BufferedImage img = new BufferedImage(16, 16, BufferedImage.TYPE_INT_RGB);
        for (int y = 0; y < 16; y++) {
            for (int x = 0; x < 16; x++) {
                img.setRGB(x, y, rgb);
            }
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(img, "png", out);
        return new Reply(200, "image/png", out.toByteArray());
    }

    // ---- parameters ----

    private static void readParams(HttpExchange ex, Map<String, String> p, Map<String, FilePart> files) throws IOException {
        parseUrlEncoded(ex.getRequestURI().getRawQuery(), p);
        byte[] body;
        try (InputStream in = ex.getRequestBody()) {
            body = in.readAllBytes();
        }
        if (body.length == 0) {
            return;
        }
        String type = ex.getRequestHeaders().getFirst("Content-Type");
        if (type != null && type.toLowerCase().startsWith("multipart/form-data")) {
            parseMultipart(body, headerParam(type, "boundary"), p, files);
        } else {
            parseUrlEncoded(new String(body, StandardCharsets.ISO_8859_1), p);
        }
    }

    private static void parseUrlEncoded(String s, Map<String, String> p) {
        if (s == null || s.isEmpty()) {
            return;
        }
        for (String pair : s.split("&")) {
            if (pair.isEmpty()) {
                continue;
            }
            int eq = pair.indexOf('=');
            String k = eq < 0 ? pair : pair.substring(0, eq);
            String v = eq < 0 ? "" : pair.substring(eq + 1);
            p.put(URLDecoder.decode(k, StandardCharsets.UTF_8), URLDecoder.decode(v, StandardCharsets.UTF_8));
        }
    }

    private static final Pattern PARAM = Pattern.compile("(?i)(?:^|;)\\s*([a-z0-9*_-]+)\\s*=\\s*(\"((?:[^\"\\\\]|\\\\.)*)\"|[^;]*)");

    /** The value of a parameter in a header such as Content-Type or Content-Disposition, or null. */
    private static String headerParam(String header, String key) {
        Matcher m = PARAM.matcher(header);
        while (m.find()) {
            if (m.group(1).equalsIgnoreCase(key)) {
                return m.group(3) != null ? m.group(3).replaceAll("\\\\(.)", "$1") : m.group(2).trim();
            }
        }
        return null;
    }

    private static void parseMultipart(byte[] body, String boundary, Map<String, String> p, Map<String, FilePart> files) {
        if (boundary == null) {
            return;
        }
        byte[] delim = ("\r\n--" + boundary).getBytes(StandardCharsets.ISO_8859_1);
        byte[] data = new byte[body.length + 2];
        data[0] = '\r';
        data[1] = '\n';
        System.arraycopy(body, 0, data, 2, body.length);
        int pos = indexOf(data, delim, 0);
        while (pos >= 0) {
            int after = pos + delim.length;
            if (after + 1 < data.length && data[after] == '-' && data[after + 1] == '-') {
                return;
            }
            int lineEnd = indexOf(data, "\r\n".getBytes(StandardCharsets.ISO_8859_1), after);
            int headEnd = lineEnd < 0 ? -1 : indexOf(data, "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1), lineEnd);
            if (headEnd < 0) {
                return;
            }
            int next = indexOf(data, delim, headEnd + 4);
            if (next < 0) {
                return;
            }
            String name = null;
            String filename = null;
            Charset charset = StandardCharsets.UTF_8;
            String headers = new String(data, lineEnd + 2, Math.max(0, headEnd - lineEnd - 2), StandardCharsets.UTF_8);
            for (String h : headers.split("\r\n")) {
                int colon = h.indexOf(':');
                if (colon < 0) {
                    continue;
                }
                String hName = h.substring(0, colon).trim();
                String hValue = h.substring(colon + 1);
                if (hName.equalsIgnoreCase("Content-Disposition")) {
                    name = headerParam(hValue, "name");
                    filename = headerParam(hValue, "filename");
                } else if (hName.equalsIgnoreCase("Content-Type") && headerParam(hValue, "charset") != null) {
                    try {
                        charset = Charset.forName(headerParam(hValue, "charset"));
                    } catch (Exception e) {
                        // keep UTF-8
                    }
                }
            }
            byte[] content = java.util.Arrays.copyOfRange(data, headEnd + 4, next);
            if (name != null && filename != null) {
                files.put(name, new FilePart(filename, content));
            } else if (name != null) {
                p.put(name, new String(content, charset));
            }
            pos = next;
        }
    }

    private static int indexOf(byte[] data, byte[] pattern, int from) {
        outer:
        for (int i = Math.max(0, from); i <= data.length - pattern.length; i++) {
            for (int j = 0; j < pattern.length; j++) {
                if (data[i + j] != pattern[j]) {
                    continue outer;
                }
            }
            return i;
        }
        return -1;
    }

    // ---- replies: JSON and HTML ----

    private static final String JSON = "application/json;charset=UTF-8";

    private static Map<String, Object> obj(Object... kv) {
        Map<String, Object> m = new LinkedHashMap<>();
        for (int i = 0; i < kv.length; i += 2) {
            m.put((String) kv[i], kv[i + 1]);
        }
        return m;
    }

    private static Reply json(Object value) {
        return new Reply(200, JSON, toJson(value).getBytes(StandardCharsets.UTF_8));
    }

    private static Reply notFound() {
        return new Reply(404, "text/plain;charset=UTF-8", "Not Found".getBytes(StandardCharsets.UTF_8));
    }

    private static Reply html(String title, String body) {
        String page = "<!DOCTYPE html><html><head><meta charset=\"UTF-8\"><title>" + esc(title)
                + "</title></head><body>" + body + "</body></html>";
        return new Reply(200, "text/html;charset=UTF-8", page.getBytes(StandardCharsets.UTF_8));
    }

    static String toJson(Object v) {
        StringBuilder sb = new StringBuilder();
        writeJson(sb, v);
        return sb.toString();
    }

    private static void writeJson(StringBuilder sb, Object v) {
        if (v == null) {
            sb.append("null");
        } else if (v instanceof Map<?, ?> m) {
            sb.append('{');
            String sep = "";
            for (Map.Entry<?, ?> e : m.entrySet()) {
                sb.append(sep);
                quote(sb, String.valueOf(e.getKey()));
                sb.append(':');
                writeJson(sb, e.getValue());
                sep = ",";
            }
            sb.append('}');
        } else if (v instanceof List<?> l) {
            sb.append('[');
            for (int i = 0; i < l.size(); i++) {
                sb.append(i == 0 ? "" : ",");
                writeJson(sb, l.get(i));
            }
            sb.append(']');
        } else if (v instanceof Number || v instanceof Boolean) {
            sb.append(v);
        } else {
            quote(sb, v.toString());
        }
    }

    private static void quote(StringBuilder sb, String s) {
        sb.append('"');
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            switch (c) {
                case '"':
                    sb.append("\\\"");
                    break;
                case '\\':
                    sb.append("\\\\");
                    break;
                case '\n':
                    sb.append("\\n");
                    break;
                case '\r':
                    sb.append("\\r");
                    break;
                case '\t':
                    sb.append("\\t");
                    break;
                default:
                    if (c < 0x20 || c == '\u2028' || c == '\u2029') {
                        sb.append(String.format("\\u%04x", (int) c));
                    } else {
                        sb.append(c);
                    }
            }
        }
        sb.append('"');
    }

    private static String esc(String s) {
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }
}
