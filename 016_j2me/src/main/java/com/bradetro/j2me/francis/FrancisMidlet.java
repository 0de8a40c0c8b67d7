package com.bradetro.j2me.francis;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

import com.bradetro.j2me.io.BlockReader;

public class FrancisMidlet extends MIDlet implements CommandListener, Runnable {

 // declerations
 public RaceCanvas game;
 public MenuScreen menu;
 public Display display;
 public SelectCanvas loader = null;
 public int returnState;
 public byte mode;
 public  char[] playerInitials = new char[3];
 private int menuMode;
 public byte trackIndex;  
 public byte lapsLeft;
 public byte[] currentStats = {1, 1, 1};
 public byte[] savedStats = {1, 1, 1};
 public String timeText;
 public  byte trackCount = 4;  
 public  int[] shadowRecordIds = {-1, -1, -1, -1, -1, -1, -1, -1};
 public int[] bestTimes = {300000, 300000, 300000, 300000, 300000, 300000, 300000, 300000};
 public  char[][] driverCodes = {
		{'R','J','C'},      {'L','O','J'},
	 	{'D','C','H'},      {'J','A','C'}, 
		{'L','O','T'},			{'L','O','T'},
		{'L','O','T'},			{'L','O','T'},
		{'L','O','T'},			{'L','O','T'} 
    };
 public static boolean sound = true;
 public static  boolean music = true;
 public static boolean ghostEnabled = false;
 public boolean raceActive, resumeAvailable, extraTrack, hasSavedGame, lapMode, newRecord, introShown, twoPlayer;
 public boolean userTrackAvailable = false;
 public static String[] menuLabels, trackNames, optionLabels;
 public static String[] raceLabels, helpTexts, levelNames, carNames;
 public static String[] strings;
 public static Image backdrop, roadTile, roadBottom, roadTop, logo, trophyImage, spareImage, arrowImage, bannerImage, hudImage;
 public TrackBuilder trackBuilder;
 public MenuCanvas trackMenu;
 public static int locale = 0;
 private static Image background = null;
 private static boolean loaded = false;
 public static boolean frenchRegion = false;
 boolean inTrackMenu = false;
 // indexed track slot exclusively reserved to user generated tracks
 private static int userTrackSlot = -1;

 public int[] topTimes = {0, 0, 0, 0, 0};
 public  String[] topNames = {"...", "...", "...", "...", "..."};

 public final synchronized void startApp() {
    if (game == null) {
        display = Display.getDisplay(this);
        game = new RaceCanvas(this);
        loader = new SelectCanvas();
        loader.start(this, game);
    }
 }
 public final void initGame() {
  locale = loader.getSelection();

	loader = null;
	System.gc();
	try {
		background = Image.createImage(game.packedData[2], 0, game.packedData[2].length);
	} catch (Exception e) {
	}

  if (getAppProperty("Region") != null && getAppProperty("Region").compareTo("France") == 0) {
    frenchRegion = true;
  }

  strings = loadStrings();
  initLabels();
  loaded = true;
  menu = new MenuScreen(this, display, true);
  menu.showOn(display, this);
  if (!loadSettings() && !introShown) {
    introShown = true;
    showIntro();
  } else
    menu.restartTicker();
 }

 public final void pauseApp() {
  if ((game != null) && (display.getCurrent() == game))
    game.pauseGame();
 }

 public final void destroyApp(boolean unconditional) {
  saveSettings();
  notifyDestroyed();
 }

 public final void commandAction(Command cmd, Displayable displayable) {
  if (cmd.getCommandType() == 7)
   destroyApp(false);
  if (displayable == menu)
   if (cmd.getLabel().equals(MenuScreen.backLabel))
    onBack();
   else
    onSelect();
  if (menu != null) {
   menu.requestRepaint();
   menu.flushRepaints();
  }

 }

 public final void onBack()
 {
  try {
   switch(menu.itemCount)
   {
   default:
   break;
   case 1: // '\u0001'
    showExitPrompt();
   break;

   case 7: // '\007'
    showPauseMenu();	
   break;

   case 6: // '\006'
    if(returnState == 1)
     showMainMenu();
    else
     showOptionsMenu();
   break;

   case 17: // '\021'
    showOptionsMenu();
   break;

   case 9: // '\t'
    if(returnState == 2)
     showTrackSelect();
    else
    if(returnState != 23)
     showMainMenu();
   break;

   case 23: // '\027'
    showTrackSelect();
   break;

   case 4: // '\004'
    if(menuMode == 1)
     showTrackSelect();
    else
     showMainMenu();
   break;

   case 35: // '\043'
    showMainMenu();	
   break;
   	
   case 36: // '\044'
    showMainMenu();	
   break;


   case 8: // '\b'
    showTrackSelect();
   break;

   case 2: // '\002'
   case 3: // '\003'
   case 5: // '\005'
    showMainMenu();
   break;

   case 26: // '\032'
    currentStats[0] = savedStats[0];
    currentStats[1] = savedStats[1];
    currentStats[2] = savedStats[2];
    saveSettings();
    showMainMenu();
   break;

   case 20: // '\024'
   case 21: // '\025'
   case 29: // '\035'
   case 30: // '\036'
   case 31: // '\037'
   case 32: // ' '
   case 33: // '!'
    showCarList();
   break;
   }
  } catch(Exception exception) { }
 }

