/*
 * Stand-in for the content server's media side: the movie calls (getmovietype, getmoviedetail,
 * getmovieurl, getdashsession), dashdownload.php, hlsplayer.php (playlist, key, getkeyandiv), the
 * signed media folders with the clips of stubs/media (HLS segments AES-128 encrypted on the way
 * out), thumbnails, preview sheets and the update APK. Served by StubServer.
 */
package stubs;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;
import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;
import javax.imageio.ImageIO;

final class Media {
    /** Preview sheets: seconds per tile, tiles across and down. */
    static final int STEP = 1, COLS = 2, ROWS = 2;
    static final Map<String, String> SHORT = Cms.map("High", "hd", "Middle", "sd", "Low", "ld");
    static final String SAMPLE_SEC = "2";

    /** A title's files as {name, seconds}; a sample is the one file 001. */
    static List<String[]> files(Map<String, String> t, boolean sample) {
        List<String[]> out = new ArrayList<>();
        if (sample) out.add(new String[] {"001", SAMPLE_SEC});
        else for (String f : t.get("Files").split(",")) out.add(f.split(":"));
        return out;
    }

    static String quality(String shortName) {
        for (Map.Entry<String, String> e : SHORT.entrySet()) if (e.getValue().equals(shortName)) return e.getKey();
        return null;
    }

    /** The bitrate of a quality the title offers, or null. */
    static String bitrate(Map<String, String> t, String quality) {
        for (String q : t.get("Qualities").split(",")) if (q.startsWith(quality + ":")) return q.substring(quality.length() + 1);
        return null;
    }

    /** The streaming and download chain of PlayTypeSelector. */
    static String movie(Cms cms, Cms.X ok, String root, String mode, String user, Cms.Req r) {
        boolean dash = mode.equals("getdashsession");
        Map<String, String> t = cms.title(r.f(dash ? "pid" : "ProductID"));
        if (t == null) return Cms.ng(root, "InvalidProduct");
        String cid = t.get("ContentsID");
        boolean sample = r.f(dash ? "sample" : "SampleFlag").equals("1");
        boolean download = dash ? r.f("downloadmode").equals("download") : !r.f("DLType").isEmpty() && !r.f("DLType").equals("streaming");
        if (!cms.mayPlay(user, cid, sample, download)) return Cms.ng(root, sample ? "NoSample" : download ? "DownloadExpired" : "NotEntitled");
        if (mode.equals("getmovietype")) {
            String[] qs = sample ? new String[] {"Low:200"} : t.get("Qualities").split(",");
            for (String q : qs) {
                String[] nb = q.split(":");
                ok.v(nb[0] + "Bitrate", nb[1]).o(nb[0] + "BitrateInfo").v("Streaming", sample ? "mp4" : t.get("Streaming"))
                        .v("Bitrate", nb[1]).c(nb[0] + "BitrateInfo");
            }
            return ok.c(root).toString();
        }
        String qs = r.f(dash ? "quality" : "Quality"), q = quality(qs);
        if (q == null || (sample ? !q.equals("Low") : bitrate(t, q) == null)) return Cms.ng(root, "InvalidQuality");
        if (mode.equals("getmoviedetail")) {
            ok.v("ProductID", t.get("ProductID")).o(q + "MovieFiles");
            for (String[] f : files(t, sample))
                ok.o("MoviePlayerGetMovieDetailResponseFile").v("Name", f[0]).v("Sec", f[1]).c("MoviePlayerGetMovieDetailResponseFile");
            return ok.c(q + "MovieFiles").c(root).toString();
        }
        if (dash) {
            if (sample || !t.get("Streaming").equals("dash")) return Cms.ng(root, "NotDash");
            String sid = cms.token();
            cms.dashSessions.put(sid, Cms.map("user", user, "cid", cid, "q", qs));
            return ok.v("SessionID", sid).v("StreamDomain", Cms.DASH_HOST).c(root).toString();
        }
        String name = r.f("FileName"), url = cms.mediaBase(Cms.MEDIA_HOST, user, cid);
        if (files(t, sample).stream().noneMatch(f -> f[0].equals(name))) return Cms.ng(root, "InvalidFileName");
        switch (sample ? "sample" : t.get("Streaming")) {
            case "sample": url += "/sample/" + name + ".mp4"; break;
            case "mp4": url += "/mp4/" + qs + "_" + name + ".mp4"; break;
            case "dash": url = cms.mediaBase(Cms.DASH_HOST, user, cid) + "/dash/" + qs + "/" + name + "/stream.mpd"; break;
            default:
                // Streaming HLS goes through the session-checked playlist; a download takes the
                // playlist form with the placeholders that the app's HLSServer fills in.
                url = download ? url + "/hls/" + qs + "/" + name + "/hlsplayer.m3u8"
                        : "https://" + Cms.MEDIA_HOST + "/prog/hlsplayer.php?mode=getplaylist&pid=" + t.get("ProductID")
                        + "&quality=" + qs + "&file=" + name;
        }
        return ok.v("DownloadURL", url).c(root).toString();
    }

