// Stands in for the backend's groups (the group/... paths and the group pages on the web).
package server;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import server.BackendServer.User;

/**
 * Groups and what their members send: memberships with roles, join requests, text and photo
 * posts, chat messages and notification settings. Types: 1 public (anyone finds it and sees its
 * posts, joins at once), 2 closed (anyone finds it, a join waits for an admin, only members see
 * posts), 3 private (only members find it; joins wait for an admin).
 */
class GroupArea implements BackendServer.Area {

    /** Roles as the member list shows them. */
    static final int OWNER = 1, MODERATOR = 2, MEMBER = 3;
    /** How many groups one person may own. */
    static final int MAX_OWNED = 5;
    /** The web pages of a group (its feed) and the report form, under the stand-in's address. */
    static final String PAGES = "http://127.0.0.1:8089/group/";

    static class Group {
        int id, type;
        String name, description, cover = "", icon = "", share = UUID.randomUUID().toString().substring(0, 8);
        final Map<Integer, Integer> roles = new LinkedHashMap<>();
        final Set<Integer> requests = new LinkedHashSet<>();
        final Map<Integer, JSONObject> notif = new HashMap<>();
        /** What each member saw last: the newest post id of the feed page, the newest message id. */
        final Map<Integer, Integer> seenPost = new HashMap<>();
        final Map<Integer, String> seenMessage = new HashMap<>();
        final List<Post> posts = new ArrayList<>();
        final List<JSONObject> messages = new ArrayList<>();
        final List<String> reports = new ArrayList<>();

        int role(User user) {
            return user == null ? 0 : roles.getOrDefault(user.id, 0);
        }
    }

    static class Post {
        int id, user;
        String text, photo = "";
        boolean allowComment = true, popular;
        final Set<Integer> muted = new LinkedHashSet<>();
        final List<JSONObject> comments = new ArrayList<>();
        Group group;
    }

    private final BackendServer server;
    final Map<Integer, Group> groups = new LinkedHashMap<>();
    private final Map<Integer, Post> posts = new HashMap<>();
    private int messages, comments;

    GroupArea(BackendServer server) {
        this.server = server;
    }

    @Override
    public JSONObject answer(String path, Map<String, String> p, User me) throws JSONException {
        Group group = group(p);
        switch (path) {
            case "/group/feeds":
                return group == null ? null : BackendServer.page(feeds(group, me));
            case "/group/group_report.php":
                return group == null ? null : BackendServer.page(report(group, me, p));
            case "group/create":
            case "group/edit":
                return save(path.equals("group/create") ? null : group, p, me);
            case "group/detail":
                if (group == null) return BackendServer.status("002");
                return detail(group, me, BackendServer.status("000"));
            case "group/join":
                if (me == null) return BackendServer.status("001");
                if (group == null) return BackendServer.status("002");
                if (group.role(me) == 0 && group.type == 1) {
                    group.roles.put(me.id, MEMBER);
                    push(group, me, new JSONObject().put("event", 52)); // "... joined" to the members
                } else if (group.role(me) == 0) {
                    group.requests.add(me.id);
                }
                return BackendServer.status("000").put("group", detail(group, me, new JSONObject()));
            case "group/leave":
                return leave(group, me);
            case "group/mine":
            case "group/unjoined": // the home grid's page of one's groups (it shows the is_member rows)
            case "group/suggested":
            case "group/search":
                return list(path, p, me);
            case "group/member/list":
            case "group/request/list":
                return members(group, p, me, path.equals("group/request/list"));
            case "group/member/manage":
                return manage(group, p, me);
            case "group/message/list":
            case "group/message/send":
            case "group/message/delete":
                return chat(path, group, p, me);
            case "group/setting/notification": {
                if (group == null || group.role(me) == 0) return BackendServer.status("050");
                JSONObject notif = new JSONObject();
                for (String key : new String[]{"post", "message", "like", "comment", "mention", "involve"}) {
                    notif.put(key.equals("involve") ? "involved" : key, Integer.parseInt(p.getOrDefault(key, "1")));
                }
                group.notif.put(me.id, notif);
                return BackendServer.status("000");
            }
            case "photo/upload": // a photo posted to a group (gid); other uploads are not a group's
                if (p.getOrDefault("gid", "").isEmpty()) return null;
                return post(group, me, p.getOrDefault("title", ""), server.uploads.get("pic"), "999");
            case "group/post/text":
                return post(group, me, p.getOrDefault("text", ""), null, "000");
            case "comment/list": // a group post's comments; a photo's are not the groups'
                if (!"text_comment".equals(p.get("list"))) return null;
            case "comment/text/post":
            case "comment/text/delete":
                return comment(path, p, me);
            default:
                return path.startsWith("group/post/") || path.equals("group_remove_text.php") ? option(path, p, me) : null;
        }
    }

