// Stands in for the app's REST backend (the API under R.string.api_base_url), which can't be had.
package server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;
import java.util.UUID;
import java.util.regex.Pattern;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

/**
 * A small HTTP server on 127.0.0.1 that keeps users, sessions and followed hashtags in memory and
 * answers the API paths with what the app reads: a "status" code ("000" is success) and the
 * fields of what is stored. An unknown path gets a 404 with a JSON body.
 */
public class BackendServer {

    /** One area of the API (posts, groups, shop...): answers the paths it serves, null for others. */
    interface Area {
        JSONObject answer(String path, Map<String, String> params, User me) throws JSONException;
    }

    static class User {
        int id;
        String name, username, email = "", password = "", biodata = "", country = "", avatar = "";
        /** The URL of the profile's cover picture, once one is uploaded. */
        String cover = "";
        boolean guest;
        /** Profile links by the app's field names (linkFB, linkTwitter, linkGoogle, linkFlickr). */
        final Map<String, String> links = new HashMap<>();
        /** Settings by the names the settings pages send (private, allow_...): 1 or 0. */
        final Map<String, Integer> settings = new HashMap<>();
        /** Linked sign-in accounts: provider (facebook, google, twitter) to the user's id there. */
        final Map<String, String> linked = new HashMap<>();

        /** A private account: following it takes a request that the account accepts. */
        boolean privateAccount;

        int setting(String key) {
            if (key.equals("private")) return privateAccount ? 1 : 0;
            return settings.getOrDefault(key, key.equals("allow_opened_pm") ? 0 : 1);
        }
        final Set<Integer> following = new LinkedHashSet<>();
        /** Who asked to follow this account and waits for its answer; whom it blocks. */
        final Set<Integer> requests = new LinkedHashSet<>(), blocked = new LinkedHashSet<>();
        final Set<String> tags = new LinkedHashSet<>();
    }

    /** The folder of the catalogues that only a server could hold, each a JSON file loaded by its area. */
    static final Path DATA = Paths.get("stubs/server/data");

    private final List<HttpServer> servers = new ArrayList<>();
    final Map<Integer, User> users = new LinkedHashMap<>();
    private final Map<String, User> sessions = new HashMap<>();
    final List<Area> areas = new ArrayList<>();
    PeopleArea people;
    final PostArea posts = new PostArea(this);
    /** Facebook's graph, which user/facebook/friends and the Facebook sign-up ask; a test sets its friendships and profiles. */
    public final FacebookGraph facebook = new FacebookGraph();
    /** Files stored from uploads or data, served at {@link #fileUrl} under their names. */
    final Map<String, byte[]> files = new HashMap<>();
    /** The file parts of the request being answered, by field name. */
    Map<String, byte[]> uploads = new HashMap<>();
    /** What the backend would push to devices (Firebase message data), newest last. */
    public final List<String> pushes = new ArrayList<>();
    /** Hashtags offered as interests: a few to start with, and every one a user follows. */
    final Set<String> hashtags = new LinkedHashSet<>(Arrays.asList("photography", "travel", "food", "art"));

