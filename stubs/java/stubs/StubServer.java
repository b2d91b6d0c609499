/*
 * Stand-in for the servers the app reaches over https on the hosts of stubs/hosts: the content
 * server (Cms, Media), the Widevine and PlayReady licence servers (they keep each request and
 * always refuse), the analytics collector (records each hit), the partner sign-in and the portal and shop pages.
 * Serves https on 127.0.0.1:443 (or -Dstub.bind) with the certificate from stubs/mkcert.sh. Tests call start().
 */
package stubs;

import com.sun.net.httpserver.Headers;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.KeyStore;
import java.util.*;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public final class StubServer {
    static final class Reply {
        final int code;
        final String type;
        final byte[] body;
        String location;

        Reply(int code, String type, byte[] body) {
            this.code = code;
            this.type = type;
            this.body = body;
        }
    }

    static Reply text(int code, String type, String body) {
        return new Reply(code, type + "; charset=UTF-8", body.getBytes(StandardCharsets.UTF_8));
    }

    private static StubServer instance;
    private final Path dir = Paths.get(System.getProperty("stub.dir", "stubs"));
    private final List<Map<String, String>> hits = Collections.synchronizedList(new ArrayList<>());
    private final List<Map<String, String>> licences = Collections.synchronizedList(new ArrayList<>());
    private volatile Cms cms;
    private static volatile boolean ignoreRange;
    private HttpsServer server;
    private ExecutorService pool;
    /** The server started by the system class loader, when this copy lives in a test sandbox. */
    private Object remote;

    /** Starts the server once per JVM and returns it; later calls return the same one. */
    public static synchronized StubServer start() {
        if (instance == null) {
            try {
                instance = new StubServer();
                Class<?> c = StubServer.class;
                try {
                    c = ClassLoader.getSystemClassLoader().loadClass(c.getName());
                } catch (ClassNotFoundException e) {
                    // only this copy exists
                }
                if (c != StubServer.class) instance.remote = c.getMethod("start").invoke(null);
                else instance.listen();
            } catch (Exception e) {
                instance = null;
                throw new IllegalStateException("stub server did not start", e);
            }
        }
        return instance;
    }

    private void listen() throws Exception {
        cms = new Cms(dir);
        char[] pw = "changeit".toCharArray();
        KeyStore ks = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(System.getProperty("stub.keystore", "target/stub/server.p12"))) {
            ks.load(in, pw);
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(ks, pw);
        SSLContext ssl = SSLContext.getInstance("TLS");
        ssl.init(kmf.getKeyManagers(), null, null);
        server = HttpsServer.create(new InetSocketAddress(InetAddress.getByName(System.getProperty("stub.bind", "127.0.0.1")), 443), 50);
        server.setHttpsConfigurator(new HttpsConfigurator(ssl));
        server.createContext("/", this::handle);
        pool = Executors.newFixedThreadPool(8, r -> {
            Thread t = new Thread(r, "stub-server");
            t.setDaemon(true);
            return t;
        });
        server.setExecutor(pool);
        server.start();
    }

    public static void main(String[] args) throws Exception {
        start();
        System.out.println("stub server on https://" + System.getProperty("stub.bind", "127.0.0.1") + ":443 (data " + instance.dir.toAbsolutePath() + ")");
        Thread.currentThread().join();
    }

    @SuppressWarnings("unchecked")
    private <T> T fwd(String name, Object... args) {
        try {
            for (java.lang.reflect.Method m : remote.getClass().getMethods())
                if (m.getName().equals(name) && m.getParameterCount() == args.length) return (T) m.invoke(remote, args);
            throw new NoSuchMethodException(name);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    // ---- what tests read and set ----

    /** Reloads stubs/data: stores back to their start, sessions and analytics hits dropped. */
    public void reset() throws IOException {
        if (remote != null) {
            fwd("reset");
            return;
        }
        cms = new Cms(dir);
        hits.clear();
        licences.clear();
        ignoreRange = false;
    }

    /** From now on (until reset) a Range request gets the whole file, as from a server without ranges. */
    public void ignoreRange() {
        if (remote != null) {
            fwd("ignoreRange");
            return;
        }
        ignoreRange = true;
    }

    /** Issues a session for a user of the data, as a sign-in does; returns its id. */
    public String login(String userId) {
        if (remote != null) return fwd("login", userId);
        synchronized (cms) {
            return cms.users.containsKey(userId) ? cms.issue(userId) : null;
        }
    }

    /** Each analytics hit as its form fields. */
    public List<Map<String, String>> analyticsHits() {
        if (remote != null) return fwd("analyticsHits");
        synchronized (hits) {
            return new ArrayList<>(hits);
        }
    }

    /** Each licence request as its query fields plus "path", "method" and "bodyBytes". */
    public List<Map<String, String>> licenceRequests() {
        if (remote != null) return fwd("licenceRequests");
        synchronized (licences) {
            return new ArrayList<>(licences);
        }
    }

    /**
     * A copy of one of a user's stores: "chapters", "records" (lists of entries), "resume"
     * (ContentsID|SampleFlag to entry), "favorites", "bookmarks", "history" (ContentsID to date)
     * or "hidden" (a set of ContentsIDs).
     */
    public Object store(String userId, String name) {
        if (remote != null) return fwd("store", userId, name);
        synchronized (cms) {
            Cms.Store s = cms.store(userId);
            switch (name) {
                case "chapters": return copy(s.chapters);
                case "records": return copy(s.records);
                case "resume": return new TreeMap<>(s.resume);
                case "favorites": return new LinkedHashMap<>(s.favorites);
                case "bookmarks": return new LinkedHashMap<>(s.bookmarks);
                case "history": return new LinkedHashMap<>(s.history);
                case "hidden": return new LinkedHashSet<>(s.hidden);
                default: throw new IllegalArgumentException(name);
            }
        }
    }

    private static List<Map<String, String>> copy(List<Map<String, String>> l) {
        List<Map<String, String>> out = new ArrayList<>();
        for (Map<String, String> m : l) out.add(new LinkedHashMap<>(m));
        return out;
    }

    /** The HLS key or IV ("key" or "iv") of a title, as hex. */
    public String hlsKey(String contentsId, String what) {
        if (remote != null) return fwd("hlsKey", contentsId, what);
        return Cms.hex(cms.key(contentsId, what));
    }

    /** Sets the version that getplayerversion announces. */
    public void setLatestVersion(String version) {
        if (remote != null) {
            fwd("setLatestVersion", version);
            return;
        }
        synchronized (cms) {
            cms.conf.setProperty("LatestVersion", version);
        }
    }

    /** Sets the oldest version that getplayerversion lets run (older ones get "shutdown"). */
    public void setMinimumVersion(String version) {
        if (remote != null) {
            fwd("setMinimumVersion", version);
            return;
        }
        synchronized (cms) {
            cms.conf.setProperty("MinimumVersion", version);
        }
    }

    // ---- HTTP ----

    private void handle(HttpExchange ex) {
        try (ex) {
            Reply r;
            try {
                byte[] body = ex.getRequestBody().readAllBytes();
                r = route(ex.getRequestMethod(), ex.getRequestURI().getRawPath(), ex.getRequestURI().getRawQuery(), body);
            } catch (Exception e) {
                e.printStackTrace();
                r = text(500, "text/plain", "error\n");
            }
            send(ex, r);
        } catch (IOException e) {
            // the client went away
        }
    }

    static Map<String, String> form(String raw) {
        Map<String, String> m = new LinkedHashMap<>();
        if (raw == null) return m;
        for (String kv : raw.split("&")) {
            int i = kv.indexOf('=');
            if (kv.isEmpty()) continue;
            m.put(dec(i < 0 ? kv : kv.substring(0, i)), i < 0 ? "" : dec(kv.substring(i + 1)));
        }
        return m;
    }

    static String dec(String s) {
        try {
            return URLDecoder.decode(s, StandardCharsets.UTF_8);
        } catch (IllegalArgumentException e) {
            return s;
        }
    }

    private Reply route(String method, String path, String raw, byte[] body) throws Exception {
        Cms cms = this.cms;
        Map<String, String> q = form(raw);
        String mode = q.getOrDefault("mode", "");
        switch (path) {
            case "/prog/movieplayer.php":
            case "/prog/streamingplayer.php":
                if (path.contains("streaming") != mode.equals("getdashsession")) mode = "";
                return text(200, "text/xml", cms.movieplayer(mode, new Cms.Req(q, body)));
            case "/prog/hlsplayer.php":
                return Media.hlsplayer(cms, new Cms.Req(q, body));
            case "/dashdownload.php":
                return Media.manifest(cms, raw);
            case "/prog/widevine":
            case "/playready/rightsmanager.asmx":
                Map<String, String> l = new TreeMap<>(q);
                l.put("path", path);
                l.put("method", method);
                l.put("bodyBytes", String.valueOf(body.length));
                licences.add(l);
                return text(403, "text/plain", "licence refused\n");
            case "/collect":
                hits.add(form(new String(body, StandardCharsets.UTF_8).isEmpty() ? raw : new String(body, StandardCharsets.UTF_8)));
                return text(200, "text/plain", "ok\n");
            case "/prog/getdrmsession":
                return signIn(method, mode, form(new String(body, StandardCharsets.UTF_8)));
            case "/info/player.html":
                StringBuilder b = new StringBuilder("<ul>");
                for (Map<String, String> i : cms.info)
                    b.append("<li>").append(i.get("Date"), 0, 8).append(' ').append(html(i.get("Title"))).append("</li>");
                return page("Information", b.append("</ul>").toString());
            case "/help/player.html":
            case "/info/rule-dp.html":
                return page(path.startsWith("/help") ? "Help" : "Terms of use",
                        Files.readString(dir.resolve("data").resolve(path.startsWith("/help") ? "help.html" : "rule.html")));
            case "/main/":
                StringBuilder s = new StringBuilder("<ul>");
                for (Map<String, String> t : cms.titles.values())
                    if (t.get("Withdrawn").equals("0")) s.append("<li>").append(html(t.get("ContentsName"))).append("</li>");
                return page("Shop", s.append("</ul>").toString());
        }
        if (path.startsWith("/m/")) return Media.file(cms, path);
        if (path.startsWith("/img/") || path.startsWith("/preview/")) return Media.picture(cms, path);
        if (path.startsWith("/app/") && path.endsWith(".apk")) return Media.apk(path);
        if (path.matches("/proc/\\w+_setredirect\\.php") && q.getOrDefault("url", "").startsWith("https://videosite.example/"))
            return redirect(q.get("url"));
        return text(404, "text/plain", "not found\n");
    }

    static Reply redirect(String url) {
        Reply r = text(302, "text/plain", "");
        r.location = url;
        return r;
    }

    static String html(String s) {
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
    }

    static Reply page(String title, String body) {
        return text(200, "text/html", "<!DOCTYPE html><html><head><meta charset=\"utf-8\"><title>" + title
                + "</title></head><body><h1>" + title + "</h1>" + body + "</body></html>\n");
    }

    /**
     * The partner sign-in (stand-in): a plain form, no script; a user of the data is sent on to
     * the login_finish URL with a new session, which LoginDialog reads.
     */
    private Reply signIn(String method, String mode, Map<String, String> f) {
        if (!mode.matches("\\w+login(_finish)?")) return text(404, "text/plain", "not found\n");
        if (mode.endsWith("_finish")) return page("Signed in", "<p>You can close this page.</p>");
        String note = "";
        if (method.equals("POST")) {
            Cms cms = this.cms;
            synchronized (cms) {
                Map<String, String> u = cms.find(f.getOrDefault("mail", ""), f.getOrDefault("password", ""), "");
                if (u != null)
                    return redirect("https://videosite.example/prog/getdrmsession?mode=" + mode + "_finish&drmsessionuser="
                            + u.get("UserId") + "&drmsessionvars=" + cms.issue(u.get("UserId")) + "&drmsessionview=" + Cms.enc(u.get("Name")));
            }
            note = "<p>Mail address or password is wrong.</p>";
        }
        return page("Sign in", note + "<form method=\"post\" action=\"/prog/getdrmsession?mode=" + mode + "\">"
                + "<input name=\"mail\" type=\"email\"><input name=\"password\" type=\"password\">"
                + "<input type=\"submit\" value=\"Sign in\"></form>");
    }

    private static final Pattern RANGE = Pattern.compile("bytes=(\\d*)-(\\d*)");

    private static void send(HttpExchange ex, Reply r) throws IOException {
        Headers h = ex.getResponseHeaders();
        h.set("Content-Type", r.type);
        if (r.location != null) h.set("Location", r.location);
        byte[] b = r.body;
        int code = r.code, from = 0, len = b.length;
        Matcher m = RANGE.matcher(String.valueOf(ex.getRequestHeaders().getFirst("Range")));
        if (code == 200 && !ignoreRange && m.matches() && !(m.group(1) + m.group(2)).isEmpty()) {
            h.set("Accept-Ranges", "bytes");
            long a = m.group(1).isEmpty() ? b.length - Long.parseLong(m.group(2)) : Long.parseLong(m.group(1));
            long z = m.group(1).isEmpty() || m.group(2).isEmpty() ? b.length - 1 : Math.min(Long.parseLong(m.group(2)), b.length - 1);
            // A suffix range longer than the body, such as bytes=-5000 on a 1000-byte body, gives
            // a = -4000 and so a 416 here, whereas HTTP range rules serve the whole body for it.
            if (a < 0 || a > z) {
                h.set("Content-Range", "bytes */" + b.length);
                code = 416;
                len = 0;
            } else {
                h.set("Content-Range", "bytes " + a + "-" + z + "/" + b.length);
                code = 206;
                from = (int) a;
                len = (int) (z - a + 1);
            }
        }
        if (ex.getRequestMethod().equals("HEAD")) {
            h.set("Content-Length", String.valueOf(len));
            ex.sendResponseHeaders(code, -1);
            return;
        }
        ex.sendResponseHeaders(code, len == 0 ? -1 : len);
        if (len > 0) ex.getResponseBody().write(b, from, len);
    }
}