    /** The group named by gid or by its share code. */
    private Group group(Map<String, String> p) {
        if (p.containsKey("url_share")) {
            for (Group group : groups.values()) if (group.share.equals(p.get("url_share"))) return group;
        }
        try {
            return groups.get(Integer.parseInt(p.getOrDefault("gid", "0")));
        } catch (NumberFormatException e) {
            return null;
        }
    }

    private JSONObject save(Group group, Map<String, String> p, User me) throws JSONException {
        if (me == null) return BackendServer.status("001");
        String name = p.getOrDefault("name", "").trim();
        int type = Integer.parseInt(p.getOrDefault("type", "0"));
        if (name.isEmpty() || type < 1 || type > 3) return BackendServer.status("004");
        if (group == null) {
            int owned = 0;
            for (Group other : groups.values()) if (other.role(me) == OWNER) owned++;
            if (owned >= MAX_OWNED) return BackendServer.status("027");
            group = new Group();
            group.id = groups.size() + 1;
            group.roles.put(me.id, OWNER);
            groups.put(group.id, group);
        } else if (group.role(me) != OWNER) {
            return BackendServer.status("050");
        }
        group.name = name;
        group.description = p.getOrDefault("description", "");
        group.type = type;
        if (server.uploads.containsKey("cover")) group.cover = server.storeFile("group" + group.id + "-cover-" + UUID.randomUUID() + ".jpg", server.uploads.get("cover"));
        if (server.uploads.containsKey("icon")) group.icon = server.storeFile("group" + group.id + "-icon-" + UUID.randomUUID() + ".jpg", server.uploads.get("icon"));
        return detail(group, me, BackendServer.status("000"));
    }

    /** The group's fields as group/detail gives them (and the lists, row by row). */
    private JSONObject detail(Group group, User me, JSONObject into) throws JSONException {
        int role = group.role(me);
        User owner = null;
        for (Map.Entry<Integer, Integer> entry : group.roles.entrySet()) if (entry.getValue() == OWNER) owner = server.users.get(entry.getKey());
        JSONArray tabs = new JSONArray();
        for (String tab : new String[]{"Feeds", "Message", "Settings"}) {
            tabs.put(new JSONObject().put("name", tab).put("icon", BackendServer.fileUrl("group_tab_" + tab.toLowerCase() + ".png")).put("type", tab.toLowerCase())
                    .put("url", tab.equals("Feeds") ? PAGES + "feeds?gid=" + group.id : ""));
        }
        int photos = 0;
        for (Post post : group.posts) if (!post.photo.isEmpty()) photos++;
        String lastMessage = group.messages.isEmpty() ? "" : group.messages.get(group.messages.size() - 1).getString("_id");
        int lastPost = group.posts.isEmpty() ? 0 : group.posts.get(group.posts.size() - 1).id;
        JSONObject notif = group.notif.get(me == null ? 0 : me.id);
        if (notif == null) notif = new JSONObject("{\"post\":1,\"message\":1,\"like\":1,\"comment\":1,\"mention\":1,\"involved\":1}");
        return into.put("groupid", group.id).put("name", group.name).put("type", group.type).put("cover", group.cover)
                .put("icon", group.icon).put("description", group.description).put("url_share", group.share)
                .put("admin", owner == null ? new JSONObject() : user(owner))
                .put("request_count", role == OWNER || role == MODERATOR ? group.requests.size() : 0)
                .put("tab", tabs).put("member_count", group.roles.size())
                .put("is_member", role != 0 ? 1 : me != null && group.requests.contains(me.id) ? 2 : 0)
                .put("notif", notif.toString())
                .put("new_feeds", role != 0 && group.seenPost.getOrDefault(me.id, 0) < lastPost ? "1" : "0")
                .put("new_message", role != 0 && group.seenMessage.getOrDefault(me.id, "").compareTo(lastMessage) < 0 ? "1" : "0")
                .put("total_chat", group.messages.size()).put("total_photo", photos).put("total_video", 0);
    }

