// Stand-in for videocache's HttpProxyCacheServer (not served here): caches nothing.
package com.danikula.videocache;

import android.content.Context;

public class HttpProxyCacheServer {
    public HttpProxyCacheServer(Context context) {
    }
}
