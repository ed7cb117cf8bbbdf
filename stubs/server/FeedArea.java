// Part of the backend stand-in: what people do with posts (likes, comments, reposts, deletes,
// reports, mutes, comments on or off) and the feeds computed from them.
package server;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import server.BackendServer.User;
import server.PostArea.Post;

class FeedArea implements BackendServer.Area {

    /** The notification events the app shows for what is done to a post. */
    static final int COMMENT = 1, LIKE = 2, MENTION = 7, REPOST = 12;

    private final BackendServer server;
    private int lastComment;
    /** Each post's reports: the reason each reporter gave. */
    final Map<Integer, Map<Integer, String>> reports = new LinkedHashMap<>();

    FeedArea(BackendServer server) {
        this.server = server;
    }

    @Override
    public JSONObject answer(String path, Map<String, String> p, User me) throws JSONException {
        PostArea posts = server.posts;
        switch (path) {
            case "feed/explore": // public posts of the people not followed, newest first
                return BackendServer.status("000").put("explore", render(pick(me, post -> me == null
                        || post.owner != me.id && !me.following.contains(post.owner), NEWEST), p, me));
            case "feed/popular": // the posts the viewer may see, those set popular then the most liked first
                return BackendServer.status("000").put("popular", render(pick(me, post -> true, PostArea.POPULAR), p, me));
            case "feed/guest": // public posts, newest first, for someone not signed in
                return BackendServer.status("000").put("feeds", render(pick(null, post -> true, NEWEST), p, null))
                        .put("admob", new JSONArray()).put("recent", 0);
            case "feed/trending": { // hashtags by the number of posts holding them, each with its newest post
                Map<String, List<Post>> tagged = new LinkedHashMap<>();
                for (Post post : pick(me, post -> true, NEWEST)) {
                    for (String tag : post.hashtags) tagged.computeIfAbsent(tag, t -> new ArrayList<>()).add(post);
                }
                List<String> tags = new ArrayList<>(tagged.keySet());
                tags.sort(Comparator.comparing(tag -> -tagged.get(tag).size()));
                JSONArray list = new JSONArray();
                for (String tag : PeopleArea.page(tags, p.get("start"), p.get("row"))) {
                    Post post = tagged.get(tag).get(0);
                    User owner = server.users.get(post.owner);
                    list.put(new JSONObject().put("hashtag", tag).put("photoid", post.id).put("userid", owner.id)
                            .put("username", owner.username).put("name", owner.name).put("avatar", owner.avatar).put("type", "0"));
                }
                return BackendServer.status("000").put("trending", list);
            }
            case "photo/search": { // the posts holding the hashtag searched; sort 1 newest first, otherwise most viewed
                String tag = p.getOrDefault("search", "").replaceFirst("^#", "").toLowerCase();
                List<Post> found = pick(me, post -> post.hashtags.contains(tag), "1".equals(p.get("sort")) ? NEWEST : VIEWED);
                JSONArray list = new JSONArray();
                for (Post post : PeopleArea.page(found, p.get("start"), p.get("row"))) {
                    list.put(new JSONObject().put("userid", post.owner).put("photo", post.image).put("photoid", post.id).put("video", ""));
                }
                return BackendServer.status("000").put("search_result", list);
            }
            default:
        }
        Post post = posts.find(Integer.parseInt(p.getOrDefault(path.equals("media/mute") ? "id" : "photoid", "0")));
        switch (path) {
            case "media/like": {
                if (me == null) return BackendServer.status("001");
                if (post == null || !posts.visible(post, me)) return BackendServer.status("003");
                if ("1".equals(p.get("unlike"))) post.likes.remove(me.id);
                else if (post.likes.putIfAbsent(me.id, System.currentTimeMillis() / 1000) == null) notice(post, me, LIKE);
                return BackendServer.status("000");
            }
            case "media/like/list": {
                if (post == null || !posts.visible(post, me)) return BackendServer.status("003");
                List<Integer> likers = new ArrayList<>(post.likes.keySet());
                JSONArray list = new JSONArray();
                for (int id : PeopleArea.page(likers, p.get("skip"), p.get("row"))) {
                    User user = server.users.get(id);
                    list.put(new JSONObject().put("userid", user.id).put("name", user.name).put("username", user.username)
                            .put("avatar", user.avatar).put("is_follower", me != null && me.following.contains(id) ? 1 : 0));
                }
                return BackendServer.status("000").put("list", list);
            }
            case "comment/list": {
                if (post == null || !posts.visible(post, me)) return BackendServer.status("003");
                User owner = server.users.get(post.owner);
                List<JSONObject> newest = new ArrayList<>(post.comments);
                java.util.Collections.reverse(newest);
                return BackendServer.status("000").put("list", PostArea.aged(PeopleArea.page(newest, p.get("skip"), p.get("row"))).toString())
                        .put("user", new JSONObject().put("username", owner.username).put("name", owner.name).put("avatar", owner.avatar))
                        .put("photo", post.image);
            }
            case "comment/post": {
                if (me == null) return BackendServer.status("001");
                if (post == null || !posts.visible(post, me)) return BackendServer.status("003");
                if (!post.allowComment) return BackendServer.status("002");
                JSONObject comment = new JSONObject().put("commentid", ++lastComment).put("userid", me.id)
                        .put("comment", p.getOrDefault("comment", "")).put("timecreated", System.currentTimeMillis() / 1000)
                        .put("name", me.name).put("username", me.username).put("avatar", me.avatar).put("stamp", "");
                post.comments.add(comment);
                notice(post, me, COMMENT).fields.put("comment", comment.getString("comment"));
                Matcher mentions = Pattern.compile("@(\\w+)").matcher(comment.getString("comment"));
                while (mentions.find()) {
                    User mentioned = server.find(mentions.group(1));
                    if (mentioned != null && mentioned.id != post.owner) {
                        PeopleArea.Notice notice = server.people.notify(mentioned, me, MENTION);
                        notice.fields.put("photoid", post.id).put("thumb", post.image).put("photo", post.image)
                                .put("comment", comment.getString("comment"));
                    }
                }
                return BackendServer.status("000").put("commentid", lastComment);
            }
            case "comment/delete": { // one's own comment, or any on one's own post
                if (me == null) return BackendServer.status("001");
                int id = Integer.parseInt(p.getOrDefault("commentid", "0"));
                for (Post each : posts.posts) {
                    for (JSONObject comment : each.comments) {
                        if (comment.getInt("commentid") == id && (comment.getInt("userid") == me.id || each.owner == me.id)) {
                            each.comments.remove(comment);
                            return BackendServer.status("000");
                        }
                    }
                }
                return BackendServer.status("003");
            }
            default:
        }
        if (me == null) return path.startsWith("media/") ? BackendServer.status("001") : null;
        switch (path) {
            case "media/repost": { // a new post of the reposter's with the same picture and caption
                if (post == null || !posts.visible(post, me) || post.owner == me.id) return BackendServer.status("003");
                if (server.users.get(post.owner).setting("allow_repost") == 0) return BackendServer.status("008"); // the owner's setting refuses reposts
                posts.store(me, post.caption, server.files.get(post.image.replaceFirst(".*/files/", "")));
                notice(post, me, REPOST);
                return BackendServer.status("000");
            }
            case "media/popular": // the team's account (the app's admin) sets it
                if (post == null || me.id != 1) return BackendServer.status("003");
                post.popular = true;
                return BackendServer.status("000");
            case "media/delete":
                if (post == null || post.owner != me.id) return BackendServer.status("003");
                posts.posts.remove(post);
                return BackendServer.status("000");
            case "media/report":
                if (post == null) return BackendServer.status("003");
                reports.computeIfAbsent(post.id, id -> new LinkedHashMap<>()).put(me.id, p.getOrDefault("reason", ""));
                return BackendServer.status("000");
            case "media/mute": // mute 1 stops the post's notifications for the user, 0 lets them come again
                if (post == null) return BackendServer.status("003");
                if ("1".equals(p.get("mute"))) post.muted.add(me.id);
                else post.muted.remove(me.id);
                return BackendServer.status("000");
            case "media/allow_comment":
                if (post == null || post.owner != me.id) return BackendServer.status("003");
                post.allowComment = "1".equals(p.get("allow_comment"));
                return BackendServer.status("000");
            default:
                return null;
        }
    }

