/*
 * Serves every path through one HttpServer context. route answers media and the login pages first.
 * Every other path needs a sessionid cookie issued by login and, on POST, the matching
 * X-CSRFToken. All state lives in memory, so sessions and follow changes are gone when the process
 * ends. Follower lists come three at a time, and the cursor is the plain offset of the next page.
 */
package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.imageio.ImageIO;

/**
 * Stands in for the social network's web and API service (login page, profile, follower lists,
 * stories, friendships, profile pages and their pictures), which can't be had here. It answers
 * the calls of the app's RestConnect and WebViewActivity on 127.0.0.1 from an in-memory world
 * read from a JSON data file (accounts, who follows whom, who blocks whom).
 * Run: java stubs/ServiceStub.java stubs/service-data.json 8089
 */
public class ServiceStub {

    private static final int PAGE = 3;

    private final Map<String, Map<String, Object>> accounts = new LinkedHashMap<>();
    private final List<String[]> follows = new ArrayList<>();
    private final List<String[]> blocks = new ArrayList<>();
    private final Map<String, String> sessions = new HashMap<>();
    private final Map<String, String> csrfTokens = new HashMap<>();
    private HttpServer server;
    private int port;

    @SuppressWarnings("unchecked")
    public ServiceStub(Path dataFile) throws IOException {
        Map<String, Object> data = (Map<String, Object>) new Json(new String(Files.readAllBytes(dataFile), StandardCharsets.UTF_8)).value();
        for (Object a : (List<Object>) data.get("accounts")) {
            accounts.put(String.valueOf(((Map<String, Object>) a).get("id")), (Map<String, Object>) a);
        }
        for (Object f : (List<Object>) data.get("follows")) follows.add(pair(f));
        for (Object b : (List<Object>) data.get("blocks")) blocks.add(pair(b));
    }

    public static void main(String[] args) throws IOException {
        ServiceStub stub = new ServiceStub(Paths.get(args[0]));
        System.out.println("ServiceStub on http://127.0.0.1:" + stub.start(Integer.parseInt(args[1])));
    }

    public int start(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", this::handle);
        server.start();
        this.port = server.getAddress().getPort();
        return this.port;
    }

    public int port() {
        return port;
    }

    public void stop() {
        server.stop(0);
    }

    /**
     * synchronized: requests are served one at a time, which also keeps the shared lists and maps
     * consistent between handler threads.
     */
    private synchronized void handle(HttpExchange x) throws IOException {
        try {
            route(x);
        } catch (Exception e) {
            send(x, 500, map("message", String.valueOf(e), "status", "fail"));
        } finally {
            x.close();
        }
    }