    /** /prog/hlsplayer.php: the streaming playlist, its key, and getkeyandiv for downloads. */
    static StubServer.Reply hlsplayer(Cms cms, Cms.Req r) throws IOException {
        synchronized (cms) {
            String user = cms.user(r), mode = r.f("mode");
            Map<String, String> t = cms.title(r.f(mode.equals("getkeyandiv") ? "id" : "pid"));
            boolean ok = t != null && cms.mayPlay(user, t.get("ContentsID"), false, false);
            if (mode.equals("getkeyandiv")) {
                String body = user == null ? "ERROR=InvalidSession\n" : !ok ? "ERROR=NotEntitled\n"
                        : "KEY=" + Cms.hex(cms.key(t.get("ContentsID"), "key")) + "\nIV=" + Cms.hex(cms.key(t.get("ContentsID"), "iv")) + "\n";
                return StubServer.text(200, "text/plain", body);
            }
            if (!ok || !t.get("Streaming").equals("hls")) return StubServer.text(403, "text/plain", "not entitled\n");
            String cid = t.get("ContentsID");
            if (mode.equals("getkey")) return new StubServer.Reply(200, "application/octet-stream", cms.key(cid, "key"));
            String q = r.f("quality"), file = r.f("file");
            Path dir = dir(cms, cid, "hls/" + q + "/" + file);
            if (!mode.equals("getplaylist") || !Files.isRegularFile(dir.resolve("plain.m3u8"))) return StubServer.text(404, "text/plain", "no playlist\n");
            String key = "https://" + Cms.MEDIA_HOST + "/prog/hlsplayer.php?mode=getkey&pid=" + t.get("ProductID")
                    + "&drmsessionuser=" + Cms.enc(user) + "&drmsessionvars=" + Cms.enc(r.f("drmsessionvars"));
            return playlist(dir, cms.mediaBase(Cms.MEDIA_HOST, user, cid) + "/hls/" + q + "/" + file + "/", key,
                    "0x" + Cms.hex(cms.key(cid, "iv")));
        }
    }

    /** An HLS media playlist from ffmpeg's plain one: a key line, and segments under prefix. */
    static StubServer.Reply playlist(Path dir, String prefix, String keyUri, String iv) throws IOException {
        StringBuilder b = new StringBuilder();
        for (String line : Files.readAllLines(dir.resolve("plain.m3u8"))) {
            if (line.startsWith("# ")) continue;
            if (line.startsWith("#EXTINF") && b.indexOf("#EXT-X-KEY") < 0)
                b.append("#EXT-X-KEY:METHOD=AES-128,URI=\"").append(keyUri).append("\",IV=").append(iv).append('\n');
            b.append(line.isEmpty() || line.startsWith("#") ? "" : prefix).append(line).append('\n');
        }
        return StubServer.text(200, "application/vnd.apple.mpegurl", b.toString());
    }

    /** /dashdownload.php?param=action-manifest+pid-..+session-..+fileno-..: the MPD of one file. */
    static StubServer.Reply manifest(Cms cms, String rawQuery) throws IOException {
        synchronized (cms) {
            Map<String, String> p = new java.util.HashMap<>();
            String param = rawQuery == null ? "" : rawQuery.replaceAll("^(.*&)?param=", "").replaceAll("&.*", "");
            for (String kv : param.split("\\+|%20|%2B")) {
                int i = kv.indexOf('-');
                if (i > 0) p.put(kv.substring(0, i), kv.substring(i + 1));
            }
            Map<String, String> s = cms.dashSessions.get(p.getOrDefault("session", ""));
            Map<String, String> t = cms.title(p.getOrDefault("pid", ""));
            if (!"manifest".equals(p.get("action")) || s == null || t == null || !t.get("ContentsID").equals(s.get("cid"))
                    || !cms.mayPlay(s.get("user"), s.get("cid"), false, false)) return StubServer.text(403, "text/plain", "refused\n");
            return mpd(cms, s.get("user"), s.get("cid"), s.get("q"), p.getOrDefault("fileno", ""));
        }
    }

    static StubServer.Reply mpd(Cms cms, String user, String cid, String q, String file) throws IOException {
        Path f = dir(cms, cid, "dash/" + q + "/" + file).resolve("stream.mpd");
        if (!file.matches("\\d+") || !Files.isRegularFile(f)) return StubServer.text(404, "text/plain", "no such file\n");
        String base = cms.mediaBase(Cms.DASH_HOST, user, cid) + "/dash/" + q + "/" + file;
        // The clips are clear, yet each AdaptationSet names Widevine with a pssh box, so that the
        // player asks the licence stand-in (which refuses) as for protected content.
        return StubServer.text(200, "application/dash+xml", Files.readString(f).replace("{BASE}", base)
                .replaceAll("(<AdaptationSet[^>]*>)", "$1<ContentProtection xmlns:cenc=\"urn:mpeg:cenc:2013\" schemeIdUri=\"urn:uuid:"
                        + "edef8ba9-79d6-4ace-a3c8-27dcd51d21ed\"><cenc:pssh>" + pssh(cid) + "</cenc:pssh></ContentProtection>"));
    }

