/*
 * Runs the menus, screen flow and score keeping around a race canvas. Each menu or form is built
 * fresh and passed to show(), which records a screen id. commandAction switches on that id and on
 * the selected label to move between screens, set the canvas's mode and course, and start races.
 * After a race, showResults displays the canvas's totals, and checkHighScore updates the best and
 * last arrays and the unlock masks, which leads to a high score form or a retry prompt.
 * saveRecords packs settings, scores and unlocks into one record-store record at destroy time, and
 * loadRecords reads it back on first start, falling back to bundled defaults.
 */
package com.bradetro.j2me.luke;

import com.nokia.mid.ui.DeviceControl;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.List;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreFullException;

public class LukeMidlet extends MIDlet implements CommandListener
{
  /**
   * Race canvas whose state, mode, courseId and score fields this midlet reads and writes.
   * destroyApp sets it to null, which is why showMainMenu tests it for null.
   */
  private RaceCanvas game;

  /**
   * Id of the screen last shown, set by show() and startPlayfield. Screen 12, the high score form,
   * has no case in commandAction, so it falls to the default and returns to the main menu.
   */
  private int screen;

  public Command backCommand;

  public Command okCommand;

  // These represent which slopes are available
  public short downhillUnlocked = (1 << 5) - 1;

  /**
   * Bit n set means slope n (an index into slopeNames) is offered. (1 << 5) - 1 = 31 sets bits 0
   * to 4, so the first five slopes start open. checkHighScore always sets the same bit in both
   * masks together.
   */
  public short slalomUnlocked = (1 << 5) - 1;

  // These record the player's highest scores.
  public int[] downhillBest = { 3500, 3500, 3500, 3500, 3500, 3500, 3500, 3500, 3500, 3500};

  /**
   * Most recent downhill score per slope, indexed by courseId - 1. It starts at zero and is shown
   * as "Your last".
   */
  public int[] downhillLast;

  /**
   * Best big ramp trick score, with any doubling already applied. It is zero until loadRecords or
   * loadMetadata fills it.
   */
  public int bigRampBest;

  public int bigRampLast;

  /**
   * Best slalom times in milliseconds, where lower is better; 120000 is two minutes. A value of
   * zero or less counts as no time set, so any finish beats it.
   */
  public int[] slalomBest = { 120000, 120000, 120000, 120000, 120000, 120000, 120000, 120000, 120000, 120000};

  public int[] slalomLast;

  /**
   * Set by checkHighScore for the race just finished and cleared by showNewHighScore.
   */
  public boolean newRecord;

  public boolean unlockedSlope;

  /**
   * Set when a retry starts and cleared when the retry prompt is shown again. Further Yes
   * selections on the same prompt therefore start nothing.
   */
  private boolean saving = false;

  /**
   * Indexed by slope number 0 to 9, matching the bit positions of the unlock masks and the cases
   * in showSlopeInfo.
   */
  public static final String[] slopeNames = {
    "St Canton", "Esper", "Val Desire", "Avorice", "Arrabiata",
    "Verbier", "St Maurice", "Hobson Dip", "Wistful", "Canaff" };

  public LukeMidlet()
  {
    // The canvas is built with this midlet so it can call back, for example to returnToMenu or
    // showResults.
    game = new RaceCanvas(this);
    backCommand = new Command("Back", Command.BACK, 1);
    okCommand = new Command("OK", Command.OK, 1);
    downhillLast = new int[10];
    slalomLast = new int[10];
  }


  /* Overridden members from MIDlet */

  public void startApp()
  {
    DeviceControl.setLights(0, 100);

    Displayable current = Display.getDisplay(this).getCurrent();
    if (current == null)
    {
      // First start: records are read once, as only destroyApp saves them.
      loadRecords();
      showGameCanvas();
    }
    else if (current == game && game.state != 2)
    {
      // Resume: the timer restarts only under the canvas; the face picker runs without it.
      game.startTimer();
    }
  }


  /**
   * Stopping the timer halts the canvas while paused. startApp restarts it only when the canvas is
   * still the current screen.
   */
  public void pauseApp()
  {
    game.stopTimer();
  }