    private void route(HttpExchange x) throws IOException {
        String path = x.getRequestURI().getPath();
        Map<String, String> query = form(x.getRequestURI().getRawQuery(), "&");
        Map<String, String> cookies = form(x.getRequestHeaders().getFirst("Cookie"), ";");
        boolean post = x.getRequestMethod().equals("POST");
        String[] g;
        if ((g = match("/media/(pic|story)/([^/]+)\\.(png|mp4)", path)) != null) {
            media(x, g[1] + g[2], g[3].equals("png"));
            return;
        }
        if (path.equals("/accounts/login/") && !post) {
            x.getResponseHeaders().add("Set-Cookie", "csrftoken=" + token() + "; Path=/");
            reply(x, 200, "text/html", ("<html><body><form method=\"post\" action=\"/accounts/login/ajax/\">"
                    + "<input name=\"username\"><input name=\"password\" type=\"password\">"
                    + "<button type=\"submit\">Log in</button></form></body></html>").getBytes(StandardCharsets.UTF_8));
            return;
        }
        if (path.equals("/accounts/login/ajax/") && post) {
            login(x, form(body(x), "&"));
            return;
        }
        String session = cookies.get("sessionid");
        String me = sessions.get(session);
        if (me == null) {
            send(x, 403, map("message", "login_required", "status", "fail"));
            return;
        }
        if (post && !csrfTokens.get(session).equals(x.getRequestHeaders().getFirst("X-CSRFToken"))) {
            send(x, 403, map("message", "CSRF token missing or incorrect", "status", "fail"));
            return;
        }
        if (path.equals("/accounts/logout/ajax/") && post) {
            sessions.remove(session);
            csrfTokens.remove(session);
            x.getResponseHeaders().add("Set-Cookie", "sessionid=\"\"; Max-Age=0; Path=/");
            x.getResponseHeaders().add("Set-Cookie", "ds_user_id=\"\"; Max-Age=0; Path=/");
            send(x, 200, map("status", "ok"));
        } else if (path.equals("/api/v1/feed/reels_tray/")) {
            List<Object> tray = new ArrayList<>();
            for (String id : related(me, 0)) {
                if (accounts.get(id).containsKey("story") && !blocked(id, me)) tray.add(map("id", id, "user", user(id)));
            }
            send(x, 200, map("tray", tray, "status", "ok"));
        } else if (path.equals("/api/v1/feed/reels_media/")) {
            String id = query.getOrDefault("reel_ids", "");
            List<Object> reels = new ArrayList<>();
            if (accounts.containsKey(id) && accounts.get(id).containsKey("story") && !blocked(id, me)) {
                reels.add(map("id", id, "user", user(id), "items", storyItems(id)));
            }
            send(x, 200, map("data", map("reels_media", reels), "status", "ok"));
        } else if ((g = match("/api/v1/users/([^/]+)/info/", path)) != null && accounts.containsKey(g[1])) {
            Map<String, Object> user = user(g[1]);
            user.put("media_count", accounts.get(g[1]).get("media_count"));
            user.put("follower_count", related(g[1], 1).size());
            user.put("following_count", related(g[1], 0).size());
            send(x, 200, map("user", user, "status", "ok"));
        } else if ((g = match("/api/v1/friendships/([^/]+)/(followers|following)/", path)) != null && accounts.containsKey(g[1])) {
            Object error = accounts.get(g[1]).get("error");
            if (error != null) {
                send(x, 400, map("message", error, "status", "fail"));
                return;
            }
            boolean followers = g[2].equals("followers");
            List<String> ids = related(g[1], followers ? 1 : 0);
            String cursor = query.getOrDefault("max_id", "");
            int from = cursor.isEmpty() ? 0 : Integer.parseInt(cursor);
            List<Object> edges = new ArrayList<>();
            for (String id : ids.subList(from, Math.min(ids.size(), from + PAGE))) edges.add(map("node", user(id)));
            boolean next = from + PAGE < ids.size();
            Map<String, Object> edge = map("count", ids.size(), "edges", edges,
                    "page_info", map("has_next_page", next, "end_cursor", next ? String.valueOf(from + PAGE) : null));
            send(x, 200, map("data", map("user", map(followers ? "edge_followed_by" : "edge_follow", edge)), "status", "ok"));
        } else if ((g = match("/web/friendships/([^/]+)/(follow|unfollow)/", path)) != null && post && accounts.containsKey(g[1])) {
            String target = g[1];
            follows.removeIf(f -> f[0].equals(me) && f[1].equals(target));
            if (g[2].equals("follow")) follows.add(new String[]{me, target});
            send(x, 200, g[2].equals("follow") ? map("result", "following", "status", "ok") : map("status", "ok"));
        } else if ((g = match("/([^/]+)/", path)) != null && "1".equals(query.get("__a")) && byName(g[1]) != null) {
            String id = byName(g[1]);
            if (blocked(id, me)) {
                send(x, 200, map());
                return;
            }
            Map<String, Object> user = user(id);
            user.put("profile_pic_url_hd", user.get("profile_pic_url"));
            send(x, 200, map("graphql", map("user", user)));
        } else {
            send(x, 404, map("message", "Page not found", "status", "fail"));
        }
    }

