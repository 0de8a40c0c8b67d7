package com.bradetro.j2me.roger;

/**
 * A script queued with its element, player and time; events chain through next.
 */
public class ScheduledEvent
{

    public ScheduledEvent(ScriptCommand script, long time, TableElement element, Player player)
    {
        this.script = script;
        this.time = time;
        this.element = element;
        this.player = player;
    }

    public ScriptCommand script;
    public long time;
    public TableElement element;
    public Player player;
    public ScheduledEvent next;
}
