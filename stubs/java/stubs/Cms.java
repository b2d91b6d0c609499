/*
 * Stand-in for the vendor's content server that the app calls (movieplayer.php, streamingplayer.php,
 * hlsplayer.php, dashdownload.php). Users, catalogue, contracts and starting stores come from
 * stubs/data; sessions and the per-user stores live in memory. Served by StubServer.
 */
package stubs;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.SecureRandom;
import java.text.SimpleDateFormat;
import java.util.*;
import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;
import javax.xml.parsers.DocumentBuilderFactory;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

final class Cms {
    static final String NOLIMIT = "99999999999999";
    static final String MEDIA_HOST = "cms.moviestore.example", DASH_HOST = "api.service.example";
    static final String[] PAGES = {"productlistppv", "productlistmonthly", "productlistdownloaded",
            "productlistbookmarklist", "productlistfavoritelist", "chapterlist", "recordlist", "informationpage"};

    static final Map<String, String> PAGE_MODES = map("productlistppv", "getproductlist", "productlistmonthly",
            "getmonthlylist", "productlistdownloaded", "getdownloadlist", "productlistbookmarklist", "getbookmarklist",
            "productlistfavoritelist", "getfavoritelist");

    /** One user's personal stores. */
    static final class Store {
        final List<Map<String, String>> chapters = new ArrayList<>();   // shown order, newest first
        final List<Map<String, String>> records = new ArrayList<>();    // oldest first
        final Map<String, Map<String, String>> resume = new HashMap<>(); // ContentsID|SampleFlag
        final Map<String, String> favorites = new LinkedHashMap<>(), bookmarks = new LinkedHashMap<>(),
                history = new LinkedHashMap<>();                        // ContentsID -> date
        final Set<String> hidden = new LinkedHashSet<>();
    }

    /** A request: query parameters and the XML body's root. */
    static final class Req {
        final Map<String, String> q;
        final Element root;

        Req(Map<String, String> q, byte[] body) {
            this.q = q;
            Element r = null;
            if (body != null && body.length > 0) {
                try {
                    r = DocumentBuilderFactory.newInstance().newDocumentBuilder()
                            .parse(new ByteArrayInputStream(body)).getDocumentElement();
                } catch (Exception e) {
                    // not XML: only the query counts
                }
            }
            root = r;
        }

        String f(String name) {
            if (q.containsKey(name)) return q.get(name);
            Element e = child(root, name);
            return e == null ? "" : e.getTextContent().trim();
        }

        List<Map<String, String>> items(String list, String item) {
            List<Map<String, String>> out = new ArrayList<>();
            Element l = child(root, list);
            for (Node n = l == null ? null : l.getFirstChild(); n != null; n = n.getNextSibling())
                if (n instanceof Element && ((Element) n).getTagName().equals(item)) out.add(flat((Element) n));
            return out;
        }

        static Element child(Element e, String name) {
            for (Node n = e == null ? null : e.getFirstChild(); n != null; n = n.getNextSibling())
                if (n instanceof Element && ((Element) n).getTagName().equals(name)) return (Element) n;
            return null;
        }

        static Map<String, String> flat(Element e) {
            Map<String, String> m = new LinkedHashMap<>();
            for (Node n = e.getFirstChild(); n != null; n = n.getNextSibling())
                if (n instanceof Element) m.put(((Element) n).getTagName(), n.getTextContent().trim());
            return m;
        }
    }

    /** Reply XML: no declaration and no line breaks, empty values left out. */
    static final class X {
        final StringBuilder b = new StringBuilder();

        X o(String t) { b.append('<').append(t).append('>'); return this; }
        X c(String t) { b.append("</").append(t).append('>'); return this; }

        X v(String t, Object v) {
            if (v == null || v.toString().isEmpty()) return this;
            o(t);
            for (char ch : v.toString().toCharArray()) {
                if (ch == '<') b.append("&lt;");
                else if (ch == '>') b.append("&gt;");
                else if (ch == '&') b.append("&amp;");
                else if (ch == '\r') b.append("&#13;");
                else if (ch == '\n') b.append("&#10;");
                else b.append(ch);
            }
            return c(t);
        }

        X m(String t, Map<String, String> m) {
            o(t);
            m.forEach((k, val) -> { if (!k.startsWith("_")) v(k, val); });
            return c(t);
        }

        public String toString() { return b.toString(); }
    }

