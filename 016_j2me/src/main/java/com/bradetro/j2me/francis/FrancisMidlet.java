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
  RecordStore recordstore;
  recordstore = null;
  boolean flag = true;
  try{
    ByteArrayOutputStream bytearrayoutputstream = new ByteArrayOutputStream();  	
    DataOutputStream dataoutputstream = new DataOutputStream(bytearrayoutputstream); 
  
  	  dataoutputstream.writeBoolean(sound);
      dataoutputstream.writeBoolean(music);
      dataoutputstream.writeBoolean(ghostEnabled);
      dataoutputstream.writeByte(trackCount);
      dataoutputstream.writeBoolean(hasSavedGame);
      for(int i = 0; i < playerInitials.length; i++)
        dataoutputstream.writeChar(playerInitials[i]);
  
      for(int j = 0; j < savedStats.length; j++)
        dataoutputstream.writeByte(savedStats[j]);
  
   	System.out.println("writing RMS");
   
    for (int i = 0; i < topTimes.length; i++)
		{
    		dataoutputstream.writeInt(topTimes[i]);	 
    		dataoutputstream.writeUTF(topNames[i]);
		}
  
    for(int k = 0; k < trackCount; k++)
    {
      dataoutputstream.writeInt(bestTimes[k]);
      for(int l = 0; l < driverCodes[k].length; l++)
        dataoutputstream.writeChar(driverCodes[k][l]);  
      dataoutputstream.writeInt(shadowRecordIds[k]);
    }
  
    boolean flag1 = raceActive && mode == 1 || resumeAvailable;
    dataoutputstream.writeBoolean(flag1);
    if(flag1)
    {
      dataoutputstream.writeByte(trackIndex);
      dataoutputstream.writeByte(lapsLeft);
      for(int i1 = 0; i1 < currentStats.length; i1++)
        dataoutputstream.writeByte(currentStats[i1]);
  
    }
    dataoutputstream.writeInt(RaceCanvas.tireFrameIndex);
	dataoutputstream.flush();
    byte abyte0[] = bytearrayoutputstream.toByteArray();	
    recordstore = RecordStore.openRecordStore("FR_RMS_MAIN", true);
    RecordEnumeration recordenumeration = recordstore.enumerateRecords(null, null, false);
    if(recordstore.getNumRecords() > 0)
      recordstore.setRecord(recordenumeration.nextRecordId(), abyte0, 0, abyte0.length);
    else
      recordstore.addRecord(abyte0, 0, abyte0.length);
  } catch(RecordStoreException ex) {
      flag = false;
    } catch(Exception e) { 
      e.printStackTrace();
  } finally {
	if(recordstore != null)
    try {
	recordstore.closeRecordStore();
    } catch(RecordStoreException e) { } 
  }
  return flag;
 }

 public final boolean loadSettings(){
   boolean flag = true;
   RecordStore recordstore;
   recordstore = null;
   try{
   RecordEnumeration recordenumeration;
   recordstore = RecordStore.openRecordStore("FR_RMS_MAIN", true);
   recordenumeration = recordstore.enumerateRecords(null, null, false);
   if(recordenumeration.numRecords() == 0) {
     flag = saveSettings();
   } else {
	   byte abyte0[] = recordenumeration.nextRecord();   
	   ByteArrayInputStream bytearrayinputstream = new ByteArrayInputStream(abyte0);   
	   DataInputStream datainputstream = new DataInputStream(bytearrayinputstream); 
	   sound = datainputstream.readBoolean();
	   music = datainputstream.readBoolean();
	   ghostEnabled = datainputstream.readBoolean();
	   trackCount = datainputstream.readByte();
	   hasSavedGame = datainputstream.readBoolean();
	   for(int i = 0; i < playerInitials.length; i++)
	     playerInitials[i] = datainputstream.readChar();
	   for(int j = 0; j < savedStats.length; j++)
	     savedStats[j] = datainputstream.readByte();

	   for(int l = 0; l < topTimes.length; l++){
	      topTimes[l] = datainputstream.readInt();
	      topNames[l] = datainputstream.readUTF();
	      }	 
	   bestTimes = new int[8];

	   try {
	    bestTimes[trackCount + 1] = 300000;
	   } catch(Exception exception) { } 

	   	shadowRecordIds = new int[8];
			for(int i1 = 0; i1 < trackCount; i1++){
			  bestTimes[i1] = datainputstream.readInt();
			  if(bestTimes[i1] == 0)
			    bestTimes[i1] = 300000;
	
			  driverCodes[i1] = new char[3];
			  for(int j1 = 0; j1 < driverCodes[i1].length; j1++)
			    driverCodes[i1][j1] = datainputstream.readChar();
			  shadowRecordIds[i1] = datainputstream.readInt();
			  if(bestTimes[i1] == 300000)
			    shadowRecordIds[i1] = -1;
		  }
	resumeAvailable = datainputstream.readBoolean();
	if(resumeAvailable)
	{
		trackIndex = datainputstream.readByte();
		lapsLeft = datainputstream.readByte();
		for(int k1 = 0; k1 < currentStats.length; k1++)
	
		currentStats[k1] = datainputstream.readByte();
		}
		RaceCanvas.tireFrameIndex = datainputstream.readInt();
  }
   } catch(RecordStoreException ex) {
     flag = false;
   } catch(Exception e) {
     flag = false;
     e.printStackTrace();
   } finally {
		if(recordstore != null)
	     try {
	       recordstore.closeRecordStore();
	     } catch(RecordStoreException e) { 
	}   
   }
   return flag;
 }

 public final void clearRecords(){
   Object obj = null;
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

 public final byte[] loadShadow(int i)
 {
  RecordStore recordstore;
  recordstore = null;
  byte abyte0[];
  abyte0 = null;
  try {
   recordstore = RecordStore.openRecordStore("FR_RMS_SHADOWS", false);
	   abyte0 = recordstore.getRecord(shadowRecordIds[i]);
  } catch(Exception exception) {
   exception.printStackTrace();
  } finally {
     if(recordstore != null)
      try {
       recordstore.closeRecordStore();
      } catch(RecordStoreException recordstoreexception) { }
  }
  return abyte0;
 }

 public final boolean saveShadow(int i, byte abyte0[]){
   RecordStore recordstore;
   recordstore = null;
  try{
    recordstore = RecordStore.openRecordStore("FR_RMS_SHADOWS", true);
    int j;
    if((j = shadowRecordIds[i]) != -1)
      recordstore.setRecord(j, abyte0, 0, abyte0.length);
    else
      j = recordstore.addRecord(abyte0, 0, abyte0.length);
    shadowRecordIds[i] = j;
    return saveSettings();
  } catch(Exception exception) {
    exception.printStackTrace();
    return false;
  } finally {
		if(recordstore != null)
	     try {
	       recordstore.closeRecordStore();
	     } catch(RecordStoreException recordstoreexception) { }
	     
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
	          int i = game.gameState;
	          game.showOn(display, this);
	          game.isPaused = true;
	          game.gameState = i;
	          game.startTimer();
	        } else
				startRace(trackIndex, 1, false);
  		} catch(Exception e) {} 
 }

 public final void startRace(int i, int i1, boolean flag)
 {
	try {
	    if(i1 == 5 || i1 == 2) 	; // modes 5 and 2 (ghost race) keep the menu resources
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

	    mode = (byte)i1;
	    trackIndex = (byte)i;
	    extraTrack = flag;
	    game.loadProgress = 0;
	    game.computeLoadTotal(i, i1);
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
  
   boolean flag = false;
   int k = 0;
   int l = -1;
   byte abyte0[];
   if(curMode == 1)
   {
    flag = true;
		    k = curTrackIndex + 1;
		    l = k % 5;
		    abyte0 = currentStats;
   } else
		  if(curMode == 2)
		  {
		    flag = true;
		    l = 5;
		    abyte0 = savedStats;
		  } else
		    abyte0 = savedStats;
		  if(game.loadAssets(flag, 0, l))
		  {
		    showMainMenu();
		    return;
		  }
  		  game.setupRace(curMode, curTrackIndex, abyte0);
		  resumeAvailable = false;
		  raceActive = true;
		  game.gameState = 1;
		  game.stateTimer = 1000;
   if(curMode == 2){
     System.out.println("LOADING SHADOW DATA");
     byte abyte1[] = loadShadow(curTrackIndex);
     game.loadSecondCarData(abyte1);
   }
   game.startTimer();
   RaceCanvas.powerslideTotal = 0;
   System.out.println("STARTING GAME...");
	  } catch(Throwable throwable) {
	   showMainMenu();
	  }
 }

 public final void startGhostRace(int i)
 {
  RecordStore recordstore = null;
  byte abyte0[] = null;
  System.out.println("GHOST RACE");
  extraTrack = i >= 6;
  try {
   recordstore = RecordStore.openRecordStore("FR_RMS_SHADOWS", false);
   abyte0 = recordstore.getRecord(shadowRecordIds[i]);
   recordstore.closeRecordStore();
   startRace(i, 2, extraTrack);
	  } catch(Exception exception) {
   	if(recordstore != null)
   	 try {
   	  recordstore.closeRecordStore();
   	 } catch(RecordStoreException e) { }
   	startRace(i, 0, extraTrack);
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
   boolean flag = false;
   for(int i = 0; i < 4; i++)
    if(shadowRecordIds[i] != -1)
    {
     flag = true;
     break;
    }

   menu.setEnabled(new boolean[] {
    				true, 
    				true, 
    				flag, 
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
   String as[] = new String[4];
   String as1[] = new String[4];
   String as2[] = new String[4];
   for(int i = 0; i < as.length; i++){
    as[i] = (new StringBuffer()).append(i + 1).append(".").toString();
  	as1[i] = formatTime(bestTimes[i]);
    as2[i] = new String(driverCodes[i]);
    
    if(bestTimes[i] == 300000)
      shadowRecordIds[i] = -1;
   }

   String as3[][] = {
	  	as, as2, as1
   };
    
    
  int k = 0;
  boolean aflag[] = new boolean[shadowRecordIds.length];
  for(int x = 0; x < 4; x++){
   if(shadowRecordIds[x] != -1)
   {
	aflag[x] = true;
	k++;
    }
   }

   if(k > 0)
    menu.setTable(as3, 4, k <= 0 ? null : getString(107), getString(68), menuMode == 0 ? getString(5) : getString(108), aflag);
  } catch(Exception exception) { }
 }

 public final void showRaceOutcome(int i, int j, boolean flag){
  String s = flag ? getString(24) : getString(25);
  try {
   Object obj[][];
   int ai[][];
   int ai1[][];
   if(flag)
   {
	String s1 = formatTime(i);
    String s2 = formatTime(j);
    obj = (new Object[][] {
     {
      											s, "", getString(15), s1, getString(16), s2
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
      											s, "", lapsLeft == 2 ? getString(27) : formatMessage(getString(26), new String[] {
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

public final void showTimeResult(int i, int j, int k){
 String s = formatTime(i);
 timeText = formatTime(j);
 String s1 = "";
 int timeDiff = 0;
 try {
  if(bestTimes[k] == 0)
    bestTimes[k] = 300000;
  if(k == 4)
    bestTimes[k] = 0x493e0;

  if(k < bestTimes.length){
    timeDiff = bestTimes[k] - j;
    s1 = formatTime(bestTimes[k]);
  }
  
  if (k == userTrackSlot && userTrackAvailable)
   timeDiff = 0;
  
  newRecord = false;
  if(timeDiff > 0){
	  newRecord = true;

      if (game.gameMode != 1) {
       byte abyte0[];
       if((abyte0 = game.playerKarts[game.currentPlayer].getRecording()) == null){
         newRecord = false;
       } else {
	       bestTimes[k] = j;
           driverCodes[k][0] = playerInitials[0];
           driverCodes[k][1] = playerInitials[1];
           driverCodes[k][2] = playerInitials[2];
         if (!(k == userTrackSlot && userTrackAvailable) && k < 4)
          if(!saveShadow(k, abyte0))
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
       getString(15), s, getString(16), timeText, (FrancisMidlet.getString(17)), s1, "PowerSlide:", Integer.toString(RaceCanvas.powerslideTotal)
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
  boolean aflag[] = {
   true, true, true
  };
  int i = 3;
  try {
   if(trackIndex > 4)
    i = 4;
   int k;
		  if((k = currentStats[2] + 1) > i)
		  {
		    k = i;
		    aflag[2] = false;
		  }
		  int l;
		  if((l = currentStats[0] + 1) > i)
		  {
		    l = i;
		    aflag[0] = false;
		  }
		  int i1;
		  if((i1 = currentStats[1] + 1) > i)
		  {
		    i1 = i;
		    aflag[1] = false;
		  }
		  String s = formatMessage(getString(101), new String[] {
		    (new StringBuffer()).append("").append(k).toString()
		  });
		  String s1 = formatMessage(getString(99), new String[] {
		    (new StringBuffer()).append("").append(l).toString()
		  });
		  String s2 = formatMessage(getString(100), new String[] {
		    (new StringBuffer()).append("").append(i1).toString()
		  });
		  String as[] = {
		    s1, s2, s
		  };
		  menu.setItems(as, getString(29), null, 14, getString(67), null, getString(28), 0);
		  menu.setEnabled(aflag);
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
  BlockReader largeresourcereader;
  largeresourcereader = null;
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
   
   if ((largeresourcereader = new BlockReader((new StringBuffer()).append("/res/").append(s).append(".loc").toString())).getBlockCount() == 0) {
     largeresourcereader.close();
     String s1 = s.substring(0, 2);
  	 if ((largeresourcereader = new BlockReader((new StringBuffer()).append("/res/").append(s1).append(".loc").toString())).getBlockCount() == 0) {
    	largeresourcereader.close();
    	s = getAppProperty("Locale");
    	largeresourcereader = new BlockReader((new StringBuffer()).append("/res/").append(s).append(".loc").toString());
    }   
  }

  String as[] = null;
	try {
  byte abyte0[] = largeresourcereader.readBytes();
   ByteArrayInputStream bytearrayinputstream = new ByteArrayInputStream(abyte0);
   DataInputStream datainputstream = new DataInputStream(bytearrayinputstream);
   short word0;
   as = new String[word0 = datainputstream.readShort()];
   for(int i = 0; i < word0; i++)
    as[i] = datainputstream.readUTF();
  
   datainputstream.close();
   bytearrayinputstream.close();
  } catch(IOException ioexception) { }
  finally {
   largeresourcereader.close();
  }
  return as;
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
  String s1 = (new StringBuffer()).append(Integer.toString(topTimes[4])).toString();
  String s2 = (new StringBuffer()).append(topNames).append("   ").append(s1).toString();
  
  s1 = (new StringBuffer()).append(Integer.toString(topTimes[3])).toString();
  String s3 = (new StringBuffer()).append(topNames).append("   ").append(s1).toString();

  s1 = (new StringBuffer()).append(Integer.toString(topTimes[2])).toString();
  String s4 = (new StringBuffer()).append(topNames).append("   ").append(s1).toString();

  s1 = (new StringBuffer()).append(Integer.toString(topTimes[1])).toString();
	String s5 = (new StringBuffer()).append(topNames).append("   ").append(s1).toString();

  s1 = (new StringBuffer()).append(Integer.toString(topTimes[0])).toString();
	String s6 = (new StringBuffer()).append(topNames).append("   ").append(s1).toString();

  String as[][] = new String[5][];
  as[0][0] = s2;
  as[0][1] = s3;
  as[0][2] = s4;
  as[0][3] = s5;
  as[0][4] = s6;
  boolean aflag[] = {
    false, false, false, false
    };
  menu.setTable(as, 4, "PowerSlide", getString(68), getString(5), aflag);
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
     
  int k = 0;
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
