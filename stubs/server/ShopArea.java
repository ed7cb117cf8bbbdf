// Stands in for the shop part of the app's REST backend: the catalogue of frames, stickers,
// patterns and packages (data/shop.json), each user's credit and purchases, and the credit top-ups
// that Google Play billing pays for.
package server;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

/**
 * Frames come in categories, patterns in categories, stickers in sets; a package holds frames and
 * sticker sets. A user owns what they took or bought, and what a package they own holds. Kinds
 * name what is owned: "frame", "pattern", "stamp" (a sticker set) and "package".
 */
class ShopArea implements BackendServer.Area {

    private static final String SORT_TOP_PAID = "1", SORT_TOP_FREE = "3";

    final JSONObject shop;
    /** Credit and owned items ("kind:id") by user id; a user absent from credit has the starting credit. */
    private final Map<Integer, Integer> credit = new HashMap<>();
    private final Map<Integer, Set<String>> owned = new HashMap<>();
    /** Top-ups asked for and not yet paid or failed, by transaction id: the user and the credit package. */
    private final Map<String, Object[]> payments = new HashMap<>();

    ShopArea() throws IOException {
        shop = BackendServer.data("shop.json");
    }

    /** The shop registered with the server, for the areas that show its catalogue (the editor's pickers). */
    static ShopArea of(BackendServer server) {
        for (BackendServer.Area area : server.areas) if (area instanceof ShopArea) return (ShopArea) area;
        throw new IllegalStateException("no shop area");
    }

    @Override
    public JSONObject answer(String path, Map<String, String> p, BackendServer.User me) throws JSONException {
        switch (path) {
            case "shop/home":
                return page(list(p.get("type"), p.getOrDefault("sort", "2"), me), "0", p.getOrDefault("row", "10"));
            case "shop/frame/list":
            case "shop/sticker/list":
            case "shop/package/list":
                return page(list(p.get("type"), p.getOrDefault("sort", "2"), me), p.get("skip"), p.get("row"));
            case "shop/search":
                return search(p, me);
            case "shop/sticker/search": {
                JSONObject reply = search(p, me);
                if (reply.has("items")) reply.put("items", new JSONObject().put("stamp", reply.getJSONObject("items").get("stamp")));
                return reply;
            }
            case "frame/category/detail": {
                JSONObject category = find("frame_categories", p.get("framecat"));
                return category == null ? BackendServer.status("003") : frameCategoryDetail(category, me);
            }
            case "shop/frame/detail":
                return itemDetail(p.containsKey("frameid") ? "frame" : "pattern",
                        p.containsKey("frameid") ? p.get("frameid") : p.get("patternid"), me);
            case "shop/sticker/detail": {
                JSONObject set = find("sticker_sets", p.get("stcat"));
                return set == null ? BackendServer.status("003") : stickerSetDetail(set, me);
            }
            case "shop/package/detail": {
                JSONObject pack = find("packages", p.get("packageid"));
                return pack == null ? BackendServer.status("003") : packageDetail(pack, me);
            }
            case "shop/frame/buy":
                return p.containsKey("frameid") ? buy(me, "frame", p.get("frameid")) : buy(me, "pattern", p.get("patternid"));
            case "shop/sticker/buy":
                return buy(me, "stamp", p.get("stcat"));
            case "shop/package/buy":
                return buy(me, "package", p.get("packageid"));
            case "user/credit":
                return me == null ? BackendServer.status("001") : BackendServer.status("000").put("credit", credit(me));
            case "shop/my/frame":
                return me == null ? BackendServer.status("001") : page(myCategories(me, "frame_categories"), p.get("skip"), p.get("row"), "category");
            case "shop/my/pattern":
                return me == null ? BackendServer.status("001") : page(myCategories(me, "pattern_categories"), p.get("skip"), p.get("row"), "items");
            case "shop/my/sticker":
                return me == null ? BackendServer.status("001") : page(mySets(me), p.get("skip"), p.get("row"), "category");
            case "shop/credit/list":
                return BackendServer.status("000").put("payment_data", shop.getJSONArray("credit_packages"));
            case "payment/google":
                return payment(p, me);
            default:
                return null;
        }
    }