  public void destroyApp(boolean unconditional)
  {
    // Runs before the canvas is dropped, because saveRecords reads soundOn and vibrates from it.
    saveRecords();
    Display.getDisplay(this).setCurrent(null);
    game.stopTimer();
    game = null;
    System.gc();
    this.notifyDestroyed();
  }


  /**
   * Every menu and form passes through here so that screen matches what is displayed. The listener
   * is set each time because every Displayable is newly created.
   */
  protected void show(Displayable d, int screenId, boolean addBackCommand)
  {
    if (addBackCommand)
    {
      d.addCommand(backCommand);
    }

    d.setCommandListener(this);
    Display.getDisplay(this).setCurrent(d);
    screen = screenId;
  }


  /**
   * Switches to the menu screen.
   */
  public void returnToMenu()
  {
    game.stopTimer();
    showMainMenu();
  }


  public void commandAction(Command c, Displayable d)
  {
    // For forms these stay -1 and null, so on form screens only the command checks apply.
    int index = -1;
    String label = null;

    if ((d instanceof List) && c == List.SELECT_COMMAND)
    {
      // Determine which item was selected.
      index = (((List) d).getSelectedIndex());
      label = (((List) d).getString(index));
    }

    switch (screen)
    {
    case 1:
      if (c == backCommand)
      {
        exit();
      }
      else if (c == List.SELECT_COMMAND)
      {
        if (label == "New Game")
        {
          game.setState(0);
          showSlopeMenu();
        }
        else if (label == "Continue")
        {
          // showMainMenu released the images when it offered Continue, so they are reloaded before
          // the canvas returns.
          game.loadImages();
          showGameCanvas();
        }
        else if (label == "Options")
        {
          showOptions();
        }
        else if (label == "High Scores")
        {
          showHighScores();
        }
        else if (label == "Instructions")
        {
          showInstructions();
        }
        else if (label == "Exit")
        {
          exit();
        }
      }
      break;

    // The options screen.
    case 2:
      if (c == backCommand)
      {
        showMainMenu();
      }
      else if (c == List.SELECT_COMMAND)
      {
        if (label == "Sounds On" || label == "Sounds Off")
        {
          game.soundOn = !game.soundOn; // Toggle the state of the sounds.
        }
        else if (label == "Shakes On" || label == "Shakes Off")
        {
          game.vibrates = !game.vibrates;
        }
        // The list is rebuilt so its labels reflect the toggled flags.
        showOptions(); // Update the options screen.
      }
      break;

    // High scores.
    case 3:
      if (c == backCommand)
      {
        showMainMenu();
      }
      else if (c == List.SELECT_COMMAND)
      {
        if (label == "Downhill")
        {
          // Score modes use the race mode numbers: 0 downhill, 1 big ramp, 2 slalom.
          showScores(0);
        }
        else if (label == "Slalom")
        {
          showScores(2);
        }
        else if (label == "Big Ramp")
        {
          showScores(1);
        }
      }
      break;

    case 4:
      if (c == backCommand)
      {
        showMainMenu();
      }
      break;

    // Select the type of race.
    case 5:
      if (c == backCommand)
      {
        showMainMenu();
      }
      else if (c == List.SELECT_COMMAND)
      {
        if (label == "Downhill")
        {
          showSlopeSelect(0);
        }
        else if (label == "Slalom")
        {
          showSlopeSelect(2);
        }
        else if (label == "Big Ramp")
        {
          // Big ramp has the single course id 0 and skips slope selection and slope info.
          game.mode = 1;
          game.loadCourse((byte) 0);
          startPlayfield();
        }
      }
      break;

    // Select which slope to play
    case 7:
      if (c == backCommand)
      {
        showSlopeMenu();
      }
      else if (c == List.SELECT_COMMAND)
      {
        // i counts the list positions already matched. The first five entries are slopes 0 to 4.
        int i = 5;
        // Positions below five map straight to slope indexes. Course ids are one-based, hence
        // index + 1.
        if (index < 5)
        {
          game.loadCourse((byte) (index + 1)); // Get the slope information from the current index.
          showSlopeInfo(index);
        }
        else
        {
          // Map the list position to an unlocked slope beyond the first five.
          switch (game.mode)
          {
          case 0:
            // Example: with slopes 0 to 4 and 6 unlocked, St Maurice sits at position 5. j = 5 is
            // skipped; j = 6 raises i to 6, which equals index + 1, so i becomes 6 and course 7
            // loads.
            for (int j = 5; j < 10; j++)
            {
              if (((1 << j) & downhillUnlocked) != 0)
              {
                i++;
                if (i == index + 1)
                {
                  i = j;
                  break;
                }
              }
            }
            break;

          case 2:
            for (int j = 5; j < 10; j++)
            {
              if (((1 << j) & slalomUnlocked) != 0)
              {
                i++;
                if (i == index + 1)
                {
                  i = j;
                  break;
                }
              }
            }
            break;
          }
          game.loadCourse((byte) (i + 1));
          showSlopeInfo(i);
        }
      }
      break;

    // Show high scores for each slope.
    case 6:
      if (c == backCommand)
      {
        showHighScores();
      }
      break;

    // Slope info screen.
    case 8:
      if (c == backCommand)
      {
        // Returns to the slope list for the mode already stored on the canvas by showSlopeSelect.
        showSlopeSelect(game.mode);
      }
      else if (c == okCommand)
      {
        startPlayfield();
      }
      break;


    // Playing a race
    case 9:
      if (c == backCommand)
      {
        // Big ramp has no slope list, so Back goes to the race type menu instead.
        if (game.mode == 1)
        {
          showSlopeMenu();
        }
        else
        {
          showSlopeSelect(game.mode);
        }
      }
      break;


    case 11:
      if (c == List.SELECT_COMMAND)
      {
        if (label == "Yes")
        {
          // The lock and the saving flag together make only the first Yes reset the canvas until
          // showRetryPrompt clears the flag.
          synchronized (this)
          {
            if (!saving)
            {
              saving = true;
              // State 3 is the state in which showMainMenu offers Continue. showGameCanvas also
              // restarts the timer.
              game.setState(3);
              game.reset();
              showGameCanvas();
            }
          }
        }
        else if (label == "No")
        {
          showMainMenu();
        }
      }
      break;

    case 13:
      // OK on the results form. checkHighScore writes the last-result arrays, so it runs once per
      // finished race here before choosing the next screen.
      if (c == okCommand)
      {
        if (checkHighScore())
        {
          showNewHighScore();
        }
        else
        {
          showRetryPrompt();
        }
      }
      break;

    default:
      // Return to the title page.
      showMainMenu();
    }

  }