    final Path dir;
    final Properties conf = new Properties();
    final Map<String, Map<String, String>> users = new LinkedHashMap<>(), titles = new LinkedHashMap<>();
    final Map<String, String> courses = new LinkedHashMap<>();
    final List<Map<String, String>> contracts = new ArrayList<>(), info = new ArrayList<>();
    final Map<String, Store> stores = new HashMap<>();
    final Map<String, String> sessions = new HashMap<>();                 // session id -> UserId
    final Map<String, Map<String, String>> dashSessions = new HashMap<>();
    final SecureRandom random = new SecureRandom();
    int nextId = 1;

    Cms(Path dir) throws IOException {
        this.dir = dir;
        try (var in = Files.newBufferedReader(dir.resolve("data/server.properties"))) {
            conf.load(in);
        }
        for (Map<String, String> u : table("users.txt")) users.put(u.get("UserId"), u);
        for (Map<String, String> t : table("catalogue.txt")) titles.put(t.get("ContentsID"), t);
        for (Map<String, String> c : table("courses.txt")) courses.put(c.get("MonthlyID"), c.get("MonthlyName"));
        contracts.addAll(table("contracts.txt"));
        info.addAll(table("info.txt"));
        for (Map<String, String> p : table("personal.txt")) {
            Store s = store(p.get("UserId"));
            String cid = p.get("ContentsID"), d = p.get("Date"), v = p.get("Value");
            switch (p.get("List")) {
                case "favorite": s.favorites.put(cid, d); break;
                case "bookmark": s.bookmarks.put(cid, d); break;
                case "history": s.history.put(cid, d); break;
                case "hidden": s.hidden.add(cid); break;
                case "chapter":
                    s.chapters.add(entry("ChapterID", cid, "PositionMilliSec", v, "SampleFlag", "0", "AddDate", d));
                    break;
                default:
                    String[] se = v.split("-");
                    s.records.add(entry("RecordID", cid, "RecordStartMilliSec", se[0], "RecordEndMilliSec", se[1],
                            "SampleFlag", "0", "AddDate", d));
            }
        }
    }

    /** A pipe-separated table: '#' lines are comments, the first other line names the columns. */
    List<Map<String, String>> table(String name) throws IOException {
        List<Map<String, String>> rows = new ArrayList<>();
        String[] head = null;
        for (String line : Files.readAllLines(dir.resolve("data").resolve(name), StandardCharsets.UTF_8)) {
            if (line.isBlank() || line.startsWith("#")) continue;
            String[] cells = line.split("\\|", -1);
            if (head == null) {
                head = cells;
                continue;
            }
            Map<String, String> row = new LinkedHashMap<>();
            for (int i = 0; i < head.length; i++) {
                String v = i < cells.length ? cells[i].trim() : "";
                // Dates are kept in the data as days from now.
                if (head[i].endsWith("Date") || head[i].equals("RactDay") || head[i].equals("UnSubdate")) v = v.isEmpty() ? NOLIMIT : days(Integer.parseInt(v));
                row.put(head[i], v);
            }
            rows.add(row);
        }
        return rows;
    }

    static String days(int n) {
        return now(System.currentTimeMillis() + n * 86400000L);
    }

    static String now(long ms) {
        return new SimpleDateFormat("yyyyMMddHHmmss", Locale.ENGLISH).format(new Date(ms));
    }

    static String now() {
        return now(System.currentTimeMillis());
    }

    Store store(String user) {
        return stores.computeIfAbsent(user, k -> new Store());
    }

    Map<String, String> entry(String idKey, String cid, String... kv) {
        Map<String, String> m = new LinkedHashMap<>();
        m.put(idKey, String.valueOf(nextId++));
        m.put("ContentsID", cid);
        for (int i = 0; i < kv.length; i += 2) m.put(kv[i], kv[i + 1]);
        return m;
    }

    // ---- sessions ----

    String token() {
        byte[] b = new byte[16];
        random.nextBytes(b);
        return hex(b);
    }

    String issue(String user) {
        String sid = token();
        sessions.put(sid, user);
        return sid;
    }

    /** The user of a request whose session this server issued to that user, else null. */
    String user(Req r) {
        String u = r.f("DRMSessionUser"), s = r.f("DRMSessionVars");
        if (s.isEmpty()) s = r.f("DRMSessionVers");
        if (u.isEmpty()) u = r.f("drmsessionuser");
        if (s.isEmpty()) s = r.f("drmsessionvars");
        return !u.isEmpty() && u.equals(sessions.get(s)) ? u : null;
    }

    // ---- contracts ----