    private void login(HttpExchange x, Map<String, String> fields) throws IOException {
        String id = byName(fields.getOrDefault("username", ""));
        if (id == null || !accounts.get(id).get("password").equals(fields.get("password"))) {
            send(x, 400, map("message", id == null ? "The username you entered doesn't belong to an account."
                    : "Sorry, your password was incorrect.", "authenticated", false, "user", id != null, "status", "fail"));
            return;
        }
        String session = token();
        String csrf = token();
        sessions.put(session, id);
        csrfTokens.put(session, csrf);
        x.getResponseHeaders().add("Set-Cookie", "ds_user_id=" + id + "; Path=/");
        x.getResponseHeaders().add("Set-Cookie", "sessionid=" + session + "; Path=/");
        x.getResponseHeaders().add("Set-Cookie", "csrftoken=" + csrf + "; Path=/");
        send(x, 200, map("authenticated", true, "user", true, "userId", id, "status", "ok"));
    }

    /**
     * Unlike real media, every picture is a flat 64×64 PNG coloured from the low 24 bits of the
     * name's hash, and a video is only a short text body with a video/mp4 type.
     */
    private void media(HttpExchange x, String name, boolean png) throws IOException {
        if (!png) {
            reply(x, 200, "video/mp4", ("stub video " + name).getBytes(StandardCharsets.UTF_8));
            return;
        }
        BufferedImage image = new BufferedImage(64, 64, BufferedImage.TYPE_INT_RGB);
        int[] pixels = new int[64 * 64];
        Arrays.fill(pixels, name.hashCode() & 0xFFFFFF);
        image.setRGB(0, 0, 64, 64, pixels, 0, 64);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(image, "png", out);
        reply(x, 200, "image/png", out.toByteArray());
    }

    /** Ids that id follows (side 0) or that follow id (side 1), in the order the follows were made. */
    private List<String> related(String id, int side) {
        List<String> ids = new ArrayList<>();
        for (String[] f : follows) if (f[side == 0 ? 0 : 1].equals(id)) ids.add(f[side == 0 ? 1 : 0]);
        return ids;
    }

    private boolean blocked(String blocker, String viewer) {
        for (String[] b : blocks) if (b[0].equals(blocker) && b[1].equals(viewer)) return true;
        return false;
    }

    private String byName(String username) {
        for (Map.Entry<String, Map<String, Object>> a : accounts.entrySet()) {
            if (a.getValue().get("username").equals(username)) return a.getKey();
        }
        return null;
    }

    private Map<String, Object> user(String id) {
        Map<String, Object> a = accounts.get(id);
        return map("pk", id, "id", id, "username", a.get("username"), "full_name", a.get("full_name"),
                "profile_pic_url", base() + "/media/pic/" + id + ".png");
    }

    private List<Object> storyItems(String id) {
        List<Object> items = new ArrayList<>();
        int n = 0;
        for (Object kind : (List<?>) accounts.get(id).get("story")) {
            String name = id + "_" + n++;
            Map<String, Object> item = map("id", name, "display_url", base() + "/media/story/" + name + ".png");
            if (kind.equals("video")) {
                item.put("__typename", "GraphStoryVideo");
                item.put("video_resources", Collections.singletonList(map("src", base() + "/media/story/" + name + ".mp4")));
                item.put("video_duration", 5);
            } else {
                item.put("__typename", "GraphStoryImage");
            }
            items.add(item);
        }
        return items;
    }

    private String base() {
        return "http://127.0.0.1:" + port;
    }

    private static String token() {
        return UUID.randomUUID().toString().replace("-", "");
    }

    private static String[] pair(Object o) {
        List<?> l = (List<?>) o;
        return new String[]{String.valueOf(l.get(0)), String.valueOf(l.get(1))};
    }

    private static String[] match(String regex, String path) {
        Matcher m = Pattern.compile(regex).matcher(path);
        if (!m.matches()) return null;
        String[] g = new String[m.groupCount() + 1];
        for (int i = 0; i <= m.groupCount(); i++) g[i] = m.group(i);
        return g;
    }

