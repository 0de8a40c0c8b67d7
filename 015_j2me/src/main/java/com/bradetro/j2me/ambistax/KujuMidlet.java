/*
 * MIDlet that owns the menu screens, the game board with its canvas, and the saved settings, high
 * scores and game. Every menu is a List or Form built fresh with this object as its command
 * listener. Each show method stores a screenState number, and commandAction switches on that
 * number to route the next command. The constructor loads saved records before showing the splash
 * screen, and destroyApp writes them back to the same record store. The sound, vibration, image
 * and drawing helpers are static, so other classes call them without a reference to the MIDlet.
 */
package com.bradetro.j2me.ambistax;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Choice;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.List;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.InvalidRecordIDException;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreFullException;

public final class KujuMidlet extends MIDlet implements CommandListener {
  /**
   * Commands shared by every screen; Select and OK are both OK-type commands, so only Back is told
   * apart, by its BACK type.
   */
  private static final Command   okCommand = new Command("OK", Command.OK, 1),
                                 selectCommand = new Command("Select", Command.OK, 1),
                                 backCommand = new Command("Back", Command.BACK, 1);
  /**
   * Three scores, highest first, that stay in use until a saved settings record replaces them.
   */
  private static final int highScoreDefaults[] = {500, 250, 100};

  public static int gameScale;
  /**
   * Digit sprite sheet that drawNumber uses; it is loaded in initGraphics.
   */
  private static com.bradetro.j2me.graphics.SpriteSheet numberFont;

  /**
   * Static so the static playSound and vibrate helpers can read them; the options menu toggles
   * both, and both are saved in the settings record.
   */
  private static boolean soundsOn, shakesOn;

  /**
   * Set to null by resetToMenu, after which startApp no longer restarts the splash timer.
   */
  private SplashScreen mainMenu;
  private GameScreen  gameScreen;
  private Display     display;
  private GameBoard  game;
  /**
   * screenState is the number of the last screen shown and drives commandAction; level is the
   * difficulty index, 0 to 2, in the order Easy, Medium, Hard.
   */
  private int         screenState, level;
  /**
   * Kept in descending order by addHighScore; slot 2 is the lowest score and is passed to each new
   * board.
   */
  private int         hiScores[];

  public KujuMidlet() {
    initGraphics();

    display = Display.getDisplay(this);
    soundsOn = shakesOn = true;
    game = null;
    gameScreen = null;
    level = 0;
    hiScores = new int[3];
    for (int i = 0; i < 3; i++)
      hiScores[i] = highScoreDefaults[i];
    // Loaded after the defaults are set, so the defaults stay when no store exists or reading
    // fails.
    loadRecords();
    MediaUtil.loadSounds();

    // Display the splash screen
    mainMenu = new SplashScreen(this);
    display.setCurrent(mainMenu);
  }

