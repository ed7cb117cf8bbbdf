// Part of the backend stand-in: what the photo editor and its finishing page ask for: hashtags
// to add to a caption, frames, stickers and patterns, and the profile cover.
package server;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import server.BackendServer.User;

class EditorArea implements BackendServer.Area {

    private final BackendServer server;

    EditorArea(BackendServer server) {
        this.server = server;
    }

    @Override
    public JSONObject answer(String path, Map<String, String> p, User me) throws JSONException {
        switch (path) {
            case "hashtag/search": { // the known hashtags (followed, or in a post's caption) that hold the keyword, paged by "start" and "row"
                String keyword = p.getOrDefault("search", "").toLowerCase(Locale.ROOT);
                int start = Integer.parseInt(p.getOrDefault("start", "0"));
                int row = Integer.parseInt(p.getOrDefault("row", "15"));
                Set<String> known = new LinkedHashSet<>(server.hashtags);
                for (PostArea.Post post : server.posts.posts) known.addAll(post.hashtags);
                JSONArray list = new JSONArray();
                int found = 0;
                for (String tag : known) {
                    if (tag.toLowerCase(Locale.ROOT).contains(keyword) && found++ >= start && list.length() < row) {
                        list.put(new JSONObject().put("hashtag", tag));
                    }
                }
                return BackendServer.status("000").put("search_result", list);
            }
            case "frame/category": { // the shop's frame categories, each with its frames, "skip" and "row" paging them
                ShopArea shop = ShopArea.of(server);
                List<JSONObject> rows = shop.list("1", p.getOrDefault("sort", "2"), me);
                int skip = Integer.parseInt(p.getOrDefault("skip", "0"));
                int row = Integer.parseInt(p.getOrDefault("row", "21"));
                JSONArray page = new JSONArray();
                for (int i = skip; i < rows.size() && i < skip + row; i++) {
                    JSONArray frames = new JSONArray();
                    for (JSONObject frame : ShopArea.each(shop.find("frame_categories", rows.get(i).get("categoryid")).getJSONArray("frames"))) {
                        frames.put(shop.frame(frame, me));
                    }
                    page.put(rows.get(i).put("frames", frames));
                }
                return page.length() == 0 ? BackendServer.status("003") : BackendServer.status("000").put("items", page);
            }
            case "frame/detail":
                return ShopArea.of(server).itemDetail("frame", p.get("frameid"), me);
            case "frame/search": { // the shop's search, its frames only
                JSONObject found = ShopArea.of(server).answer("shop/search", p, me);
                if (!found.has("items") || found.getJSONObject("items").getJSONArray("frames").length() == 0) return BackendServer.status("003");
                return found.put("items", new JSONObject().put("frames", found.getJSONObject("items").getJSONArray("frames")));
            }
            case "sticker/category": { // the sticker sets the editor offers: the free ones and those the user bought
                ShopArea shop = ShopArea.of(server);
                JSONArray sets = new JSONArray();
                for (JSONObject set : ShopArea.each(shop.shop.getJSONArray("sticker_sets"))) {
                    if (set.getInt("price") > 0 && !shop.owns(me, "stamp", set.get("id"))) continue;
                    JSONArray stamps = new JSONArray();
                    for (JSONObject sticker : ShopArea.each(set.getJSONArray("stickers"))) {
                        stamps.put(new JSONObject().put("_id", sticker.get("id")).put("name", sticker.get("name"))
                                .put("file", BackendServer.fileUrl(sticker.getString("file"))));
                    }
                    sets.put(new JSONObject().put("_id", set.get("id")).put("name", set.get("name")).put("price", set.get("price"))
                            .put("image", BackendServer.fileUrl(set.getString("image"))).put("stamps", stamps));
                }
                return BackendServer.status("000").put("category", sets);
            }
            case "editor/pattern": { // the background patterns the editor offers: the free ones and those the user bought
                ShopArea shop = ShopArea.of(server);
                JSONArray categories = new JSONArray();
                for (JSONObject category : ShopArea.each(shop.shop.getJSONArray("pattern_categories"))) {
                    JSONArray patterns = new JSONArray();
                    for (JSONObject pattern : ShopArea.each(category.getJSONArray("patterns"))) {
                        if (pattern.getInt("price") > 0 && !shop.owns(me, "pattern", pattern.get("id"))) continue;
                        patterns.put(new JSONObject().put("_id", pattern.get("id")).put("price", pattern.get("price"))
                                .put("pattern", BackendServer.fileUrl(pattern.getString("file"))).put("thumb", BackendServer.fileUrl(pattern.getString("image"))));
                    }
                    if (patterns.length() > 0) {
                        categories.put(new JSONObject().put("categoryid", category.get("id")).put("name", category.get("name"))
                                .put("sorting", categories.length()).put("pattern", patterns));
                    }
                }
                return BackendServer.status("000").put("category", categories);
            }
            case "user/cover": { // the editor's cover mode uploads the picture ("pic") as the user's profile cover
                if (me == null) return BackendServer.status("001");
                byte[] picture = server.uploads.get("pic");
                if (picture == null) return BackendServer.status("002");
                me.cover = server.storeFile("cover-" + me.id + "-" + UUID.randomUUID() + ".jpg", picture);
                return BackendServer.status("000").put("cvr", me.cover).put("cvr2", me.cover).put("cvr3", me.cover);
            }
            default:
                return null;
        }
    }
}
