/*
 * Drives the app's screen flow. startApp builds the game canvas, starts a background
 * ResourceLoader and shows the main menu, and commandAction then routes Back, Exit and OK commands
 * by the current screenId to the next screen. screenId is the shared state: each show method sets
 * it before making its screen current, and commandAction reads it to decide where a command leads.
 * Commands that need loaded resources go through waitForLoader, which parks them on a wait screen
 * and replays them from run once the loader is ready. Settings and high scores live in one
 * RecordStore record, read by loadSettings at start and written by saveSettings on exit.
 */
package com.bradetro.j2me.roger;

import com.bradetro.j2me.menu.MenuCanvas;
import com.nokia.mid.sound.Sound;
import com.nokia.mid.ui.DeviceControl;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreFullException;

public class RogerMidlet extends MIDlet
		implements CommandListener, Runnable {

	private Display display;
	private RogerMenu menu;
	/**
	 * Identifies the screen now shown, and commandAction switches on it. 0 is the main menu, 1
	 * help, 2 options, 3 records, 18 the wait screen, 21 and 22 the game-over screens, and 10 and
	 * 23 to 31 the help pages.
	 */
	private int screenId;
	/**
	 * Set by waitForLoader so that run can restore the screen id and replay the command that was
	 * held up.
	 */
	private int waitingScreenId;
	private Command waitingCommand;
	/**
	 * Sound and shake settings as they were when Options opened. Back on Options restores them,
	 * and while they still match the current ones the back command reads Back, otherwise Cancel.
	 */
	private boolean savedSoundsOn,savedShakesOn;
	public static Sound startSound,backSound,selectSound;
	public RogerCanvas gameView;
	public Table gameTable; //GAME
	public ResourceLoader loader; //LOADING thread

	//MENUSCREEN item labels
	public static final String[] mainMenuItems = { "Continue", "New Game", "Options", "Records", "Help", "Exit" };
	public static final String[] helpItems = { "Game Help", "Controls" };
	
	public void startApp() {
		// On a resume the existing screens and loader are kept as they are.
		if (loader != null) return;
		gameView = new RogerCanvas(this);
		loader = new ResourceLoader(this);
		// The loader runs at lowest priority so it does not starve the menu; waitForLoader waits
		// for its ready flag.
		loader.setPriority(Thread.MIN_PRIORITY);
		loader.start();
		display = Display.getDisplay(this);
		loadSettings();
		// All three sounds come from the one "sounds" resource, which is read once.
		byte[] soundData = ResourceLoader.readResource("sounds",true);
		startSound = ResourceLoader.loadSound(soundData,229);
		backSound  = ResourceLoader.loadSound(soundData,0);
		selectSound = ResourceLoader.loadSound(soundData,84);
		restoreMenu(true);
		playSound(startSound);
	}

	public void restoreMenu(boolean repaintImages){
		showMainMenu(repaintImages);
		// Sets light 0 to level 100, the top of the Nokia 0 to 100 range.
		DeviceControl.setLights(0,100);
		System.gc();
	}

	public void pauseApp() {
	}

	public void destroyApp(boolean unconditional) {
		saveSettings();	
		display.setCurrent(null);
		menu = null;
		System.gc();
		notifyDestroyed();
	}

	public void commandAction(Command command, Displayable d) {

		// Only BACK, EXIT and OK command types are handled; any other type does nothing.
		switch(command.getCommandType()){

			case Command.BACK:
			case Command.EXIT:
				playSound(backSound);
				// Back goes up one level. The main menu exits, help, records, the wait screen and
				// 99 return to the main menu, and the help pages return to the help menu.
				switch(screenId){
					case 0: //main menu
						destroyApp(true);
						break;
					case 1:
					case 3:
					case 18:
					case 99:
						showMainMenu(false);
						break;
					case 2: //options
						// Backing out of Options undoes the toggles made since it opened.
						GameSettings.soundOn = savedSoundsOn;
						GameSettings.shakesOn = savedShakesOn;
						showMainMenu(false);
						break;
					case 10:
					case 12:
					case 13:
					case 14:
					case 15:
					case 16:
					case 17:
					case 19:
					case 20:
					case 23:
					case 24:
					case 25:
					case 26:
					case 27:
					case 28:
					case 29:
					case 30:
					case 31:
						showHelp();
						break;
				}
				break;

			case Command.OK:

				// Every OK releases the menu's images first, on whichever screen is current.
				menu.releaseImages();

				switch(screenId){

					case 0: //main menu

							// The index follows the order of mainMenuItems.
							switch(((MenuCanvas)menu).selectedIndex){
								case 0:	//continue
									playSound(selectSound);
									// When the loader is not ready, waitForLoader shows the wait
									// screen and later replays this same command, so this pass
									// stops here.
									if(!waitForLoader(command)) break;
									menu.releaseImagesOnHide();
									gameView.resume();
									display.setCurrent(gameView);
									break;
								case 1:	//new game
									playSound(selectSound);
									if(!waitForLoader(command)) break;
									menu.releaseImagesOnHide();
									// New Game differs from Continue only by clearing
									// RogerCanvas.paused before resuming.
									RogerCanvas.paused = false;
									gameView.resume();
									display.setCurrent(gameView);
									break;
								case 2: //options
									playSound(selectSound);
									savedSoundsOn = GameSettings.soundOn;
									savedShakesOn = GameSettings.shakesOn;
									showOptions();
									break;
								case 3: //records
									playSound(selectSound);
									showRecords();
									break;
								case 4: //help
									playSound(selectSound);
									showHelp();
									break;
								case 5: //exit
									destroyApp(true);
									break;
							}
							break;
						case 1: //help menu
							switch(((MenuCanvas)menu).selectedIndex){
								case 0: //game help
									if(!waitForLoader(command)) break;
									// The game help runs as a chain of pages starting at 23, and
									// each OK on a page opens the next.
									showInfoScreenWithCommands(23,GameScreen.maskTutorialBalls,"Help",0);
									break;
								case 1: //controls
									showInfoScreenWithCommands(10,GameScreen.maskFlipperKeys,"Controls",0);
									break;
							}
							break;
						case 2: //options
								switch(((MenuCanvas)menu).selectedIndex){
									case 0:	//sounds
										// The toggle happens before playSound, so the click is
										// heard only when sound has just been switched on, not
										// when it is switched off.
										GameSettings.soundOn = !GameSettings.soundOn;
										playSound(selectSound);

                                //REFRESH LABELS AND REPLACE COMMANDS
                                ((MenuCanvas)menu).addCommand(new Command(((savedSoundsOn==GameSettings.soundOn && savedShakesOn==GameSettings.shakesOn)?"Back":"Cancel"),Command.BACK,1));
                                ((RogerMenu)display.getCurrent()).refreshItems(optionLabels());
                                ((MenuCanvas)menu).addCommand(new Command(((savedSoundsOn==GameSettings.soundOn&& savedShakesOn==GameSettings.shakesOn)?"Back":"Cancel"),Command.BACK,1));
                                break;
                            case 1: //vibro
                                // Turning shakes on gives a 50 ms buzz at level 50 as feedback.
                                // Exceptions are ignored so that devices without a vibrator carry
                                // on.
                                GameSettings.shakesOn = !GameSettings.shakesOn;
                                if(GameSettings.shakesOn){
                                    try{
                                        DeviceControl.startVibra(50,50L);
                                    }catch(Exception nv){
                                    }
                                }

                                ((MenuCanvas)menu).addCommand(new Command(((savedSoundsOn==GameSettings.soundOn && savedShakesOn==GameSettings.shakesOn)?"Back":"Cancel"),Command.BACK,1));
                                ((RogerMenu)display.getCurrent()).refreshItems(optionLabels());
                                ((MenuCanvas)menu).addCommand(new Command(((savedSoundsOn==GameSettings.soundOn && savedShakesOn==GameSettings.shakesOn)?"Back":"Cancel"),Command.BACK,1));
                               	break;
                            case 2: //done
                                playSound(selectSound);
                                showMainMenu(false);
                                break;
                        }
                        break;
					// The Controls page leads to page 31, which has Back only (secondCode -1).
					case 10: //controls
						// Each OK advances one help page. Nothing happens while GameScreen.running
						// is set.
						if(!GameScreen.running)
							showInfoScreenWithCommands(31,GameScreen.maskNudgeKeys,"Controls",-1);
						break;
					// Both game-over screens return to the main menu on OK.
					case 21: //game over
					case 22: //game over with new record
						playSound(selectSound);
                    	showMainMenu(false);
                    	break;
                    // Tutorial chain: 23 leads to 24, and so on up to 29, which leads to 30. Page
                    // 30 has Back only.
                    case 23:
						if(!GameScreen.running)
							showInfoScreenWithCommands(24,
						                           	GameScreen.maskTutorialPlunger,"LAUNCHING",0);
                    	break;
                    case 24:
						if(!GameScreen.running)
							showInfoScreenWithCommands(25,
						                           	GameScreen.maskTutorialPlungerDemo,"BALL CONTROL",0);
						break;
					case 25:
						if(!GameScreen.running)
							showInfoScreenWithCommands(26,
						                           	GameScreen.maskTutorialFlippers,"BALL CONTROL",0);
						break;
					case 26:
						if(!GameScreen.running)
							showInfoScreenWithCommands(27,
						                           	GameScreen.maskTutorialFlipperDemo,"NUDGING",0);
						break;
					case 27:
						if(!GameScreen.running)
							showInfoScreenWithCommands(28,
						                           	GameScreen.maskTutorialNudge,"NUDGING",0);
						break;
					case 28:
						if(!GameScreen.running)
							showInfoScreenWithCommands(29,
						                           	GameScreen.maskTutorialNudgeDemo,"DRAINING",0);
						break;
					case 29:
						if(!GameScreen.running)
							showInfoScreenWithCommands(30,
						                           	GameScreen.maskTutorialTiltDemo,"BACKBOX",-1);
						break;
				}
				break;
			}
		}

	public void loadSettings(){
		RecordStore rs = null;
		try{
			rs = RecordStore.openRecordStore("roger",false);
			// A missing store makes openRecordStore throw, which the catch swallows, and an empty
			// store returns here. Either way GameSettings keeps its current values.
			if(rs==null||rs.getNumRecords()<=0) return;
			// Only the first record is read. Its layout is a sound byte, a shake byte, then one
			// int per high-score slot. A short record throws partway through, so the fields read
			// before that point still apply.
			RecordEnumeration re = rs.enumerateRecords(null,null,false);
			ByteArrayInputStream bais = new ByteArrayInputStream(re.nextRecord());
			DataInputStream dis = new DataInputStream(bais);
			GameSettings.soundOn = dis.readByte()==1;
			GameSettings.shakesOn = dis.readByte()==1;
            for(int i=0;i<GameSettings.highScores.length;i++){
                GameSettings.highScores[i] = dis.readInt();
            }
		}catch(Exception e){
		}finally{
			try{
				if(rs!=null)
					rs.closeRecordStore();
			}catch(Exception ex){
			}
		}
	}

	/**
	 * Writes the same layout that loadSettings reads.
	 */
	public void saveSettings(){
		RecordStore rs = null;
		try{
		    ByteArrayOutputStream baos = new ByteArrayOutputStream();
			DataOutputStream dos = new DataOutputStream(baos);
			dos.writeByte((byte)(GameSettings.soundOn?1:0));
			dos.writeByte((byte)(GameSettings.shakesOn?1:0));
			for(int i=0;i<GameSettings.highScores.length;i++){
			    dos.writeInt(GameSettings.highScores[i]);
			}
			dos.flush();
			byte[] data = baos.toByteArray();
			rs = RecordStore.openRecordStore("roger",true);
			RecordEnumeration re = rs.enumerateRecords(null,null,false);
			// The existing first record is overwritten so that the store keeps a single record.
			if(rs.getNumRecords()>0){
				rs.setRecord(re.nextRecordId(),data,0,data.length);
			}else{
				rs.addRecord(data, 0, data.length);
			}
		}catch(RecordStoreFullException ex){
			// A full store warns for 5 seconds, and the settings are not saved.
			Alert showAlert = new Alert("Warning","Memory shortage: High scores will not be saved.",null,AlertType.WARNING);
			showAlert.setTimeout(5000);
			display.setCurrent(showAlert);
		}catch(Exception e){
		}finally{
			try{
				if(rs!=null)
					rs.closeRecordStore();
			}catch(Exception ex){
			}
		}
	}

	/**
	 * Plays a sound once, and only while sound is on. A null sound or a playback error is ignored.
	 */
	public static void playSound(Sound s){
		if(!GameSettings.soundOn) return;
		try{
			if(s!=null) s.play(1);
		}catch(Exception e){
		}
	}

	/**
	 * One menu canvas is reused for the main menu, help, options and records. It is created only
	 * on first use and reset afterwards.
	 */
	public final void showMainMenu(boolean animate){
		screenId = 0;
		if(menu==null)
			menu = new RogerMenu(this,0,"Main Menu",mainMenuItems,animate,(RogerCanvas.paused?0:1));
		else
			menu.resetMenuWithMask(0,"Main Menu",mainMenuItems,animate,(RogerCanvas.paused?0:1));
		menu.addCommand(new Command("Select",Command.OK,1));
		menu.addCommand(new Command("Exit",Command.EXIT,1));
		menu.setCommandListener(this);
		display.setCurrent(menu);
	}

	public final void showOptions(){
		screenId = 2;
		// Rebuilds the same menu in place with the current option labels.
		menu.resetMenu(2,"Options",optionLabels(),false);
		menu.setCommandListener(this);
		menu.addCommand(new Command("Select",Command.OK,1));
		menu.addCommand(new Command((savedSoundsOn==GameSettings.soundOn && savedShakesOn==GameSettings.shakesOn)?"Back":"Cancel",Command.BACK,1));
		display.setCurrent(menu);
	}

	private final String[] optionLabels(){
		// The label order matches the option indices handled in commandAction: 0 sounds, 1 shakes,
		// 2 done.
		return new String[]{(GameSettings.soundOn?"Sounds On":"Sounds Off"),(GameSettings.shakesOn?"Shakes On":"Shakes Off"),"Done"};
	}

	public final void showRecords(){
		screenId = 3;
		menu.resetMenuFull(3,
							"Records",scoreStrings(),false,0,true);
		// Records shows one entry per high-score slot, in table order.
		menu.showLabels = true;
		menu.setCommandListener(this);
		menu.addCommand(new Command("Back",Command.BACK,1));
		display.setCurrent(menu);
	}

	public final String[] scoreStrings(){
		String[] labels = new String[GameSettings.highScores.length];
		for(int i=0;i<GameSettings.highScores.length;i++)
			labels[i] = GameSettings.highScores[i]+"";
		return labels;
	}

	public final void showHelp(){
		screenId = 1;
		menu.resetMenu(1,"Help",helpItems,true);
		menu.setCommandListener(this);
		menu.addCommand(new Command("Select",Command.OK,1));
		menu.addCommand(new Command("Back",Command.BACK,1));
		display.setCurrent(menu);
	}

	/**
	 * secondCode 0 adds Next and 1 adds Select, and any other value adds no OK command. Back is
	 * always added.
	 */
	public final void showInfoScreenWithCommands(int stateId,long[] maskFrame,String title, int secondCode){
		screenId = stateId;
		GameScreen infoScreen = new GameScreen(gameTable,stateId,maskFrame,menu);
		infoScreen.title = title;
		infoScreen.setCommandListener(this);
		switch(secondCode){
			case 0://next
				infoScreen.addCommand(new Command("Next",Command.OK,1));
				break;
			case 1://select
				infoScreen.addCommand(new Command("Select",Command.OK,1));
				break;
			default://back only
				break;
		}
		infoScreen.addCommand(new Command("Back",Command.BACK,1));
		display.setCurrent(infoScreen);
	}

	/**
	 * Unlike showInfoScreenWithCommands, this adds no Back command. The screen leaves only through
	 * its OK command, if one was added.
	 */
	public final void showInfoScreen(int stateId,long[] maskFrame, String title, int secondCode){
		screenId = stateId;
		GameScreen infoScreen = new GameScreen(gameTable,stateId,maskFrame,menu);
		infoScreen.title = title;
		switch(secondCode){
		case 0://next
			infoScreen.addCommand(new Command("Next",Command.OK,1));
			break;
		case 1://select
			infoScreen.addCommand(new Command("Select",Command.OK,1));
			break;
		default:
			break;
		}
		infoScreen.setCommandListener(this);
		display.setCurrent(infoScreen);
	}

	/**
	 * Returns true once the loader is ready. Else it shows the wait screen, returns false and
	 * waits on a thread of its own, so that a command sent on the event thread does not stop the
	 * wait screen from painting or its Back from working.
	 */
	public final boolean waitForLoader(Command command){
		// The check reads the loader's ready flag directly, so once loading is done commands run
		// at once.
		if(!loader.ready){
			waitingScreenId = screenId;
			waitingCommand = command;
			showInfoScreenWithCommands(18,
									GameScreen.maskPleaseWait,"Loading\u2026",-1);
			// Each wait starts a new thread running this object's run method.
			new Thread(this).start();
			return false;
		}
		return true;
	}

	/**
	 * Polls every 250 ms until the loader is ready, then runs the waiting command again, unless
	 * Back has left the wait screen. An interrupt ends the wait even if loading is unfinished.
	 */
	public void run(){
		while(!loader.ready){
			try{
				Thread.sleep(250);
			}catch(InterruptedException e){
				break;
			}
		}
		// The command is replayed only if the wait screen is still shown. Back from screen 18 goes
		// to the main menu and sets screenId to 0, so the held command is dropped.
		if(screenId == 18){
			screenId = waitingScreenId;
			// The saved screen id is put back first, so commandAction routes the command as it
			// would have originally.
			commandAction(waitingCommand, menu);
		}
	}

	public final void checkHighScore(){
	    // The score is scaled by ten before it is compared or stored.
	    gameTable.score*=10;
	    // The table is kept in descending order, so beating the last entry is enough to earn a
	    // place.
	    if(gameTable.score>GameSettings.highScores[GameSettings.highScores.length-1]){
		showInfoScreen(22,GameScreen.maskNewRecord,"Game Over",0);
	    //insert the new score and shift the lower ones down
	    boolean injected = false;
	    int value = 0;
	    int nextValue;
	    // Example: table {500,300,100} and score 400. At j=0, 400 is not above 500. At j=1 it
	    // beats 300, so 300 is held in value and slot 1 becomes 400. At j=2, 300 shifts down and
	    // 100 falls off, giving {500,400,300}.
	    for(int j=0;j<GameSettings.highScores.length;j++){
	        if(injected){
	            nextValue = GameSettings.highScores[j];
	            GameSettings.highScores[j] = value;
	            value = nextValue;
	        }
	        else{
		         if(gameTable.score>GameSettings.highScores[j]){
			          value = GameSettings.highScores[j];
			          GameSettings.highScores[j] = gameTable.score;
			          injected = true;
		         }
	        }
		}
	}else
	showInfoScreen(21,GameScreen.maskGameOver,"Game Over",0);
	}
}