    /** The user's contracts for a title: its PPV purchases and the course it comes with. */
    List<Map<String, String>> contracts(String user, String cid) {
        List<Map<String, String>> out = new ArrayList<>();
        Map<String, String> t = titles.get(cid);
        if (t == null || user == null) return out;
        for (Map<String, String> c : contracts) {
            if (!c.get("UserId").equals(user)) continue;
            boolean ppv = cid.equals(c.get("ContentsID"));
            boolean month = !c.get("MonthlyID").isEmpty() && c.get("MonthlyID").equals(t.get("MonthlyID"));
            if (!ppv && !month) continue;
            Map<String, String> k = new LinkedHashMap<>();
            k.put("ContentsID", cid);
            k.put("SalesType", ppv ? "1" : "2");
            k.put("ViewType", ppv ? "1" : "2");
            k.put("ProductTypeID", ppv ? t.get("ProductTypeID") : "0");
            if (month) k.put("MonthlyID", c.get("MonthlyID"));
            for (String f : new String[] {"RactDay", "DownloadLimitDate", "PlayLimitDate", "UnSubdate"}) k.put(f, c.get(f));
            out.add(k);
        }
        return out;
    }

    static boolean playable(Map<String, String> k) {
        String n = now();
        return n.compareTo(k.get("PlayLimitDate")) < 0 && n.compareTo(k.get("UnSubdate")) < 0;
    }

    static boolean downloadable(Map<String, String> k) {
        return playable(k) && now().compareTo(k.get("DownloadLimitDate")) <= 0;
    }

    /** The contract that lets the user play the title now (or the latest one), or null. */
    Map<String, String> contract(String user, String cid) {
        Map<String, String> best = null;
        for (Map<String, String> k : contracts(user, cid))
            if (best == null || playable(k) && !playable(best)) best = k;
        return best;
    }

    boolean mayPlay(String user, String cid, boolean sample, boolean download) {
        Map<String, String> t = titles.get(cid);
        if (t == null || user == null) return false;
        if (sample) return t.get("Sample").equals("1");
        for (Map<String, String> k : contracts(user, cid)) if (download ? downloadable(k) : playable(k)) return true;
        return false;
    }

    // ---- lists ----

    /** The filters every list takes from a request. */
    final class Filter {
        final String user, search, monthly;
        final boolean digiOnly;
        final Set<String> downloaded = new HashSet<>();
        Set<String> target;

        Filter(String user, Req r) {
            this.user = user;
            search = r.f("SearchWord").toLowerCase(Locale.ROOT);
            monthly = r.f("MonthlyID");
            digiOnly = r.f("DigiOnly").equals("1");
            for (String id : r.f("DownloadList").split(",")) if (!id.isBlank()) downloaded.add(id.trim());
            if (Req.child(r.root, "TargetContentsList") != null) {
                target = new HashSet<>();
                for (Map<String, String> m : r.items("TargetContentsList", "TargetContentsData")) target.add(m.get("ContentsID"));
            }
        }

        /** Withdrawn titles stay listed only where the device has them downloaded. */
        boolean shows(String cid) {
            Map<String, String> t = titles.get(cid);
            if (t == null || t.get("Withdrawn").equals("1") && !downloaded.contains(cid)) return false;
            if (digiOnly && t.get("AdultFlag").equals("1")) return false;
            if (target != null && !target.contains(cid)) return false;
            if (!monthly.isEmpty() && !monthly.equals(t.get("MonthlyID"))) return false;
            String text = (t.get("ContentsName") + " " + t.get("CategoryName")).toLowerCase(Locale.ROOT);
            for (String w : search.split("\\s+")) if (!text.contains(w)) return false;
            return true;
        }
    }

    /** A list row: the user's contract for the title (if any) with the list's own fields. */
    Map<String, String> row(String user, String cid, String... kv) {
        Map<String, String> m = new LinkedHashMap<>();
        m.put("ContentsID", cid);
        Map<String, String> k = contract(user, cid), t = titles.get(cid);
        if (k != null) m.putAll(k);
        m.put("ProductID", t.get("ProductID"));
        m.put("SiteKB", t.get("SiteKB"));
        if (k != null && playable(k)) m.put("DownloadType", t.get("DownloadType"));
        for (int i = 0; i < kv.length; i += 2) m.put(kv[i], kv[i + 1]);
        return m;
    }