 public final void onSelect()
 {
  try {
   switch(menu.itemCount)
   {
   default:
   break;

   case 1: // '\001'
    MenuScreen.stopSound();
    switch(menu.selected)
    {
    default:
     break;
    case 0: //continue
     continueRace();
    break;

    case 1:	//new 
    if(hasSavedGame)
    {
    	if (raceActive || resumeAvailable)
    		showQuitPrompt();
    	else 
    		showTrackSelect();
    }
    else
    {
    	showPauseMenu();
    }
    break;

    case 2:	//leaderboard
      menuMode = 0;
      showLeaderboard();
     break;

    case 3:	//options
      showOptionsMenu();
    break;

    case 4:	//list
      showCarList();
    break;

    case 5: //userTrack
      loadUserTrack();
     break;

    case 6:

		try {
        	 if(platformRequest("http://www.orange.fr/0/accueil/Retour?SA=EXTJEUXMOBI")){
			     SplashCanvas promoscreen = new SplashCanvas();
			     promoscreen.start(this, game, 0);
			     System.gc(); 
			 }
	               	showMainMenu();
        }catch(Exception e) {      
		     SplashCanvas promoscreen = new SplashCanvas();
		     promoscreen.start(this, game, 0);
		     System.gc(); 
	           showMainMenu();
        }
     break;
    }
   break;

   case 2: // '\002'
    resumeAvailable = false;
    if(menu.selected == 0)
    {
     twoPlayer = false;	
     showTrackList();
    }
    else
    if(menu.selected == 1)
    {
    	inTrackMenu = false;
	    twoPlayer = false;
	    trackIndex = 0; 
	    lapsLeft = 3;
	    currentStats[0] = 1;
	    currentStats[1] = 1;
	    currentStats[2] = 1;
      if (!twoPlayer) {
       if (trackMenu == null)
        trackMenu = new MenuCanvas(menu);
       trackMenu.start(this, game, locale);
      }
    }
    else
    if(menu.selected == 2)
    {
     twoPlayer = false;	    	
     menuMode = 1;
     showRecordList();
    }
	else
	if(menu.selected == 3)
    {
	System.out.println("TWO PLAYER RACE SELECTED...");
     twoPlayer = true;
     game.currentPlayer = 0;
     showTrackList();
    }
   break;

   case 3: // '\003'
    int selected;
    if((selected = menu.selected) > 0 && !loaded)
     selected++;
    switch(selected)
    {
    default:
     break;
   
	case 0:
     sound = !sound;
     menu.labels[0] = sound ? FrancisMidlet.getString(41) : FrancisMidlet.getString(42);
     MenuScreen.playSound(1);
	break;
	
    case 1: // '\001'
    	music = !music;
     menu.labels[1] = music ? FrancisMidlet.getString(43) : FrancisMidlet.getString(44);
     if (music)
      MenuScreen.vibrate(100, 100);
    break;

	case 2:
    showPauseMenu();
    break;

    case 3: // '\003'
     showHelp();
    break;

    case 4: // '\004'
     ghostEnabled = !ghostEnabled;
     if (!loaded)
      menu.labels[3] = ghostEnabled ? FrancisMidlet.getString(45) : FrancisMidlet.getString(46);
     else
      menu.labels[4] = ghostEnabled ? FrancisMidlet.getString(45) : FrancisMidlet.getString(46);
    break;
    }
   break;

   case 4: // '\004'
    if(menu.topText == null)
     showLeaderboard();
    else
     startGhostRace(menu.selected);
   break;

   case 5: // '\005'
    showInfoScreen(menu.selected);
   break;

   case 6: // '\006'
    playerInitials = menu.textBuffer;
    if(returnState == 1)
    {
     hasSavedGame = true;
     showTrackSelect();
    } else
     showOptionsMenu();
    System.gc();
   break;

   case 8: // '\b'
    extraTrack = menu.selected >= 6;
    if (!twoPlayer) {
     if (trackMenu == null)
      trackMenu = new MenuCanvas(menu);
     trackMenu.start(this, game, locale);
    }
   if (twoPlayer){

	startRace(menu.selected,0,extraTrack);
   }
   break;

   case 9: // '\t'
    startRace(trackIndex, 1, false);
   break;

   case 23: // '\027'
    showRetryPrompt();
   break;

   case 10: // '\n'
    if(lapMode)
    {
     trackIndex++;
     if(trackIndex == 4)
     {
      raceActive = false;
      showNameEntry();
     } else
     {
      showLapChoice();
     }
    } else
    {
     lapsLeft--;
     if(lapsLeft > 0)
      showRetryPrompt();
     else
     {
      raceActive = false;
      showGameOver();
     }
    }
    break;

   case 11: // '\013'
    if(newRecord && trackCount == 5 && trackIndex == 4)
    {
     trackCount++;
     showStatusMessage(1);
    } else
    if(game.gameMode == 2)
     showRaceChoice(newRecord, false);
    else
    showRaceChoice(newRecord, true);
   break;

   case 12: // '\f'
    raceActive = false;
    if(menu.selected == 0)
     startRace(trackIndex, 0, extraTrack);
    else
    if(menu.selected == 1)
     showTrackList();
    else
     showMainMenu();
   break;

   case 13: // '\r'
    raceActive = false;
    if(menu.selected == 0)
     startGhostRace(trackIndex);
    else
    if(menu.selected == 1)
     showRecordList();
    else
     showMainMenu();
   break;

   case 35: // '#'
    raceActive = false;
    resumeAvailable = false;
    showTrackSelect();
   break;
   
   case 36: 
    destroyApp(false);
   break;

   case 14: // '\016'
    currentStats[menu.selected]++;
    showStatsResult(menu.selected);
   break;

   case 15: // '\017'
    if(trackCount == 4)
    {
     trackCount++;
     showStatusMessage(0);
    } else
    {
     showStatDiff();
    }
   break;

   case 27: // '\033'
   case 16: // '\020'
    showMainMenu();
   break;

   case 34: // '\"'
    showTopTimes();
   break;

   case 17: // '\021'
    clearRecords();
    showCredits();
   break;

   case 18: // '\022'
    showOptionsMenu();
   break;

   case 24: // '\030'
    showTrackSelect();
   break;

   case 25: // '\031'
    if(mode == 1)
     showStatDiff();
    else
    if(mode == 0)
     showRaceChoice(newRecord, true);
    else
     showRaceChoice(newRecord, false);
   break;

   case 26: // '\032'
    savedStats[0] = currentStats[0];
    savedStats[1] = currentStats[1];
    savedStats[2] = currentStats[2];
    saveSettings();
    showMainMenu();
   break;

   case 28: // '\034'
    showRetryPrompt();
   break;

   case 29: // '\035'
   case 30: // '\036'
   case 31: // '\037'
   case 32: // ' '
    showMessage(menu.itemCount + 1);
   break;
   }
  } catch(Exception e) { }
 }


 public final void retryRace()
 {
  try {
   startRace(menu.selected, 0, extraTrack);
   return;
  } catch(Exception e) {}
 }

