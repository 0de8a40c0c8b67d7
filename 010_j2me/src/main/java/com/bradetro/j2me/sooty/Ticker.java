/*
 * Runs task on a java.util.Timer thread at once and then every 50 ms. stop cancels both this task
 * and the timer, and later stop calls return early.
 */
package com.bradetro.j2me.sooty;

import java.util.Timer;
import java.util.TimerTask;

// One fixed step every 50ms (game moves at 20fps)
public class Ticker extends TimerTask
{
  public Runnable task;
  public Timer timer;

  Ticker (Runnable task)
  {
    this.task = task;
    timer = new Timer ();
    timer.schedule (this, 0L, 50L);
  }

  public void run ()
  {
    task.run ();
  }

  void stop ()
  {
    if (timer == null)
    {
      return;
    }
    cancel ();
    timer.cancel ();
    timer = null;
  }
}
