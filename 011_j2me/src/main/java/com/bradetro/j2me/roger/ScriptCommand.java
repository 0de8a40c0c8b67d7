package com.bradetro.j2me.roger;

/**
 * One command of an element's or a player's script, chained through next.
 */
public class ScriptCommand
{

    public ScriptCommand(int kind, int op, int arg)
    {
        this.kind = kind;
        this.op = op;
        this.arg = arg;
    }

    /**
     * An arg of 0 counts as unset and is filled in. Op 7 gets 64 + group, and ops 1, 2, 3 and 10
     * get type.
     */
    public void configure(int type, int group)
    {
        for(ScriptCommand c = this; c != null; c = c.next)
            if(c.arg == 0)
                switch(c.op)
                {
                default:
                    break;

                case 7:
                    c.arg = 64 + group;
                    break;

                case 1:
                case 2:
                case 3:
                case 10:
                    c.arg = type;
                    break;
                }

    }

    public int kind;
    public int op;
    public int arg;
    public ScriptCommand next;
}