 public final boolean saveSettings(){
  RecordStore store;
  store = null;
  boolean saved = true;
  try{
    ByteArrayOutputStream bytes = new ByteArrayOutputStream();  	
    DataOutputStream out = new DataOutputStream(bytes); 
  
  	  out.writeBoolean(sound);
      out.writeBoolean(music);
      out.writeBoolean(ghostEnabled);
      out.writeByte(trackCount);
      out.writeBoolean(hasSavedGame);
      for(int i = 0; i < playerInitials.length; i++)
        out.writeChar(playerInitials[i]);
  
      for(int j = 0; j < savedStats.length; j++)
        out.writeByte(savedStats[j]);
  
   	System.out.println("writing RMS");
   
    for (int i = 0; i < topTimes.length; i++)
		{
    		out.writeInt(topTimes[i]);	 
    		out.writeUTF(topNames[i]);
		}
  
    for(int k = 0; k < trackCount; k++)
    {
      out.writeInt(bestTimes[k]);
      for(int l = 0; l < driverCodes[k].length; l++)
        out.writeChar(driverCodes[k][l]);  
      out.writeInt(shadowRecordIds[k]);
    }
  
    boolean resumable = raceActive && mode == 1 || resumeAvailable;
    out.writeBoolean(resumable);
    if(resumable)
    {
      out.writeByte(trackIndex);
      out.writeByte(lapsLeft);
      for(int i = 0; i < currentStats.length; i++)
        out.writeByte(currentStats[i]);
  
    }
    out.writeInt(RaceCanvas.tireFrameIndex);
	out.flush();
    byte record[] = bytes.toByteArray();	
    store = RecordStore.openRecordStore("FR_RMS_MAIN", true);
    RecordEnumeration records = store.enumerateRecords(null, null, false);
    if(store.getNumRecords() > 0)
      store.setRecord(records.nextRecordId(), record, 0, record.length);
    else
      store.addRecord(record, 0, record.length);
  } catch(RecordStoreException ex) {
      saved = false;
    } catch(Exception e) { 
      e.printStackTrace();
  } finally {
	if(store != null)
    try {
	store.closeRecordStore();
    } catch(RecordStoreException e) { } 
  }
  return saved;
 }

 public final boolean loadSettings(){
   boolean ok = true;
   RecordStore store;
   store = null;
   try{
   RecordEnumeration records;
   store = RecordStore.openRecordStore("FR_RMS_MAIN", true);
   records = store.enumerateRecords(null, null, false);
   if(records.numRecords() == 0) {
     ok = saveSettings();
   } else {
	   byte record[] = records.nextRecord();   
	   ByteArrayInputStream bytes = new ByteArrayInputStream(record);   
	   DataInputStream in = new DataInputStream(bytes); 
	   sound = in.readBoolean();
	   music = in.readBoolean();
	   ghostEnabled = in.readBoolean();
	   trackCount = in.readByte();
	   hasSavedGame = in.readBoolean();
	   for(int i = 0; i < playerInitials.length; i++)
	     playerInitials[i] = in.readChar();
	   for(int j = 0; j < savedStats.length; j++)
	     savedStats[j] = in.readByte();

	   for(int l = 0; l < topTimes.length; l++){
	      topTimes[l] = in.readInt();
	      topNames[l] = in.readUTF();
	      }	 
	   bestTimes = new int[8];

	   try {
	    bestTimes[trackCount + 1] = 300000;
	   } catch(Exception exception) { } 

	   	shadowRecordIds = new int[8];
			for(int track = 0; track < trackCount; track++){
			  bestTimes[track] = in.readInt();
			  if(bestTimes[track] == 0)
			    bestTimes[track] = 300000;
	
			  driverCodes[track] = new char[3];
			  for(int j = 0; j < driverCodes[track].length; j++)
			    driverCodes[track][j] = in.readChar();
			  shadowRecordIds[track] = in.readInt();
			  if(bestTimes[track] == 300000)
			    shadowRecordIds[track] = -1;
		  }
	resumeAvailable = in.readBoolean();
	if(resumeAvailable)
	{
		trackIndex = in.readByte();
		lapsLeft = in.readByte();
		for(int i = 0; i < currentStats.length; i++)
	
		currentStats[i] = in.readByte();
		}
		RaceCanvas.tireFrameIndex = in.readInt();
  }
   } catch(RecordStoreException ex) {
     ok = false;
   } catch(Exception e) {
     ok = false;
     e.printStackTrace();
   } finally {
		if(store != null)
	     try {
	       store.closeRecordStore();
	     } catch(RecordStoreException e) { 
	}   
   }
   return ok;
 }

 public final void clearRecords(){
   for(int i = 0; i < trackCount; i++)
   {
     shadowRecordIds[i] = -1;
     driverCodes[i] = new char[] {
       'R', 'N', 'D'
     };
     bestTimes[i] = 300000;
   }

    for(int j = 0; j < 5; j++){
      topNames[j] = "...";
      topTimes[j] = 0;
     }
   try {
     saveSettings();
     RecordStore.deleteRecordStore("FR_RMS_SHADOWS");
   } catch(Exception exception) {
     exception.printStackTrace();
   }
 }

 public final byte[] loadShadow(int track)
 {
  RecordStore store;
  store = null;
  byte record[];
  record = null;
  try {
   store = RecordStore.openRecordStore("FR_RMS_SHADOWS", false);
	   record = store.getRecord(shadowRecordIds[track]);
  } catch(Exception exception) {
   exception.printStackTrace();
  } finally {
     if(store != null)
      try {
       store.closeRecordStore();
      } catch(RecordStoreException e) { }
  }
  return record;
 }

 public final boolean saveShadow(int track, byte record[]){
   RecordStore store;
   store = null;
  try{
    store = RecordStore.openRecordStore("FR_RMS_SHADOWS", true);
    int recordId;
    if((recordId = shadowRecordIds[track]) != -1)
      store.setRecord(recordId, record, 0, record.length);
    else
      recordId = store.addRecord(record, 0, record.length);
    shadowRecordIds[track] = recordId;
    return saveSettings();
  } catch(Exception exception) {
    exception.printStackTrace();
    return false;
  } finally {
		if(store != null)
	     try {
	       store.closeRecordStore();
	     } catch(RecordStoreException e) { }
	     
  }
 }

 public final void continueRace()
 {
  try {
    if(resumeAvailable)
      showRetryPrompt();
    else
      if(game.gameState == -1)
        startRace(trackIndex % 6, mode, trackIndex > 5);
      else
	      if(game.gameState == 3)
	      {
	        game.showOn(display, this);
	        game.startCountdown();
	        game.startTimer();
	      } else
	        if(game.gameState == 4 || game.gameState == 2)
	        {
	          int state = game.gameState;
	          game.showOn(display, this);
	          game.isPaused = true;
	          game.gameState = state;
	          game.startTimer();
	        } else
				startRace(trackIndex, 1, false);
  		} catch(Exception e) {} 
 }

