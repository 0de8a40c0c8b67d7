/*
 * Runs the wrapped Runnable on its own Timer thread, immediately and then every period
 * milliseconds from construction; stop cancels it, and repeated calls to stop do nothing.
 */
package com.bradetro.j2me.ui;

import java.util.Timer;
import java.util.TimerTask;

 public class TimerTicker extends TimerTask
 {
	private Timer timer;
	private Runnable task;
	
	public TimerTicker(Runnable task, int period)
	{
		this.task = task;
		timer = new Timer();
		timer.schedule(this, 0L, period);
	}
	
    public void run()
	{
		task.run();
	}
    
    public void stop()
    {
    	if (timer == null) return;
    	
        cancel();
    	timer.cancel();
    	timer = null;
    }
}
