/*
 * Runs the game's menu, starts a GameCanvas for each chosen difficulty, and keeps the best score
 * and any unfinished game in one record of the RMS store "AMBISTAX". The constructor loads that
 * record before it shows the first list. pauseApp and destroyApp save through pause and save, and
 * gameOver drops the game and raises the best. The canvas field is shared state: while it is
 * non-null the list offers Continue first and save writes the game after the best. Failures to
 * open, read or write the store are swallowed, so the game then starts from the defaults.
 */
package com.bradetro.j2me.ambistax;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

import javax.microedition.lcdui.Choice;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.List;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;

/**
 * Start of the 176x208 build: a list of the difficulties whose title shows the best score, the
 * game canvas, and the game in progress and the best score kept in the RMS store "AMBISTAX".
 */
public final class GameMidlet extends MIDlet implements CommandListener {
   private static final String[] DIFFICULTIES = { "Easy", "Medium", "Hard" };
   private final Display display;
   /**
    * Null when there is no game in progress; otherwise it holds the paused or running game that
    * Continue resumes and that save writes.
    */
   private GameCanvas canvas;
   // 015's lowest default high score
   private int best = 100;

   public GameMidlet() {
      KujuMidlet.initGraphics();
      MediaUtil.loadSounds();
      this.display = Display.getDisplay(this);
      // Loading comes before showMenu, so the first title shows the stored best rather than the
      // default.
      this.load();
      this.showMenu("Best " + this.best);
   }

   protected final void startApp() {
   }

   protected final void pauseApp() {
      this.pause();
   }

   protected final void destroyApp(boolean unconditional) {
      // Saving here is what lets Quit keep the board and the best for the next start.
      this.save();
   }

   /**
    * Stops a running game, saves it and shows the list with Continue first; nothing when no game
    * runs.
    */
   final void pause() {
      // Saving and the menu happen only when stop returns true; with no canvas, or when stop
      // returns false, nothing changes.
      if(this.canvas != null && this.canvas.stop()) {
         this.save();
         this.showMenu("Best " + this.best);
      }
   }

   final void gameOver(int score) {
      // Clearing the canvas first means the list gets no Continue entry and a later save writes no
      // game.
      this.canvas = null;
      // With a best of 100 and a score of 150, the best becomes 150 and the title reads "Score
      // 150, best 150".
      this.best = Math.max(this.best, score);
      this.showMenu("Score " + score + ", best " + this.best);
   }

   public final void commandAction(Command command, Displayable displayable) {
      // Items are matched by their text, so the extra Continue entry at index 0 does not shift the
      // difficulties.
      String item = ((List)displayable).getString(((List)displayable).getSelectedIndex());
      if(item.equals("Continue")) {
         this.display.setCurrent(this.canvas);
         this.canvas.start();
      } else if(item.equals("Quit")) {
         this.destroyApp(true);
         this.notifyDestroyed();
      } else {
         // The index d is the difficulty given to Game (Easy 0, Medium 1, Hard 2), and the best is
         // passed as the score to beat; a paused game is replaced.
         for(int d = 0; d < DIFFICULTIES.length; ++d) {
            if(item.equals(DIFFICULTIES[d])) {
               this.canvas = new GameCanvas(this, new Game(d, this.best));
               this.display.setCurrent(this.canvas);
               this.canvas.start();
            }
         }
      }
   }

   private final void showMenu(String title) {
      List list = new List(title, Choice.IMPLICIT);
      if(this.canvas != null) {
         list.append("Continue", null);
      }

      for(int d = 0; d < DIFFICULTIES.length; ++d) {
         list.append(DIFFICULTIES[d], null);
      }

      list.append("Quit", null);
      list.setCommandListener(this);
      this.display.setCurrent(list);
   }

   /**
    * One record: the best score, whether a game follows, then Game.save's data.
    */
   private final void load() {
      try {
         // With false the store is not created, so a first run throws here and keeps the default
         // best with no game.
         RecordStore store = RecordStore.openRecordStore("AMBISTAX", false);
         // Record id 1 is the one record that save adds or overwrites.
         DataInputStream stream = new DataInputStream(new ByteArrayInputStream(store.getRecord(1)));
         store.closeRecordStore();
         this.best = stream.readInt();
         if(stream.readBoolean()) {
            // The difficulty 0 is only a placeholder until game.load reads the stored one; a
            // restored Hard game reports 2.
            Game game = new Game(0, this.best);
            game.load(stream);
            this.canvas = new GameCanvas(this, game);
         }
      } catch (Exception e) {
      }
   }

   private final void save() {
      try {
         ByteArrayOutputStream bytes = new ByteArrayOutputStream();
         DataOutputStream stream = new DataOutputStream(bytes);
         stream.writeInt(this.best);
         stream.writeBoolean(this.canvas != null);
         if(this.canvas != null) {
            this.canvas.game.save(stream);
         }

         byte[] record = bytes.toByteArray();
         RecordStore store = RecordStore.openRecordStore("AMBISTAX", true);
         // A new store takes the added record as id 1; after that the same record is overwritten.
         if(store.getNumRecords() > 0) {
            store.setRecord(1, record, 0, record.length);
         } else {
            store.addRecord(record, 0, record.length);
         }

         store.closeRecordStore();
      } catch (Exception e) {
      }
   }
}