  /**
   * Show the game canvas.
   */
  protected void showGameCanvas()
  {
    // The timer starts before the canvas becomes current.
    game.startTimer();
    Display.getDisplay(this).setCurrent(game);
  }


  /**
   * Show the main menu.
   */
  protected void showMainMenu()
  {
    List menu = new List("Virtually Board II", List.IMPLICIT);

    // Images are released while the menus are shown; the Continue branch of commandAction reloads
    // them.
    if (game != null && game.state == 3)
    {
      // Allow the user to continue the game.
      game.releaseImages();
      menu.append("Continue", null);
    }

    menu.append("New Game", null);
    menu.append("Options", null);
    menu.append("High Scores", null);
    menu.append("Instructions", null);
    menu.append("Exit", null);

    show(menu, 1, true);
  }


  /**
   * Show the menu for selecting the type of race.
   */
  protected void showSlopeMenu()
  {
    List menu = new List("Virtually Board II", List.IMPLICIT);

    menu.append("Downhill", null);
    menu.append("Slalom", null);
    menu.append("Big Ramp", null);

    show(menu, 5, true);
  }


  /**
   * Show the options menu.
   */
  protected void showOptions()
  {
    List menu = new List("Options", List.IMPLICIT);

    menu.append(game.soundOn ? "Sounds On" : "Sounds Off", null);
    menu.append(game.vibrates ? "Shakes On" : "Shakes Off", null);

    show(menu, 2, true);
  }


  /**
   * Show the scores for each section.
   */
  protected void showHighScores()
  {
    List menu = new List("High Scores", List.IMPLICIT);

    menu.append("Downhill", null);
    menu.append("Slalom", null);
    menu.append("Big Ramp", null);

    show(menu, 3, true);
  }


