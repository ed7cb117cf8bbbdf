/*
 * Thread that, unless field f of a new h passed to b.a().a with null is true, builds an a from the
 * URL, flag, false and c.j.a + 1 and hands it with the owner to c.access$8100.
 */
package com.inmobi.rendering.a;

import com.inmobi.commons.core.configs.h;

public final class c$1
  extends Thread
{
  final c owner;
  final String url;
  final boolean flag;

  public c$1(c owner, String url, boolean flag)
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
        a click = new a(url, flag, false, c.j.a + 1);
        String str = c.a_3;
        new StringBuilder("Received click (").append(click.b).append(") for pinging over HTTP");
        c.access$8100(owner, click);
      }
      return;
    }
    catch (Exception e)
    {
      // Any exception just ends the thread; nothing is passed on to c or reported.
      String str = c.a_3;
      new StringBuilder("SDK encountered unexpected error in pinging click; ").append(e.getMessage());
      return;
    }
  }
}