  /**
   * Chooses the action by screenState rather than by the source screen; for lists the selected
   * index picks the entry, and for forms option stays -1, so only the command type matters.
   */
  public final void commandAction(Command c, Displayable s) {
    int option;

    // Did we hit the back command for this screen?
    boolean isBack = (c.getCommandType() == Command.BACK);

    if (s instanceof List)
      option = ((List) s).getSelectedIndex();
    else
      option = -1;

    switch (screenState) {
      case 1:
        // Main menu - Item listing depends on whether there's a game to continue!
        if (game == null)
          option ++;

        // Without a game the list has no Continue row, so the increment above aligns the indices;
        // for example, New Game at index 0 becomes option 1.
        switch (option) {
          case 0:
            // Continue previous game
            startGame(false, 0);
            break;
          case 1:
            // New game menu
            showNewGameMenu();
            break;
          case 2:
            // Options menu
            showOptionsMenu();
            break;
          case 3:
            // Hi Scores menu
            showHiScores();
            break;
          case 4:
            // Help menu
            showHelpMenu();
            break;
          case 5:
            // Quit goes through destroyApp, so records are saved before the MIDlet ends.
            this.destroyApp(true);
            break;
        }
        break;
      // New game menu: Back returns to the main menu, and Start uses the level chosen last.
      case 2:
        if (isBack)
          showMainMenu();
        else {
          switch (option) {
            case 0:
              // Start game
              startGame(true, level);
              break;
            case 1:
              // Level options menu
              showDifficultyMenu();
              break;
          }
        }
        break;
      // Choosing a difficulty both stores it and starts a new game straight away.
      case 3:
        if (isBack)
          showNewGameMenu();
        else {
          // Set level
          if ((option >= 0) && (option <= 2)) {
            level = option;
            startGame(true, level);
          }
        }
        break;
      // New-high-score notice: any command moves on to the score table.
      case 4:
        showHiScores();
        break;
      // Score table: any command returns to the main menu.
      case 5:
        showMainMenu();
        break;
      case 6:
        if (isBack)
          showMainMenu();
        else {
          // Show different help options
          switch (option) {
            case 0:
              showGameplayHelp();
              break;
            case 1:
              showControlsHelp();
              break;
            case 2:
              showCredits();
              break;
          }
        }
        break;
      // Each help page's Back leads to the help list.
      case 7:
        showHelpMenu();
        break;
      case 8:
        showHelpMenu();
        break;
      case 9:
        showHelpMenu();
        break;
      case 10:
        if (isBack)
          showMainMenu();
        else {
          // Toggle different options
          switch (option) {
            case 0:
              soundsOn = !soundsOn;
              break;
            case 1:
              shakesOn = !shakesOn;
              break;
          }
          // The list is rebuilt rather than edited, so the asterisks show the toggled state.
          showOptionsMenu();
        }
        break;
      case 11:
        startGame(true, 0);
        break;
      case 12:
        showMainMenu();
        break;
      case 13:
        showMainMenu();
        break;
    }
  }

  /**
   * Shows the main menu and drops the splash reference, so later startApp calls do nothing.
   */
  final void resetToMenu() {
    showMainMenu();
    mainMenu = null;
  }

  /**
   * Ends the current game; clearing both references removes Continue from the main menu and makes
   * the next start build fresh objects.
   */
  final void addHighScore(int newHiScore) {
    game = null;
    gameScreen = null;

    // Finds the first slot with a lower score, and a tie ranks below the older score. With 500,
    // 250, 100, a new 300 stops at slot 1, 250 moves to slot 2 and 100 drops off; a new 100
    // reaches 3 and is not stored.
    int i = 0;
    while ((i < 3) && (hiScores[i] >= newHiScore))
      i ++;
    if (i < 3) {
      for (int j = 2; j > i; j --)
        hiScores[j] = hiScores[j - 1];
      hiScores[i] = newHiScore;
      showNewHighScore();
    } else
      showMainMenu();
  }

  protected final void startApp() {
    // Start the timer again; after the splash has handed over to the menu there is none
    if (mainMenu != null)
      mainMenu.startTimer();
  }

  /**
   * Also called by the game canvas; the board is kept, so the main menu offers Continue.
   */
  protected final void pauseApp() {
    // Stop the game, but not the app - also, only if a game is already in progress
    if ((gameScreen != null) && (game != null)) {
      gameScreen.stopTicker();
      showMainMenu();
    }
  }

  /**
   * Saves whatever the value of unconditional, then tells the platform the MIDlet has ended.
   */
  protected final void destroyApp(boolean unconditional) {
    // Save game records before shutting down
    saveRecords();
    this.notifyDestroyed();
  }

