// Stands in for the backend's boards and market place (board/list, marketplace/list): catalogues
// that only the server holds, read from data/boards.json and data/marketplace.json.
package server;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Map;
import java.util.concurrent.TimeUnit;

class BoardArea implements BackendServer.Area {

    private final JSONObject boards, market;

    BoardArea() throws IOException {
        boards = BackendServer.data("boards.json");
        market = BackendServer.data("marketplace.json");
    }

    @Override
    public JSONObject answer(String path, Map<String, String> p, BackendServer.User me) throws JSONException {
        switch (path) {
            case "board/list": { // each board dated its "days_ago" before today, as dd-MM-yyyy
                JSONArray list = new JSONArray();
                JSONArray all = boards.getJSONArray("boards");
                for (int i = 0; i < all.length(); i++) {
                    JSONObject board = new JSONObject(all.getJSONObject(i).toString());
                    long days = board.getLong("days_ago");
                    board.remove("days_ago");
                    board.put("date", new SimpleDateFormat("dd-MM-yyyy").format(
                            new Date(System.currentTimeMillis() - TimeUnit.DAYS.toMillis(days))));
                    list.put(board.put("image", BackendServer.fileUrl(board.getString("image"))));
                }
                return BackendServer.status("000").put("boards", list).put("admob", boards.getJSONArray("admob"));
            }
            case "marketplace/list": { // the country's items, "row" at most; the featured ones again on their own
                int rows = Integer.parseInt(p.getOrDefault("row", "8"));
                JSONArray search = new JSONArray(), featured = new JSONArray();
                JSONArray items = market.getJSONArray("items");
                for (int i = 0; i < items.length(); i++) {
                    JSONObject item = items.getJSONObject(i);
                    if (!item.getString("country").equals(p.get("country"))) continue;
                    JSONObject post = new JSONObject().put("photoid", item.getLong("photoid"))
                            .put("title", item.getString("title")).put("photo", BackendServer.fileUrl(item.getString("photo")))
                            .put("market", new JSONObject().put("price", item.getLong("price")).toString())
                            .put("featured", item.getInt("featured"));
                    if (search.length() < rows) search.put(post);
                    if (item.getInt("featured") == 1) featured.put(post);
                }
                return BackendServer.status("000").put("search", search).put("featured", featured);
            }
            default:
                return null;
        }
    }
}
