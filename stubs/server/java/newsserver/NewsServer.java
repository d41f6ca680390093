/*
 * Stand-in for the app's news server, for runs and tests on this machine. It answers the app_2
 * calls from the data in newsserver/seed.json; each instance keeps its own copy of that data in
 * memory and changes it as calls arrive.
 */
package newsserver;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.Stream;

public class NewsServer {

    private static final ObjectMapper MAPPER = new ObjectMapper();
    private static final Comparator<JsonNode> NEWEST =
            Comparator.comparingLong((JsonNode n) -> n.get("id").asLong()).reversed();
    private static final Comparator<JsonNode> TOP =
            Comparator.comparingLong((JsonNode n) -> n.get("score").asLong()).reversed().thenComparing(NEWEST);

    private final HttpServer server;
    private final List<String> requests = Collections.synchronizedList(new ArrayList<>());
    private final JsonNode app;
    private final JsonNode categories;
    private final JsonNode sources;
    private final JsonNode cities;
    private final List<JsonNode> posts = new ArrayList<>();
    private final List<JsonNode> queued = new ArrayList<>();
    private final List<JsonNode> comments = new ArrayList<>();
    private final byte[] thumb;
    private final Set<String> appIds = new HashSet<>();
    // source ids an app id no longer follows
    private final Map<String, Set<String>> unfollowed = new HashMap<>();
    // what set_key, set_viral and set_max_lines stored, per app id
    private final Map<String, ObjectNode> settings = new HashMap<>();
    private final Map<String, Long> userIds = new HashMap<>();
    private int versionCode;
    private long lastCommentId;

    private NewsServer(int port) throws IOException {
        JsonNode seed = MAPPER.readTree(NewsServer.class.getResourceAsStream("/newsserver/seed.json"));
        try (InputStream in = NewsServer.class.getResourceAsStream("/newsserver/thumb.png")) {
            thumb = in.readAllBytes();
        }
        app = seed.get("app");
        categories = seed.get("categories");
        sources = seed.get("sources");
        cities = seed.get("cities");
        seed.get("posts").forEach(posts::add);
        seed.get("queued").forEach(queued::add);
        seed.get("comments").forEach(comments::add);
        for (JsonNode c : comments) {
            lastCommentId = Math.max(lastCommentId, c.get("id").asLong());
        }
        versionCode = app.get("versionCode").asInt();
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", this::handle);
    }

