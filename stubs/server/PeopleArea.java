// Part of the backend stand-in: follows and follow requests, blocks, followers and following
// lists, notifications and official accounts.
package server;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import server.BackendServer.User;

class PeopleArea implements BackendServer.Area {

    /** What happened to a user: someone followed, asked to follow, accepted, liked... */
    static class Notice {
        int id, event;
        User to, from;
        long time = System.currentTimeMillis() / 1000;
        JSONObject fields = new JSONObject();
    }

    /** The notification events that the app's NotificationAdapter shows. */
    static final int FOLLOW = 3, REQUEST_FOLLOW = 47, ACCEPT_FOLLOW = 48;

    private final BackendServer server;
    final List<Notice> notices = new ArrayList<>();
    /** The official accounts by category: artists first, then brands. */
    private final List<List<User>> official = new ArrayList<>();

    PeopleArea(BackendServer server) throws IOException {
        this.server = server;
        try {
            JSONArray categories = BackendServer.data("official.json").getJSONArray("categories");
            for (int c = 0; c < categories.length(); c++) {
                List<User> accounts = new ArrayList<>();
                JSONArray list = categories.getJSONObject(c).getJSONArray("accounts");
                for (int i = 0; i < list.length(); i++) {
                    JSONObject account = list.getJSONObject(i);
                    User user = server.users.get(server.addUser(account.getString("name"), account.getString("username"),
                            account.getString("username") + "@official.example", UUID.randomUUID().toString()));
                    accounts.add(user);
                }
                official.add(accounts);
            }
        } catch (JSONException e) {
            throw new IOException(e);
        }
    }

    /** Stores a notification for the user, unless it is the user's own doing. */
    Notice notify(User to, User from, int event) {
        Notice notice = new Notice();
        notice.id = notices.size() + 1;
        notice.to = to;
        notice.from = from;
        notice.event = event;
        if (to != from) notices.add(notice);
        return notice;
    }