 public final void startRace(int track, int raceMode, boolean extra)
 {
	try {
	    if(raceMode == 5 || raceMode == 2) 	; // modes 5 and 2 (ghost race) keep the menu resources
	    else
	    {
	    	menu.stopTicker();
	    	menu.releaseImages();
	    	menu = null;
	    	if(game.bgLayer != null)
	        {
	        game.bgLayer.surface = null;
	    	}
	        game.bgLayer = null;
	    	if(game.fxLayer != null)
	        {
	        game.fxLayer.surface = null;
	    	}
	        game.fxLayer = null;
	    	if(game.animLayer != null)
	        {
	        game.animLayer.surface = null;
	    	}
	        game.animLayer = null;
            RaceCanvas.collisionMasks = null;
	        game.carShadowImages = null;
	        game.smokeImages = null;
            RaceCanvas.positionBadges = null;
            game.colouredCarImages = null;
	    }

	    mode = (byte)raceMode;
	    trackIndex = (byte)track;
	    extraTrack = extra;
	    game.loadProgress = 0;
	    game.computeLoadTotal(track, raceMode);
	    game.gameState = 0;
	    game.showOn(display, this);

	    Thread thread;
	    thread = new Thread(this);
	    thread.setPriority(1);
	    thread.start();
		} catch(Exception e) {}
 }

 public final void run()
 {
  runRace();
 }

 public final void runRace(){
  try {
  byte curTrackIndex = trackIndex;
  byte curMode = mode;
  boolean useExtraTrack = extraTrack;
  game.gameState = 0;
  game.fadeColour = 0xff000000;
  game.loadProgress = 0;
  game.computeLoadTotal(curTrackIndex, curMode);
		if(game.loadTrack(curTrackIndex, useExtraTrack))
		{
     showMainMenu();
     return;
    }
    if (curTrackIndex == userTrackSlot && userTrackAvailable){
      trackBuilder.build(game);
      System.out.println("CREATING FINAL TRACK...");
    }
  
   boolean twoCars = false;
   int opponentColour = -1;
   byte carSetup[];
   if(curMode == 1)
   {
    twoCars = true;
		    opponentColour = (curTrackIndex + 1) % 5;
		    carSetup = currentStats;
   } else
		  if(curMode == 2)
		  {
		    twoCars = true;
		    opponentColour = 5;
		    carSetup = savedStats;
		  } else
		    carSetup = savedStats;
		  if(game.loadAssets(twoCars, 0, opponentColour))
		  {
		    showMainMenu();
		    return;
		  }
  		  game.setupRace(curMode, curTrackIndex, carSetup);
		  resumeAvailable = false;
		  raceActive = true;
		  game.gameState = 1;
		  game.stateTimer = 1000;
   if(curMode == 2){
     System.out.println("LOADING SHADOW DATA");
     game.loadSecondCarData(loadShadow(curTrackIndex));
   }
   game.startTimer();
   RaceCanvas.powerslideTotal = 0;
   System.out.println("STARTING GAME...");
	  } catch(Throwable throwable) {
	   showMainMenu();
	  }
 }

 public final void startGhostRace(int track)
 {
  RecordStore store = null;
  System.out.println("GHOST RACE");
  extraTrack = track >= 6;
  try {
   store = RecordStore.openRecordStore("FR_RMS_SHADOWS", false);
   store.getRecord(shadowRecordIds[track]);
   store.closeRecordStore();
   startRace(track, 2, extraTrack);
	  } catch(Exception exception) {
   	if(store != null)
   	 try {
   	  store.closeRecordStore();
   	 } catch(RecordStoreException e) { }
   	startRace(track, 0, extraTrack);
  	}
 }


public final void showMainMenu()
 {
  try {
   	if (menu == null)
     menu = new MenuScreen(this, display, false);
    if (menu.splashImages != null) {
     menu.splashImages[0] = null;
     menu.splashImages[1] = null;
     menu.splashImages = null;
    }
  
   boolean aflag[] = new boolean[menuLabels.length];
   for(int i = 1; i < aflag.length; i++)
    aflag[i] = true;
  
   aflag[0] = raceActive || resumeAvailable;
   if(raceActive || resumeAvailable)
    aflag[5] = false;
   menu.setItemsEnabled(menuLabels, null, null, 1, getString(67), getString(7), getString(0), 0, aflag);
   menu.showOn(display, this);
  } catch(Exception e) {}
 }

 public final void showOptionsMenu()
 {
  try {
   int i = 3;
   if(loaded)
    i++;
   i++;
  
   String as[] = new String[i];
   int j = 0;
   as[j++] = sound ? getString(41) : getString(42);
   if(loaded)
    as[j++] = music ? getString(43) : getString(44);
   as[j++] = getString(47);
   as[j++] = getString(48);
   as[j] = ghostEnabled ? getString(45) : getString(46);
   menu.setItems(as, null, null, 3, getString(67), getString(68), getString(4), 2);
  } catch(Exception e) {}
 }

 public final void showTrackResult(boolean flag)
 {
  try {
   if(menu == null)
    menu = new MenuScreen(this, display, false);
   if(flag)
    lapsLeft = 3;
   lapMode = flag;
   int i = 0;
   int j = 0x7fffffff;
		  for(int k = 0; k < game.playerKarts[game.currentPlayer].records.length; k++)
		  {
				    i += game.playerKarts[game.currentPlayer].records[k];
				    if(game.playerKarts[game.currentPlayer].records[k] < j)
				      j = game.playerKarts[game.currentPlayer].records[k];
				  }
		  if(game.gameMode == 1)
		  {
		    showRaceOutcome(j, i, flag);
		    if(flag)
		      MenuScreen.playSound(2);
		    else
		      MenuScreen.playSound(3);
		  } else
		  {
				    if(twoPlayer)
				    	showTwoPlayerResult(j, i, trackIndex);
				      else
				    	showTimeResult(j, i, trackIndex);

            recordTime(RaceCanvas.powerslideTotal);
		  }
  		  menu.showOn(display, this);
		  } catch(Exception e) {}
 }
 
 public final void showQuitPrompt(){
  try {
   System.gc();
   Object[][] aobj = {
    {
     getString(127)
    }
   };
   int ai[][] = {
    {
     17
    }
   };
   int ai1[][] = {
    {
     15658734
    }
   };
   menu.setPages(aobj, ai, ai1, 35, getString(69), getString(68), getString(9));
  } catch(Exception e) {}

 }
 
 public final void showExitPrompt(){
  try {
   System.gc();
   Object[][] aobj = {
    {
     getString(128)
    }
   };
   int ai[][] = {
    {
     17
    }
   };
   int ai1[][] = {
    {
     15658734
    }
   };
   menu.setPages(aobj, ai, ai1, 36, getString(122), getString(123), getString(9));
  } catch(Exception e) { }
 }
 