    // Credit and ownership

    int credit(BackendServer.User me) {
        return credit.getOrDefault(me.id, shop.optInt("starting_credit"));
    }

    private Set<String> owned(BackendServer.User me) {
        return owned.computeIfAbsent(me.id, id -> new LinkedHashSet<>());
    }

    /** Whether the user took or bought the item, or owns a package that holds it. */
    boolean owns(BackendServer.User me, String kind, Object id) throws JSONException {
        if (me == null) return false;
        Set<String> mine = owned(me);
        if (mine.contains(kind + ":" + id)) return true;
        String held = kind.equals("frame") ? "frames" : kind.equals("stamp") ? "sticker_sets" : null;
        for (JSONObject pack : each(shop.getJSONArray("packages"))) {
            if (held != null && mine.contains("package:" + pack.get("id")) && ids(pack.getJSONArray(held)).contains(String.valueOf(id))) return true;
        }
        return false;
    }

    private String bought(BackendServer.User me, String kind, Object id) throws JSONException {
        return owns(me, kind, id) ? "1" : "0";
    }

    /** How many users took or bought the item themselves. */
    private int takers(String kind, Object id) {
        int count = 0;
        for (Set<String> mine : owned.values()) if (mine.contains(kind + ":" + id)) count++;
        return count;
    }

    /**
     * "000" when taken (free) or bought (the price comes off the credit), "013" when already owned,
     * "012" when the credit is too little, "003" for an item the catalogue lacks.
     */
    private JSONObject buy(BackendServer.User me, String kind, String id) throws JSONException {
        if (me == null) return BackendServer.status("001");
        JSONObject item = kind.equals("frame") ? child("frame_categories", "frames", id)
                : kind.equals("pattern") ? child("pattern_categories", "patterns", id)
                : find(kind.equals("stamp") ? "sticker_sets" : "packages", id);
        if (item == null) return BackendServer.status("003");
        if (owns(me, kind, id)) return BackendServer.status("013");
        int price = item.getInt("price");
        if (price > credit(me)) return BackendServer.status("012");
        credit.put(me.id, credit(me) - price);
        owned(me).add(kind + ":" + id);
        return BackendServer.status("000").put("credit", credit(me));
    }

    /**
     * status "request" (item) opens a top-up and answers its trx_id; "success" (trx_id, token) adds
     * the package's credit once the token, the purchase encrypted with the app's key, names that
     * item and transaction; "failed" closes it with nothing added.
     */
    private JSONObject payment(Map<String, String> p, BackendServer.User me) throws JSONException {
        if (me == null) return BackendServer.status("001");
        String status = p.getOrDefault("status", "");
        if (status.equals("request")) {
            if (find("credit_packages", "item", p.get("item")) == null) return BackendServer.status("003");
            String trx = UUID.randomUUID().toString();
            payments.put(trx, new Object[]{me.id, p.get("item")});
            return BackendServer.status("000").put("trx_id", trx);
        }
        Object[] request = payments.get(p.getOrDefault("trx_id", ""));
        if (request == null || (int) request[0] != me.id) return BackendServer.status("003");
        if (status.equals("failed")) {
            payments.remove(p.get("trx_id"));
            return BackendServer.status("000");
        }
        if (!status.equals("success")) return BackendServer.status("002");
        JSONObject purchase = decrypt(p.getOrDefault("token", ""));
        if (purchase == null || !request[1].equals(purchase.optString("productId"))
                || !p.get("trx_id").equals(purchase.optString("developerPayload")) || purchase.optInt("purchaseState", -1) != 0) {
            return BackendServer.status("004");
        }
        payments.remove(p.get("trx_id"));
        JSONObject pack = find("credit_packages", "item", (String) request[1]);
        credit.put(me.id, credit(me) + pack.getInt("credit") + pack.getInt("bonus_credit"));
        return BackendServer.status("000").put("credit", credit(me));
    }