    /** A Widevine pssh box (base64) whose data names the title's key id and content id. */
    static String pssh(String cid) {
        java.nio.ByteBuffer data = java.nio.ByteBuffer.allocate(22 + cid.length()).put(new byte[] {8, 1, 0x12, 16})
                .put(Arrays.copyOf(cid.getBytes(StandardCharsets.US_ASCII), 16)).put((byte) 0x22).put((byte) cid.length())
                .put(cid.getBytes(StandardCharsets.US_ASCII));
        java.nio.ByteBuffer box = java.nio.ByteBuffer.allocate(32 + data.capacity()).putInt(32 + data.capacity()).put("pssh".getBytes(StandardCharsets.US_ASCII))
                .putInt(0).putLong(0xedef8ba979d64aceL).putLong(0xa3c827dcd51d21edL).putInt(data.capacity()).put(data.array());
        return java.util.Base64.getEncoder().encodeToString(box.array());
    }

    static Path dir(Cms cms, String cid, String rest) {
        return cms.dir.resolve("media").resolve(cid).resolve(rest);
    }

    /** /m/<user>/<signature>/<ContentsID>/<path as in the app's contents folder>. */
    static StubServer.Reply file(Cms cms, String path) throws Exception {
        String[] p = path.split("/", 6);
        if (p.length < 6 || p[5].contains("..")) return StubServer.text(404, "text/plain", "not found\n");
        String user = p[2], cid = p[4], rest = p[5];
        boolean ok;
        synchronized (cms) {
            ok = p[3].equals(cms.sig(user, cid)) && cms.mayPlay(user, cid, rest.startsWith("sample/"), false);
        }
        if (!ok) return StubServer.text(403, "text/plain", "refused\n");
        Path f = dir(cms, cid, rest), d = f.getParent();
        String name = f.getFileName().toString();
        if (name.equals("hlsplayer.m3u8") && Files.isRegularFile(d.resolve("plain.m3u8")))
            return playlist(d, "{ROOTURL}/" + d.getFileName() + "/", "{HLSKEY}", "{HLSIV}");
        if (name.equals("stream.mpd")) {
            String[] q = rest.split("/");
            return q.length == 4 ? mpd(cms, user, cid, q[1], q[2]) : StubServer.text(404, "text/plain", "not found\n");
        }
        if (!Files.isRegularFile(f)) return StubServer.text(404, "text/plain", "not found\n");
        byte[] b = Files.readAllBytes(f);
        if (name.endsWith(".ts")) {
            Cipher c = Cipher.getInstance("AES/CBC/PKCS5Padding");
            c.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(cms.key(cid, "key"), "AES"), new IvParameterSpec(cms.key(cid, "iv")));
            return new StubServer.Reply(200, "video/mp2t", c.doFinal(b));
        }
        return new StubServer.Reply(200, rest.contains("/audio/") ? "audio/mp4" : "video/mp4", b);
    }

    /** /img/<id>.jpg and /preview/<id>/<main|sample>/<file>/<sheet>.jpg in the title's colour. */
    static StubServer.Reply picture(Cms cms, String path) throws IOException {
        String[] p = path.split("/");
        Map<String, String> t = p.length > 2 ? cms.titles.get(p[2].replace(".jpg", "")) : null;
        if (t == null) return StubServer.text(404, "text/plain", "not found\n");
        Color c = new Color(Integer.parseInt(t.get("Colour"), 16));
        boolean thumb = p[1].equals("img");
        BufferedImage img = new BufferedImage(thumb ? 240 : 80 * COLS, thumb ? 340 : 45 * ROWS, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = img.createGraphics();
        g.setColor(c);
        g.fillRect(0, 0, img.getWidth(), img.getHeight());
        // Each preview tile is one shade of the colour, lighter with time.
        for (int i = 0; !thumb && i < COLS * ROWS; i++) {
            int k = (Cms.num(p[p.length - 1].replace(".jpg", ""), 0) * COLS * ROWS + i) % 8;
            g.setColor(new Color(c.getRed() + (255 - c.getRed()) * k / 10, c.getGreen() + (255 - c.getGreen()) * k / 10,
                    c.getBlue() + (255 - c.getBlue()) * k / 10));
            g.fillRect(i % COLS * 80, i / COLS * 45, 80, 45);
        }
        g.dispose();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(img, "jpg", out);
        return new StubServer.Reply(200, "image/jpeg", out.toByteArray());
    }

    /** The update notice's DownloadURL: a stand-in package, not an installable app. */
    static StubServer.Reply apk(String path) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try (ZipOutputStream z = new ZipOutputStream(out)) {
            z.putNextEntry(new ZipEntry("README"));
            z.write(("Stand-in update package " + path + "\n").getBytes(StandardCharsets.UTF_8));
        }
        return new StubServer.Reply(200, "application/vnd.android.package-archive", out.toByteArray());
    }
}