    private static JSONObject user(User user) throws JSONException {
        return new JSONObject().put("userid", user.id).put("name", user.name).put("username", user.username).put("avatar", user.avatar);
    }

    private JSONObject leave(Group group, User me) throws JSONException {
        if (me == null) return BackendServer.status("001");
        if (group == null || group.role(me) == 0) return BackendServer.status("050");
        if (group.role(me) == OWNER) {
            // The owner leaves last; while others remain, the group needs one of them made admin.
            if (group.roles.size() > 1) return BackendServer.status("052");
            groups.remove(group.id);
        }
        group.roles.remove(me.id);
        return BackendServer.status("000").put("group", detail(group, me, new JSONObject()));
    }

    /** One's groups (mine, unjoined), the groups one might join (suggested) or those whose name holds a word (search). */
    private JSONObject list(String path, Map<String, String> p, User me) throws JSONException {
        if (me == null && !path.equals("group/suggested") && !path.equals("group/search")) return BackendServer.status("001");
        String word = p.getOrDefault("search", "").toLowerCase();
        List<Group> found = new ArrayList<>();
        for (Group group : groups.values()) {
            boolean member = group.role(me) != 0;
            if (path.equals("group/mine") || path.equals("group/unjoined") ? member
                    : path.equals("group/suggested") ? !member && group.type != 3
                    : (member || group.type != 3) && group.name.toLowerCase().contains(word)) {
                found.add(group);
            }
        }
        if (path.equals("group/suggested")) found.sort((a, b) -> b.roles.size() - a.roles.size());
        JSONArray list = new JSONArray();
        int start = Integer.parseInt(p.getOrDefault("start", "0"));
        int row = Integer.parseInt(p.getOrDefault("row", "20"));
        for (int i = start; i < found.size() && i < start + row; i++) list.put(detail(found.get(i), me, new JSONObject()));
        return BackendServer.status("000").put("group", list);
    }

    /** The members (or, for an admin, the join requests), with what the viewer may do to each. */
    private JSONObject members(Group group, Map<String, String> p, User me, boolean requests) throws JSONException {
        int mine = group == null ? 0 : group.role(me);
        if (mine == 0 || requests && mine == MEMBER) return BackendServer.status("050");
        String word = p.getOrDefault("search", "").toLowerCase();
        JSONArray list = new JSONArray();
        int start = Integer.parseInt(p.getOrDefault("start", "0"));
        int row = Integer.parseInt(p.getOrDefault("row", "15"));
        int index = 0;
        for (int id : requests ? group.requests : group.roles.keySet()) {
            User user = server.users.get(id);
            if (!(user.name + " " + user.username).toLowerCase().contains(word) || index++ < start || list.length() >= row) continue;
            list.put(member(group, user, me));
        }
        return BackendServer.status("000").put(requests ? "request" : "members", list);
    }