  /**
   * Allow the user to select a slope. Used for downhill and slalom.
   */
  protected void showSlopeSelect(int mode)
  {
    List menu = new List("Select Slope", List.IMPLICIT);

    // Storing the mode on the canvas lets the slope, back and score handling read it later.
    game.mode = mode;
    switch (mode)
    {
    case 0:
      // Show available slopes for Downhill.
      for (int i = 0; i < 10; i++)
      {
        // Only unlocked slopes appear, in index order. A list position equals the slope index only
        // for the first five entries, and case 7 of commandAction maps the rest back.
        if ((downhillUnlocked & (1 << i)) != 0)
        {
          menu.append(slopeNames[i], null);
        }
      }
      break;

    case 2:
      for (int i = 0; i < 10; i++)
      {
        if ((slalomUnlocked & (1 << i)) != 0)
        {
          menu.append(slopeNames[i], null);
        }
      }
      break;
    }

    show(menu, 7, true);
  }


  /**
   * Show the instructions.
   */
  protected void showInstructions()
  {
    Form screen = new Form("Instructions");

    screen.append("Controls\nLeft: 4\nRight: 6\nSpeed up: 2\nSlow down: 8\nJump: 5\nTricks: 4 and 6 while jumping then 5 to land the jump.\n");
    screen.append("Downhill: Speed down the slope doing as many tricks as possible. Jump off ramps and moguls for maximum air, then press 4 or 6 to do different tricks and then 5 to land the jump.\n");
    screen.append("Slalom: Get down the slope in the fastest time possible but beware - each gate missed adds 5 seconds to your time.\n");
    screen.append("Big Ramp: Try and get the highest jump you can to give you time to do as many tricks as possible.\n\n");
    screen.append("Copyright \u00a9 2003 Example Corp. All rights reserved.");

    show(screen, 4, true);
  }


  /**
   * Show the best and last scores for the given type of race.
   */
  protected void showScores(int mode)
  {
    int i;
    Form form = null;
    StringBuffer buffer = new StringBuffer();

    // Lists best and last values only for unlocked slopes. Slalom values are milliseconds
    // formatted by appendTime; the others are printed as plain numbers.
    switch (mode)
    {
    case 0:
      form = new Form("Downhill High Scores");
      for (i = 0; i < 10; i++)
      {
        if ((downhillUnlocked & (1 << i)) != 0)
        {
          buffer.append(slopeNames[i]).append('\n');
          buffer.append("Best:").append(" ");
          buffer.append(downhillBest[i]).append('\n');
          buffer.append("Your last:").append(" ");
          buffer.append(downhillLast[i]).append("\n\n");
        }
      }
      break;

    case 1:
      form = new Form("Big Ramp High Scores");
      buffer.append("Best:").append(" ");
      buffer.append(bigRampBest).append('\n');
      buffer.append("Your last:").append(" ");
      buffer.append(bigRampLast);
      break;

    case 2:
      form = new Form("Slalom High Scores");
      for (i = 0; i < 10; i++)
      {
        if ((slalomUnlocked & (1 << i)) != 0)
        {
          buffer.append(slopeNames[i]).append('\n');
          buffer.append("Best:").append(" ");
          appendTime(buffer, slalomBest[i]);
          buffer.append('\n');
          buffer.append("Your last:").append(" ");
          appendTime(buffer, slalomLast[i]);
          buffer.append("\n\n");
        }
      }
      break;
    }

    form.append(buffer.toString());

    show(form, 6, true);
  }


  /**
   * Start the race on the game canvas.
   */
  protected void startPlayfield()
  {
    // Sets screen directly instead of calling show(), so no Back command or listener is added
    // here. State 2 is the one startApp checks before restarting the timer.
    screen = 9;
    game.setState(2);
    Display.getDisplay(this).setCurrent(game);
  }


