// Stands in for the backend's stories (story/list, story/category, story/detail, story/like): the
// articles and categories only the server holds, read from data/stories.json; likes and views are
// kept per user.
package server;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Loads the stories from stories.json once, sorted newest first by created, and answers the four
 * story paths from that list. Likes and views live only in memory as sets of user ids per photoid,
 * so they start empty on each run. Every row names the same author, the one whose username matches
 * the file's top-level author, not one per story.
 */
class StoryArea implements BackendServer.Area {

    private final BackendServer server;
    private final JSONObject data;
    /** The stories, newest first. */
    private final List<JSONObject> stories = new ArrayList<>();
    /** Who liked and who opened each story, by its photoid. */
    private final Map<Long, Set<Integer>> likes = new HashMap<>(), views = new HashMap<>();

    StoryArea(BackendServer server) throws IOException {
        this.server = server;
        data = BackendServer.data("stories.json");
        try {
            JSONArray all = data.getJSONArray("stories");
            for (int i = 0; i < all.length(); i++) stories.add(all.getJSONObject(i));
        } catch (JSONException e) {
            throw new IOException(e);
        }
        stories.sort((a, b) -> Long.compare(b.optLong("created"), a.optLong("created")));
    }

    @Override
    public JSONObject answer(String path, Map<String, String> p, BackendServer.User me) throws JSONException {
        switch (path) {
            case "story/list": { // a page of all stories, the featured ones as the carousel, the categories
                JSONArray carousel = new JSONArray();
                for (JSONObject story : stories) {
                    if (!story.getString("featured").isEmpty()) carousel.put(row(story, me));
                }
                return BackendServer.status("000").put("feeds", page(p, -1, me)).put("carousel", carousel)
                        .put("category", data.getJSONArray("categories"));
            }
            case "story/category":
                return BackendServer.status("000").put("feeds", page(p, Long.parseLong(p.getOrDefault("catid", "0")), me));
            case "story/detail": { // the detail page sends the reader as userid; opening counts as a view
                JSONObject story = story(p.get("photoid"));
                if (story == null) return BackendServer.status("009");
                BackendServer.User reader = server.users.get(Integer.parseInt(p.getOrDefault("userid", "0")));
                if (reader != null) set(views, story).add(reader.id);
                return row(story, reader).put("status", "000");
            }
            case "story/like": { // unlike=0 likes, unlike=1 takes the like back
                JSONObject story = story(p.get("photoid"));
                if (me == null) return BackendServer.status("006");
                if (story == null) return BackendServer.status("009");
                if ("1".equals(p.get("unlike"))) set(likes, story).remove(me.id);
                else set(likes, story).add(me.id);
                return BackendServer.status("000").put("like_list", set(likes, story).size());
            }
            default:
                return null;
        }
    }

    /** The "row" stories from "skip" on, of the category or (catid -1) of all. */
    private JSONArray page(Map<String, String> p, long catid, BackendServer.User me) throws JSONException {
        int skip = Integer.parseInt(p.getOrDefault("skip", "0")), rows = Integer.parseInt(p.getOrDefault("row", "10"));
        JSONArray page = new JSONArray();
        int seen = 0;
        for (JSONObject story : stories) {
            if (catid != -1 && story.getLong("catid") != catid) continue;
            if (seen++ >= skip && page.length() < rows) page.put(row(story, me));
        }
        return page;
    }

    private JSONObject story(String photoid) throws JSONException {
        for (JSONObject story : stories) if (String.valueOf(story.getLong("photoid")).equals(photoid)) return story;
        return null;
    }

    private Set<Integer> set(Map<Long, Set<Integer>> map, JSONObject story) throws JSONException {
        return map.computeIfAbsent(story.getLong("photoid"), k -> new LinkedHashSet<>());
    }

    /** A story as the app's Media rows read it: the article's fields in "article", its picture in "media". */
    private JSONObject row(JSONObject story, BackendServer.User reader) throws JSONException {
        BackendServer.User author = null;
        for (BackendServer.User user : server.users.values()) if (user.username.equals(data.getString("author"))) author = user;
        long id = story.getLong("photoid");
        String category = "";
        JSONArray categories = data.getJSONArray("categories");
        for (int i = 0; i < categories.length(); i++) {
            if (categories.getJSONObject(i).getLong("id") == story.getLong("catid")) category = categories.getJSONObject(i).getString("name");
        }
        String link = BackendServer.fileUrl("story.html?id=" + id);
        JSONObject article = new JSONObject().put("id", id).put("title", story.getString("title"))
                .put("desc", story.getString("desc")).put("link", link).put("source", story.getString("source"))
                .put("catid", story.getLong("catid")).put("category", category).put("created", story.getLong("created"))
                .put("relateds", new JSONArray()).put("ads", "");
        JSONObject media = new JSONObject().put("photo", BackendServer.fileUrl(story.getString("image")))
                .put("thumb", BackendServer.fileUrl(story.getString("image"))).put("video", "")
                .put("width", story.getInt("width")).put("height", story.getInt("height"));
        String featured = story.getString("featured");
        return new JSONObject().put("photoid", id).put("type", "article").put("title", story.getString("title"))
                .put("created", story.getLong("created")).put("media", media.toString()).put("article", article.toString())
                .put("featured", featured.isEmpty() ? "" : BackendServer.fileUrl(featured))
                .put("viewed", set(views, story).size()).put("like_list", set(likes, story).size())
                .put("is_like", reader != null && set(likes, story).contains(reader.id) ? 1 : 0)
                .put("uploader", author.id).put("name", author.name).put("username", author.username)
                .put("avatar", author.avatar).put("verified", 1)
                .put("subscribed", reader != null && reader.following.contains(author.id) ? "1" : "0");
    }
}
