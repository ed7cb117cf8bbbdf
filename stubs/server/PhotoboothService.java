// Stands in for the photobooth's outside catalogue services, https://frames-host.example and
// https://api.sticker-service.example (/api-v75/photobooth.php), which build/hosts points at the
// backend stand-in.
package server;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.util.Map;

/**
 * photobooth.php answers the catalogue of data/photobooth.json by "type": 1 the frames, 2 the
 * stickers, 3 the gif stickers, each item with its image's URL under the stand-in.
 */
class PhotoboothService implements BackendServer.Area {

    private static final String[] LISTS = {"frames", "stickers", "gifs"};
    private static final String[] URL_FIELDS = {"frame_url", "sticker_url", "gif_url"};
    private final JSONObject catalogue;

    PhotoboothService() throws IOException {
        catalogue = BackendServer.data("photobooth.json");
    }

    @Override
    public JSONObject answer(String path, Map<String, String> p, BackendServer.User me) throws JSONException {
        if (!path.equals("photobooth.php")) return null;
        int type = p.getOrDefault("type", "").matches("[123]") ? Integer.parseInt(p.get("type")) - 1 : -1;
        if (type < 0) return BackendServer.status("002");
        JSONArray items = new JSONArray();
        for (JSONObject item : ShopArea.each(catalogue.getJSONArray(LISTS[type]))) {
            JSONObject copy = new JSONObject(item.toString());
            items.put(copy.put(URL_FIELDS[type], BackendServer.fileUrl((String) copy.remove("image"))));
        }
        return BackendServer.status("000").put("items", items);
    }
}