    private static JSONObject member(Group group, User user, User me) throws JSONException {
        int role = group.role(user), mine = group.role(me);
        return user(user).put("role", role == 0 ? "" : role) // a join request has no role yet
                .put("action", mine == OWNER && role == MEMBER ? 1 : mine == OWNER && role == MODERATOR ? -1 : 0)
                .put("cankick", role != 0 && (mine == OWNER || mine == MODERATOR) && mine < role ? 1 : 0);
    }

    private JSONObject manage(Group group, Map<String, String> p, User me) throws JSONException {
        User user = server.users.get(Integer.parseInt(p.getOrDefault("uid", "0")));
        int mine = group == null ? 0 : group.role(me);
        if (user == null || mine == 0 || mine == MEMBER) return BackendServer.status("050");
        int role = group.role(user);
        switch (p.getOrDefault("action", "")) {
            case "accept":
            case "decline":
                if (!group.requests.remove(user.id)) return BackendServer.status("002");
                if (p.get("action").equals("accept")) group.roles.put(user.id, MEMBER);
                return BackendServer.status("000");
            case "promote":
            case "demote":
                if (mine != OWNER || role != (p.get("action").equals("promote") ? MEMBER : MODERATOR)) return BackendServer.status("050");
                group.roles.put(user.id, p.get("action").equals("promote") ? MODERATOR : MEMBER);
                JSONObject member = member(group, user, me);
                return BackendServer.status("000").put("role", member.get("role")).put("cankick", member.get("cankick")).put("action", member.get("action"));
            case "kick":
                if (member(group, user, me).getInt("cankick") == 0) return BackendServer.status("050");
                group.roles.remove(user.id);
                return BackendServer.status("000");
            default:
                return BackendServer.status("002");
        }
    }

    private JSONObject chat(String path, Group group, Map<String, String> p, User me) throws JSONException {
        if (group == null || group.role(me) == 0) return BackendServer.status("050");
        if (path.equals("group/message/send")) {
            String sticker = p.getOrDefault("sticker_id", "");
            if (p.getOrDefault("message", "").isEmpty() && sticker.isEmpty()) return BackendServer.status("004");
            JSONObject message = new JSONObject().put("_id", String.format("%024x", ++messages)).put("time", BackendServer.clock(System.currentTimeMillis() / 1000))
                    .put("message", p.getOrDefault("message", "")).put("from", user(me));
            if (!sticker.isEmpty()) message.put("sticker", new JSONObject().put("_id", sticker).put("file", "").put("sticker", sticker));
            group.messages.add(message);
            group.seenMessage.put(me.id, message.getString("_id"));
            push(group, me, new JSONObject(message.toString()).put("event", 51));
            return BackendServer.status("000").put("group_message", message);
        }
        if (path.equals("group/message/delete")) {
            for (JSONObject message : group.messages) {
                if (message.getString("_id").equals(p.get("messageid"))) {
                    if (message.getJSONObject("from").getInt("userid") != me.id && group.role(me) == MEMBER) return BackendServer.status("050");
                    group.messages.remove(message);
                    return BackendServer.status("000");
                }
            }
            return BackendServer.status("002");
        }
        // Newest first, older than the start message on later pages.
        String start = p.getOrDefault("start", "");
        int row = Integer.parseInt(p.getOrDefault("row", "15"));
        JSONArray list = new JSONArray();
        for (int i = group.messages.size() - 1; i >= 0 && list.length() < row; i--) {
            JSONObject message = group.messages.get(i);
            if (start.isEmpty() || message.getString("_id").compareTo(start) < 0) list.put(message);
        }
        if (!group.messages.isEmpty()) group.seenMessage.put(me.id, group.messages.get(group.messages.size() - 1).getString("_id"));
        return BackendServer.status("000").put("group_message", list);
    }