    public static NewsServer start(int port) {
        try {
            NewsServer s = new NewsServer(port);
            s.server.start();
            return s;
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    public String baseUrl() {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/app_2";
    }

    public List<String> requests() {
        synchronized (requests) {
            return new ArrayList<>(requests);
        }
    }

    public void stop() {
        server.stop(0);
    }

    public synchronized void publishNext() {
        if (!queued.isEmpty()) {
            posts.add(queued.remove(0));
        }
    }

    public synchronized void setVersionCode(int v) {
        versionCode = v;
    }

    public static void main(String[] args) {
        NewsServer s = start(args.length > 0 ? Integer.parseInt(args[0]) : 0);
        System.out.println(s.baseUrl());
    }

    private void handle(HttpExchange ex) throws IOException {
        URI uri = ex.getRequestURI();
        String query = uri.getRawQuery();
        requests.add(query == null ? uri.getRawPath() : uri.getRawPath() + "?" + query);
        int code = 200;
        String type = "application/json; charset=utf-8";
        byte[] body;
        try {
            Object answer;
            synchronized (this) {
                answer = route(uri.getRawPath(), params(query));
            }
            if (answer instanceof byte[]) {
                type = "image/png";
                body = (byte[]) answer;
            } else if (answer == null) {
                code = 404;
                body = "{\"status\":\"error\"}".getBytes(StandardCharsets.UTF_8);
            } else {
                body = MAPPER.writeValueAsBytes(answer);
            }
        } catch (Exception e) {
            code = 400;
            body = "{\"status\":\"error\"}".getBytes(StandardCharsets.UTF_8);
        }
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(code, body.length);
        ex.getResponseBody().write(body);
        ex.close();
    }

    /**
     * The app does not always encode values, so the raw query is split by hand and each value is
     * decoded only when it decodes.
     */
    private static Map<String, String> params(String query) {
        Map<String, String> p = new HashMap<>();
        if (query != null) {
            for (String part : query.split("&")) {
                int eq = part.indexOf('=');
                String value = eq < 0 ? "" : part.substring(eq + 1);
                try {
                    value = URLDecoder.decode(value, StandardCharsets.UTF_8);
                } catch (IllegalArgumentException e) {
                    // keep the raw value
                }
                p.put(eq < 0 ? part : part.substring(0, eq), value);
            }
        }
        return p;
    }

    /**
     * Returns the JSON answer, the PNG bytes, or null for 404.
     */
    private Object route(String path, Map<String, String> p) {
        if (!path.startsWith("/app_2/")) {
            return null;
        }
        String rest = path.substring(7);
        if (rest.startsWith("thumb/")) {
            return thumb;
        }
        String a = "null".equals(p.get("app_id")) ? null : p.get("app_id");
        switch (rest + ":" + p.get("json")) {
            case "load:register":
                return register(a);
            case "load:get_category_index":
                ArrayNode cats = MAPPER.createArrayNode();
                categories.forEach(c -> cats.add(categoryJson(c)));
                return ok().set("categories", cats);
            case "load:get_sources":
                return ok().set("sources", sourcesJson(a));
            case "save:set_source":
                return result(toggleSource(a, p.get("i")));
            case "load:get_category_new": {
                List<JsonNode> m = feed(a, p.get("category_id"), 0);
                long n = num(p, "count");
                long initial = num(p, "initial");
                if (initial > 0) {
                    return postsAnswer(m.size(), m.stream().filter(x -> id(x) < initial).limit(n));
                }
                return postsAnswer(m.size(), m.stream().skip(num(p, "page") * n).limit(n));
            }
            case "load:get_category_top": {
                List<JsonNode> m = feed(a, p.get("category_id"), 0);
                m.sort(TOP);
                long n = num(p, "count");
                return postsAnswer(m.size(), m.stream().skip(num(p, "page") * n).limit(n));
            }
            case "reload:get_category_new":
            case "reload:get_category_top": {
                List<JsonNode> m = feed(a, p.get("category_id"), num(p, "first"));
                return postsAnswer(m.size(), m.stream());
            }
            case "search:search":
                return search(p);
            case "load:get_similar": {
                JsonNode post = post(p.get("i"));
                long g = post == null ? 0 : post.get("similar_group_id").asLong();
                return postsAnswer(posts.stream().filter(x -> g > 0 && x.get("similar_group_id").asLong() == g
                        && x != post).sorted(NEWEST).collect(Collectors.toList()));
            }
            case "load:get_highlights":
                return postsAnswer(posts.stream().filter(x -> x.get("date").asText().startsWith(p.get("date")))
                        .sorted(NEWEST).collect(Collectors.toList()));
            case "load:get_full_news": {
                JsonNode post = post(p.get("id"));
                return post == null ? MAPPER.createObjectNode().put("status", "error") : ok().set("news", postJson(post));
            }
            case "load:get_news_from_link": {
                String link = p.get("link").replaceFirst("^https?://", "");
                for (JsonNode x : posts) {
                    if (url(x).replaceFirst("^https?://", "").equals(link)) {
                        return ok().set("news", postJson(x));
                    }
                }
                return null;
            }
            case "load:get_comments":
                return commentsJson(a, p);
            case "save:add_comment":
                return addComment(a, num(p, "news_id"), p.getOrDefault("text", ""));
            case "delete:remove_comment": {
                long id = num(p, "id");
                boolean removed = a != null && comments.removeIf(c -> c.get("id").asLong() == id
                        && a.equals(c.get("app_id").asText()));
                return MAPPER.createObjectNode().put("status", removed ? "OK" : "ERROR");
            }
            case "weather:get_current":
                return weather(Double.parseDouble(p.get("lat")), Double.parseDouble(p.get("lon")));
            case "save:set_key":
                settings(a).put("key", p.get("key"));
                return result(1);
            case "save:set_viral":
                settings(a).put("viral", p.get("a"));
                return result(1);
            case "save:set_max_lines":
                settings(a).put("max_lines", app.get("unlocked_max_lines").asInt());
                return result(1);
            default:
                return null;
        }
    }

    private ObjectNode register(String a) {
        boolean known = a != null && appIds.contains(a);
        if (!known) {
            a = "app-" + (appIds.size() + 1);
            appIds.add(a);
        }
        ObjectNode o = MAPPER.createObjectNode();
        o.put("status", known ? "ok" : "save");
        o.put("app_id", a);
        o.put("versionCode", versionCode);
        o.put("show_interstatial", app.get("show_interstatial").asBoolean());
        // an app id that unlocked its lines in AboutActivity keeps them
        o.put("max_lines", settings(a).path("max_lines").asInt(app.get("max_lines").asInt()));
        return o;
    }

    private ObjectNode settings(String a) {
        return settings.computeIfAbsent(a, k -> MAPPER.createObjectNode());
    }

    private ArrayNode sourcesJson(String a) {
        Set<String> off = unfollowed.getOrDefault(a, Set.of());
        ArrayNode list = MAPPER.createArrayNode();
        for (JsonNode s : sources) {
            String id = s.get("id").asText();
            boolean on = !off.contains(id);
            ObjectNode o = list.addObject();
            o.put("id", id);
            o.put("name", s.get("name").asText());
            o.put("logo", baseUrl() + "/thumb/source-" + id + ".png");
            o.put("subscribed", on);
            ArrayNode cs = o.putArray("categories");
            for (JsonNode cid : s.get("categories")) {
                cs.addObject().put("id", cid.asText()).put("name", category(cid.asText()).get("title").asText())
                        .put("subscribed", on);
            }
        }
        return list;
    }

    /**
     * 1 when source i is now followed, 0 when no longer, -1 for an unknown source.
     */
    private int toggleSource(String a, String i) {
        for (JsonNode s : sources) {
            String id = s.get("id").asText();
            if (id.equals(i)) {
                Set<String> off = unfollowed.computeIfAbsent(a, k -> new HashSet<>());
                if (off.remove(id)) {
                    return 1;
                }
                off.add(id);
                return 0;
            }
        }
        return -1;
    }

    /**
     * Live posts of category c (0 = all) from sources a follows with an id above minId, newest
     * first.
     */
    private List<JsonNode> feed(String a, String c, long minId) {
        Set<String> off = unfollowed.getOrDefault(a, Set.of());
        return posts.stream().filter(x -> inCategory(x, c) && !off.contains(x.get("source_id").asText())
                && id(x) > minId).sorted(NEWEST).collect(Collectors.toList());
    }

    private ObjectNode search(Map<String, String> p) {
        String q = p.get("query").toLowerCase();
        List<JsonNode> m = new ArrayList<>();
        for (JsonNode x : posts) {
            boolean hit = q.startsWith("#")
                    ? source(x).get("name").asText().equalsIgnoreCase(q.substring(1).replace('_', ' '))
                    : x.get("title").asText().toLowerCase().contains(q) || x.get("intro").asText().toLowerCase().contains(q);
            if (hit) {
                m.add(x);
            }
        }
        m.sort("true".equals(p.get("new")) ? NEWEST : TOP);
        long n = num(p, "count");
        return postsAnswer(m.size(), m.stream().skip((Math.max(num(p, "page"), 1) - 1) * n).limit(n));
    }

    private ArrayNode commentsJson(String a, Map<String, String> p) {
        long group = num(p, "news_id");
        Stream<JsonNode> s = comments.stream().filter(c -> c.get("news_id").asLong() == group).sorted(NEWEST);
        if (p.containsKey("first")) {
            long first = num(p, "first");
            s = s.filter(c -> id(c) > first);
        } else {
            long last = num(p, "last");
            s = s.filter(c -> id(c) < last).limit(10);
        }
        ArrayNode list = MAPPER.createArrayNode();
        s.forEach(c -> list.add(commentJson(c, a)));
        return list;
    }

    private ArrayNode addComment(String a, long group, String text) {
        if (text.isEmpty()) {
            throw new IllegalArgumentException("empty comment");
        }
        ObjectNode c = MAPPER.createObjectNode();
        c.put("id", ++lastCommentId);
        c.put("user_id", userIds.computeIfAbsent(a, k -> 100L + userIds.size() + 1));
        c.put("news_id", group);
        c.put("parent_id", 0);
        c.put("text", text);
        c.put("vote_up", 0);
        c.put("vote_down", 0);
        c.put("app_id", a == null ? "" : a);
        c.put("created_at", new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date()));
        comments.add(c);
        return MAPPER.createArrayNode().add(commentJson(c, a));
    }

    private ObjectNode commentJson(JsonNode c, String a) {
        ObjectNode o = MAPPER.createObjectNode();
        for (String key : new String[] {"id", "user_id", "news_id", "parent_id", "text", "vote_up", "vote_down"}) {
            o.set(key, c.get(key));
        }
        o.put("owner", a != null && a.equals(c.get("app_id").asText()));
        o.set("created_at", c.get("created_at"));
        return o;
    }

    /**
     * The forecast of the seed city nearest to (lat, lon).
     */
    private ObjectNode weather(double lat, double lon) {
        JsonNode best = null;
        double bestDistance = Double.MAX_VALUE;
        for (JsonNode c : cities) {
            double dLat = c.get("lat").asDouble() - lat;
            double dLon = c.get("lon").asDouble() - lon;
            if (dLat * dLat + dLon * dLon < bestDistance) {
                bestDistance = dLat * dLat + dLon * dLon;
                best = c;
            }
        }
        ObjectNode w = MAPPER.createObjectNode();
        w.put("city", best.get("city").asText());
        w.put("country", best.get("country").asText());
        w.set("list", best.get("list"));
        return ok().set("weather", w);
    }

    private ObjectNode postsAnswer(List<JsonNode> list) {
        return postsAnswer(list.size(), list.stream());
    }

    private ObjectNode postsAnswer(int total, Stream<JsonNode> page) {
        ObjectNode o = ok();
        o.put("count_total", total);
        ArrayNode list = o.putArray("posts");
        page.forEach(x -> list.add(postJson(x)));
        return o;
    }

    private ObjectNode postJson(JsonNode x) {
        JsonNode src = source(x);
        String thumbUrl = baseUrl() + "/thumb/" + id(x) + ".png";
        String orig = "http://" + src.get("host").asText() + "/" + x.get("slug").asText();
        long group = x.get("similar_group_id").asLong();
        ObjectNode o = MAPPER.createObjectNode();
        o.put("id", x.get("id").asText());
        o.put("title_plain", x.get("title").asText());
        o.put("intro", x.get("intro").asText());
        o.put("content", x.get("content").asText());
        o.put("thumb", thumbUrl);
        o.put("bookmarked", false);
        o.put("similar", group > 0 ? posts.stream().filter(y -> y.get("similar_group_id").asLong() == group).count() - 1 : 0);
        o.put("similar_group_id", group);
        long newsId = group > 0 ? group : id(x);
        o.put("comments", comments.stream().filter(c -> c.get("news_id").asLong() == newsId).count());
        o.put("source_id", src.get("id").asLong());
        o.put("source", src.get("name").asText());
        o.put("status", "publish");
        o.put("url", url(x));
        o.put("orig_url", orig);
        o.put("real_url", orig);
        o.put("date", x.get("date").asText());
        o.put("date_created", x.get("date").asText());
        ArrayNode cats = o.putArray("categories");
        x.get("categories").forEach(cid -> cats.add(categoryJson(category(cid.asText()))));
        o.putObject("thumbnail_images").putObject("full").put("url", thumbUrl).put("width", 640).put("height", 360);
        return o;
    }

    private ObjectNode categoryJson(JsonNode c) {
        String id = c.get("id").asText();
        return MAPPER.createObjectNode().put("id", id).put("title", c.get("title").asText())
                .put("slug", c.get("slug").asText()).put("post_count", posts.stream().filter(x -> inCategory(x, id)).count());
    }

    private static boolean inCategory(JsonNode post, String c) {
        if ("0".equals(c)) {
            return true;
        }
        for (JsonNode cid : post.get("categories")) {
            if (cid.asText().equals(c)) {
                return true;
            }
        }
        return false;
    }

    private static String url(JsonNode post) {
        return "http://www.news-portal.example/vest/" + id(post) + "-" + post.get("slug").asText();
    }

    private JsonNode post(String id) {
        return posts.stream().filter(x -> x.get("id").asText().equals(id)).findFirst().orElse(null);
    }

    private JsonNode source(JsonNode post) {
        String id = post.get("source_id").asText();
        for (JsonNode s : sources) {
            if (s.get("id").asText().equals(id)) {
                return s;
            }
        }
        return null;
    }

    private JsonNode category(String id) {
        for (JsonNode c : categories) {
            if (c.get("id").asText().equals(id)) {
                return c;
            }
        }
        return null;
    }

    private static long id(JsonNode n) {
        return n.get("id").asLong();
    }

    private static long num(Map<String, String> p, String key) {
        return Long.parseLong(p.get(key));
    }

    private static ObjectNode ok() {
        return MAPPER.createObjectNode().put("status", "ok");
    }

    private static ObjectNode result(int r) {
        return MAPPER.createObjectNode().put("result", r);
    }
}