    /** The rows of a list mode, filtered, each with its sort date under "_date". */
    List<Map<String, String>> rows(String mode, Filter f) {
        List<Map<String, String>> out = new ArrayList<>();
        Store s = store(f.user);
        switch (mode) {
            case "getproductlist":
                for (Map<String, String> c : contracts)
                    if (c.get("UserId").equals(f.user) && !c.get("ContentsID").isEmpty() && !s.hidden.contains(c.get("ContentsID")))
                        out.add(row(f.user, c.get("ContentsID"), "_date", c.get("RactDay")));
                break;
            case "getdownloadlist":
                // Downloads stay listed while the user may still play them.
                for (String cid : titles.keySet())
                    if (mayPlay(f.user, cid, false, false)) out.add(row(f.user, cid, "_date", contract(f.user, cid).get("RactDay")));
                break;
            case "getmonthlylist":
            case "getsamplelist":
                for (Map<String, String> t : titles.values()) {
                    String cid = t.get("ContentsID");
                    if (s.hidden.contains(cid)) continue;
                    if (mode.equals("getsamplelist") && t.get("Sample").equals("1"))
                        out.add(entryRow(cid, "ProductID", t.get("ProductID"), "SampleFlag", "1", "ViewType", "1",
                                "SiteKB", t.get("SiteKB"), "OpenDate", t.get("OpenDate"), "_date", t.get("OpenDate")));
                    if (mode.equals("getmonthlylist") && !t.get("MonthlyID").isEmpty() && mayPlay(f.user, cid, false, false))
                        out.add(row(f.user, cid, "OpenDate", t.get("OpenDate"), "_date", t.get("OpenDate")));
                }
                break;
            case "getfavoritelist":
                s.favorites.forEach((cid, d) -> out.add(row(f.user, cid, "FavoriteListAddDate", d, "_date", d)));
                break;
            case "getbookmarklist":
                s.bookmarks.forEach((cid, d) -> out.add(row(f.user, cid, "BookmarkListAddDate", d, "_date", d)));
                break;
            case "getplayhistory":
                s.history.forEach((cid, d) -> { if (!s.hidden.contains(cid)) out.add(row(f.user, cid, "LastPlayDate", d, "_date", d)); });
                break;
            case "chapterlist":
                s.chapters.forEach(c -> out.add(entryRow(c.get("ContentsID"), "_date", c.get("AddDate"))));
                break;
            case "recordlist":
                s.records.forEach(c -> out.add(entryRow(c.get("ContentsID"), "_date", c.get("AddDate"))));
                break;
        }
        out.removeIf(m -> !f.shows(m.get("ContentsID")));
        return out;
    }

    static Map<String, String> map(String... kv) {
        Map<String, String> m = new LinkedHashMap<>();
        for (int i = 0; i < kv.length; i += 2) m.put(kv[i], kv[i + 1]);
        return m;
    }

    static Map<String, String> entryRow(String cid, String... kv) {
        Map<String, String> m = map("ContentsID", cid);
        m.putAll(map(kv));
        return m;
    }

    Map<String, String> contentsData(String cid) {
        Map<String, String> t = titles.get(cid);
        return entryRow(cid, "ContentsName", t.get("ContentsName"), "CategoryName", t.get("CategoryName"),
                "ProductID", t.get("ProductID"), "ImageURL", "https://" + MEDIA_HOST + "/img/" + cid + ".jpg",
                "AdultFlag", t.get("AdultFlag"), "OpenDate", t.get("OpenDate"), "SiteKB", t.get("SiteKB"));
    }

    X contentsList(X x, Collection<Map<String, String>> rows) {
        x.o("ContentsList");
        Set<String> seen = new LinkedHashSet<>();
        for (Map<String, String> m : rows) seen.add(m.get("ContentsID"));
        for (String cid : seen) x.m("ContentsData", contentsData(cid));
        return x.c("ContentsList");
    }

    static int num(String s, int dflt) {
        try {
            return Integer.parseInt(s.trim());
        } catch (RuntimeException e) {
            return dflt;
        }
    }

    /** One page of a content list. */
    String list(String root, String mode, String user, Req r) {
        List<Map<String, String>> rows = rows(mode, new Filter(user, r));
        if (r.f("Sort").equals("random")) {
            rows.sort(Comparator.comparing(m -> m.get("ContentsID")));
            Collections.shuffle(rows, new Random(r.f("Order").hashCode()));
        } else {
            Comparator<Map<String, String>> by = Comparator.comparing((Map<String, String> m) -> m.get("_date"))
                    .thenComparing(m -> m.get("ContentsID"));
            rows.sort(r.f("Order").equals("asc") ? by : by.reversed());
        }
        int total = rows.size(), from = Math.min(Math.max(num(r.f("Offset"), 0), 0), total);
        int limit = num(r.f("Limit"), total);
        List<Map<String, String>> page = rows.subList(from, Math.min(total, from + Math.max(limit, 0)));
        X x = new X().o(root).v("Status", "OK").v("ListItemCount", total);
        String[] ul = {
            "getproductlist", "KeiyakuList", "KeiyakuData", "getsamplelist", "KeiyakuList", "KeiyakuData",
            "getmonthlylist", "MonthlyList", "MonthlyData", "getfavoritelist", "FavoriteList", "FavoriteData",
            "getbookmarklist", "BookmarkList", "BookmarkData", "getplayhistory", "PlayHistory", "PlayHistoryData",
            "getdownloadlist", "DownloadList", "DownloadData"};
        int i = Arrays.asList(ul).indexOf(mode);
        x.o(ul[i + 1]);
        for (Map<String, String> m : page) {
            // A download entry holds only ContentsID; a favorite ends on its date, so that each
            // decodes as a map.
            if (mode.equals("getdownloadlist")) x.o("DownloadData").v("ContentsID", m.get("ContentsID")).c("DownloadData");
            else if (mode.equals("getfavoritelist")) {
                Map<String, String> f = new LinkedHashMap<>(m);
                f.put("FavoriteListAddDate", f.remove("FavoriteListAddDate"));
                x.m("FavoriteData", f);
            } else x.m(ul[i + 2], m);
        }
        x.c(ul[i + 1]);
        if (!mode.equals("getdownloadlist")) contentsList(x, page);
        return x.c(root).toString();
    }