    private static Map<String, String> form(String text, String separator) throws IOException {
        Map<String, String> fields = new HashMap<>();
        if (text == null) return fields;
        for (String part : text.split(separator)) {
            String[] kv = part.trim().split("=", 2);
            if (kv.length == 2) fields.put(URLDecoder.decode(kv[0], "UTF-8"), URLDecoder.decode(kv[1], "UTF-8"));
        }
        return fields;
    }

    private static String body(HttpExchange x) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        for (int n; (n = x.getRequestBody().read(buffer)) != -1; ) out.write(buffer, 0, n);
        return new String(out.toByteArray(), StandardCharsets.UTF_8);
    }

    private static Map<String, Object> map(Object... kv) {
        Map<String, Object> m = new LinkedHashMap<>();
        for (int i = 0; i < kv.length; i += 2) m.put((String) kv[i], kv[i + 1]);
        return m;
    }

    private static void send(HttpExchange x, int status, Object json) throws IOException {
        reply(x, status, "application/json", write(json).getBytes(StandardCharsets.UTF_8));
    }

    private static void reply(HttpExchange x, int status, String type, byte[] body) throws IOException {
        x.getResponseHeaders().set("Content-Type", type);
        x.sendResponseHeaders(status, body.length);
        x.getResponseBody().write(body);
    }

    private static String write(Object o) {
        if (o == null || o instanceof Number || o instanceof Boolean) return String.valueOf(o);
        StringBuilder s = new StringBuilder();
        if (o instanceof Map) {
            for (Map.Entry<?, ?> e : ((Map<?, ?>) o).entrySet()) s.append(s.length() == 0 ? "" : ",").append(write(e.getKey())).append(':').append(write(e.getValue()));
            return "{" + s + "}";
        }
        if (o instanceof List) {
            for (Object e : (List<?>) o) s.append(s.length() == 0 ? "" : ",").append(write(e));
            return "[" + s + "]";
        }
        for (char c : o.toString().toCharArray()) s.append(c == '"' || c == '\\' ? "\\" + c : c < ' ' ? String.format("\\u%04x", (int) c) : String.valueOf(c));
        return "\"" + s + "\"";
    }

    /** Reads the data file's JSON: objects, arrays, strings, numbers, true, false, null. */
    private static class Json {
        private final String s;
        private int i;

        Json(String s) {
            this.s = s;
        }

        Object value() {
            skip();
            char c = s.charAt(i);
            if (c == '{' || c == '[') {
                boolean object = c == '{';
                Map<String, Object> m = new LinkedHashMap<>();
                List<Object> l = new ArrayList<>();
                i++;
                skip();
                if (s.charAt(i) == (object ? '}' : ']')) {
                    i++;
                } else {
                    do {
                        if (object) {
                            String key = (String) value();
                            skip();
                            i++;
                            m.put(key, value());
                        } else {
                            l.add(value());
                        }
                        skip();
                    } while (s.charAt(i++) == ',');
                }
                return object ? m : l;
            }
            if (c == '"') {
                StringBuilder b = new StringBuilder();
                for (i++; s.charAt(i) != '"'; i++) {
                    char d = s.charAt(i);
                    if (d == '\\') {
                        d = s.charAt(++i);
                        if (d == 'u') {
                            d = (char) Integer.parseInt(s.substring(i + 1, i + 5), 16);
                            i += 4;
                        } else if (d == 'n') {
                            d = '\n';
                        } else if (d == 't') {
                            d = '\t';
                        }
                    }
                    b.append(d);
                }
                i++;
                return b.toString();
            }
            int start = i;
            while (i < s.length() && "+-.eE0123456789truefalsn".indexOf(s.charAt(i)) >= 0) i++;
            String word = s.substring(start, i);
            if (word.equals("null")) return null;
            if (word.equals("true") || word.equals("false")) return Boolean.valueOf(word);
            return word.contains(".") ? (Object) Double.valueOf(word) : (Object) Long.valueOf(word);
        }

        private void skip() {
            while (i < s.length() && Character.isWhitespace(s.charAt(i))) i++;
        }
    }
}