    public BackendServer(int port) throws IOException {
        servers.add(HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0));
        // The outside hosts that the code names in full (build/hosts) reach this machine's ports
        // 80 and 443; the JVM's standin.keystore setting holds the certificate for them.
        String keystore = System.getProperty("standin.keystore");
        if (keystore != null) {
            servers.add(HttpServer.create(new InetSocketAddress("127.0.0.1", 80), 0));
            HttpsServer https = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 0);
            https.setHttpsConfigurator(new HttpsConfigurator(tls(keystore)));
            servers.add(https);
        }
        for (HttpServer server : servers) {
            server.createContext("/", this::handle);
            server.start();
        }
        // The store starts with the team's account (data/team.json), so a new user has someone to
        // be offered; it is the app's admin (the admin_list resource names its id, 1).
        JSONObject team = data("team.json");
        addUser(team.optString("name"), team.optString("username"), team.optString("email"), team.optString("password"));

        // The areas of the API beyond accounts, each in its own class.
        areas.add(new GroupArea(this)); // first: it takes the photo uploads that name a group
        areas.add(people = new PeopleArea(this));
        areas.add(new AccountArea(this)); // before the posts: it takes the avatar uploads
        areas.add(posts);
        areas.add(new FeedArea(this));
        areas.add(new ShareArea(this));
        areas.add(new ContestArea(this));
        areas.add(new BoardArea());
        areas.add(new PushArea(this));
        areas.add(new ShopArea());
        areas.add(new EditorArea(this));
        areas.add(new VenueSearch());
        areas.add(new PhotoboothService());
        areas.add(new VideoArea(this));
        areas.add(new MessageArea(this));
        areas.add(new StoryArea(this));
    }

    public void stop() {
        for (HttpServer server : servers) server.stop(0);
    }

    /** Stores a post of the user's, as an upload of the placeholder picture with the caption would; returns its id. */
    public synchronized int addPost(int userId, String caption) throws IOException {
        return posts.store(users.get(userId), caption, Files.readAllBytes(DATA.resolve("files/placeholder.png"))).id;
    }

    /** Stores an account as registration does and returns its id. */
    public synchronized int addUser(String name, String username, String email, String password) {
        User user = new User();
        user.id = users.size() + 1;
        user.name = name;
        user.username = username;
        user.email = email;
        user.password = password;
        users.put(user.id, user);
        return user.id;
    }

    /** The area of the type, for a test to look into what it stored. */
    public <T> T area(Class<T> type) {
        for (Area area : areas) if (type.isInstance(area)) return type.cast(area);
        return null;
    }

    /** Stores the bytes as a file and returns the URL the stand-in serves it at. */
    synchronized String storeFile(String name, byte[] data) {
        files.put(name, data);
        return fileUrl(name);
    }

    /** Reads a catalogue file of the data folder as JSON. */
    static JSONObject data(String name) throws IOException {
        try {
            return new JSONObject(new String(Files.readAllBytes(DATA.resolve(name)), StandardCharsets.UTF_8));
        } catch (JSONException e) {
            throw new IOException(e);
        }
    }

    static String fileUrl(String name) {
        return "http://127.0.0.1:8089/files/" + name;
    }

    private synchronized void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath().replaceFirst("^/(api|api-v75|video)/", "");
        if (path.startsWith("/files/")) {
            String name = path.substring("/files/".length());
            byte[] file = files.get(name);
            // The catalogues' placeholder images are files beside the data.
            if (file == null && !name.contains("..") && Files.isRegularFile(DATA.resolve("files").resolve(name))) {
                file = Files.readAllBytes(DATA.resolve("files").resolve(name));
            }
            exchange.sendResponseHeaders(file == null ? 404 : 200, file == null ? -1 : file.length);
            try (OutputStream out = exchange.getResponseBody()) {
                if (file != null) out.write(file);
            }
            return;
        }
        uploads = new HashMap<>();
        Map<String, String> params = params(exchange, uploads);
        JSONObject reply;
        try {
            // Web pages carry the session in a header, the API in a parameter.
            String session = params.getOrDefault("session_id", exchange.getRequestHeaders().getFirst("VELDEREX_SESS"));
            reply = answer(path, params, session == null ? null : sessions.get(session));
        } catch (JSONException e) {
            throw new IOException(e);
        }
        int code = reply == null ? 404 : 200;
        if (reply == null) reply = status("404");
        System.out.println("server: " + exchange.getRequestMethod() + " " + path + " -> " + reply.optString("status"));
        String html = reply.optString("html", null);
        byte[] body = (html != null ? html : reply.toString()).getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", (html != null ? "text/html" : "application/json") + "; charset=UTF-8");
        exchange.sendResponseHeaders(code, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    JSONObject answer(String path, Map<String, String> p, User me) throws JSONException {
        switch (path) {
            case "user/register": {
                String email = p.getOrDefault("email", "");
                if (!email.matches("[^@\\s]+@[^@\\s]+\\.[^@\\s]+")) return status("004");
                if (find(email) != null) return status("005");
                if (find(p.get("username")) != null) return status("015");
                User user = users.get(addUser(p.get("name"), p.get("username"), email, p.get("password")));
                if (p.containsKey("twitter_id")) user.linked.put("twitter", p.get("twitter_id"));
                return signIn(user);
            }
            case "user/login": {
                User user = find(p.get("email"));
                if (user == null || user.guest) return status("004");
                if (!user.password.equals(p.get("password"))) return status("003");
                answer("push/update", Collections.singletonMap("pushToken", p.getOrDefault("BBpin", "")), user); // the device's push token, now the user's
                return settings(user, signIn(user)).put("private_status", user.setting("private"));
            }
            case "user/guest": {
                User user = users.get(addUser(p.get("name"), "", "", ""));
                user.username = "guest" + user.id;
                user.guest = true;
                return signIn(user);
            }
            case "user/logout":
                if (me == null) return status("001");
                sessions.remove(p.get("session_id"));
                return status("000");
            case "hashtag/interest": {
                if (me == null) return status("001");
                JSONArray tags = new JSONArray();
                for (String tag : hashtags) {
                    tags.put(new JSONObject().put("tag", tag).put("photos", new JSONArray())
                            .put("is_flw", me.tags.contains(tag) ? 1 : 0));
                }
                return status("000").put("tags", tags);
            }
            case "hashtag/follow":
                if (me == null) return status("001");
                for (String tag : p.getOrDefault("hashtag", "").split(",")) {
                    if (!tag.isEmpty() && me.tags.add(tag)) hashtags.add(tag);
                }
                return status("000");
            case "user/suggested": {
                if (me == null) return status("001");
                JSONArray list = new JSONArray();
                for (User user : users.values()) {
                    if (user != me && !user.guest && !me.following.contains(user.id)) {
                        list.put(new JSONObject().put("userid", user.id).put("name", user.name)
                                .put("username", user.username).put("avatar", user.avatar).put("private_status", 0)
                                .put("status_request", 0).put("photos", new JSONArray()));
                    }
                }
                return status("000").put("user", list);
            }
            case "user/profile": {
                User user = users.get(Integer.parseInt(p.getOrDefault("profileid", "0")));
                if (user == null) user = find(p.get("username"));
                if (user == null) return status("002");
                int followers = 0;
                for (User other : users.values()) if (other.following.contains(user.id)) followers++;
                return status("000").put("userid", user.id).put("name", user.name).put("username", user.username)
                        .put("email", user.email).put("avatar", user.avatar).put("cover", user.cover).put("biodata", user.biodata)
                        .put("linkFB", user.links.getOrDefault("linkFB", "")).put("linkTwitter", user.links.getOrDefault("linkTwitter", ""))
                        .put("linkGoogle", user.links.getOrDefault("linkGoogle", "")).put("linkFlickr", user.links.getOrDefault("linkFlickr", ""))
                        .put("photos", posts.count(user, me)).put("follower_count", followers).put("following_count", user.following.size())
                        .put("is_follower", me != null && me.following.contains(user.id) ? 1 : 0)
                        .put("is_following", me != null && user.following.contains(me.id) ? 1 : 0)
                        .put("is_blocked", me != null && user.blocked.contains(me.id) ? 1 : 0)
                        .put("is_blocking", me != null && me.blocked.contains(user.id) ? 1 : 0)
                        .put("status_request", me != null && user.requests.contains(me.id) ? 1 : 0)
                        .put("credit", ShopArea.of(this).credit(user)).put("private_status", user.privateAccount ? 1 : 0).put("feeds", posts.timeline(user, p, me))
                        .put("popular", "1".equals(p.get("popular")) ? posts.popular(user, p, me) : new JSONArray());
            }
            case "hashtag/popular": {
                JSONArray tags = new JSONArray();
                for (String tag : hashtags) tags.put(new JSONObject().put("tag", tag));
                return status("000").put("tags", tags);
            }
            default:
                for (Area area : areas) {
                    JSONObject reply = area.answer(path, p, me);
                    if (reply != null) return reply;
                }
                return null;
        }
    }

    User find(String emailOrUsername) {
        for (User user : users.values()) {
            if (!user.guest && (user.email.equalsIgnoreCase(emailOrUsername) || user.username.equalsIgnoreCase(emailOrUsername))) {
                return user;
            }
        }
        return null;
    }

    /** The user's settings as sign-in and the following feed hand them to the app. */
    static JSONObject settings(User user, JSONObject reply) throws JSONException {
        for (String key : new String[]{"allow_comment_notif", "allow_like_notif", "allow_follow_notif", "allow_mention_notif",
                "allow_repost_notif", "allow_pm_notif", "allow_opened_pm", "allow_repost"}) {
            reply.put(key, user.setting(key));
        }
        return reply.put("allow_comment_also", user.setting("allow_comment_also_notif"));
    }

    JSONObject signIn(User user) throws JSONException {
        String session = UUID.randomUUID().toString();
        sessions.put(session, user);
        return status("000").put("userid", user.id).put("name", user.name).put("username", user.username)
                .put("avatar", user.avatar).put("cover", user.cover).put("session", session).put("private", user.setting("private"));
    }

    private static SSLContext tls(String keystore) throws IOException {
        try (InputStream in = new FileInputStream(keystore)) {
            KeyStore store = KeyStore.getInstance("PKCS12");
            store.load(in, "standin".toCharArray());
            KeyManagerFactory keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
            keys.init(store, "standin".toCharArray());
            SSLContext context = SSLContext.getInstance("TLS");
            context.init(keys.getKeyManagers(), null, null);
            return context;
        } catch (GeneralSecurityException e) {
            throw new IOException(e);
        }
    }

    /** The parameter as a number; 0 when it is missing or not one. */
    static int number(Map<String, String> p, String key) {
        try {
            return Integer.parseInt(p.getOrDefault(key, "0"));
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    /** The seconds since a time (seconds since the epoch): the age that the app reads from "created" and "timecreated". */
    static long age(long time) {
        return System.currentTimeMillis() / 1000 - time;
    }

    /** A time (seconds since the epoch) as the clock time that the app reads from "time" fields: yyyy-MM-dd HH:mm:ss in UTC. */
    static String clock(long time) {
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        return format.format(new Date(time * 1000));
    }

    static JSONObject status(String status) {
        try {
            return new JSONObject().put("status", status);
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    /** A web page as an area's answer: the server sends the HTML itself. */
    static JSONObject page(String html) throws JSONException {
        return new JSONObject().put("html", html);
    }

    /** The query's and the body's text values; a multipart body's file parts go into files. */
    private static Map<String, String> params(HttpExchange exchange, Map<String, byte[]> files) throws IOException {
        Map<String, String> params = new HashMap<>();
        String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.ISO_8859_1);
        String type = String.valueOf(exchange.getRequestHeaders().getFirst("Content-Type"));
        List<String> forms = new ArrayList<>();
        forms.add(exchange.getRequestURI().getRawQuery());
        if (type.startsWith("multipart/")) {
            for (String part : body.split(Pattern.quote("--" + type.replaceFirst(".*boundary=", "")))) {
                int split = part.indexOf("\r\n\r\n");
                String head = split < 0 ? "" : part.substring(0, split);
                if (head.contains("name=\"")) {
                    String name = head.replaceFirst("(?s).*?\\bname=\"([^\"]*)\".*", "$1");
                    String value = part.substring(split + 4).replaceFirst("\r\n$", "");
                    if (head.contains("filename=")) files.put(name, value.getBytes(StandardCharsets.ISO_8859_1));
                    else params.put(name, new String(value.getBytes(StandardCharsets.ISO_8859_1), StandardCharsets.UTF_8));
                }
            }
        } else {
            forms.add(body);
        }
        for (String form : forms) {
            if (form == null || form.isEmpty()) continue;
            for (String pair : form.split("&")) {
                int eq = pair.indexOf('=');
                if (eq > 0) {
                    params.put(URLDecoder.decode(pair.substring(0, eq), "UTF-8"),
                            URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
                }
            }
        }
        return params;
    }
}