    /** A user's chapters or records, with the contents they point at. */
    String entries(String root, String user, Req r, boolean chapters) {
        Filter f = new Filter(user, r);
        Store s = store(user);
        List<Map<String, String>> out = new ArrayList<>();
        for (Map<String, String> e : chapters ? s.chapters : s.records) {
            if (!f.shows(e.get("ContentsID"))) continue;
            Map<String, String> m = new LinkedHashMap<>(e);
            Map<String, String> k = contract(user, e.get("ContentsID"));
            m.put("SalesType", k == null ? "1" : k.get("SalesType"));
            // DownloadType tells the app whether the entry can still be played.
            boolean sample = e.get("SampleFlag").equals("1");
            if (mayPlay(user, e.get("ContentsID"), sample, false))
                m.put("DownloadType", sample ? "mp4sample" : titles.get(e.get("ContentsID")).get("DownloadType"));
            m.put("AddDate", m.remove("AddDate"));
            out.add(m);
        }
        if (!chapters && !r.f("Order").equals("asc")) Collections.reverse(out);
        String tag = chapters ? "Chapter" : "Record";
        X x = new X().o(root).v("Status", "OK").o(tag + "List");
        for (Map<String, String> m : out) x.m(tag + "Data", m);
        return contentsList(x.c(tag + "List"), out).c(root).toString();
    }

    /** Reconciles the device's list (NewList) against the copy it last fetched (OldList). */
    void reconcile(List<Map<String, String>> stored, Req r, String item, String idKey, boolean newFirst) {
        Set<String> old = new HashSet<>();
        for (Map<String, String> m : r.items("OldList", item)) if (m.get(idKey) != null) old.add(m.get(idKey));
        Map<String, Map<String, String>> byId = new LinkedHashMap<>();
        for (Map<String, String> m : stored) byId.put(m.get(idKey), m);
        List<Map<String, String>> out = new ArrayList<>();
        for (Map<String, String> m : r.items("NewList", item)) {
            String id = m.getOrDefault(idKey, "");
            if (!id.isEmpty()) {
                // Known entries keep their stored data; unknown ids were deleted elsewhere.
                if (byId.containsKey(id) && !out.contains(byId.get(id))) out.add(byId.get(id));
            } else if (m.containsKey("ContentsID")) {
                Map<String, String> e = newEntry(idKey, m);
                if (e != null) out.add(e);
            }
        }
        // Entries added elsewhere since the device's last fetch stay.
        List<Map<String, String>> kept = new ArrayList<>();
        for (Map<String, String> m : stored) if (!old.contains(m.get(idKey)) && !out.contains(m)) kept.add(m);
        out.addAll(newFirst ? 0 : out.size(), kept);
        stored.clear();
        stored.addAll(out);
    }

    /** A new chapter or record from the fields the app sends, or null when they are not valid. */
    Map<String, String> newEntry(String idKey, Map<String, String> m) {
        String cid = m.getOrDefault("ContentsID", "");
        if (!titles.containsKey(cid)) return null;
        String sample = m.getOrDefault("SampleFlag", "").equals("1") ? "1" : "0";
        String add = m.getOrDefault("AddDate", "");
        if (!add.matches("\\d{14}")) add = now();
        if (idKey.equals("ChapterID")) {
            int pos = num(m.getOrDefault("PositionMilliSec", ""), -1);
            return pos < 0 ? null : entry(idKey, cid, "PositionMilliSec", "" + pos, "SampleFlag", sample, "AddDate", add);
        }
        int a = num(m.getOrDefault("RecordStartMilliSec", m.getOrDefault("RecStartMilliSec", "")), -1);
        int b = num(m.getOrDefault("RecordEndMilliSec", m.getOrDefault("RecEndMilliSec", "")), -1);
        return a < 0 || b < a ? null
                : entry(idKey, cid, "RecordStartMilliSec", "" + a, "RecordEndMilliSec", "" + b, "SampleFlag", sample, "AddDate", add);
    }

