// Stands in for the backend's posts: photo/upload, feed/following, user/timeline and media/detail.
package server;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.imageio.ImageIO;

/**
 * The posts people upload, kept in memory in the order they came (ids rise with time), and the
 * lists made from them. {@link #render} gives a post as the JSON the app's Media parsing reads,
 * as one viewer sees it; the other areas list posts through it.
 */
class PostArea implements BackendServer.Area {

    static class Post {
        int id, owner, width, height;
        String caption = "", image = "", venue = "", photoTags = "", devType = "2", frameId = "";
        final List<String> hashtags = new ArrayList<>();
        final List<Integer> mentions = new ArrayList<>();
        /** Seconds since the epoch. */
        long time;
        /** A post that is not public shows only to its owner and the owner's followers (as do a private account's). */
        boolean isPublic = true;
        /** Who liked it, in order, with when (seconds since the epoch); its comments, oldest first; who muted it; whether comments are taken. */
        final Map<Integer, Long> likes = new LinkedHashMap<>();
        final Set<Integer> muted = new LinkedHashSet<>();
        final List<JSONObject> comments = new ArrayList<>();
        boolean allowComment = true;
        /** A video post's clip (its picture is the cover). */
        String video = "";
        /** How often others opened it in detail. */
        int views;
        /** Set popular by the team's account: it then leads the popular feed. */
        boolean popular;
    }

    /** The posts set popular first, then the most liked. */
    static final Comparator<Post> POPULAR = Comparator.comparing((Post post) -> !post.popular).thenComparing(post -> -post.likes.size());

    private final BackendServer server;
    final List<Post> posts = new ArrayList<>();

    PostArea(BackendServer server) {
        this.server = server;
    }

    @Override
    public JSONObject answer(String path, Map<String, String> p, BackendServer.User me) throws JSONException {
        switch (path) {
            case "photo/upload":
                return upload(p, me);
            case "feed/following": {
                if (me == null) return BackendServer.status("001");
                List<Post> list = new ArrayList<>();
                for (Post post : newestFirst()) {
                    if (post.owner == me.id || me.following.contains(post.owner)) list.add(post);
                }
                // recent holds the newest post of the first page, so later pages leave out what was posted since.
                int recent = BackendServer.number(p, "recent"), after = BackendServer.number(p, "after");
                if (recent == 0 && !list.isEmpty()) recent = list.get(0).id;
                List<Post> older = new ArrayList<>();
                for (Post post : list) {
                    if (post.id <= recent && (after == 0 || post.id < after)) older.add(post);
                }
                int start = after == 0 ? BackendServer.number(p, "start") : 0;
                JSONObject reply = BackendServer.status("000").put("feeds", page(older, start, BackendServer.number(p, "row"), me))
                        .put("admob", new JSONArray()).put("recent", recent).put("cover", "")
                        .put("group_count", 0).put("upload_count", count(me, me));
                return BackendServer.settings(me, reply);
            }
            case "user/timeline": // the profile, with a page of its owner's posts
                return server.answer("user/profile", p, me);
            case "media/detail": {
                Post post = find(BackendServer.number(p, "photoid"));
                if (post == null || !visible(post, me)) return BackendServer.status("003");
                if (me == null || me.id != post.owner) post.views++;
                JSONObject reply = render(post, me).put("status", "000");
                return reply.put("comment_count", reply.get("comment_list")).put("comment", reply.get("last_comment"));
            }
            default:
                return null;
        }
    }

    private JSONObject upload(Map<String, String> p, BackendServer.User me) throws JSONException {
        byte[] image = server.uploads.get("pic");
        if (me == null) return BackendServer.status("001");
        if (image == null || image.length == 0) return BackendServer.status("002");
        Post post = store(me, p.getOrDefault("title", ""), image);
        post.isPublic = !"0".equals(p.get("public"));
        post.venue = p.getOrDefault("venue", "");
        post.photoTags = p.getOrDefault("photo_tags", "");
        post.devType = p.getOrDefault("devType", "2");
        post.frameId = p.getOrDefault("frameid", "");
        // "999" is the upload's success; photo2 is the square picture and photo3 the others.
        return BackendServer.status("999").put("photoid", post.id).put("photo", post.image)
                .put("photo2", post.image).put("photo3", post.image);
    }