  /**
   * The info for each slope
   */
  protected void showSlopeInfo(int mode)
  {
    Form slopeInfo = new Form("Slope Description");

    switch (mode)
    {
    case 0:
      slopeInfo.append("Austria\nA gentle, weaving slope. Perfect for beginners.");
      break;

    case 1:
      slopeInfo.append("USA\nMore challenging, but still an easy ride.");
      break;

    case 2:
      slopeInfo.append("France\nA sweeping downhill, built for speed.");
      break;

    case 3:
      slopeInfo.append("France\nA tricky track, board carefully!");
      break;

    case 4:
      slopeInfo.append("Italy\nWeave your way carefully through this complex track.");
      break;

    case 5:
      slopeInfo.append("Switzerland\nAn icy piste, a thrill to ride.");
      break;

    case 6:
      slopeInfo.append("Switzerland\nA steep, white knuckle ride. Hold on!");
      break;

    case 7:
      slopeInfo.append("USA\nA scary slope, keep your wits about you.");
      break;

    case 8:
      slopeInfo.append("Canada\nA real challenge, good luck!");
      break;

    case 9:
      slopeInfo.append("Canada\nThe final test. Are you up to it?");
      break;
    }

    slopeInfo.addCommand(okCommand);

    show(slopeInfo, 8, true);
  }


  /**
   * The scorecard that pops up when the game is finished.
   */
  protected void showResults()
  {
    // The form has no Back command, so the only way on is OK, which commandAction handles as
    // screen 13.
    Form results = new Form("");
    StringBuffer buf = new StringBuffer();

    switch (game.mode)
    {
    case 0:
      buf.append("Trick Points\n");
      buf.append(game.prevScore + "\n\n");
      buf.append("Landing Points\n");
      // Downhill shows penalty as landing points and zeroes it after display.
      buf.append(game.penalty + "\n\n");
      buf.append("Time Bonus\n");
      buf.append(game.bonusScore + "\n\n");
      buf.append("Score\n");
      buf.append(game.score);
      game.penalty = 0; // Reset for next time.
      break;

    case 1:
      buf.append("Trick Points\n");
      buf.append(game.prevScore);
      // A positive penalty in big ramp mode shows "x2", matching the doubling in checkHighScore.
      if (game.penalty > 0)
      {
        buf.append(" ");
        buf.append("x2");
      }
      break;

    case 2:
      buf.append("Time Taken\n");
      appendTime(buf, game.pauseTime);
      buf.append("\n\n");
      buf.append("Penalties\n");
      buf.append(game.score + "\n\n");
      buf.append("Total Time\n");
      // Missed gates add 5000 ms each. For example, 62000 ms with 2 penalties gives 72000, shown
      // as 01:12.00.
      appendTime(buf, (long) game.pauseTime + 5000 * game.score);
      break;
    }

    results.append(buf.toString());
    results.addCommand(okCommand);

    show(results, 13, false);
  }


  /**
   * A form indicating that the player has a high score, and whether a new
   * slope was unlocked.
   */
  private void showNewHighScore()
  {
    Form highFrm = new Form(null);
    highFrm.append("New High Score!");
    highFrm.append("\n\n");
    if (unlockedSlope)
    {
      highFrm.append("You unlocked a new slope!");
    }

    highFrm.addCommand(okCommand);
    show(highFrm, 12, false);

    // Cleared after the form is built so that the next race starts with neither flag set.
    newRecord = false;
    unlockedSlope = false;
  }


  /**
   * A list indicating that the player did not achieve a high score and offering
   * the option to try again.
   */
  private void showRetryPrompt()
  {
    // Clearing the flag lets the next Yes start a retry.
    saving = false;
    List retryPrompt = new List("Try again?", List.IMPLICIT);
    retryPrompt.append("Yes", null);
    retryPrompt.append("No", null);

    show(retryPrompt, 11, false);
  }


