// Stands in for the backend's video uploads (video/cover, video/upload, video/post on the hosts
// that the code writes in full).
package server;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.HashMap;
import java.util.Map;

/**
 * A video post comes in two requests: video/cover keeps the cover picture and answers its id;
 * video/upload (the feeds) or video/post (the profile) sends the clip with that cover id, and the
 * post is stored with the cover as its picture and the clip served under /files/.
 */
class VideoArea implements BackendServer.Area {

    private final BackendServer server;
    /** Covers uploaded and not yet posted, by id. */
    private final Map<String, byte[]> covers = new HashMap<>();

    VideoArea(BackendServer server) {
        this.server = server;
    }

    @Override
    public JSONObject answer(String path, Map<String, String> p, BackendServer.User me) throws JSONException {
        if (!path.matches("video/(cover|upload|post)")) return null;
        if (me == null) return BackendServer.status("001");
        if (path.equals("video/cover")) {
            byte[] cover = server.uploads.get("cover");
            if (cover == null || cover.length == 0) return BackendServer.status("002");
            String id = me.id + "-" + (covers.size() + 1);
            covers.put(id, cover);
            return BackendServer.status("000").put("_id", id);
        }
        byte[] cover = covers.get(p.getOrDefault("cover_id", "")), video = server.uploads.get("video");
        if (cover == null || video == null || video.length == 0) return BackendServer.status("010");
        covers.remove(p.get("cover_id"));
        PostArea.Post post = server.posts.store(me, p.getOrDefault("title", ""), cover);
        post.isPublic = !"0".equals(p.get("public"));
        post.venue = p.getOrDefault("venue", "");
        post.devType = "1".equals(p.get("isyoyo")) ? "6" : "5"; // a loop from the photobooth, or a video
        post.video = server.storeFile("video" + post.id + ".mp4", video);
        return BackendServer.status("000").put("_id", String.valueOf(post.id)).put("cover", post.image)
                .put("thumbnail", post.image).put("title", post.caption).put("video", post.video).put("venue", post.venue);
    }
}