 public final void showTrackSelect()
 {
  try {
   System.gc();
   menu.setItems(levelNames, null, null, 2, getString(67), getString(68), getString(3), 0);
   boolean ghostSaved = false;
   for(int i = 0; i < 4; i++)
    if(shadowRecordIds[i] != -1)
    {
     ghostSaved = true;
     break;
    }

   menu.setEnabled(new boolean[] {
    				true, 
    				true, 
    				ghostSaved, 
    				true
   			});

	  } catch(Exception e) { }
 }
 
 public final void showTrackList()
 {
  try 	{
  int offset;
  inTrackMenu = true;
  offset = 0;
  if(trackCount == 5)
   trackNames[4] = getString(78);
  if(trackCount == 6)
   trackNames[5] = getString(79);
  if (userTrackAvailable && !twoPlayer) {
   userTrackSlot = trackCount;
   trackNames[userTrackSlot] = "User Track";
   offset = 1;
  }

  String as[] = new String[1 * (6 + offset)];
   boolean aflag[] = new boolean[1 * (6 + offset)];
   for(int j = 0; j < 1 * (6 + offset); j++)
   {
    as[j] = trackNames[j];
    if(j < trackCount + offset)
     aflag[j] = true;
   }
   menu.setItemsEnabled(as, null, null, 8, getString(67), getString(68), getString(11), 0, aflag);
  } catch(Exception e) {}
 }

 private void showRecordList(){
  try {
   String ranks[] = new String[4];
   String times[] = new String[4];
   String drivers[] = new String[4];
   for(int i = 0; i < ranks.length; i++){
    ranks[i] = (new StringBuffer()).append(i + 1).append(".").toString();
  	times[i] = formatTime(bestTimes[i]);
    drivers[i] = new String(driverCodes[i]);
    
    if(bestTimes[i] == 300000)
      shadowRecordIds[i] = -1;
   }

   String columns[][] = {
	  	ranks, drivers, times
   };
    
    
  int ghostCount = 0;
  boolean enabled[] = new boolean[shadowRecordIds.length];
  for(int x = 0; x < 4; x++){
   if(shadowRecordIds[x] != -1)
   {
	enabled[x] = true;
	ghostCount++;
    }
   }

   if(ghostCount > 0)
    menu.setTable(columns, 4, ghostCount <= 0 ? null : getString(107), getString(68), menuMode == 0 ? getString(5) : getString(108), enabled);
  } catch(Exception exception) { }
 }

 public final void showRaceOutcome(int bestLap, int total, boolean won){
  String title = won ? getString(24) : getString(25);
  try {
   Object obj[][];
   int ai[][];
   int ai1[][];
   if(won)
   {
	String bestLapText = formatTime(bestLap);
    String totalText = formatTime(total);
    obj = (new Object[][] {
     {
      											title, "", getString(15), bestLapText, getString(16), totalText
     }
    });
    ai = (new int[][] {
    								{
      											17, 17, 20, 24, 20, 24
     }
    });
    ai1 = (new int[][] {
     {
      											15658734, 15658734, 15658734, 15658734, 15658734, 15658734
     }
    });
   } else
   {
    obj = (new Object[][] {
     {
      											title, "", lapsLeft == 2 ? getString(27) : formatMessage(getString(26), new String[] {
       											(new StringBuffer()).append("").append(lapsLeft - 1).toString()
      })
     }
    });
    ai = (new int[][] {
    									{
      											17, 17, 17
     }
    });
    ai1 = (new int[][] {
     {
     										15658734, 15658734, 15658734
     }
    });
   }
   menu.setPages(obj, ai, ai1, 10, getString(69), null, getString(9));
  } catch(Exception e) {}
 }
 
 public final void showRetryPrompt()
 {
  try {
   returnState = menu.itemCount;
		  String s = returnState == 2 || returnState == 23 ? getString(68) : getString(68);
		  Object aobj[][] = {
		    {
		      "", formatMessage(getString(23), new String[] {
		      (new StringBuffer()).append("").append(trackIndex + 1).toString()
		    })
		    }
		  };
		  int ai[][] = {
		    {
		      0, 17
		    }
		  };
		  int ai1[][] = {
		    {
		      -1, 15658734
		    }
		  };
		  menu.setPages(aobj, ai, ai1, 9, getString(69), s, getString(9));
  } catch(Exception e) { }
 }
 
 public final void showPauseMenu()
 {
  try 	{
   if(menu.itemCount != 7)
    returnState = menu.itemCount;
   System.gc();
   menu.setTextEntry(getString(49), playerInitials, 6, playerInitials[2] != 0 ? 2 : 0, getString(69), getString(70), getString(68), getString(92), getString(49));
  } catch(Exception e) {}
 }

 public final void showHelp()
 {
  try {
   Object aobj[][] = {
    {
     getString(94)
    }
   };
   int ai[][] = {
    {
     17
    }
   };
   int ai1[][] = {
    {
     15658734
    }
   };
   menu.setPages(aobj, ai, ai1, 17, getString(92), getString(68), getString(93));
  } catch(Exception e) { }
 }

 public final void showCredits(){
  try{
   Object aobj[][] = {
    {
     getString(96)
    }
   };
   int ai[][] = {
    {
     17
    }
   };
   int ai1[][] = {
    {
     15658734
    }
   };
   menu.setPages(aobj, ai, ai1, 18, getString(69), null, getString(95));
  } catch(Exception e) { }
 }

 public final void showCarList()
 {
  try {
   menu.setItems(optionLabels, null, null, 5, getString(67), getString(68), getString(6), 0);
   return;
  } catch(Exception e) { }
 }

 public final void showInfoScreen(int i){
  try {
	  if (i == 0)
	  	showMessage(29);
	  else {
	   String s;
	   int i1;
	   if(i == 1){
	    s = getString(53);
	    String s2;
	    if((s2 = System.getProperty("microedition.platform")) != null && s2.startsWith("Nokia3650"))
	     s = getString(54);
	    i1 = 20;
	   } else if(i == 2){
	    s = (new StringBuffer()).append(getString(126)).append(" ").append(getString(124)).toString();
	    i1 = 21;
	   } else if(i == 127){
	    s = "Plus de juex sur ton mobile ?  Envoie PLUS au 2 33 33.  ou cique sur Orange World > Jeux";
	    i1 = 21;
       } else {
	    s = getString(60);
	    i1 = 21;
	   }
	   if(i == 127)
	    i = 0;
	   Object aobj[][] = {
	    {
	     s
	    }
	   };
	   int ai[][] = {
	    {
	     17
	    }
	   };
	   int ai1[][] = {
	    {
	     15658734
	    }
	   };
	   menu.setPages(aobj, ai, ai1, i1, null, getString(68), helpTexts[i]);
	  }
  } catch(Exception exception) { }
 }

