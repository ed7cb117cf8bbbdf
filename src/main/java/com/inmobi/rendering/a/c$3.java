/*
 * Thread that, unless field f of a new h given to b.a().a with null is true, builds an a from the
 * URL, flag, true and c.j.a + 1 and hands it to c.access$8100 with the owner.
 */
package com.inmobi.rendering.a;

import com.inmobi.commons.core.configs.h;

public final class c$3
  extends Thread
{
  final c owner;
  final String url;
  final boolean flag;

  public c$3(c owner, String url, boolean flag)
  {
    this.owner = owner;
    this.url = url;
    this.flag = flag;
  }
  
  public final void run()
  {
    try
    {
      h config = new h();
      com.inmobi.commons.core.configs.b.a().a(config, null);
      if (!config.f)
      {
        a click = new a(url, flag, true, c.j.a + 1);
        String str = c.a_3;
        new StringBuilder("Received click (").append(click.b).append(") for pinging in WebView");
        c.access$8100(owner, click);
      }
      return;
    }
    catch (Exception e)
    {
      // Any exception ends the thread without retry or report.
      String str = c.a_3;
      new StringBuilder("SDK encountered unexpected error in pinging click over WebView; ").append(e.getMessage());
      return;
    }
  }
}