    /** Stores a resume position unless the store already has a later one. */
    void resume(String user, Map<String, String> m, String stop) {
        String cid = m.getOrDefault("ContentsID", "");
        int pos = num(m.getOrDefault("PositionMilliSec", ""), -1);
        if (!titles.containsKey(cid) || pos < 0) return;
        String sample = "1".equals(m.get("SampleFlag")) ? "1" : "";
        Map<String, String> old = store(user).resume.get(cid + "|" + sample);
        if (old != null && old.get("StopDate").compareTo(stop) > 0) return;
        store(user).resume.put(cid + "|" + sample, entryRow(cid, "SampleFlag", sample, "PositionMilliSec", "" + pos, "StopDate", stop));
    }

    static String ng(String root, String error) {
        return new X().o(root).v("Status", "NG").v("ErrorType", error).c(root).toString();
    }

    static final Map<String, String> ROOTS = new HashMap<>();

    static {
        for (String s : ("getdrmsession=GetDRMSession checkdrmsession=CheckDRMSession getplayerversion=GetPlayerVersion "
                + "setplayhistory=SetPlayHistory clearhiddenitemlist=ClearHiddenItemList clearplayhistory=ClearPlayHistory "
                + "getmoviepath=GetMovieInfo getmonthlyinfolist=GetMonthlyInfoList getproductlist=GetProductList "
                + "getmonthlylist=GetMonthlyList getfavoritelist=GetFavoriteList getbookmarklist=GetBookmarkList "
                + "getplayhistory=GetPlayHistory getsamplelist=GetSampleList getdownloadlist=GetDownloadList "
                + "getresumepos=GetResumePos setchapterpos=SetChapterPos setrecordpos=SetRecordPos setresumepos=SetResumePos "
                + "setchapterlist=SetChapterList getchapterlist=GetChapterList setrecordlist=SetRecordList "
                + "getrecordlist=GetRecordList setresumelist=SetResumeList setfavoritelist=SetFavoriteList "
                + "getvalidkeiyakulist=GetValidKeiyakuList getnewarrivalsinfo=GetNewArrivalsInfo getmovietype=GetMovieType "
                + "getmoviedetail=GetMovieDetail getmovieurl=GetMovieURL getdashsession=GetDashSession").split(" ")) {
            String[] kv = s.split("=");
            ROOTS.put(kv[0], "MoviePlayer" + kv[1] + "Response");
        }
    }

