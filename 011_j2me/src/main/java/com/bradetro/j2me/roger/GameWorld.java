/*
 * Holds all shared table state (tile map, sprites, players, goals, ball, score, lives, images) and
 * drives each frame. The canvas calls update, which runs due script events, then the ball's
 * physics, then both goals; paint then draws everything shifted by the ball's scroll value. Script
 * commands are linked ScriptCommand chains that run either at once through runCommand or later
 * through a timed, sentinel-headed ScheduledEvent list. The constructor loads the trig table and
 * level data before creating the ball and goals, and calls reset last so every game starts from
 * the same state.
 */
package com.bradetro.j2me.roger;

import com.nokia.mid.sound.Sound;
import com.nokia.mid.ui.DeviceControl;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class GameWorld {

    /* All running script events */
    public ScheduledEvent events;
    /* Board Elements */
    public TableElement objects;
    public TableElement[] sprites;
    public Player[] players;
    /* Game Objects */
    public Goal homeGoal;
    public Goal awayGoal;
    public Ball ball;
    /* Images */
    public Image tableImage;
    public Image ballImage;
    public Image tiltImage;
    public Image hudImage;
    /* Level data */
    public int offset;
    public short[] tiles;
    public int[] trigTable;
    public ScriptCommand script;
    public Sound[] sounds;
    public int score;
    /* Misc */
    public int lives;
    public boolean dirty;
    public boolean ballHeld;
    public int tension;
    public long lastTime;
    public boolean overdrive;
    public int nextBonusAt;
    public long matchTime;
    /* Combo counter, paid out as a bonus when the ball is lost */
    public int combo;
    /* Screen shake offset, cleared after each paint */
    public int quake;
    /* I use this just to turn on the backlight once every 128 loops */
    private int count = 0;
    public GameCanvas screen;
    /* Messages that the game can show to a player */
    private static final String[] messages = {"GOAL!!", "TILT!", "WARNING!",
        "MAZY RUN!", "SAVED!", "KICK OFF", "SKILL SHOT!", "LAST MAN!", "PENALTY!",
        "CORNER", "SPOT KICK", "EMPTY NET", "OWN GOAL!", "COUNTDOWN!", "30 secs",
        "20 sec", "10 secs", "5 secs", "4 secs", "3 secs", "2 secs", "1 sec",
        "SUBS USED", "ZERO", "FREE KICK", "BUMPER 2!", "NEW BALL!", "RECORD!"
    };

    public GameWorld(final GameCanvas parent) {
        this.screen = parent;
        /* Load the Sine/Cosine table */
        trigTable = ResourceLoader.readTrigTable("trig");
        /* Load the table data */
        ResourceLoader.loadLevel("table", this);
        /* Create all static game objects */
        ball = new Ball(this);
        homeGoal = new Goal(this);
        awayGoal = new Goal(this);
        /* Load images */
        tableImage = ResourceLoader.loadImage("table");
        ResourceLoader.loadAssets("skudata", this);
        // A two-command chain that Ball.restart schedules as the follow-up to a combo payout;
        // scheduleEvent uses the first command's arg as the delay and queues only its successor.
        script = new ScriptCommand(0, 6, 20);
        script.next = new ScriptCommand(3, 4, 3);
        reset();
    }

    /**
     * Internal reset, reset the game state 
     */
    public void reset() {
        ball.resetBall();
        // A fresh sentinel head: every walker inspects t.next, so the head itself never runs and
        // the list is never null.
        events = new ScheduledEvent(null, 0L, null, null);
        quake = 0;
        lives = 3;
        score = 0;
        homeGoal.reset();
        awayGoal.reset();
        // A bonus life is granted each time the score reaches this threshold (see addScore).
        nextBonusAt = 25000;
        combo = 0;
        TableElement t = objects;
        while (t != null) {
            t.reset();
            t = t.next;
        }
    }

    /**
     * Run an event immediately
     * @param c ScriptCommand to run
     */
    public void runCommand(ScriptCommand c) {
        // Element-targeting ops use arg 64 and above for players[arg - 64] and lower values for
        // sprites[arg]; for example, arg 66 addresses players[2]. Op 6 is not handled here because
        // runEvent treats it as a wait.
        int arg = c.arg;
        switch (c.op) {
            // Add some score
            case 0:
                addScore(arg);
                break;
            // Turn an element on
            case 1:
                if (arg >= 64) {
                    players[arg - 64].setEnabled(true);
                } else {
                    sprites[arg].enabled = true;
                }
                break;
            // Turn an element off
            case 2:
                if (arg >= 64) {
                    players[arg - 64].setEnabled(false);
                } else {
                    sprites[arg].enabled = false;
                }
                break;
            // Toggle an element
            case 3:
                if (arg >= 64) {
                    // A player is toggled on when its state() is 0 and off otherwise.
                    players[arg - 64].setEnabled(players[arg - 64].state() == 0);
                } else {
                    sprites[arg].enabled = !sprites[arg].enabled;
                }
                break;
            case 4:
                showMessage(arg);
                break;
            case 7:
                players[arg - 64].trigger();
                break;
            case 8:
                playSound(arg);
                break;
            case 9:
                // Arg 255 restores the default gravity of 11000 that resetBall uses; any other arg
                // gives arg * 100, so arg 0 removes gravity and relaunches the ball at a speed of
                // at least 9 at angle 230.
                ball.gravity = (arg == 255) ? 11000 : arg * 100;
                if (ball.gravity == 0) {
                    ball.launch(5, 9, 1, 230);
                }
                break;
            // Cancel pending events of an element
            case 10: {
                Player p = null;
                TableElement e = null;
                if (arg >= 64) {
                    p = players[arg - 64];
                } else {
                    e = sprites[arg];
                }
                // t advances only when nothing is unlinked, so consecutive matching events are all
                // removed.
                ScheduledEvent t = events;
                while (t.next != null) {
                    if ((e != null && t.next.element == e) || (p != null && t.next.player == p)) {
                        // Remove the event
                        t.next = t.next.next;
                    } else {
                        t = t.next;
                    }
                }
                break;
            }
            case 11:
                addScore(100 * arg);
                break;
            case 12:
                addScore(1000 * arg);
                break;
            case 13:
                // Capped at 10, so the payout in Ball.restart, combo * 500, is at most 5000.
                if (combo < 10) {
                    combo++;
                }
                break;
            // INCREASE_LIFE
            case 14:
                addLife();
                break;
            case 15:
                TableElement e = objects;
                while (e != null) {
                    // Elements in states 5, 6, 8 and 9 are flagged active so paint draws them once
                    // more; state 9 is also disabled.
                    if (e.state == 9 || e.state == 6 || e.state == 5 || e.state == 8) {
                        if (e.state == 9) {
                            e.enabled = false;
                        }
                        e.active = true;
                    }
                    e = e.next;
                }
                break;
        }
    }

    /**
     * Run any events that are due
     */
    public void runDueEvents() {
        // Events whose time is strictly before now are run and then unlinked. An event appended by
        // runEvent during this walk gets a time of at least now, so it never runs in the same
        // pass. Reading s.next after runEvent keeps any event appended behind s.
        long now = System.currentTimeMillis();
        ScheduledEvent t = events;
        while (t.next != null) {
            if (t.next.time < now) {
                ScheduledEvent s = t.next;
                runEvent(s);
                t.next = s.next;
            } else {
                t = t.next;
            }
        }
    }

    private void runEvent(ScheduledEvent event) {
        ScriptCommand next = event.script;
        // Commands run in order until one is not of kind 3. A command with op 6 acts as a wait:
        // the rest of the chain is rescheduled from it, and this pass stops.
        while (next != null && next.kind == 3) {
            if (next.op == 6) {
                // Schedule the rest of the script
                scheduleEvent(next, event.element, event.player);
                return;
            }
            runCommand(next);
            next = next.next;
        }
    }

    public void scheduleEvent(ScriptCommand c, TableElement e, Player p) {
        ScheduledEvent t = events;
        while (t.next != null) {
            t = t.next;
        }
        // The delay is counted in 50 ms units, so arg 20 gives 1000 ms. Only c.next is stored, so
        // the wait command itself does not run again.
        t.next = new ScheduledEvent(c.next, System.currentTimeMillis() + 50 * c.arg, e, p);
    }

    public int sin(int i) {
        // Angles use 256 steps per turn. Negative values are wrapped up first, then masked; cos is
        // sin a quarter turn (64) ahead, so cos(192) reads trigTable[0].
        while (i < 0) {
            i += 256;
        }
        return trigTable[i & 255];
    }

    public int cos(int i) {
        return sin(i + 64);
    }

    public void paint(Graphics g) {
        // Drawing is confined to a 96x54 area below an 11-pixel strip. A quake of -1 lifts the
        // view by 5 pixels, and any other nonzero value shifts it sideways by that many pixels;
        // quake is cleared at the end, so a shake lasts one paint.
        g.setClip(0, 11, 96, 54);

        if (quake != 0) {
            g.setColor(0x00000000);
            g.fillRect(0, 11, 96, 54);
            if (quake == -1) {
                g.translate(0, -5);
            } else {
                g.translate(quake, 0);
            }
        }


        // Draw the Table
        g.drawImage(tableImage, 0, ball.speed, Graphics.LEFT | Graphics.TOP);

        // Draw the ball if it's held by a bumper
        int speed = ball.speed;
        // While the ball is held, tiltImage marks its spot and the ball itself is drawn last,
        // above the overlay pass.
        if (ballHeld) {
            g.drawImage(tiltImage, (ball.posX >> 15) + 1, (ball.posY >> 15) +
                    ball.speed, Graphics.LEFT | Graphics.TOP);
        }

        TableElement t = objects;
        while (t != null) {
            // Clearing active makes an active-only element appear for a single paint, while
            // enabled elements keep drawing.
            if (t.image != null && (t.active || t.enabled)) {
                if (t.state != 11) {
                    if (speed + t.bottomY > 0 || speed + t.posY < 54) {
                        g.drawImage(t.image, t.posX, speed + t.posY, Graphics.LEFT | Graphics.TOP);
                        t.active = false;
                    }
                }
            }
            t = t.next;
        }
        if (ball.ballVisible && !ballHeld) {
            g.drawImage(ballImage, (ball.posX >> 15) - 2, speed + (ball.posY >> 15) -
                    2, Graphics.LEFT | Graphics.TOP);
        }

        // The HUD follows the same offset as the plunger rest height in Ball (175 + offset / 2).
        g.drawImage(hudImage, 90, speed + 177 + (offset >> 1),
                Graphics.TOP | Graphics.LEFT);

        // Draw the goals
        g.drawImage(homeGoal.image, homeGoal.x, speed + homeGoal.y,
                Graphics.LEFT | Graphics.TOP);
        g.drawImage(awayGoal.image, awayGoal.x, speed + awayGoal.y, Graphics.LEFT | Graphics.TOP);

        //Draw ALL fences and elephants above the table
        t = objects;
        while (t != null) {
            // A second pass draws state 11 and 13 elements over the ball and goals.
            if (t.state == 11 || t.state == 13) {
                if (t.image != null) {
                    if (speed + t.bottomY > 0 || speed + t.posY < 54) {
                        g.drawImage(t.image, t.posX, speed + t.posY, Graphics.LEFT | Graphics.TOP);
                    }
                }
            }
            t = t.next;
        }
        // Draw ball above bumpers
        if (ballHeld) {
            // draw ball
            g.drawImage(ballImage, (ball.posX >> 15) - 2, speed + (ball.posY >> 15) - 2, Graphics.LEFT | Graphics.TOP);
        }
        quake = 0;
    }

    public void showMessage(int index) {
        String s = null;
        int secs = 0;

        // Indices 28 and above become countdown text: 28–36 give 29 down to 21, 37–45 give 19 down
        // to 11, and 46 onward give 9 downward; for example, index 30 gives "27 secs". Lower
        // indices select from messages.
        if (index >= 46) {
            secs = 9 - (index - 46);
        } else if (index >= 37) {
            secs = 19 - (index - 37);
        } else if (index >= 28) {
            secs = 29 - (index - 28);
        }

        if (secs != 0) {
            // The {0} placeholder is replaced by the computed seconds.
            StringBuffer b = new StringBuffer("{0} secs");

            int i = b.toString().indexOf("{0}");
            if (i >= 0) {
                int l = "{0}".length();
                b.delete(i, i + l);
                b.insert(i, secs + "");
            }

            s = b.toString();
        }

        if (s == null) {
            s = messages[index];
        }
        screen.showMessageThrottled(s);
    }

    public void addScore(int i) {
        score += i;
        // The score is capped at 9999900. nextBonusAt rises by only 25000 per call, so one large
        // award grants at most one life: 24000 + 52000 gives one life and a next threshold of
        // 50000, which the following addScore then meets.
        if (score > 9999900) {
            score = 9999900;
        }
        if (score >= nextBonusAt) {
            nextBonusAt += 25000;
            addLife();
        }
    }

    public void addLife() {
        // Lives are capped at 10; the sound and message play only when a life is granted.
        if (lives < 10) {
            playSound(5);
            showMessage(26);
            lives++;
        }
    }

    public void shake(int i) {
        // Tension drains by one per millisecond since the last shake, and each shake adds 10000.
        // Shakes 1 s apart give 10000, then 19000 (a warning), then 28000 (a tilt). A tilt doubles
        // gravity and sets overdrive, and resetBall clears overdrive.
        if (tension > 0) {
            tension -= System.currentTimeMillis() - lastTime;
            if (tension < 0) {
                tension = 0;
            }
        }
        tension += 10000;
        lastTime = System.currentTimeMillis();
        if (tension > 20000) {
            // tilt
            showMessage(1);
            ball.gravity = 22000;
            overdrive = true;
        } else if (tension > 15000) {
            // warning
            showMessage(2);
        }
        // The same value serves as the kick direction (-1 for upward) and as the screen shake
        // offset.
        ball.kick(i);
        quake = i;
    }

    public void playSound(int id) {
        // A null sound array or an out-of-range id is ignored.
        if (sounds != null && id < sounds.length) {
            RogerMidlet m = screen.midlet;
            m.playSound(sounds[id]);
        }
    }

    public void update() {
        // Events run first, so gravity or element changes apply before the ball moves. Goal hit
        // flags are cleared after both goals update, so any flag set earlier lasts until both
        // updates have run.
        runDueEvents();
        ball.update();
        homeGoal.update();
        awayGoal.update();
        homeGoal.hit = awayGoal.hit = false;
        // Control backlights
        if ((count++ & 0x7F) == 0) {
            DeviceControl.setLights(0, 100);
        }
    }

    public void endGame() {
        // Reached from Ball.restart when lives run out; it stops the ticker and returns to the
        // menu.
        playSound(2);
        screen.stopTicker();
        screen.exitToMenu();
    }
}