 public final void showMessage(int i)
 {
  try {
   Object aobj[][] = {
    {
     raceLabels[i - 29]
    }
   };
   int ai[][] = {
    {
     17
    }
   };
   int ai1[][] = {
    {
     15658734
    }
   };
   String s = i < 33 ? getString(70) : null;
   menu.setPages(aobj, ai, ai1, i, s, getString(68), helpTexts[0]);
  } catch(Exception exception) { }
 }

public final void showTimeResult(int bestLap, int total, int track){
 String bestLapText = formatTime(bestLap);
 timeText = formatTime(total);
 String recordText = "";
 int timeDiff = 0;
 try {
  if(bestTimes[track] == 0)
    bestTimes[track] = 300000;
  if(track == 4)
    bestTimes[track] = 0x493e0;

  if(track < bestTimes.length){
    timeDiff = bestTimes[track] - total;
    recordText = formatTime(bestTimes[track]);
  }
  
  if (track == userTrackSlot && userTrackAvailable)
   timeDiff = 0;
  
  newRecord = false;
  if(timeDiff > 0){
	  newRecord = true;

      if (game.gameMode != 1) {
       byte recording[];
       if((recording = game.playerKarts[game.currentPlayer].getRecording()) == null){
         newRecord = false;
       } else {
	       bestTimes[track] = total;
           driverCodes[track][0] = playerInitials[0];
           driverCodes[track][1] = playerInitials[1];
           driverCodes[track][2] = playerInitials[2];
         if (!(track == userTrackSlot && userTrackAvailable) && track < 4)
          if(!saveShadow(track, recording))
            return;
       }
      }
      if(newRecord) {
       MenuScreen.playSound(2);
      } else {
       MenuScreen.playSound(3);
      }
     }
     Object aobj[][] = {
      {
       getString(15), bestLapText, getString(16), timeText, (FrancisMidlet.getString(17)), recordText, "PowerSlide:", Integer.toString(RaceCanvas.powerslideTotal)
      }
     };
     int ai[][] = {
      {
       20, 24, 20, 24, 20, 24, 20, 20
      }
     };
     int ai1[][] = {
      {
       15658734, 15658734, 15658734, 15658734, 15658734, 15658734, 15658734, 15658734
      }
     };
     menu.setPages(aobj, ai, ai1, 11, getString(69), null, getString(14));
    } catch(Exception exception) { }

}

public final void showRaceChoice(boolean flag, boolean flag1){
 try{
  String s;
  if(flag)
    s = (new StringBuffer()).append(getString(18)).append("\n\n").append(timeText).toString();
  else
   s = (new StringBuffer()).append(getString(19)).append("\n\n").append(timeText).toString();
  String as[] = new String[3];
  int i;
  as[0] = getString(20);
  as[2] = getString(1);
  if(flag1)
  {
   i = 12;
   as[1] = getString(21);
  } else
  {
   i = 13;
   as[1] = getString(22);
  }
  if (twoPlayer){
   s = null;
  }
  menu.setItems(as, s, null, i, getString(67), null, getString(14), 0);
 } catch(Exception exception) { }
}

public final void showTwoPlayerResult(int i, int j, int k){
 System.out.println("RESULT SCREEN TWO PLAYER..?");
 String t = formatTime(i);
 timeText = formatTime(j);
 String s1 = null;
 try{
  	String s;
  	int p1 = 0;
  	int p2 = 0;
 
  	for(int l = 0; l < game.playerKarts[game.currentPlayer].records.length; l++)
  	{
    	p1 += game.playerKarts[0].records[l];
    	p2 += game.playerKarts[1].records[l];
  	}

	if(p1 < p2)
	  	s = "Player 1 wins";
	else
	  	s = "Player 2 wins";

	String p1r = formatTime(p1);
  	String p2r = formatTime(p2);

    Object aobj[][] = {
      {
       "Player 1 time",p1r , "Player 2 time", p2r, s, " "
      }
     };

     int ai[][] = {
      {
       20, 24, 20, 24, 20, 24
      }
     };

     int ai1[][] = {
      {
       15658734, 15658734, 15658734, 15658734, 15658734, 15658734
      }
     };
     menu.setPages(aobj, ai, ai1, 11, getString(69), null, getString(14));
    } catch(Exception exception) { }
 
}


public final void showStatusMessage(int i)
 {
  try {
   Object aobj[][] = {
    {
     carNames[i]
    }
   };
   int ai[][] = {
    {
     17
    }
   };
   int ai1[][] = {
    {
     15658734
    }
   };
   String s = i != 3 ? getString(61) : getString(62);
   menu.setPages(aobj, ai, ai1, 25, getString(69), null, s);
  } catch(Exception exception) { }
 }

 public final void showLapChoice(){
  boolean enabled[] = {
   true, true, true
  };
  int max = 3;
  try {
   if(trackIndex > 4)
    max = 4;
   int speed;
		  if((speed = currentStats[2] + 1) > max)
		  {
		    speed = max;
		    enabled[2] = false;
		  }
		  int grip;
		  if((grip = currentStats[0] + 1) > max)
		  {
		    grip = max;
		    enabled[0] = false;
		  }
		  int aero;
		  if((aero = currentStats[1] + 1) > max)
		  {
		    aero = max;
		    enabled[1] = false;
		  }
		  String speedText = formatMessage(getString(101), new String[] {
		    (new StringBuffer()).append("").append(speed).toString()
		  });
		  String gripText = formatMessage(getString(99), new String[] {
		    (new StringBuffer()).append("").append(grip).toString()
		  });
		  String aeroText = formatMessage(getString(100), new String[] {
		    (new StringBuffer()).append("").append(aero).toString()
		  });
		  String items[] = {
		    gripText, aeroText, speedText
		  };
		  menu.setItems(items, getString(29), null, 14, getString(67), null, getString(28), 0);
		  menu.setEnabled(enabled);
  } catch(Exception exception) { }
 }