  /**
   * Check whether a high score has been achieved. Add it to the high scores if
   * so.
   */
  private boolean checkHighScore()
  {
    // Course ids are one-based, so finishing course c targets bit c + 4; course 1 targets bit 5,
    // Verbier. The courseId < 6 tests below limit unlocking to courses 1 to 5, which open slopes 5
    // to 9.
    int nextBit = 1 << (game.courseId + 4);

    switch (game.mode)
    {
    case 0:
      // The last downhill score is recorded whether or not it is a record. Higher beats the best.
      downhillLast[game.courseId - 1] = game.score;
      newRecord = game.score > downhillBest[game.courseId - 1];
      if (newRecord)
      {
        // Store the new best score
        downhillBest[game.courseId - 1] = game.score;
        // A slope unlocks only on a new best and only when its bit is not yet set. Both masks gain
        // the bit, so the slope opens in both modes.
        unlockedSlope = (game.courseId < 6) && ((downhillUnlocked & nextBit) == 0);

        if (unlockedSlope)
        {
          downhillUnlocked |= nextBit;
          slalomUnlocked |= nextBit;
        }
      }
      break;

    case 1:
      // A positive penalty doubles the big ramp score before it is compared or stored.
      int score = game.prevScore;
      if (game.penalty > 0)
      {
        // Double the points
        score *= 2;
      }

      if (score > bigRampBest)
      {
        bigRampBest = score;
        newRecord = true;
      }

      bigRampLast = score;
      break;

    // Check slalom score
    case 2:
      // The slalom total is the time plus 5000 ms per penalty, and lower beats the best.
      slalomLast[game.courseId - 1] = game.pauseTime + (5000 * game.score);
      if (slalomBest[game.courseId - 1] <= 0)
      {
        newRecord = true;
      }
      else
      {
        newRecord = game.pauseTime + (5000 * game.score) < slalomBest[game.courseId - 1];
      }

      if (newRecord)
      {
        slalomBest[game.courseId - 1] = game.pauseTime + (5000 * game.score);
        unlockedSlope = (game.courseId < 6) && ((slalomUnlocked & nextBit) == 0);

        if (unlockedSlope)
        {
          downhillUnlocked |= nextBit;
          slalomUnlocked |= nextBit;
        }
      }
      break;
    }
    return newRecord;
  }


  /**
   * Formats milliseconds as "MM:SS.hh" by repeated subtraction for each digit, dropping anything
   * below 10 ms. Example: 83456 gives tens of minutes 0, minutes 1 (leaving 23456), tens of
   * seconds 2 (3456), seconds 3 (456), tenths 4 (56) and hundredths 5, so "01:23.45".
   */
  private void appendTime(StringBuffer buf, long time)
  {
    int i;

    // Get the number of 10's of minutes - max 9
    for (i = 0; time >= 600000; time -= 600000)
    {
      i++;
    }
    buf.append((char) ('0' + i));

    // Get the number of minutes - max 9
    for (i = 0; time >= 60000; time -= 60000)
    {
      i++;
    }
    buf.append((char) ('0' + i));
    buf.append(':');

    // Get the number of 10's of seconds - max 5
    for (i = 0; time >= 10000; time -= 10000)
    {
      i++;
    }
    buf.append((char) ('0' + i));

    // Get the number of seconds - max 9
    for (i = 0; time >= 1000; time -= 1000)
    {
      i++;
    }
    buf.append((char) ('0' + i));
    buf.append('.');

    // Get the number of 100's of milliseconds - max 9
    for (i = 0; time >= 100; time -= 100)
    {
      i++;
    }
    buf.append((char) ('0' + i));

    // Get the number of 10's of milliseconds - max 9
    for (i = 0; time >= 10; time -= 10)
    {
      i++;
    }
    buf.append((char) ('0' + i));
  }

  private final static String RMS_NAME = "Luke"; // Record store name
  /**
   * Resource read by loadMetadata for default best scores.
   */
  private final static String RMS_METADATA = "/res/metadata.dat";


  /**
   * Exit the midlet.
   */
  public void exit()
  {
    destroyApp(true);
    this.notifyDestroyed();
  }


