package com.bradetro.j2me.roger;

/**
 * A group of table elements: those whose arg is the player's index. Its commands run when the
 * group is triggered, gated by how many members are enabled.
 */
public class Player {
    public int index;
    public ScriptCommand commands;
    private int members;
    private static GameWorld world;

    public Player(int index, GameWorld world) {
        this.index = index;
        Player.world = world;
    }

    public void trigger() {
        ScriptCommand c = commands;
        // Carries over between commands, so one check can gate several commands.
        int met = 0;
        while (c != null) {
            switch (c.kind) {
                case 4:
                    // Every member enabled.
                    met = (state() == members) ? 1 : 0;
                    break;
                case 5:
                case 6:
                case 7:
                case 8:
                case 9:
                    // Exactly 0 to 4 members enabled.
                    met = (state() == c.kind - 5) ? 1 : 0;
                    break;
                default:
                    break;
            }
            if (met != 0) {
                if (c.op == 6) {
                    world.scheduleEvent(c, null, this);
                    met = 0;
                } else {
                    world.runCommand(c);
                }
            }
            c = c.next;
        }
    }

    public void setEnabled(boolean enabled) {
        for (TableElement e = world.objects; e != null; e = e.next) {
            if (e.arg == index) {
                e.setEnabled(enabled);
            }
        }
    }

    /** The number of enabled members. */
    public int state() {
        int count = 0;
        for (TableElement e = world.objects; e != null; e = e.next) {
            if (e.arg == index && e.enabled) {
                count++;
            }
        }
        return count;
    }

    public void reset() {
        int count = 0;
        for (TableElement e = world.objects; e != null; e = e.next) {
            if (e.arg == index) {
                count++;
            }
        }
        members = count;
        if (commands != null) {
            commands.configure(64 + index, index);
        }
    }
}
