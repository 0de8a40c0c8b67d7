/*
 * Runs a Runnable on its own Timer, starting at once and repeating at the given millisecond
 * interval; stop cancels both, and later calls do nothing.
 */
package com.bradetro.j2me.ambistax;

import java.util.Timer;
import java.util.TimerTask;

public class RepeatingTask extends TimerTask {
  private Runnable task;
  private Timer    timer;

  RepeatingTask(Runnable newTask, int timerInterval) {
    task = newTask;
    timer = new Timer();
    timer.schedule(this, 0, timerInterval);
  }

  public void run() {
    task.run();
  }

  void stop()
  {
    if (timer == null)
      return;

    // Cancel both the task and the timer
    this.cancel();
    timer.cancel();
    timer = null;
  }
}