  /**
   * A new board is built when one is asked for or none exists, and it gets the level and the
   * lowest high score. Continue reuses the board, but a board loaded from records without a canvas
   * gets a new GameScreen.
   */
  private final void startGame(boolean newGame, int level) {
    screenState = 0;
    if ((game == null) || newGame)
      game = new GameBoard(level, hiScores[3 - 1]);
    if ((gameScreen == null) || newGame)
      gameScreen = new GameScreen(this, game);
    // The canvas becomes current before its ticker starts; startTicker does nothing if a ticker is
    // already running.
    display.setCurrent(gameScreen);
    gameScreen.startTicker();
  }

  private final void showMainMenu() {
    // Show the main menu (dynamically put up "Continue" option if a game exists)
    screenState = 1;
    // Entries are appended in the order that commandAction's option numbers assume once the shift
    // is applied.
    List mainList = new List("Ambi Stacks", Choice.IMPLICIT);
    if (game != null)
      mainList.append("Continue", null);
    mainList.append("New Game", null);
    mainList.append("Options", null);
    mainList.append("Hi Scores", null);
    mainList.append("Help", null);
    mainList.append("Quit", null);
    mainList.addCommand(selectCommand);
    mainList.setCommandListener(this);
    display.setCurrent(mainList);
  }

  private final void showNewGameMenu() {
    // Show new game menu options (start game with previously selected level)
    screenState = 2;
    List newList = new List("New Game", Choice.IMPLICIT);
    newList.append("Start", null);

    // Appends the level's initial; level 1, for example, gives "Difficulty (M)".
    String levelText = "Difficulty";
    switch (level) {
      case 0:
        levelText += " (E)";
        break;
      case 1:
        levelText += " (M)";
        break;
      case 2:
        levelText += " (H)";
        break;
    }
    newList.append(levelText, null);

    newList.addCommand(selectCommand);
    newList.addCommand(backCommand);
    newList.setCommandListener(this);
    display.setCurrent(newList);
  }

  private final void showDifficultyMenu() {
    // Show level difficulty selection menu
    screenState = 3;
    // The row order gives the stored level values 0, 1 and 2.
    List diffList = new List("Difficulty", Choice.IMPLICIT);
    diffList.append("Easy", null);
    diffList.append("Medium", null);
    diffList.append("Hard", null);
    diffList.addCommand(selectCommand);
    diffList.addCommand(backCommand);
    diffList.setCommandListener(this);
    display.setCurrent(diffList);
  }

  private final void showNewHighScore() {
    // State 4 makes the next command open the score table.
    screenState = 4;
    Form newForm = new Form("Hi Scores");
    newForm.append("New High Score!");
    newForm.addCommand(okCommand);
    newForm.setCommandListener(this);
    display.setCurrent(newForm);
  }

  private final void showHiScores() {
    // Show saved high scores
    screenState = 5;
    Form hiScoreForm = new Form("Hi Scores");
    for (int i = 0; i < 3; i++) {
      // Each line is the rank then the score, for example "1. 500".
      hiScoreForm.append((i + 1) + ". " + new Integer(hiScores[i]).toString() + '\n');
    }
    hiScoreForm.addCommand(okCommand);
    hiScoreForm.setCommandListener(this);
    display.setCurrent(hiScoreForm);
  }

  private final void showHelpMenu() {
    // Show actual help menu
    screenState = 6;
    List helpList = new List("Help", Choice.IMPLICIT);
    helpList.append("Gameplay", null);
    helpList.append("Controls", null);
    helpList.append("Credits", null);
    helpList.addCommand(selectCommand);
    helpList.addCommand(backCommand);
    helpList.setCommandListener(this);
    display.setCurrent(helpList);
  }

  private final void showGameplayHelp() {
    // Show basic gameplay help
    screenState = 7;
    Form gameplayForm = new Form("Gameplay");
    gameplayForm.append("Create groups of 3 blocks of the same colour to score points and gain levels! Rotate and place your bricks wisely to gain mega-combo bonuses!");
    gameplayForm.addCommand(backCommand);
    gameplayForm.setCommandListener(this);
    display.setCurrent(gameplayForm);
  }