 public final void showStatsResult(int i){
  String as[] = {
    (new StringBuffer()).append("").append(currentStats[i]).toString()
  };
  Object aobj[][] = {
    {
      null, " ", null, null
    }
  };
  int ai[][] = {
    {
      17, 17, 17, 17
    }
  };
  try {
    if(i == 2)
    {
      aobj[0][0] = formatMessage(getString(101), as);
      aobj[0][2] = getString(33);
    } else
    	if(i == 0)
    	{
    		aobj[0][0] = formatMessage(getString(99), as);
    		aobj[0][2] = getString(31);
    	} else
    	{
    		aobj[0][0] = formatMessage(getString(100), as);
    		aobj[0][2] = getString(32);
    	}
    	menu.setPages(aobj, ai, null, 28, getString(69), null, getString(30));
  } catch(Exception exception) { }
 }

 public final void showGameOver(){
  try {
   Object aobj[][] = {
    {
     getString(40)
    }
   };
   int ai[][] = {
    {
     17
    }
   };
		  int ai1[][] = {
		    {
		      15658734
		    }
		  };
		  menu.setPages(aobj, ai, ai1, 16, getString(69), null, getString(40));
  } catch(Exception exception) { }
 }

 public final void showStatDiff() {
  String as[] = new String[3];
		String s2;
		String s;
		String s1;
		try {
	  		int i = currentStats[2] - savedStats[2];
	  		int l = currentStats[0] - savedStats[0];
	  		int i1 = currentStats[1] - savedStats[1];
	  		if(i >= 0)
	    		as[2] = (new StringBuffer()).append("+").append(i).toString();
	  		else
	    		as[2] = (new StringBuffer()).append("").append(i).toString();
	  		if(l >= 0)
	    		as[0] = (new StringBuffer()).append("+").append(l).toString();
	  		else
	    		as[0] = (new StringBuffer()).append("").append(l).toString();
	  		if(i1 >= 0)
	    		as[1] = (new StringBuffer()).append("+").append(i1).toString();
	  		else
	    		as[1] = (new StringBuffer()).append("").append(i1).toString();
	  	s2 = formatMessage(getString(97), as);
	 	s = getString(38);
	  	s1 = getString(39);
		} catch(Exception exception) {
	   		return;
		}
		try {
	  		Object aobj[][] = {
	    		{
	      			getString(37), s2
	    		}
	  		};
	  		int ai[][] = {
	    		{
	      			17, 17
	    		}
	  		};
	  		int ai1[][] = {
	    		{
	      			15658734, 15658734
	    		}
	 		};
	 		menu.setPages(aobj, ai, ai1, 26, s, s1, getString(36));
		} catch(Exception exception1) { }
 }

 public final void showNameEntry(){
  Object aobj[][] = {
   {
    (new String(playerInitials)), null, getString(35)
   }
  };
  int ai[][] = {
   {
    17, 17, 17
   }
  };
  int ai1[][] = {
   {
    15658734, -1, 15658734
   }
  };
  try {
   menu.setPages(aobj, ai, ai1, 15, getString(69), null, getString(34));
  } catch(Exception exception) { }
 }

 public final void showIntro(){
  Object aobj[][] = {
   {
    getString(66)
   }
  };
  int ai[][] = {
   {
    17
   }
  };
  int ai1[][] = {
   {
    15658734
   }
  };
  try {
   menu.setPages(aobj, ai, ai1, 27, getString(69), null, getString(65));
  } catch(Exception exception) { }
 }

 public final String[] loadStrings(){
  BlockReader reader;
  reader = null;
  String s;
  if((s = System.getProperty("microedition.locale")) == null || s.length() < 2)
   s = getAppProperty("Locale");
  switch(locale)
  {
  default:
   s = "en";
   break;

  case 0: // '\0'
   s = "sp";
   break;

  case 4: // '\004'
   s = "fr";
   break;

  case 1: // '\001'
   s = "gr";
   break;

  case 2: // '\002'
   s = "en";
   break;

  case 3: // '\003'
   s = "it";
   break;
  }
   
   if ((reader = new BlockReader((new StringBuffer()).append("/res/").append(s).append(".loc").toString())).getBlockCount() == 0) {
     reader.close();
     String prefix = s.substring(0, 2);
  	 if ((reader = new BlockReader((new StringBuffer()).append("/res/").append(prefix).append(".loc").toString())).getBlockCount() == 0) {
    	reader.close();
    	s = getAppProperty("Locale");
    	reader = new BlockReader((new StringBuffer()).append("/res/").append(s).append(".loc").toString());
    }   
  }

  String texts[] = null;
	try {
  byte data[] = reader.readBytes();
   ByteArrayInputStream bytes = new ByteArrayInputStream(data);
   DataInputStream in = new DataInputStream(bytes);
   short count;
   texts = new String[count = in.readShort()];
   for(int i = 0; i < count; i++)
    texts[i] = in.readUTF();
  
   in.close();
   bytes.close();
  } catch(IOException ioexception) { }
  finally {
   reader.close();
  }
  return texts;
 }

 public static final String getString(int i)
 {
  if (strings == null)
   return "";
  else
   return strings[i];
 }

 public static final void initLabels(){
  if (frenchRegion && locale == 4) {
   menuLabels = (new String[] {
       FrancisMidlet.getString(2), FrancisMidlet.getString(3), FrancisMidlet.getString(5), FrancisMidlet.getString(4), FrancisMidlet.getString(6), FrancisMidlet.getString(117), "+ de juex"
      });
  } else {
   menuLabels = (new String[] {
       FrancisMidlet.getString(2), FrancisMidlet.getString(3), FrancisMidlet.getString(5), FrancisMidlet.getString(4), FrancisMidlet.getString(6), FrancisMidlet.getString(117)
      });
	}

  trackNames = (new String[] {
    FrancisMidlet.getString(74), FrancisMidlet.getString(75), FrancisMidlet.getString(76), FrancisMidlet.getString(77), FrancisMidlet.getString(78), FrancisMidlet.getString(79), FrancisMidlet.getString(80), FrancisMidlet.getString(81), FrancisMidlet.getString(82), FrancisMidlet.getString(83), 
    FrancisMidlet.getString(84), FrancisMidlet.getString(85), FrancisMidlet.getString(86), FrancisMidlet.getString(87)
  });
  optionLabels = (new String[] {
   FrancisMidlet.getString(50), FrancisMidlet.getString(51), FrancisMidlet.getString(117), FrancisMidlet.getString(52)
  });
  raceLabels = (new String[] {
   FrancisMidlet.getString(55), FrancisMidlet.getString(56), FrancisMidlet.getString(57), FrancisMidlet.getString(118), FrancisMidlet.getString(58), FrancisMidlet.getString(59)
  });
  helpTexts = (new String[] {
   	FrancisMidlet.getString(50), FrancisMidlet.getString(51), FrancisMidlet.getString(117), FrancisMidlet.getString(52)
  });
  levelNames = (new String[] {
   FrancisMidlet.getString(8), FrancisMidlet.getString(9), FrancisMidlet.getString(108), FrancisMidlet.getString(114)
  });
  carNames = (new String[] {
   FrancisMidlet.getString(88), FrancisMidlet.getString(89), FrancisMidlet.getString(90), FrancisMidlet.getString(91)
  });
  String betadesc[] = {
   FrancisMidlet.getString(109), FrancisMidlet.getString(110), FrancisMidlet.getString(111), FrancisMidlet.getString(112)
  };
  RaceCanvas.countdownTexts = (new String[] {
   FrancisMidlet.getString(73), "1", "2", "3"
  });
  MenuScreen.selectLabel = FrancisMidlet.getString(67);
  MenuScreen.backLabel = FrancisMidlet.getString(68);
 }

