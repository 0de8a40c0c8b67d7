/*
 * Pending holds one delayed step with its time, actor and trigger group, linked to the next entry
 * through nextPending.
 */
package com.bradetro.j2me.roger;

public class Pending
{

    public Pending(Step step, long time, Actor actor, TriggerGroup set)
    {
        this.time = time;
        this.step = step;
        this.actor = actor;
        this.set = set;
    }

    public long time;
    public Actor actor;
    public Step step;
    public TriggerGroup set;
    public Pending nextPending;
}
