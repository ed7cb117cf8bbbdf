// Part of the backend stand-in: shares of posts (share/path, share/post) and the page a shared
// link (http://velderex.it/a/<the post id in Base64>) opens.
package server;

import org.json.JSONException;
import org.json.JSONObject;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import java.util.Map;

import server.BackendServer.User;

class ShareArea implements BackendServer.Area {

    /** A share of a post by a user to a network: "path", or the sosmed_id that share/post sends. */
    static class Share {
        int post, user;
        String network;
    }

    private final BackendServer server;
    final List<Share> shares = new ArrayList<>();

    ShareArea(BackendServer server) {
        this.server = server;
    }

    @Override
    public JSONObject answer(String path, Map<String, String> p, User me) throws JSONException {
        if (path.startsWith("/a/")) { // the shared link's page: the picture and its caption
            PostArea.Post post;
            try {
                post = server.posts.find(Integer.parseInt(new String(Base64.getMimeDecoder()
                        .decode(path.substring(3)), StandardCharsets.UTF_8).trim()));
            } catch (IllegalArgumentException e) {
                post = null;
            }
            if (post == null || !server.posts.visible(post, null)) return null;
            return BackendServer.page("<html><body><img src=\"" + post.image + "\"><p>"
                    + post.caption.replace("&", "&amp;").replace("<", "&lt;") + "</p></body></html>");
        }
        if (!path.equals("share/path") && !path.equals("share/post")) return null;
        if (me == null) return BackendServer.status("001");
        PostArea.Post post = server.posts.find(Integer.parseInt(p.getOrDefault("photoid", "0")));
        if (post == null || !server.posts.visible(post, me)) return BackendServer.status("003");
        Share share = new Share();
        share.post = post.id;
        share.user = me.id;
        share.network = path.equals("share/path") ? "path" : p.getOrDefault("sosmed_id", "");
        shares.add(share);
        return BackendServer.status("000");
    }
}