 public static final String formatTime(int i){
  char ac[] = {
   ' ', ' ', '\'', ' ', ' ', '\'', ' ', ' ', ' '
  };
  if(i >= 5999999)
   i = 5999999;
  int j = i / 60000;
  int k = i % 60000 / 1000;
  int l = i % 1000;
  ac[0] = (char)(48 + j / 10);
  ac[1] = (char)(48 + j % 10);
  ac[3] = (char)(48 + k / 10);
  ac[4] = (char)(48 + k % 10);
  ac[6] = (char)(48 + l / 100);
  ac[7] = (char)(48 + l % 100 / 10);
  ac[8] = (char)(48 + l % 10);
  return new String(ac);
 }

 public static final String formatMessage(String s, String as[])
 {
  StringBuffer stringbuffer = new StringBuffer(s);
  for(int i = 0; i < as.length; i++)
  {
   String s1 = (new StringBuffer(3)).append("{").append(i).append("}").toString();
   for(int j = stringbuffer.toString().indexOf(s1); j >= 0; j = stringbuffer.toString().indexOf(s1))
   {
    stringbuffer.delete(j, j + s1.length());
    stringbuffer.insert(j, as[i]);
   }

  }

  return stringbuffer.toString();
 }

 public static final synchronized void paintBackground(Graphics g)
 {
  g.setColor(0x314341);
  g.fillRect(0, 0, 176, 220);
  g.setColor(0xf30502);
  g.drawImage(backdrop, 0, 0, 20);
  int i = 0;
  for(int j = 0; j < 15; j++)
  {
   if(roadTile != null)
    g.drawImage(roadTile, i, 38, 20);
   if(roadTop != null)
    g.drawImage(roadTop, i, 180, 20);
   if(roadBottom != null)
    g.drawImage(roadBottom, i, 200, 20);
   i += 12;
  }

  for(int k = 38; k < 200; k += 4)
  {
   int l;
   for(l = k + 1; l >= 200; l--);
   g.drawLine(16, k, 16, l);
  }

  if(logo != null)
   g.drawImage(logo, 88, 220, 33);
  if(locale == 0)
   g.drawImage(background, 0, 0, 0);
 }
 
 public final void recordTime(int t)
 {
 	try{
	 int[] topt = new int[5];
	 String[] topn = new String[5];	
	 for(int i = 4;i >= 0;i--)
	   {		 
		 if(t < topTimes[i])
		 {	 	
		  topt[i] = topTimes[i];
	      topn[i] = topNames[i];		 
		 }
		 else
		 { 
		  topt[i] = t;
		  topn[i] = new String(playerInitials);
	      for(int x = i - 1;x > -1;x--){
		  topt[x] = topTimes[x + 1];
		  topn[x] = topNames[x + 1];
		  }
          break;
		 }
		}
      for(int y = 0; y < 5;y++){
		topTimes[y] = topt[y];
	    System.out.println(topt[y]);
	    topNames[y] = topn[y];
	}
  } catch(Exception exception) { }
 }

public final void showTopTimes() {
 try {
  System.gc();
  String time = (new StringBuffer()).append(Integer.toString(topTimes[4])).toString();
  String row1 = (new StringBuffer()).append(topNames).append("   ").append(time).toString();
  
  time = (new StringBuffer()).append(Integer.toString(topTimes[3])).toString();
  String row2 = (new StringBuffer()).append(topNames).append("   ").append(time).toString();

  time = (new StringBuffer()).append(Integer.toString(topTimes[2])).toString();
  String row3 = (new StringBuffer()).append(topNames).append("   ").append(time).toString();

  time = (new StringBuffer()).append(Integer.toString(topTimes[1])).toString();
	String row4 = (new StringBuffer()).append(topNames).append("   ").append(time).toString();

  time = (new StringBuffer()).append(Integer.toString(topTimes[0])).toString();
	String row5 = (new StringBuffer()).append(topNames).append("   ").append(time).toString();

  String columns[][] = new String[5][];
  columns[0][0] = row1;
  columns[0][1] = row2;
  columns[0][2] = row3;
  columns[0][3] = row4;
  columns[0][4] = row5;
  boolean enabled[] = {
    false, false, false, false
    };
  menu.setTable(columns, 4, "PowerSlide", getString(68), getString(5), enabled);
 } catch(Exception exception) { }
}

private void showLeaderboard()
{
  try {
   String as[] = new String[5];
   String as2[] = new String[5];
   String as3[] = new String[5];
   for(int i = 0; i < as.length; i++){
    as[i] = (new StringBuffer()).append(i + 1).append(" ").append(topNames[4 - i]).append(" ").toString();
  	as2[i] = "   ";
    as3[i] = (new StringBuffer()).append("   ").append(Integer.toString(topTimes[4 - i])).toString();
   }

   String as4[][] = {
	  	as, as3, as2
   };
     
  boolean aflag[] = new boolean[5];
  for(int x = 0; x < 5; x++){
	aflag[x] = true;
    }

    menu.setTable(as4, 4, null, getString(68), menuMode == 0 ? getString(5) : getString(108), aflag);
  } catch(Exception exception) { }
}

public final void loadUserTrack(){
 try {
  trackBuilder = new TrackBuilder();
  trackBuilder.start(game, this, this);
  while (trackBuilder.isBusy()) {
   try {
    Thread.sleep(10L);
   } catch(Exception exception) {
   }
  }
  if (trackBuilder.succeeded())
   userTrackAvailable = true;
  System.gc();
 } catch(Exception exception) { }
}

}