    private static final Comparator<Post> NEWEST = (a, b) -> b.id - a.id, VIEWED = (a, b) -> b.views - a.views;

    /** The posts the viewer may see that pass the test, in the order given. */
    private List<Post> pick(User viewer, java.util.function.Predicate<Post> test, Comparator<Post> order) {
        List<Post> list = new ArrayList<>();
        for (Post post : server.posts.posts) {
            if (server.posts.visible(post, viewer) && test.test(post)) list.add(post);
        }
        list.sort(order.thenComparing(NEWEST));
        return list;
    }

    private JSONArray render(List<Post> list, Map<String, String> p, User viewer) throws JSONException {
        JSONArray page = new JSONArray();
        for (Post post : PeopleArea.page(list, p.get("start"), p.get("row"))) page.put(server.posts.render(post, viewer));
        return page;
    }

    /** Tells the post's owner, unless the owner muted the post. */
    private PeopleArea.Notice notice(Post post, User from, int event) throws JSONException {
        User owner = server.users.get(post.owner);
        PeopleArea.Notice notice = post.muted.contains(owner.id) ? new PeopleArea.Notice() : server.people.notify(owner, from, event);
        notice.fields.put("photoid", post.id).put("thumb", post.image).put("photo", post.image);
        return notice;
    }
}