    /** What the members' devices are sent about the group: an event from one of them. */
    private void push(Group group, User from, JSONObject data) throws JSONException {
        server.pushes.add(data.put("frm", user(from)).put("group", new JSONObject().put("_id", String.valueOf(group.id)).put("name", group.name)).toString());
    }

    /** A text post, or a photo post (its upload's answer: status 999, photoid and photo). */
    private JSONObject post(Group group, User me, String text, byte[] photo, String done) throws JSONException {
        if (me == null) return BackendServer.status("001");
        if (group == null || group.role(me) == 0) return BackendServer.status("050");
        if (text.trim().isEmpty() && photo == null) return BackendServer.status("004");
        Post post = new Post();
        post.id = posts.size() + 1;
        post.user = me.id;
        post.text = text;
        post.group = group;
        if (photo != null) post.photo = server.storeFile("group-post-" + post.id + ".jpg", photo);
        posts.put(post.id, post);
        group.posts.add(post);
        return BackendServer.status(done).put("feeds_id", String.valueOf(post.id)).put("photoid", String.valueOf(post.id))
                .put("photo", post.photo);
    }

    private Post post(String id) {
        return id.matches("\\d+") ? posts.get(Integer.parseInt(id)) : null;
    }

    /** A post's options: what the sheet shows, and the switches it offers. */
    private JSONObject option(String path, Map<String, String> p, User me) throws JSONException {
        Post post = post(p.getOrDefault("fid", p.getOrDefault("photoid", p.getOrDefault("textid", p.getOrDefault("id", "0")))));
        if (me == null) return BackendServer.status("001");
        if (post == null || !post.group.posts.contains(post)) return BackendServer.status("002");
        int role = post.group.role(me);
        boolean mine = post.user == me.id, admin = role == OWNER || role == MODERATOR;
        switch (path) {
            case "group/post/option":
                if (role == 0 && post.group.type != 1) return BackendServer.status("050");
                return BackendServer.status("000").put("uploader", post.user).put("allow_repost", 0).put("pid", post.id)
                        .put("media", new JSONObject().put("photo", post.photo).put("video", ""))
                        .put("mute", post.muted.contains(me.id) ? 1 : 0).put("allow_comment", post.allowComment ? 1 : 0);
            case "group/post/mute":
                if (role == 0) return BackendServer.status("050");
                if ("1".equals(p.get("mute"))) post.muted.add(me.id);
                else post.muted.remove(me.id);
                return BackendServer.status("000");
            case "group/post/allow_comment":
                if (!mine && !admin) return BackendServer.status("050");
                post.allowComment = "1".equals(p.get("allow_comment"));
                return BackendServer.status("000");
            case "group/post/popular":
                if (!admin) return BackendServer.status("050");
                post.popular = true;
                return BackendServer.status("000");
            case "group/post/delete":
            case "group_remove_text.php":
                if (!mine && !admin) return BackendServer.status("050");
                post.group.posts.remove(post);
                return BackendServer.status("000");
            default:
                return null;
        }
    }

    /** The comments on a group's post: listed newest first (to those who see the post), written by members, deleted by their writer or the post's. */
    private JSONObject comment(String path, Map<String, String> p, User me) throws JSONException {
        Post post = post(p.getOrDefault("textid", p.getOrDefault("photoid", "0")));
        if (post == null || !post.group.posts.contains(post) || post.group.type != 1 && post.group.role(me) == 0) return BackendServer.status("003");
        if (path.equals("comment/list")) {
            List<JSONObject> newest = new ArrayList<>(post.comments);
            java.util.Collections.reverse(newest);
            int skip = Integer.parseInt(p.getOrDefault("skip", "0")), row = Integer.parseInt(p.getOrDefault("row", "15"));
            User owner = server.users.get(post.user);
            return BackendServer.status("000").put("list", PostArea.aged(newest.subList(Math.min(skip, newest.size()), Math.min(skip + row, newest.size()))).toString())
                    .put("user", new JSONObject().put("username", owner.username).put("name", owner.name).put("avatar", owner.avatar)).put("photo", post.photo);
        }
        if (me == null) return BackendServer.status("001");
        if (path.equals("comment/text/post")) {
            if (post.group.role(me) == 0) return BackendServer.status("050");
            if (!post.allowComment) return BackendServer.status("002");
            JSONObject comment = user(me).put("commentid", ++comments).put("comment", p.getOrDefault("comment", ""))
                    .put("timecreated", System.currentTimeMillis() / 1000).put("stamp", "");
            post.comments.add(comment);
            return BackendServer.status("000").put("commentid", comments);
        }
        for (JSONObject comment : post.comments) {
            if (comment.getString("commentid").equals(p.get("commentid"))) {
                if (comment.getInt("userid") != me.id && post.user != me.id) return BackendServer.status("050");
                post.comments.remove(comment);
                return BackendServer.status("000");
            }
        }
        return BackendServer.status("003");
    }