  private final void showControlsHelp() {
    // Show control key options help
    screenState = 8;
    Form controlsForm = new Form("Controls");
    controlsForm.append("Up: 2\nDown: 8\nRotate: 4 or 6\nInsert: 5");
    controlsForm.addCommand(backCommand);
    controlsForm.setCommandListener(this);
    display.setCurrent(controlsForm);
  }

  private final void showCredits() {
    screenState = 9;
    Form quitForm = new Form("Credits");
    quitForm.append("Copyright \u00a9 2003 Northwind Studios \nGame Design: \nAlex Morgan \nProgramming: \nSam Carter \nArtwork: \nJordan Ellis \nProject Management: \nCasey Reed \nQA: \nTaylor Quinn \nwww.northwind-studios.example");
    quitForm.addCommand(backCommand);
    quitForm.setCommandListener(this);
    display.setCurrent(quitForm);
  }

  private final void showOptionsMenu() {
    // Show the sounds vibration menu option
    screenState = 10;
    // An asterisk marks an option that is on.
    List optionsList = new List("Options", Choice.IMPLICIT);
    optionsList.append(soundsOn  ? "Sounds *"  : "Sounds", null);
    optionsList.append(shakesOn ? "Shakes *" : "Shakes", null);
    optionsList.addCommand(selectCommand);
    optionsList.addCommand(backCommand);
    optionsList.setCommandListener(this);
    display.setCurrent(optionsList);
  }

  /**
   * Expects record 1 to hold the settings and record 2 the game, as saveRecords writes them.
   * Opening without create fails when no store exists; that failure and any read error are
   * swallowed.
   */
  private final void loadRecords() {
    RecordStore rs = null;
    try {
      rs = RecordStore.openRecordStore("AMBISTAX", false);
      if (rs.getNumRecords() > 0) {
        byte record[] = rs.getRecord(1);
        // Settings are read first, so the board built in readGame gets the loaded lowest high
        // score.
        readSettings(new DataInputStream(new ByteArrayInputStream(record)));
        record = rs.getRecord(2);
        readGame(new DataInputStream(new ByteArrayInputStream(record)));
      }
    } catch (Exception e) {
    } finally {
      try {
        if (rs != null)
          rs.closeRecordStore();
      } catch (Exception e) {}
    }
  }

  /**
   * Field order must match writeSettings: the sound flag, the vibration flag, then one int per
   * high score.
   */
  private final void readSettings(DataInputStream dis) throws IOException {
    soundsOn = dis.readBoolean();
    shakesOn = dis.readBoolean();
    for (int i = 0; i < hiScores.length; i++)
      hiScores[i] = dis.readInt();
  }

  /**
   * Layout matches writeGame: the level, a flag for whether a game follows, then the board's own
   * data.
   */
  private final void readGame(DataInputStream dis) throws IOException {
    level = dis.readInt();
    if (dis.readBoolean()) {
      // The board is built with the loaded level and lowest score, then fills itself from the
      // stream.
      game = new GameBoard(level, hiScores[3 - 1]);
      game.load(dis);
    }
  }