    private JSONObject decrypt(String token) {
        try {
            Cipher cipher = Cipher.getInstance("AES/ECB/PKCS5Padding");
            cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(shop.getString("payment_key").getBytes(StandardCharsets.UTF_8), "AES"));
            return new JSONObject(new String(cipher.doFinal(Base64.getMimeDecoder().decode(token)), StandardCharsets.UTF_8));
        } catch (Exception e) {
            return null;
        }
    }

    // Lists

    /**
     * The rows of a shop list by type (1 frame categories, 2 pattern categories, 5 packages, 6
     * sticker sets) and sort: "2" newest first, "1" paid ones and "3" free ones, most taken first.
     */
    List<JSONObject> list(String type, String sort, BackendServer.User me) throws JSONException {
        List<JSONObject> rows = new ArrayList<>();
        switch (String.valueOf(type)) {
            case "1":
                for (JSONObject category : sorted("frame_categories", "frames", "frame", sort)) {
                    rows.add(new JSONObject().put("categoryid", category.get("id")).put("categoryname", category.get("name"))
                            .put("image", BackendServer.fileUrl(category.getString("image"))).put("author", category.get("author")));
                }
                break;
            case "2":
                for (JSONObject category : sorted("pattern_categories", "patterns", "pattern", sort)) {
                    JSONArray patterns = new JSONArray();
                    for (JSONObject pattern : each(category.getJSONArray("patterns"))) {
                        if (inSort(pattern, sort)) patterns.put(pattern(pattern, category, me));
                    }
                    rows.add(new JSONObject().put("categoryid", category.get("id")).put("categoryname", category.get("name"))
                            .put("patterns", patterns));
                }
                break;
            case "5":
                for (JSONObject pack : sorted("packages", null, "package", sort)) rows.add(packageRow(pack, me));
                break;
            case "6":
                for (JSONObject set : sorted("sticker_sets", null, "stamp", sort)) rows.add(stickerSetRow(set, me));
                break;
        }
        return rows;
    }

    /** The entries of the catalogue list in the sort's order; for categories, price and takers are their items'. */
    private List<JSONObject> sorted(String list, String items, String kind, String sort) throws JSONException {
        List<JSONObject> rows = new ArrayList<>();
        Map<JSONObject, Integer> taken = new HashMap<>();
        for (JSONObject entry : each(shop.getJSONArray(list))) {
            List<JSONObject> leaves = items == null ? List.of(entry) : each(entry.getJSONArray(items));
            int count = 0;
            boolean in = false;
            for (JSONObject leaf : leaves) {
                if (!inSort(leaf, sort)) continue;
                in = true;
                count += takers(kind, leaf.get("id"));
            }
            if (!in) continue;
            rows.add(entry);
            taken.put(entry, count);
        }
        Comparator<JSONObject> newest = Comparator.comparing(entry -> entry.optString("added"));
        rows.sort(sort.equals(SORT_TOP_PAID) || sort.equals(SORT_TOP_FREE)
                ? Comparator.comparing((JSONObject entry) -> taken.get(entry)).thenComparing(newest).reversed()
                : newest.reversed());
        return rows;
    }

    private static boolean inSort(JSONObject item, String sort) {
        int price = item.optInt("price");
        return sort.equals(SORT_TOP_PAID) ? price > 0 : !sort.equals(SORT_TOP_FREE) || price == 0;
    }

    /** "000" with the rows from skip on, at most row of them, under items; "003" when there are none. */
    private static JSONObject page(List<JSONObject> rows, String skip, String row) throws JSONException {
        JSONObject reply = page(rows, skip, row, "items");
        return reply.getJSONArray("items").length() == 0 ? BackendServer.status("003") : reply;
    }

    private static JSONObject page(List<JSONObject> rows, String skip, String row, String key) throws JSONException {
        int from = skip == null || skip.isEmpty() ? 0 : Integer.parseInt(skip);
        int count = row == null || row.isEmpty() ? 20 : Integer.parseInt(row);
        JSONArray page = new JSONArray();
        for (int i = from; i < rows.size() && i < from + count; i++) page.put(rows.get(i));
        return BackendServer.status("000").put(key, page);
    }

    /**
     * Frames by category, patterns by category, packages and sticker sets whose name, description
     * or author holds the keyword; each kind paged by skip and row. "002" without a keyword.
     */
    private JSONObject search(Map<String, String> p, BackendServer.User me) throws JSONException {
        String keyword = p.getOrDefault("keyword", "").trim().toLowerCase();
        if (keyword.isEmpty()) return BackendServer.status("002");
        List<JSONObject> frames = new ArrayList<>(), patterns = new ArrayList<>(), packages = new ArrayList<>(), sets = new ArrayList<>();
        for (JSONObject category : each(shop.getJSONArray("frame_categories"))) {
            JSONArray found = new JSONArray();
            for (JSONObject frame : each(category.getJSONArray("frames"))) {
                if (matches(category, keyword) || matches(frame, keyword)) found.put(frame(frame, me));
            }
            if (found.length() > 0) {
                frames.add(new JSONObject().put("categoryid", category.get("id")).put("categoryname", category.get("name")).put("frames", found));
            }
        }
        for (JSONObject category : each(shop.getJSONArray("pattern_categories"))) {
            JSONArray found = new JSONArray();
            for (JSONObject pattern : each(category.getJSONArray("patterns"))) {
                if (matches(category, keyword) || matches(pattern, keyword)) found.put(pattern(pattern, category, me));
            }
            if (found.length() > 0) {
                patterns.add(new JSONObject().put("categoryid", category.get("id")).put("categoryname", category.get("name")).put("patterns", found));
            }
        }
        for (JSONObject pack : each(shop.getJSONArray("packages"))) if (matches(pack, keyword)) packages.add(packageRow(pack, me));
        for (JSONObject set : each(shop.getJSONArray("sticker_sets"))) if (matches(set, keyword)) sets.add(stickerSetRow(set, me));
        if (frames.isEmpty() && patterns.isEmpty() && packages.isEmpty() && sets.isEmpty()) return BackendServer.status("003");
        String skip = p.get("skip"), row = p.get("row");
        return BackendServer.status("000").put("items", new JSONObject()
                .put("frames", page(frames, skip, row, "x").get("x")).put("patterns", page(patterns, skip, row, "x").get("x"))
                .put("package", page(packages, skip, row, "x").get("x")).put("stamp", page(sets, skip, row, "x").get("x")));
    }

    private static boolean matches(JSONObject entry, String keyword) {
        for (String key : new String[]{"name", "desc", "author"}) {
            if (entry.optString(key).toLowerCase().contains(keyword)) return true;
        }
        return false;
    }

    // Rows and details in the fields the app reads

    private boolean isNew(JSONObject entry) {
        return !entry.optString("added").isEmpty() && LocalDate.parse(entry.optString("added")).isAfter(LocalDate.now().minusDays(30));
    }

    /** A frame as the shop's category pages and searches show it. */
    JSONObject frame(JSONObject frame, BackendServer.User me) throws JSONException {
        return new JSONObject().put("frameid", frame.get("id")).put("framename", frame.get("name")).put("price", frame.get("price"))
                .put("framethumb", BackendServer.fileUrl(frame.getString("image"))).put("framefile", BackendServer.fileUrl(frame.getString("file")))
                .put("layout", frame.get("layout")).put("toggled", "0").put("nowm", "0").put("bought", bought(me, "frame", frame.get("id")));
    }

    private JSONObject pattern(JSONObject pattern, JSONObject category, BackendServer.User me) throws JSONException {
        String file = BackendServer.fileUrl(pattern.getString("file"));
        return new JSONObject().put("patternid", pattern.get("id")).put("patternname", pattern.get("name")).put("price", pattern.get("price"))
                .put("author", pattern.get("author")).put("new", isNew(category) ? "1" : "0").put("bought", bought(me, "pattern", pattern.get("id")))
                .put("patternthumb", BackendServer.fileUrl(pattern.getString("image"))).put("patternfile", file).put("pattern", file);
    }

    private JSONObject packageRow(JSONObject pack, BackendServer.User me) throws JSONException {
        String image = BackendServer.fileUrl(pack.getString("image"));
        return new JSONObject().put("packageid", pack.get("id")).put("packagename", pack.get("name")).put("price", pack.get("price"))
                .put("author", pack.get("author")).put("image", image).put("packagethumb", image)
                .put("new", isNew(pack) ? "1" : "0").put("bought", bought(me, "package", pack.get("id")));
    }

    private JSONObject stickerSetRow(JSONObject set, BackendServer.User me) throws JSONException {
        return new JSONObject().put("stcatid", set.get("id")).put("stcatname", set.get("name")).put("desc", set.get("desc"))
                .put("price", set.get("price")).put("author", set.get("author")).put("stcatthumb", BackendServer.fileUrl(set.getString("image")))
                .put("new", isNew(set) ? "1" : "0").put("bought", bought(me, "stamp", set.get("id")));
    }

    /** A frame category with its frames, as frame/category/detail answers it. */
    JSONObject frameCategoryDetail(JSONObject category, BackendServer.User me) throws JSONException {
        JSONArray frames = new JSONArray();
        for (JSONObject frame : each(category.getJSONArray("frames"))) frames.put(detail(frame, "frame", me));
        return BackendServer.status("000").put("itemid", category.get("id")).put("title", category.get("name"))
                .put("preview_image", BackendServer.fileUrl(category.getString("image"))).put("author", category.get("author")).put("item", frames);
    }

    /** A frame or a pattern by id, as shop/frame/detail (and the editor's frame/detail) answers it; "003" if unknown. */
    JSONObject itemDetail(String kind, String id, BackendServer.User me) throws JSONException {
        JSONObject item = kind.equals("frame") ? child("frame_categories", "frames", id) : child("pattern_categories", "patterns", id);
        return item == null ? BackendServer.status("003") : detail(item, kind, me).put("status", "000");
    }

    private JSONObject detail(JSONObject item, String kind, BackendServer.User me) throws JSONException {
        return new JSONObject().put("itemid", item.get("id")).put("title", item.get("name")).put("desc", item.optString("desc"))
                .put("header_title", item.optString("desc")).put("author", item.optString("author", "")).put("price", item.get("price"))
                .put("layout", item.optString("layout", "H-100{F-100}")).put("toggled", "0").put("type", kind).put("nowm", "0").put("expr", "")
                .put("allow_gift", "0").put("unlockedWithAds", 0).put("preview_image", BackendServer.fileUrl(item.getString("image")))
                .put("file", BackendServer.fileUrl(item.optString("file", item.getString("image")))).put("bought", bought(me, kind, item.get("id")));
    }

    private JSONObject stickerSetDetail(JSONObject set, BackendServer.User me) throws JSONException {
        String image = BackendServer.fileUrl(set.getString("image"));
        JSONArray stickers = new JSONArray();
        for (JSONObject sticker : each(set.getJSONArray("stickers"))) {
            stickers.put(new JSONObject().put("itemid", sticker.get("id")).put("title", sticker.get("name")).put("type", "stamp")
                    .put("file", BackendServer.fileUrl(sticker.getString("file"))).put("preview_image", BackendServer.fileUrl(sticker.getString("file")))
                    .put("header_title", "").put("bought", bought(me, "stamp", set.get("id"))));
        }
        return BackendServer.status("000").put("itemid", set.get("id")).put("title", set.get("name")).put("desc", set.get("desc"))
                .put("author", set.get("author")).put("price", set.get("price")).put("image", image).put("preview_image", image)
                .put("unlockedWithAds", 0).put("bought", Integer.parseInt(bought(me, "stamp", set.get("id")))).put("item", stickers);
    }

    private JSONObject packageDetail(JSONObject pack, BackendServer.User me) throws JSONException {
        JSONArray items = new JSONArray();
        for (String id : ids(pack.getJSONArray("frames"))) items.put(detail(child("frame_categories", "frames", id), "frame", me));
        for (String id : ids(pack.getJSONArray("sticker_sets"))) {
            JSONObject set = find("sticker_sets", id);
            items.put(detail(set, "stamp", me).put("file", BackendServer.fileUrl(set.getString("image"))));
        }
        return BackendServer.status("000").put("itemid", pack.get("id")).put("title", pack.get("name")).put("desc", pack.get("desc"))
                .put("author", pack.get("author")).put("price", pack.get("price")).put("preview_image", BackendServer.fileUrl(pack.getString("image")))
                .put("bought", Integer.parseInt(bought(me, "package", pack.get("id")))).put("item", items);
    }

    // The user's items

    /** The categories holding frames (or patterns) the user owns, each with just those, as shop/my/frame and shop/my/pattern answer them. */
    private List<JSONObject> myCategories(BackendServer.User me, String list) throws JSONException {
        boolean frames = list.equals("frame_categories");
        List<JSONObject> rows = new ArrayList<>();
        int sorting = 0;
        for (JSONObject category : each(shop.getJSONArray(list))) {
            JSONArray mine = new JSONArray();
            for (JSONObject item : each(category.getJSONArray(frames ? "frames" : "patterns"))) {
                if (owns(me, frames ? "frame" : "pattern", item.get("id"))) mine.put(frames ? frame(item, me) : pattern(item, category, me));
            }
            if (mine.length() == 0) continue;
            String image = BackendServer.fileUrl(category.getString("image"));
            rows.add(frames
                    ? new JSONObject().put("categoryid", category.get("id")).put("categoryname", category.get("name")).put("image_cat", image)
                            .put("sorting", ++sorting).put("ctst", "0").put("bnr", "").put("frames", mine)
                    : new JSONObject().put("categoryid", category.get("id")).put("categoryname", category.get("name")).put("categoryimage", image)
                            .put("categorysorting", ++sorting).put("patterns", mine));
        }
        return rows;
    }

    /** The sticker sets the user owns with their stickers, as shop/my/sticker answers them. */
    private List<JSONObject> mySets(BackendServer.User me) throws JSONException {
        List<JSONObject> rows = new ArrayList<>();
        for (JSONObject set : each(shop.getJSONArray("sticker_sets"))) {
            if (!owns(me, "stamp", set.get("id"))) continue;
            JSONArray stamps = new JSONArray();
            for (JSONObject sticker : each(set.getJSONArray("stickers"))) {
                stamps.put(new JSONObject().put("_id", sticker.get("id")).put("name", sticker.get("name"))
                        .put("file", BackendServer.fileUrl(sticker.getString("file"))));
            }
            rows.add(new JSONObject().put("_id", set.get("id")).put("name", set.get("name")).put("price", set.get("price"))
                    .put("image", BackendServer.fileUrl(set.getString("image"))).put("stamps", stamps));
        }
        return rows;
    }

    // The catalogue

    /** The entry of the catalogue list with the id, or null. */
    JSONObject find(String list, Object id) throws JSONException {
        return find(list, "id", String.valueOf(id));
    }

    private JSONObject find(String list, String key, String value) throws JSONException {
        for (JSONObject entry : each(shop.getJSONArray(list))) if (entry.optString(key).equals(value)) return entry;
        return null;
    }

    /** The item with the id among the items of the list's categories, or null. */
    JSONObject child(String list, String items, Object id) throws JSONException {
        for (JSONObject category : each(shop.getJSONArray(list))) {
            for (JSONObject item : each(category.getJSONArray(items))) if (item.optString("id").equals(String.valueOf(id))) return item;
        }
        return null;
    }

    static List<JSONObject> each(JSONArray array) throws JSONException {
        List<JSONObject> list = new ArrayList<>();
        for (int i = 0; i < array.length(); i++) list.add(array.getJSONObject(i));
        return list;
    }

    private static Set<String> ids(JSONArray array) throws JSONException {
        Set<String> ids = new LinkedHashSet<>();
        for (int i = 0; i < array.length(); i++) ids.add(array.getString(i));
        return ids;
    }
}