    /** The group's feed page: its posts, popular ones first, each with the app's links. */
    private String feeds(Group group, User me) {
        StringBuilder html = new StringBuilder("<html><head><title>").append(escape(group.name)).append("</title></head><body>");
        if (group.type != 1 && group.role(me) == 0) {
            return html.append("<p>Only members see the posts of this group.</p></body></html>").toString();
        }
        List<Post> shown = new ArrayList<>();
        for (int i = group.posts.size() - 1; i >= 0; i--) {
            Post post = group.posts.get(i);
            if (post.popular) shown.add(0, post);
            else shown.add(post);
        }
        for (Post post : shown) {
            User user = server.users.get(post.user);
            html.append("<div class=\"post\" id=\"post").append(post.id).append("\"><a href=\"velderex://profile/").append(user.id).append("\">")
                    .append(escape(user.name)).append("</a><p>").append(escape(post.text)).append("</p>");
            if (!post.photo.isEmpty()) html.append("<img src=\"").append(post.photo).append("\"/>");
            html.append("<span class=\"comments\">").append(post.comments.size()).append(" comments</span>");
            if (post.allowComment) html.append("<a href=\"velderex://group_comment/").append(post.id).append("\">Comment</a>");
            html.append("<a href=\"velderex://grouplikelist/").append(post.id).append("\">Likes</a>")
                    .append("<a href=\"velderex://group_options/").append(post.id).append("\">Options</a></div>");
        }
        if (me != null && group.role(me) != 0 && !group.posts.isEmpty()) group.seenPost.put(me.id, group.posts.get(group.posts.size() - 1).id);
        return html.append("</body></html>").toString();
    }

    /** The report form (GET), and the report it sends (with a reason). */
    private String report(Group group, User me, Map<String, String> p) {
        String head = "<html><head><title>Report group</title></head><body>";
        if (me == null) return head + "<p>Sign in to report a group.</p></body></html>";
        String reason = p.getOrDefault("reason", "");
        if (reason.isEmpty()) {
            StringBuilder form = new StringBuilder(head).append("<form method=\"post\" action=\"group_report.php\">")
                    .append("<input type=\"hidden\" name=\"gid\" value=\"").append(group.id).append("\"/>")
                    .append("<input type=\"hidden\" name=\"session_id\" value=\"").append(escape(p.getOrDefault("session_id", ""))).append("\"/>");
            for (String option : new String[]{"Spam", "Nudity", "Hate speech", "Violence"}) {
                form.append("<label><input type=\"radio\" name=\"reason\" value=\"").append(option).append("\"/>").append(option).append("</label>");
            }
            return form.append("<input type=\"submit\" value=\"Report\"/></form></body></html>").toString();
        }
        group.reports.add(me.id + ": " + reason);
        return head + "<p>Thank you. We will review " + escape(group.name) + ".</p><a href=\"velderex://closebrowser\">Close</a></body></html>";
    }

    static String escape(String text) {
        return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }
}
