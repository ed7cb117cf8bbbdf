/*
 * Thread that takes a parameter map. Unless field f of a new h given to b.a().a with null is true,
 * it builds an a from the URL, the map, true and c.j.a + 1 and passes it to c.access$8100 with the
 * owner.
 */
package com.inmobi.rendering.a;

import com.inmobi.commons.core.configs.h;

import java.util.Map;

final class c$2
  extends Thread
{
  final c owner;
  final String url;
  final Map params;
  final boolean webView;

  c$2(c owner, String url, Map params)
  {
    super();
    this.owner = owner;
    this.url = url;
    this.params = params;
    // Fixed to true here; the constructor gives callers no way to choose it.
    this.webView = true;
  }
  
  public final void run()
  {
    try
    {
      h config = new h();
      com.inmobi.commons.core.configs.b.a().a(config, null);
      if (!config.f)
      {
        a click = new a(url, params, webView, c.j.a + 1);
        String str = c.a_3;
        new StringBuilder("Received click (").append(click.b).append(") for pinging over HTTP");
        c.access$8100(owner, click);
      }
      return;
    }
    catch (Exception e)
    {
      String str = c.a_3;
      new StringBuilder("SDK encountered unexpected error in pinging click; ").append(e.getMessage());
      // A failure is also wrapped in a new b and handed to d.c.a().a.
      com.inmobi.commons.core.d.c.a().a(new com.inmobi.commons.core.d.b(e));
      return;
    }
  }
}
