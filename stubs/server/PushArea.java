// Stands in for the backend's push registration (push/init, push/update): the push tokens that
// installs sent, and the user each was last updated for.
package server;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.HashMap;
import java.util.Map;

public class PushArea implements BackendServer.Area {

    private final BackendServer server;
    /** Each push token sent, with the id of the user signed in when it was updated (0: none). */
    private final Map<String, Integer> tokens = new HashMap<>();

    PushArea(BackendServer server) {
        this.server = server;
    }

    @Override
    public JSONObject answer(String path, Map<String, String> p, BackendServer.User me) throws JSONException {
        if (!path.equals("push/init") && !path.equals("push/update")) return null;
        String token = p.getOrDefault("pushToken", "");
        if (token.isEmpty()) return BackendServer.status("002");
        if (path.equals("push/init")) {
            tokens.put(token, 0);
        } else {
            if (me == null) return BackendServer.status("001");
            tokens.put(token, me.id);
        }
        return BackendServer.status("000");
    }

    /** The username a token was updated for, "" for a token sent signed out, null for one never sent. */
    public String owner(String token) {
        synchronized (server) {
            Integer id = tokens.get(token);
            return id == null ? null : id == 0 ? "" : server.users.get(id).username;
        }
    }
}
