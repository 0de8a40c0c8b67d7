/*
 * Runs a Runnable on its own Timer thread, first at once and then every period milliseconds; stop
 * cancels both the task and the timer, and a second stop does nothing.
 */
package com.bradetro.j2me.skatetrix;

import java.util.Timer;
import java.util.TimerTask;

public class PeriodicTask 
extends TimerTask
{
	  private Runnable target;
	  private Timer t;

	  public PeriodicTask(Runnable r, int period)
	  {
	    target = r;
	    t = new Timer();
	    t.schedule(this, 0, period);
	  }

	  public void run()
	  {
	    target.run();
	  }

	  public void stop()
	  {
	    if (t == null)
	      return;
	    cancel();
	    t.cancel();
	    t = null;
	  }
	}
