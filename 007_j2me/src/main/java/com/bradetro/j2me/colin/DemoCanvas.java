/*
 * Runs the attract demo on top of RaceCanvas. After 60 seconds a Timer fires a DemoTimerTask,
 * whose onPauseHook picks a random unlocked car and track, loads them and starts a race with the
 * player car on autopilot; gameStarted marks that a demo is running. While it runs, run calls
 * updateDemo each frame to keep the car on the marked lanes and blink a banner. Any of three keys,
 * hiding the canvas, or 60 seconds of play calls returnToDemo, which shows the main menu and
 * re-arms the timer.
 */
package com.bradetro.j2me.colin;

import java.util.Timer;

import javax.microedition.lcdui.Graphics;

public class DemoCanvas extends RaceCanvas {
    public Timer timer;
    /**
     * A TimerTask can be scheduled only once, so every re-arm below builds a new one.
     */
    public DemoTimerTask idleTask = new DemoTimerTask(this, this);
    /**
     * Set only when a demo race starts; updateDemo ends the demo 60 seconds after that.
     */
    public long lastActivity;
    public boolean blink;

    public DemoCanvas(ColinMidlet midlet) {
        super(midlet, 1);
        this.timer = new Timer();
        this.timer.schedule(this.idleTask, 60000L);
    }

    /**
     * During a demo, those three codes end it once loading is done, and other keys are ignored;
     * otherwise keys go to RaceCanvas.
     */
    public void keyPressed(int keyCode) {
        if (super.gameStarted) {
            if (!super.loading && (keyCode == -6 || keyCode == -7 || keyCode == -5)) {
                this.returnToDemo();
            }
        } else {
            super.keyPressed(keyCode);
        }

    }

    public void paint(Graphics graphics) {
        super.paint(graphics);
        if (!super.loading && super.gameStarted && this.blink) {
            RaceCanvas.drawBanner(graphics, "Demo", "Demo");
        }

    }

    /**
     * message is ignored; the text depends only on whether a demo is loading.
     */
    public void drawLoading(Graphics graphics, String message) {
        if (super.gameStarted) {
            super.drawLoading(graphics, "Demo Loading...");
        } else {
            super.drawLoading(graphics, "Loading...");
        }

    }

    /**
     * updateDemo runs before the normal frame, so the player's heading and offset are set first.
     */
    public void run() {
        if (super.gameStarted) {
            this.updateDemo();
        }

        super.run();
    }

    public void hideNotify() {
        if (super.gameStarted) {
            this.returnToDemo();
        } else {
            super.hideNotify();
        }

    }

    public void onPauseHook() {
        // gameStarted is re-checked after each step. If it is cleared meanwhile, as returnToDemo
        // does, the remaining steps are skipped and loading is turned back off.
        if (!RaceCanvas.midlet.exitRequested && !super.gameStarted) {
            this.idleTask.cancel();
            super.gameStarted = true;
            this.chooseCarAndTrack();
            if (super.gameStarted) {
                RaceCanvas.midlet.menu.show();
                if (super.gameStarted) {
                    super.loading = true;
                    super.loadProgress = 0;
                    if (super.gameStarted) {
                        RaceCanvas.midlet.display.setCurrent(this);
                        if (super.gameStarted) {
                            this.loadRace();
                            if (super.gameStarted) {
                                this.loadImages(false);
                                super.paused = false;
                                if (super.gameStarted) {
                                    this.lastActivity = System.currentTimeMillis();
                                    this.startRace();
                                    this.beginRaceSession();
                                    super.loading = false;
                                } else {
                                    super.loading = false;
                                }
                            } else {
                                super.loading = false;
                            }
                        } else {
                            super.loading = false;
                        }
                    } else {
                        super.loading = false;
                    }
                } else {
                    super.loading = false;
                }
            } else {
                super.loading = false;
            }

        }
    }

    /**
     * gameStarted is cleared first, so run stops calling updateDemo and onPauseHook's checks
     * abort; then the old task is cancelled and a new one is scheduled for another 60 seconds.
     */
    public void returnToDemo() {
        super.gameStarted = false;
        this.stopTicker();
        super.finished = true;
        this.onLoadComplete();
        RaceCanvas.midlet.showMainMenu();
        this.idleTask.cancel();
        this.idleTask = new DemoTimerTask(this, this);
        this.timer.schedule(this.idleTask, 60000L);
    }

    public void chooseCarAndTrack() {
        int trackSlot = RaceCanvas.random.nextInt();
        if (trackSlot < 0) {
            trackSlot = -trackSlot;
        }

        trackSlot %= RaceCanvas.midlet.unlockedTracks;
        int carIndex = RaceCanvas.random.nextInt();
        if (carIndex < 0) {
            carIndex = -carIndex;
        }

        carIndex %= RaceCanvas.midlet.unlockedCars;
        // Example: with unlockedMask bits 0, 2 and 5 set and trackSlot 1, the loop keeps bit 0
        // (slot becomes 0), then bit 2 (slot becomes -1) and stops, giving track 2. If the slot
        // outnumbers the set bits, the highest set bit below 10 is used.
        int trackIndex = 0;

        // walk the unlocked-track bit mask to map the slot to a track number
        for(int bit = 0; bit < 10; ++bit) {
            if ((1 << bit & RaceCanvas.midlet.unlockedMask) != 0) {
                trackIndex = bit;
                if (--trackSlot < 0) break;
            }
        }

        super.variant = carIndex;
        super.level = trackIndex;
        System.out.println("Choose car: " + carIndex + " and track: " + trackIndex);
    }

    public void beginRaceSession() {
        RaceCanvas.player.setAiMode(1);
        RaceCanvas.player.position = super.startLine;
        RaceCanvas.player.speedValue = 0;
        // Lowers maxSpeed by 1 from whatever it held before, on every demo start.
        RaceCanvas.player.maxSpeed = (byte)(RaceCanvas.player.maxSpeed - 1);
        super.countdown = -1;
        RaceCanvas.player.setLane((byte)2);
        super.track.update();
    }

    public void updateDemo() {
        // The player's heading is overwritten from the track data each frame, so no steering input
        // turns it.
        RaceCanvas.player.heading = super.track.trackData.heading;
        RaceCanvas.player.chooseLane(true);
        // Eases the offset onto the lane by 30 per frame and snaps it once within 30, e.g. 70
        // becomes 40, 10, then 0.
        int offset = RaceCanvas.player.priority - Car.lanePositions[RaceCanvas.player.laneIndex];
        if (offset < -30) {
            RaceCanvas.player.priority += 30;
        } else if (offset > 30) {
            RaceCanvas.player.priority -= 30;
        } else if (offset != 0) {
            RaceCanvas.player.priority = Car.lanePositions[RaceCanvas.player.laneIndex];
        }

        // Flips whenever frameCounter is a multiple of 8, so paint shows the Demo banner on
        // alternate stretches.
        if (Car.frameCounter % 8 == 0) {
            this.blink = !this.blink;
        }

        // lastActivity is set only when the demo starts, so this caps a demo at about 60 seconds.
        if (System.currentTimeMillis() - this.lastActivity > 60000L) {
            this.returnToDemo();
        }

    }

    public void onResumeHook() {
        // cancel() returns true only if the task had not run yet; in that case the idle wait
        // restarts with a fresh task, otherwise keyPressed(0) is sent instead.
        if (this.idleTask.cancel()) {
            this.idleTask = new DemoTimerTask(this, this);
            this.timer.schedule(this.idleTask, 60000L);
        } else {
            this.keyPressed(0);
        }

    }
}