    @Override
    public JSONObject answer(String path, Map<String, String> p, User me) throws JSONException {
        switch (path) {
            case "user/follow": {
                if (me == null) return BackendServer.status("001");
                User user = server.users.get(Integer.parseInt(p.getOrDefault("followingid", "0")));
                if (user == null || user == me) return BackendServer.status("002");
                if ("1".equals(p.get("unfollow"))) {
                    me.following.remove(user.id);
                    user.requests.remove(me.id);
                } else if (user.blocked.contains(me.id)) {
                    return BackendServer.status("002");
                } else if (user.privateAccount && !me.following.contains(user.id)) {
                    if (user.requests.add(me.id)) notify(user, me, REQUEST_FOLLOW);
                } else if (me.following.add(user.id)) {
                    notify(user, me, FOLLOW);
                }
                return BackendServer.status("000");
            }
            case "user/follow_request/list": {
                if (me == null) return BackendServer.status("001");
                JSONArray list = new JSONArray();
                for (User user : page(requesters(me), p.get("skip"), p.get("row"))) {
                    list.put(person(user, me).put("_id", user.id));
                }
                return BackendServer.status("000").put("list", list);
            }
            case "user/follow_request/answer": {
                if (me == null) return BackendServer.status("001");
                User user = server.users.get(Integer.parseInt(p.getOrDefault("followerid", "0")));
                if (user == null || !me.requests.remove(user.id)) return BackendServer.status("002");
                if ("1".equals(p.get("accept"))) {
                    user.following.add(me.id);
                    notify(user, me, ACCEPT_FOLLOW);
                }
                return BackendServer.status("000");
            }
            case "user/block": {
                if (me == null) return BackendServer.status("001");
                User user = server.users.get(Integer.parseInt(p.getOrDefault("blockid", "0")));
                if (user == null || user == me) return BackendServer.status("002");
                me.blocked.add(user.id);
                me.following.remove(user.id);
                user.following.remove(me.id);
                return BackendServer.status("000");
            }
            case "user/blocked": { // with unblockid it unblocks; without, it lists whom the user blocks
                if (me == null) return BackendServer.status("001");
                if (p.containsKey("unblockid")) {
                    return BackendServer.status(me.blocked.remove(Integer.parseInt(p.get("unblockid"))) ? "000" : "002");
                }
                List<User> blocked = new ArrayList<>();
                for (int id : me.blocked) blocked.add(server.users.get(id));
                JSONArray list = new JSONArray();
                for (User user : page(blocked, p.get("start"), p.get("row"))) list.put(person(user, me));
                return BackendServer.status("000").put("block", list);
            }
            case "user/following/list": { // isfollowing=0: who follows the user; otherwise whom the user follows
                User of = p.containsKey("followingid") ? server.users.get(Integer.parseInt(p.get("followingid"))) : me;
                if (of == null) return BackendServer.status("002");
                boolean following = !"0".equals(p.get("isfollowing"));
                String search = p.getOrDefault("search", "").toLowerCase();
                List<User> found = new ArrayList<>();
                for (User user : server.users.values()) {
                    boolean linked = following ? of.following.contains(user.id) : user.following.contains(of.id);
                    if (linked && (user.name.toLowerCase().contains(search) || user.username.toLowerCase().contains(search))) {
                        found.add(user);
                    }
                }
                JSONArray list = new JSONArray();
                for (User user : page(found, p.get("start"), p.get("row"))) list.put(person(user, me));
                return BackendServer.status("000").put("follower", list);
            }
            case "user/search": { // by name or username, in name order
                String search = p.getOrDefault("search", "").trim().toLowerCase();
                List<User> found = new ArrayList<>();
                for (User user : server.users.values()) {
                    if (!user.guest && user != me && (user.name.toLowerCase().contains(search) || user.username.toLowerCase().contains(search))) {
                        found.add(user);
                    }
                }
                found.sort((a, b) -> a.name.compareToIgnoreCase(b.name));
                List<User> shown = page(found, p.get("start"), p.get("row"));
                JSONArray list = new JSONArray();
                for (User user : shown) list.put(person(user, me));
                JSONObject reply = BackendServer.status("000").put("search_result", list);
                if (!shown.isEmpty()) {
                    User last = shown.get(shown.size() - 1);
                    reply.put("next_name", last.name).put("next_uname", last.username);
                }
                return reply;
            }
            case "notification/list": {
                if (me == null) return BackendServer.status("001");
                int before = Integer.parseInt(p.getOrDefault("before", "0"));
                int row = Integer.parseInt(p.getOrDefault("row", "10"));
                JSONArray list = new JSONArray();
                for (int i = notices.size() - 1; i >= 0 && list.length() < row; i--) {
                    Notice notice = notices.get(i);
                    if (notice.to == me && (before <= 0 || notice.id < before) && !me.blocked.contains(notice.from.id)) {
                        JSONObject user = person(notice.from, me).put("_id", notice.from.id)
                                .put("following", String.valueOf(me.following.contains(notice.from.id)));
                        list.put(new JSONObject(notice.fields.toString()).put("_id", notice.id).put("event", notice.event)
                                .put("created", BackendServer.age(notice.time)).put("user", user));
                    }
                }
                JSONArray requests = new JSONArray();
                for (User user : requesters(me)) requests.put(person(user, me).put("_id", user.id));
                return BackendServer.status("000").put("notif", list).put("follow_request", requests.toString())
                        .put("follow_request_count", String.valueOf(requests.length()));
            }
            case "activity/following": { // what the people followed did: posts, likes, follows, a row each
                if (me == null) return BackendServer.status("001");
                JSONArray list = new JSONArray();
                for (int id : me.following) {
                    User user = server.users.get(id);
                    JSONArray posted = new JSONArray(), liked = new JSONArray(), followed = new JSONArray();
                    long[] latest = new long[3]; // when the newest post, like and follow of each row was done
                    for (PostArea.Post post : server.posts.posts) {
                        if (!server.posts.visible(post, me)) continue;
                        JSONObject photo = new JSONObject().put("photo", post.image).put("type", "photo")
                                .put("liked", post.likes.containsKey(me.id) ? 1 : 0);
                        if (post.owner == id) {
                            posted.put(new JSONObject(photo.toString()).put("_id", post.id));
                            latest[0] = Math.max(latest[0], post.time);
                        }
                        if (post.likes.containsKey(id)) {
                            liked.put(photo.put("photoid", post.id));
                            latest[1] = Math.max(latest[1], post.likes.get(id));
                        }
                    }
                    for (Notice notice : notices) {
                        if (notice.from == user && notice.event == FOLLOW && notice.to != me) {
                            followed.put(person(notice.to, me));
                            latest[2] = Math.max(latest[2], notice.time);
                        }
                    }
                    String[] actions = {"post", "like", "follow"};
                    JSONArray[] done = {posted, liked, followed};
                    for (int i = 0; i < actions.length; i++) {
                        if (done[i].length() > 0) {
                            list.put(person(user, me).put("time", BackendServer.clock(latest[i]))
                                    .put("count", done[i].length()).put(actions[i], done[i].toString()));
                        }
                    }
                }
                return BackendServer.status("000").put("data", list);
            }
            case "user/facebook/friends": { // the Facebook friends (from Facebook's graph) who linked their account to a user here
                if (me == null) return BackendServer.status("001");
                List<User> found = new ArrayList<>();
                for (String friend : server.facebook.friendsOf(me.linked.getOrDefault("facebook", ""))) {
                    for (User user : server.users.values()) if (friend.equals(user.linked.get("facebook"))) found.add(user);
                }
                if (found.isEmpty()) return BackendServer.status("003");
                JSONArray list = new JSONArray();
                for (User user : page(found, p.get("start"), p.get("row"))) {
                    JSONObject row = person(user, me);
                    JSONArray photos = server.posts.timeline(user, java.util.Collections.singletonMap("row", "3"), me);
                    list.put(row.put("photos", photos));
                }
                return BackendServer.status("000").put("total", found.size()).put("search_result", list);
            }
            case "official/artist":
            case "official/brand": {
                JSONArray categories = new JSONArray();
                for (List<User> accounts : official) {
                    JSONArray list = new JSONArray();
                    for (User user : page(accounts, p.get("skip"), p.getOrDefault("row", "10"))) {
                        list.put(person(user, me).put("_id", user.id).put("verified", 1));
                    }
                    categories.put(new JSONObject().put("acc", list));
                }
                return BackendServer.status("000").put("cat", categories);
            }
            default:
                return null;
        }
    }

    private List<User> requesters(User of) {
        List<User> list = new ArrayList<>();
        for (int id : of.requests) list.add(server.users.get(id));
        return list;
    }

    /** A person as the app's lists read one, seen by the viewer. */
    private static JSONObject person(User user, User viewer) throws JSONException {
        boolean follows = viewer != null && viewer.following.contains(user.id);
        return new JSONObject().put("userid", user.id).put("name", user.name).put("username", user.username)
                .put("avatar", user.avatar).put("verified", 0).put("is_follower", follows ? 1 : 0).put("is_following", follows ? 1 : 0)
                .put("private_status", user.privateAccount ? 1 : 0)
                .put("status_request", viewer != null && user.requests.contains(viewer.id) ? 1 : 0);
    }

    /** The rows from start (a count of rows already sent), at most row of them. */
    static <T> List<T> page(List<T> all, String start, String row) {
        int from = Math.min(all.size(), start == null ? 0 : Integer.parseInt(start));
        int count = row == null ? all.size() : Integer.parseInt(row);
        return all.subList(from, Math.min(all.size(), from + count));
    }
}
