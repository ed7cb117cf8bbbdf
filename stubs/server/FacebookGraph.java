// Stands in for Facebook's friend graph, which the backend asks for a user's friends: the
// friendships between Facebook ids, which only a test's own call sets (none to start with).
package server;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class FacebookGraph {

    private final Map<String, Set<String>> friends = new LinkedHashMap<>();

    /** Makes the two Facebook ids friends of each other. */
    public synchronized void befriend(String one, String other) {
        friends.computeIfAbsent(one, id -> new LinkedHashSet<>()).add(other);
        friends.computeIfAbsent(other, id -> new LinkedHashSet<>()).add(one);
    }

    /** The Facebook ids of the id's friends, in the order they became friends. */
    synchronized List<String> friendsOf(String id) {
        return new ArrayList<>(friends.getOrDefault(id, new LinkedHashSet<>()));
    }
}
