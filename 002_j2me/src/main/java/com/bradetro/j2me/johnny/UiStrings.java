/*
 * Holds the game's user-facing text as public static final String constants: command labels, menu
 * titles, format patterns with numbered slots such as {0}, and the help, credits and mission
 * briefing texts. Each one is a compile-time constant, so Java copies its value into every class
 * that reads it, and after editing a string each class that uses it must be recompiled too. Line
 * breaks inside the longer texts are written as \n.
 */
package com.bradetro.j2me.johnny;

/**
 * Has only static constants, so there is nothing to construct.
 */
public class UiStrings {
	public static final String exitLabel = "Exit";
	public static final String playLabel = "Play";
	public static final String okLabel = "OK";
	public static final String backLabel = "Back";
	public static final String retryLabel = "Retry";
	public static final String restartLabel = "Restart";
	/**
	 * {0} is the single value slot, and the % after it is literal text, so the value sits right
	 * before the percent sign.
	 */
	public static final String accuracyFormat = "Accuracy: {0}%";
	public static final String secondsFormat = "Seconds: {0}";
	public static final String scoreFormat = "Score: {0}";
	public static final String targetFormat = "Target: {0}";
	/**
	 * Uses two slots, {0} for the first value and {1} for the second, so the values 3 and 5 give
	 * Hits: 3/5.
	 */
	public static final String hitsFormat = "Hits: {0}/{1}";
	public static final String gameOverText = "GAME OVER";
	public static final String gameCompletedText = "GAME COMPLETED";
	public static final String successText = "SUCCESS";
	/**
	 * The © sign is not ASCII, so the source must be compiled with an encoding that keeps it, or
	 * the text shows a different glyph.
	 */
	public static final String copyrightText = "Copyright © 2003 Sample Studio Co";
	public static final String loadingText = "Loading";
	/**
	 * The leading space, like those in the lock and unlock labels below, is part of the value and
	 * shifts the text right wherever it is drawn.
	 */
	public static final String unlockGameLabel = " Unlock game";
	/**
	 * Each \n starts a new line, so this message spans four lines.
	 */
	public static final String outOfMemoryText = "Not enough memory\nto run game.\nDelete some other\napps and retry.";
	/**
	 * Ends with a newline and a space, so whatever follows it starts on the next line after one
	 * space.
	 */
	public static final String lockCodeLabel = " Lock code:\n ";
	public static final String unlockLabel = " Unlock:";
	public static final String mainMenuLabel = "Main Menu";
	public static final String levelSelectLabel = "Level Select";
	public static final String hiScoresLabel = "Hi Scores";
	/**
	 * Differs from helpLabel only by its trailing space, so the two strings are not equal.
	 */
	public static final String helpLabelSpaced = "Help ";
	public static final String pauseScreenLabel = "Pause Screen";
	public static final String pauseLabel = "Pause";
	public static final String modeSelectLabel = "Mode Select";
	public static final String startLabel = "Start";
	public static final String modesLabel = "Modes";
	public static final String loadLabel = "Load";
	/**
	 * Holds the same text as hiScoresLabel, but it is a separate constant, so changing one leaves
	 * the other as it is.
	 */
	public static final String hiScoresTitle = "Hi Scores";
	public static final String helpLabel = "Help";
	public static final String quitLabel = "Quit";
	public static final String continueLabel = "Continue ";
	public static final String saveLabel = "Save";
	public static final String soundsLabel = "Sounds";
	public static final String shakesLabel = "Shakes";
	public static final String endGameLabel = "End Game";
	public static final String storyLabel = "Story";
	public static final String firingRangeLabel = "Firing Range";
	public static final String marksmanLabel = "Marksman";
	/**
	 * {0} takes the level number, and the trailing newline puts anything joined after it on the
	 * next line; the Range and Marksman patterns below work the same way.
	 */
	public static final String storyLevelFormat = "Story {0}\n";
	public static final String rangeLevelFormat = "Range {0}\n";
	public static final String marksmanLevelFormat = "Marksman {0}\n";
	public static final String creditsLabel = "Credits";
	public static final String controlsLabel = "Controls";
	public static final String gameplayLabel = "Gameplay";
	/**
	 * Joined with + from literals only, so it is still one compile-time constant; each \n puts a
	 * heading and each name on lines of their own.
	 */
	public static final String creditsText = "Copyright © 2003 Sample Studio Co "	+
		"\nGame Design: \nAlex Morgan \nProgramming: " +
		"\nSam Carter \nArtwork: \nJordan Reed \nProject Management: " +
		"\nTaylor Brooks \nQA: \nCasey Lane \nRobin Hale " +
		"\nwww.samplestudio.example";
	public static final String controlsText = "Game Controls "	+
		"\nUse the number keys to shoot specific areas of the screen. " +
		"\nThe screen areas correspond with the key layout on the number pad. " +
		"\nPress and hold # to give yourself some cover and time. ";
	/**
	 * Mode names and their descriptions alternate, each starting on its own line.
	 */
	public static final String modesHelpText = "Story Mode " +
		"\nUse your stun gun to shoot the enemy within the time limit. Avoid shooting at innocents or being shot as these will cause you to lose a life. You're limited to three attempts, so use them wisely. " +
		"\nFiring Range " +
		"\nHone your shooting skills at the firing range. Three different scenarios mean you'll be ready to face anything! " +
		"\nMarksman Mode " +
		"\nShoot down one target to trigger the next. Don't miss any or it's game over! ";
	/**
	 * {0} takes the level number, so 3 gives LEVEL 3.
	 */
	public static final String levelFormat = "LEVEL {0}";
	/**
	 * {0} here and in the laboratory briefing takes a count, so 5 gives at least 5 enemy agents.
	 */
	public static final String storyBriefingText = "Penny Peril - your mission is as follows. Infiltrate the secret offices by way of the car park. You need to stun at least {0} enemy agents to progress.";
	public static final String innocentsWarningText = "Avoid hitting the innocents.";
	public static final String laboratoryBriefingText = "Deep inside the laboratory, you have to neutralise {0} opposition forces to obtain dangerous blueprints.";
	public static final String scientistWarningText = "Some of the scientists are double agents on our side, so be wary of hitting them!";
	/**
	 * Unlike the two briefings before it, this text has no {0} slot.
	 */
	public static final String boardroomBriefingText = "You've been invited to attend a boardroom meeting. It's rumoured there will be an enemy ambush, and as the only armed agent, it's up to you to keep order.";
	public static final String deidreWarningText = "Don't stun Deidre, the tea lady!";
	public static final String cocktailBriefingText = "Location: Cocktail Party. Wear your smartest dress, Penny! British intelligence reveals that enemy agents are planning to take the guests hostage.";
	public static final String hostageWarningText = "Keep a low profile and to avoid an international incident, don't aim at any hostages!";
	public static final String warehouseArrivalText = "You've reached the opposition warehouse. Be ruthless, Penny - the enemy must not be allowed to use the secret technology they stole! ";
	public static final String successHintText = "If you successfully pass this mission, you'll be hailed a British hero!";
	/**
	 * These ten texts for story levels 6 to 10 each hold a single space.
	 */
	public static final String storyLevel6BriefingText = " ";
	public static final String storyLevel6HintText = " ";
	public static final String storyLevel7BriefingText = " ";
	public static final String storyLevel7HintText = " ";
	public static final String storyLevel8BriefingText = " ";
	public static final String storyLevel8HintText = " ";
	public static final String storyLevel9BriefingText = " ";
	public static final String storyLevel9HintText = " ";
	public static final String storyLevel10BriefingText = " ";
	public static final String storyLevel10HintText = " ";
	/**
	 * Has no value slot; the hint after it, like the other hint texts below, is one space.
	 */
	public static final String shootTargetsText = "Shoot as many targets as you can within the time limit.";
	public static final String shootTargetsHintText = " ";
	public static final String carParkBriefingText = "Location: Car Park. Mission: Fire at any hostiles. Avoid hitting the good guys. Your accuracy is being rated!";
	public static final String carParkHintText = " ";
	public static final String warehouseObjectiveText = "Location: Warehouse. Mission: Take out as many enemies as possible within the time limit.";
	public static final String warehouseObjectiveHintText = " ";
	public static final String marksmanBlankText = " ";
	public static final String agentPerilIntroText = "Agent Peril, the following is a test of all your shooting skills and reaction times.";
	public static final String targetInstructionText = "Shoot each target as it appears. Don't miss or let the targets disappear.";
	public static final String targetAppearText = "When you shoot a target, a new one will appear. Good luck, Penny!";
	public static final String demoLabel = "Demo";
	public static final String infoLabel = "Info";
	/**
	 * The demo notes contain no \n, so they carry no line breaks of their own.
	 */
	public static final String demoHighScoresNote = "Please note that High Scores are disabled in this demo version and you will only be able to play the game on two levels in each mode. Get the full version to unlock all levels in all modes and the high scores table!";
	public static final String demoVersionNote = "This is a demo version of Spy Shootout. You will only be able to play the game on two levels in each mode. Get the full version to unlock all levels in all modes and the high scores table!";
	public static final String demoEndText = "You have just played a demo version of Spy Shootout. In the full game you can play all levels in all modes and save your highest scores!";
	
	
}
