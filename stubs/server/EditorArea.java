// Part of the backend stand-in: what the photo editor and its finishing page ask for: hashtags
// to add to a caption, frames, stickers and patterns, and the profile cover.
package server;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.Locale;
import java.util.Map;

import server.BackendServer.User;

class EditorArea implements BackendServer.Area {

    private final BackendServer server;

    EditorArea(BackendServer server) {
        this.server = server;
    }

    @Override
    public JSONObject answer(String path, Map<String, String> p, User me) throws JSONException {
        switch (path) {
            case "hashtag/search": { // the known hashtags that hold the keyword, "start" and "row" paging them
                String keyword = p.getOrDefault("search", "").toLowerCase(Locale.ROOT);
                int start = Integer.parseInt(p.getOrDefault("start", "0"));
                int row = Integer.parseInt(p.getOrDefault("row", "15"));
                JSONArray list = new JSONArray();
                int found = 0;
                for (String tag : server.hashtags) {
                    if (tag.toLowerCase(Locale.ROOT).contains(keyword) && found++ >= start && list.length() < row) {
                        list.put(new JSONObject().put("hashtag", tag));
                    }
                }
                return BackendServer.status("000").put("search_result", list);
            }
            default:
                return null;
        }
    }
}