  private final void saveRecords() {
    // Save settings and game state
    RecordStore rs = null;
    boolean settingsSaved, gameSaved;
    settingsSaved = gameSaved = false;
    try {
      rs = RecordStore.openRecordStore("AMBISTAX", true);

      // Save settings record
      try {
        // Probes both records; if record 1 is missing, the exception skips the second probe, so
        // both are added anew. On a fresh store the two adds receive IDs 1 and 2, which
        // loadRecords depends on.
        rs.getRecord(1);
        settingsSaved = true;
        rs.getRecord(2);
        gameSaved = true;
      } catch (InvalidRecordIDException irie) {}
      ByteArrayOutputStream baos = new ByteArrayOutputStream();
      DataOutputStream dos = new DataOutputStream(baos);
      writeSettings(dos);
      dos.flush();
      byte record[] = baos.toByteArray();
      if (settingsSaved)
        rs.setRecord(1, record, 0, record.length);
      else
        rs.addRecord(record, 0, record.length);

      // Save game
      baos = new ByteArrayOutputStream();
      dos = new DataOutputStream(baos);
      writeGame(dos);
      dos.flush();
      record = baos.toByteArray();
      if (gameSaved)
        rs.setRecord(2, record, 0, record.length);
      else
        rs.addRecord(record, 0, record.length);
    } catch (RecordStoreFullException rsfe) {
      // A full store shows a warning for five seconds, then returns to whatever screen was
      // current; any other error is ignored.
      Alert a = new Alert("Warning", "Memory shortage: some data could not be saved.", null, AlertType.WARNING);
      a.setTimeout(5000);
      Display d = Display.getDisplay(this);
      Displayable nextDisplayable = d.getCurrent();
      Display.getDisplay(this).setCurrent(a, nextDisplayable);
    } catch (Exception e) {
    } finally {
      try {
        if (rs != null)
          rs.closeRecordStore();
      } catch (Exception e) {}
    }
  }

  /**
   * Write order must match readSettings.
   */
  private final void writeSettings(DataOutputStream dos) throws IOException {
    dos.writeBoolean(soundsOn);
    dos.writeBoolean(shakesOn);
    for (int i = 0; i < hiScores.length; i++)
      dos.writeInt(hiScores[i]);
  }

  /**
   * Always writes the level, then a flag, then the board's data only when a game exists.
   */
  private final void writeGame(DataOutputStream dos) throws IOException {
    dos.writeInt(level);
    if (game != null) {
      dos.writeBoolean(true);
      game.save(dos);
    } else
      dos.writeBoolean(false);
  }

  // *** Utilities ***
  static final void initGraphics() {
    String s = System.getProperty("microedition.platform");
    if (s == null)
      s = new String();

    gameScale = 4;

    numberFont = new com.bradetro.j2me.graphics.SpriteSheet(loadImage("/res/numbers.png"), 1, 10, true);
  }

  /**
   * Plays only while sounds are on in the options.
   */
  static final void playSound(int index) {
    if (soundsOn)
      MediaUtil.playSound(index);
  }

  /**
   * Vibrates only while shakes are on in the options.
   */
  static final void vibrate(int duration, long frequency) {
    if (shakesOn)
      MediaUtil.vibrate(duration, frequency);
  }

  /**
   * Returns null when the resource can't be read, so callers must handle a missing image.
   */
  static final Image loadImage(String name) {
    try {
      return Image.createImage(name);
    } catch (IOException ioe) {
    }
    return null;
  }

  static final void drawCenteredString(Graphics g, String text, int x, int y) {
    // Raises the top-anchored text by half the font height, so y marks the text's vertical centre.
    g.drawString(text, x, y - (g.getFont().getHeight() >> 1), Graphics.HCENTER | Graphics.TOP);
  }

  /**
   * Centres the digits on x and y with one pixel between frames; with 7-pixel frames, 250 spans 3
   * × 8 = 24 pixels, so drawing starts 12 pixels left of x.
   */
  static final void drawNumber(Graphics g, int number, int x, int y) {
    String numberText = new Integer(number).toString();
    x -= (((numberFont.frameWidth + 1) * numberText.length()) >> 1);
    y -= (numberFont.frameHeight >> 1);
    int i = 0;
    while (i < numberText.length()) {
      // Subtracting 48, the code of '0', turns each digit character into its frame index.
      numberFont.drawFrame(numberText.charAt(i) - 48, g, x, y);
      x += (numberFont.frameWidth + 1);
      i ++;
    }
  }

  /**
   * Only prints a fixed string to standard output.
   */
  public static final void main(String args[]) {
    System.out.println("Xhwh_030703");
  }
}