    /** /prog/movieplayer.php and /prog/streamingplayer.php: one mode, answered as XML. */
    synchronized String movieplayer(String mode, Req r) {
        String root = ROOTS.get(mode);
        if (root == null) return ng("MoviePlayerResponse", "InvalidMode");
        if (mode.equals("getdrmsession")) return login(root, r);
        if (mode.equals("getplayerversion")) return version(root, r);
        String user = user(r);
        if (user == null) return ng(root, "InvalidSession");
        Store s = store(user);
        X ok = new X().o(root).v("Status", "OK");
        switch (mode) {
            case "checkdrmsession":
                return ok.v("DRMSessionUser", user).c(root).toString();
            case "setplayhistory": {
                String cid = r.f("ContentsID");
                if (!titles.containsKey(cid)) return ng(root, "InvalidContents");
                s.history.remove(cid);
                s.history.put(cid, now());
                return ok.v("ContentsID", cid).c(root).toString();
            }
            case "clearhiddenitemlist":
            case "clearplayhistory": {
                Collection<?> c = mode.equals("clearplayhistory") ? s.history.keySet() : s.hidden;
                int n = c.size();
                c.clear();
                return ok.v("ClearedCount", n).c(root).toString();
            }
            case "getmonthlyinfolist": {
                ok.o("MonthlyInfoList");
                for (Map<String, String> c : contracts)
                    if (c.get("UserId").equals(user) && !c.get("MonthlyID").isEmpty() && now().compareTo(c.get("UnSubdate")) < 0)
                        ok.m("MonthlyInfoData", map("MonthlyID", c.get("MonthlyID"), "MonthlyName", courses.get(c.get("MonthlyID")),
                                "RactDay", c.get("RactDay"), "UnSubdate", c.get("UnSubdate")));
                return ok.c("MonthlyInfoList").c(root).toString();
            }
            case "getproductlist":
            case "getmonthlylist":
            case "getfavoritelist":
            case "getbookmarklist":
            case "getplayhistory":
            case "getsamplelist":
            case "getdownloadlist":
                return list(root, mode, user, r);
            case "getresumepos": {
                String sample = r.f("SampleFlag").equals("1") ? "1" : "";
                Map<String, String> m = s.resume.get(r.f("ContentsID") + "|" + sample);
                return ok.v("ResumePosMilliSec", m == null ? "0" : m.get("PositionMilliSec")).c(root).toString();
            }
            case "setresumepos": {
                Map<String, String> m = Req.flat(r.root);
                if (!titles.containsKey(m.getOrDefault("ContentsID", "")) || num(m.getOrDefault("PositionMilliSec", ""), -1) < 0)
                    return ng(root, "InvalidParameter");
                resume(user, m, now());
                return ok.v("ContentsID", m.get("ContentsID")).c(root).toString();
            }
            case "setresumelist":
                for (Map<String, String> m : r.items("ResumeList", "ResumeData"))
                    resume(user, m, m.getOrDefault("StopDate", "").matches("\\d{14}") ? m.get("StopDate") : now());
                return ok.v("ResumeCount", s.resume.size()).c(root).toString();
            case "setchapterpos":
            case "setrecordpos": {
                boolean chp = mode.equals("setchapterpos");
                Map<String, String> m = Req.flat(r.root);
                m.remove(chp ? "ChapterID" : "RecordID");
                Map<String, String> e = newEntry(chp ? "ChapterID" : "RecordID", m);
                if (e == null) return ng(root, "InvalidParameter");
                if (chp) s.chapters.add(0, e);
                else s.records.add(e);
                return ok.v(chp ? "ChapterID" : "RecordID", e.get(chp ? "ChapterID" : "RecordID")).c(root).toString();
            }
            case "setchapterlist":
                reconcile(s.chapters, r, "ChapterData", "ChapterID", true);
                return ok.v("ListItemCount", s.chapters.size()).c(root).toString();
            case "setrecordlist":
                reconcile(s.records, r, "RecordData", "RecordID", false);
                return ok.v("ListItemCount", s.records.size()).c(root).toString();
            case "getchapterlist":
            case "getrecordlist":
                return entries(root, user, r, mode.equals("getchapterlist"));
            case "setfavoritelist": {
                int n = 0;
                for (Map<String, String> m : r.items("FavoriteList", "FavoriteSetData")) {
                    String cid = m.getOrDefault("ContentsID", ""), a = m.getOrDefault("Action", "").toLowerCase(Locale.ROOT);
                    if (!titles.containsKey(cid)) continue;
                    if (a.equals("add") || a.equals("1")) {
                        if (!s.favorites.containsKey(cid)) s.favorites.put(cid, now());
                    } else if (a.equals("delete") || a.equals("0")) s.favorites.remove(cid);
                    else return ng(root, "InvalidParameter");
                    n++;
                }
                return ok.v("ChangedCount", n).c(root).toString();
            }
            case "getvalidkeiyakulist": {
                ok.o("ValidKeiyakuList");
                for (Map<String, String> v : r.items("ValidateContentsList", "ValidateContentsData"))
                    for (Map<String, String> k : contracts(user, v.getOrDefault("ContentsID", ""))) ok.m("ValidKeiyakuData", k);
                return ok.c("ValidKeiyakuList").c(root).toString();
            }
            case "getnewarrivalsinfo":
                return arrivals(ok, root, user, r);
            case "getmoviepath":
                return preview(ok, root, user, r);
            case "getmovietype":
            case "getmoviedetail":
            case "getmovieurl":
            case "getdashsession":
                return Media.movie(this, ok, root, mode, user, r);
        }
        return ng(root, "InvalidMode");
    }

    /** The user with this mail address (or id) and password, or with this PIN; else null. */
    Map<String, String> find(String mail, String pass, String pin) {
        for (Map<String, String> u : users.values()) {
            if (!mail.isEmpty() && (mail.equalsIgnoreCase(u.get("Mail")) || mail.equals(u.get("UserId"))) && pass.equals(u.get("Password")))
                return u;
            if (!pin.isEmpty() && pin.equals(u.get("Pincode"))) return u;
        }
        return null;
    }

    String login(String root, Req r) {
        String pin = r.f("Pincode");
        Map<String, String> u = find(r.f("Username"), r.f("Password"), pin);
        if (u == null) return ng(root, pin.isEmpty() ? "InvalidUser" : "InvalidPincode");
        return new X().o(root).v("Status", "OK").v("DRMSessionUser", u.get("UserId"))
                .v("DRMSessionVers", issue(u.get("UserId"))).v("DRMSessionName", u.get("Name")).c(root).toString();
    }