    /** Stores a post of the picture with its caption's hashtags and mentions, as the upload does. */
    Post store(BackendServer.User me, String caption, byte[] image) {
        Post post = new Post();
        post.id = posts.isEmpty() ? 1 : posts.get(posts.size() - 1).id + 1;
        post.owner = me.id;
        post.caption = caption;
        post.time = System.currentTimeMillis() / 1000;
        Matcher words = Pattern.compile("([#@])(\\w+)").matcher(post.caption);
        while (words.find()) {
            BackendServer.User mentioned = server.find(words.group(2));
            if (words.group(1).equals("#")) post.hashtags.add(words.group(2).toLowerCase());
            else if (mentioned != null) post.mentions.add(mentioned.id);
        }
        try {
            BufferedImage picture = ImageIO.read(new ByteArrayInputStream(image));
            post.width = picture == null ? 0 : picture.getWidth();
            post.height = picture == null ? 0 : picture.getHeight();
        } catch (IOException e) {
            post.width = post.height = 0;
        }
        post.image = server.storeFile("photo" + post.id + ".jpg", image);
        posts.add(post);
        server.hashtags.addAll(post.hashtags);
        return post;
    }

    /** The owner's posts that the viewer may see, newest first, as one page of the profile. */
    JSONArray timeline(BackendServer.User owner, Map<String, String> p, BackendServer.User viewer) throws JSONException {
        List<Post> list = new ArrayList<>();
        for (Post post : newestFirst()) {
            if (post.owner == owner.id && visible(post, viewer)) list.add(post);
        }
        return page(list, BackendServer.number(p, "start"), BackendServer.number(p, "row"), viewer);
    }

    /** The owner's posts that the viewer may see, those set popular then the most liked first (newest first among equals), as a page. */
    JSONArray popular(BackendServer.User owner, Map<String, String> p, BackendServer.User viewer) throws JSONException {
        List<Post> list = newestFirst();
        list.removeIf(post -> post.owner != owner.id || !visible(post, viewer));
        list.sort(POPULAR);
        return page(list, BackendServer.number(p, "start"), BackendServer.number(p, "row"), viewer);
    }

    /** How many of the owner's posts the viewer may see. */
    int count(BackendServer.User owner, BackendServer.User viewer) {
        int count = 0;
        for (Post post : posts) if (post.owner == owner.id && visible(post, viewer)) count++;
        return count;
    }

    Post find(int id) {
        for (Post post : posts) if (post.id == id) return post;
        return null;
    }

    boolean visible(Post post, BackendServer.User viewer) {
        BackendServer.User owner = server.users.get(post.owner);
        if (viewer != null && owner.blocked.contains(viewer.id)) return false;
        return viewer != null && (viewer.id == post.owner || viewer.following.contains(post.owner))
                || post.isPublic && !owner.privateAccount;
    }

    /** The post as the app's Media parsing reads it, for the viewer (who may be null). */
    JSONObject render(Post post, BackendServer.User viewer) throws JSONException {
        BackendServer.User owner = server.users.get(post.owner);
        JSONObject media = new JSONObject().put("photo", post.image).put("thumb", post.image).put("video", post.video)
                .put("width", post.width).put("height", post.height);
        return new JSONObject().put("photoid", post.id).put("uploader", owner.id).put("name", owner.name)
                .put("username", owner.username).put("avatar", owner.avatar).put("verified", 0)
                .put("media", media.toString()).put("title", post.caption).put("desc", "").put("type", post.video.isEmpty() ? "0" : "video")
                .put("devType", post.devType).put("created", BackendServer.age(post.time))
                .put("venue", post.venue).put("photo_tags", post.photoTags).put("viewed", post.views)
                .put("promoted", "false").put("allow_comment", post.allowComment ? 1 : 0).put("allow_unlike", 1).put("share_locked", 0)
                .put("allow_repost", owner.setting("allow_repost")).put("repost", "").put("comment_list", post.comments.size())
                .put("last_comment", aged(post.comments.subList(Math.max(0, post.comments.size() - 3), post.comments.size())).toString())
                .put("like_list", post.likes.size()).put("last_like", "[]")
                .put("is_like", viewer != null && post.likes.containsKey(viewer.id) ? 1 : 0)
                .put("mute", viewer != null && post.muted.contains(viewer.id) ? 1 : 0).put("link", "")
                .put("followed", viewer != null && viewer.following.contains(owner.id) ? 1 : 0)
                .put("is_private", post.isPublic ? 0 : 1).put("camera360", "").put("subscribed", "0");
    }

    /** Comments as the app reads them: "timecreated" (stored as the time written) sent as the comment's age in seconds. */
    static JSONArray aged(List<JSONObject> comments) throws JSONException {
        JSONArray list = new JSONArray();
        for (JSONObject comment : comments) list.put(new JSONObject(comment.toString()).put("timecreated", BackendServer.age(comment.getLong("timecreated"))));
        return list;
    }

    private List<Post> newestFirst() {
        List<Post> list = new ArrayList<>(posts);
        list.sort((a, b) -> b.id - a.id);
        return list;
    }

    private JSONArray page(List<Post> list, int start, int row, BackendServer.User viewer) throws JSONException {
        JSONArray page = new JSONArray();
        for (int i = Math.max(start, 0); i < list.size() && (row <= 0 || i < start + row); i++) page.put(render(list.get(i), viewer));
        return page;
    }
}