  /**
   * Load the records from local storage, or the defaults if there are none.
   */
  public void loadRecords()
  {
    // Opening with create set to false throws when no store exists; the catch then falls back to
    // loadMetadata. Only the first enumerated record is read, and its fields must be read in the
    // order and widths saveRecords writes them.
    RecordStore rs = null;
    try
    {
      rs = RecordStore.openRecordStore(RMS_NAME, false);
      if (rs != null && rs.getNumRecords() > 0)
      {
        RecordEnumeration re = rs.enumerateRecords(null, null, false);
        ByteArrayInputStream bais = new ByteArrayInputStream(re.nextRecord());
        DataInputStream dis = new DataInputStream(bais);

        game.soundOn = dis.readByte() == 1;
        game.vibrates = dis.readByte() == 1;
        for (int i = 0; i < downhillBest.length; i++)
        {
          downhillBest[i] = dis.readInt();
          downhillLast[i] = dis.readInt();
          slalomBest[i] = dis.readInt();
          slalomLast[i] = dis.readInt();
        }
        bigRampBest = dis.readInt();
        bigRampLast = dis.readInt();
        // The unlock masks are stored as ints and narrowed back to short.
        downhillUnlocked = (short) dis.readInt();
        slalomUnlocked = (short) dis.readInt();
      }
      else
      {
        loadMetadata();
      }
    }
    catch (Exception e)
    {
      // No record store
      loadMetadata();
    }
    finally
    {
      try
      {
        // rs stays null when opening failed, so only a store that was opened is closed.
        if (rs != null)
        {
          rs.closeRecordStore();
        }
      }
      catch (Exception e)
      {
      }
    }
  }


  /**
   * Reads 21 big-endian shorts from the 44 bytes at offset 2588 of the bundled resource: ten
   * downhill bests, ten slalom bests in seconds scaled to milliseconds (95 becomes 95000), then
   * the big ramp best. On an IOException the values already read stay set and the rest keep their
   * previous values.
   */
  private void loadMetadata()
  {
    DataInputStream dis = null;
    try
    {
      byte[] metaData = new ResourceLoader().loadResource(RMS_METADATA, true);
      dis = new DataInputStream(new ByteArrayInputStream(metaData, 2588, 44));
      for (int i = 0; i < 10; i++)
      {
        downhillBest[i] = dis.readShort();
      }

      for (int i = 0; i < 10; i++)
      {
        slalomBest[i] = dis.readShort() * 1000;
      }
      bigRampBest = dis.readShort();
    }
    catch (IOException ioe)
    {
      // Users are not informed, but the midlet must not crash out.
    }
    finally
    {
      if (dis != null)
      {
        try
        {
          dis.close();
        }
        catch (IOException ioe)
        {
        }
        dis = null;
      }
    }
  }


  /**
   * Save some data to the local storage.
   */
  public void saveRecords()
  {
    // Packs 2 flag bytes, then four ints for each of the 10 slopes, then 4 more ints, for 2 + 160
    // + 16 = 178 bytes in the order loadRecords reads them. The store holds one record: the first
    // existing one is overwritten, or a new one is added.
    RecordStore rs = null;
    try
    {
      ByteArrayOutputStream baos = new ByteArrayOutputStream();
      DataOutputStream dos = new DataOutputStream(baos);
      dos.writeByte(game.soundOn ? 1 : 0);
      dos.writeByte(game.vibrates ? 1 : 0);

      for (int i = 0; i < downhillBest.length; i++)
      {
        dos.writeInt(downhillBest[i]);
        dos.writeInt(downhillLast[i]);
        dos.writeInt(slalomBest[i]);
        dos.writeInt(slalomLast[i]);
      }
      dos.writeInt(bigRampBest);
      dos.writeInt(bigRampLast);
      dos.writeInt(downhillUnlocked);
      dos.writeInt(slalomUnlocked);

      dos.flush();
      byte[] b = baos.toByteArray();

      rs = RecordStore.openRecordStore(RMS_NAME, true);
      RecordEnumeration re = rs.enumerateRecords(null, null, false);

      if (rs.getNumRecords() > 0)
      {
        rs.setRecord(re.nextRecordId(), b, 0, b.length);
      }
      else
      {
        rs.addRecord(b, 0, b.length);
      }
    }
    catch (RecordStoreFullException e)
    {
      // Alert user.
      Alert a = new Alert("Warning", "Memory Shortage - high scores won't be kept.", null, AlertType.WARNING);
      // The warning shows for 5 seconds, after which the display returns to whatever was current.
      a.setTimeout(5000);
      Displayable next = Display.getDisplay(this).getCurrent();
      Display.getDisplay(this).setCurrent(a, next);
    }
    catch (Exception e)
    {
    }
    finally
    {
      try
      {
        if (rs != null)
        {
          rs.closeRecordStore();
        }
      }
      catch (Exception e)
      {
      }
    }
  }

}