    static int[] version(String v) {
        String[] p = v.split("\\.");
        int[] n = new int[4];
        for (int i = 0; i < p.length && i < 4; i++) n[i] = num(p[i].replaceAll("\\D.*", ""), 0);
        return n;
    }

    String version(String root, Req r) {
        if (!r.f("MoviePlayerIdent").equals("dp-androidapp")) return ng(root, "InvalidPlayer");
        int[] have = version(r.f("ClientVersion"));
        String latest = conf.getProperty("LatestVersion");
        String level = Arrays.compare(have, version(conf.getProperty("MinimumVersion"))) < 0 ? "shutdown"
                : Arrays.compare(have, version(latest)) < 0 ? "notice" : "none";
        return new X().o(root).v("Status", "OK").v("NoticeLevel", level).v("NoticeSubTitle", latest)
                .v("NoticeTitle", conf.getProperty("NoticeTitle")).v("NoticeMessage", conf.getProperty("NoticeMessage"))
                .v("DownloadURL", "https://movieshop.example/app/movieplayer-" + latest + ".apk").c(root).toString();
    }

    String arrivals(X x, String root, String user, Req r) {
        Map<String, String> last = new HashMap<>();
        for (Map<String, String> m : r.items("PageLastCheckInfoList", "PageLastCheckInfo")) last.put(m.get("PageName"), m.get("LastCheckDate"));
        x.o("NewArrivalsInfoList");
        for (String page : PAGES) {
            Filter f = new Filter(user, r);
            List<Map<String, String>> rows;
            if (page.equals("informationpage")) {
                rows = new ArrayList<>();
                for (Map<String, String> i : info) rows.add(map("_date", i.get("Date")));
            } else {
                if (page.equals("productlistdownloaded")) f.target = f.downloaded;
                rows = rows(PAGE_MODES.getOrDefault(page, page), f);
            }
            String since = last.getOrDefault(page, "");
            int n = 0;
            for (Map<String, String> m : rows) if (m.get("_date").compareTo(since) > 0) n++;
            x.o("NewArrivalsInfo").v("PageName", page).v("NewArrivalsCount", n).c("NewArrivalsInfo");
        }
        return x.c("NewArrivalsInfoList").c(root).toString();
    }

    /** The seek-bar preview sheets of a title's files (or of its sample). */
    String preview(X x, String root, String user, Req r) {
        Map<String, String> t = title(r.f("ProductID"));
        boolean sample = r.f("FileType").equals("mp4sample");
        if (t == null || !mayPlay(user, t.get("ContentsID"), sample, false)) return ng(root, "NotEntitled");
        x.v("SmallPreviewStep", Media.STEP).v("SmallPreviewCountX", Media.COLS).v("SmallPreviewCountY", Media.ROWS).o("SmallPreviewURL");
        for (String[] file : Media.files(t, sample)) {
            int tiles = Math.max(1, (int) Math.ceil(Double.parseDouble(file[1]) / Media.STEP));
            for (int sheet = 0; sheet * Media.COLS * Media.ROWS < tiles; sheet++)
                x.o("MoviePlayerPreviewFile").v("FileNo", file[0]).v("URL", "https://" + MEDIA_HOST + "/preview/"
                        + t.get("ContentsID") + "/" + (sample ? "sample" : "main") + "/" + file[0] + "/" + sheet + ".jpg")
                        .c("MoviePlayerPreviewFile");
        }
        return x.c("SmallPreviewURL").c(root).toString();
    }

    Map<String, String> title(String productId) {
        for (Map<String, String> t : titles.values()) if (t.get("ProductID").equals(productId)) return t;
        return null;
    }

    // ---- signing and keys ----

    byte[] hmac(String s) {
        try {
            Mac mac = Mac.getInstance("HmacSHA256");
            mac.init(new SecretKeySpec(conf.getProperty("Secret").getBytes(StandardCharsets.UTF_8), "HmacSHA256"));
            return mac.doFinal(s.getBytes(StandardCharsets.UTF_8));
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    /** The signed media folder of a title for a user, mirroring the app's contents/<id>/ folder. */
    String mediaBase(String host, String user, String cid) {
        return "https://" + host + "/m/" + user + "/" + sig(user, cid) + "/" + cid;
    }

    String sig(String user, String cid) {
        return hex(hmac("m/" + user + "/" + cid)).substring(0, 24);
    }

    byte[] key(String cid, String what) {
        return Arrays.copyOf(hmac(what + "/" + cid), 16);
    }

    static String hex(byte[] b) {
        StringBuilder s = new StringBuilder();
        for (byte x : b) s.append(String.format("%02x", x));
        return s.toString();
    }

    static String enc(String s) {
        return URLEncoder.encode(s, StandardCharsets.UTF_8);
    }
}
