/*
 * Holds all user-facing text as public static final String constants: command labels, screen and
 * menu titles, score formats, help and credits bodies, mission briefings and demo notices. Nothing
 * here is computed, and other classes read the fields directly. Because each field is a
 * compile-time constant, Java copies its value into every class that uses it, so a changed string
 * only shows up once those classes are recompiled too.
 */
package com.bradetro.j2me.johnny;

/**
 * There is no instance state; the class only groups its constants under one name.
 */
public class GameText {
    public static final String exitLabel = "Exit";
    public static final String playLabel = "Play";
    public static final String okLabel = "OK";
    public static final String backLabel = "Back";
    public static final String retryLabel = "Retry";
    public static final String restartLabel = "Restart";
    /**
     * The formats from here to the hits text hold numbered placeholders in braces, {0} and, for
     * hits, also {1}. The braces are literal characters in the value, so showing one unchanged
     * would display them; with 120 put in for {0}, the score format reads "Score: 120".
     */
    public static final String accuracyText = "Accuracy: {0}%";
    public static final String secondsText = "Seconds: {0}";
    public static final String scoreText = "Score: {0}";
    public static final String targetText = "Target: {0}";
    public static final String hitsText = "Hits: {0}/{1}";
    public static final String gameOverText = "GAME OVER";
    public static final String gameCompletedText = "GAME COMPLETED";
    public static final String successText = "SUCCESS";
    public static final String copyrightText = "Copyright \u00A9 2003 Northwind Games Inc.";
    public static final String loadingText = "Loading";
    public static final String unlockGameText = " Unlock game";
    /**
     * Embedded \n characters split the low-memory message into four lines.
     */
    public static final String lowMemoryText = "Not enough memory\nto run game.\nDelete some other\napps and retry.";
    /**
     * The lock-code and unlock prefixes keep their leading spaces, and the lock-code one ends in a
     * newline and a space, so whatever follows it starts on a new, indented line.
     */
    public static final String lockCodeText = " Lock code:\n ";
    public static final String unlockText = " Unlock:";
    public static final String mainMenuText = "Main Menu";
    public static final String levelSelectText = "Level Select";
    /**
     * This title and the hi-scores menu item further down hold the same value but are separate
     * constants, so either can change without the other.
     */
    public static final String hiScoresTitle = "Hi Scores";
    /**
     * The help title ends in a space that the plain help item does not, so the two are not
     * interchangeable.
     */
    public static final String helpTitleText = "Help ";
    public static final String pauseScreenText = "Pause Screen";
    public static final String pauseText = "Pause";
    public static final String modeSelectText = "Mode Select";
    public static final String startText = "Start";
    public static final String modesText = "Modes";
    public static final String loadText = "Load";
    public static final String hiScoresItem = "Hi Scores";
    public static final String helpText = "Help";
    public static final String quitText = "Quit";
    /**
     * The trailing space is part of the continue label's value.
     */
    public static final String continueText = "Continue ";
    public static final String saveText = "Save";
    public static final String soundsText = "Sounds";
    public static final String shakesText = "Shakes";
    public static final String endGameText = "End Game";
    public static final String storyText = "Story";
    public static final String firingRangeText = "Firing Range";
    public static final String marksmanText = "Marksman";
    /**
     * The three level-name formats end in a newline after the placeholder, so any text appended to
     * one starts on the next line.
     */
    public static final String storyLevelText = "Story {0}\n";
    public static final String rangeLevelText = "Range {0}\n";
    public static final String marksmanLevelText = "Marksman {0}\n";
    public static final String creditsText = "Credits";
    public static final String controlsText = "Controls";
    public static final String gameplayText = "Gameplay";
    /**
     * The credits, controls and help bodies are each one long string. A space before each \n gives
     * every heading and entry its own line.
     */
    public static final String creditsBody = "Copyright \u00A9 2003 Northwind Games Inc. \nGame Design: \nAlex Morgan \nProgramming: \nSam Carter \nArtwork: \nJordan Lee \nProject Management: \nTaylor Reed \nQA: \nCasey Brooks \nRiley Hayes \nwww.studio.example";
    public static final String controlsBody = "Game Controls \nUse the number keys to shoot specific areas of the screen. \nThe screen areas correspond with the key layout on the number pad. \nPress and hold # to give yourself some cover and time. ";
    public static final String modesHelpBody = "Story Mode \nUse your stun gun to shoot the enemy within the time limit. Avoid shooting at innocents or being shot as these will cause you to lose a life. You're limited to three attempts, so use them wisely. \nFiring Range \nHone your shooting skills at the firing range. Three different scenarios mean you'll be ready to face anything! \nMarksman Mode \nShoot down one target to trigger the next. Don't miss any or it's game over! ";
    /**
     * From the level heading on come the mission briefings. Each story briefing is followed by a
     * shorter hint line, and some briefings carry a {0} count.
     */
    public static final String levelText = "LEVEL {0}";
    public static final String introStoryText = "Penny Peril - your mission is as follows. Infiltrate the secret offices by way of the car park. You need to stun at least {0} enemy agents to progress.";
    public static final String avoidInnocentsText = "Avoid hitting the innocents.";
    /**
     * The run of trailing spaces here, and the one in the time reminder, is part of the stored
     * value; trimming it changes the string.
     */
    public static final String officesText = "You've successfully reached the enemy offices. You need to locate the laboratory but first you'll have to stun {0} enemy agents presenting a threat.     ";
    public static final String teaLadyText = "Watch out for the tea lady!";
    public static final String laboratoryText = "Deep inside the laboratory, you have to neutralise {0} opposition forces to obtain dangerous blueprints.";
    public static final String scientistsText = "Some of the scientists are double agents on our side, so be wary of hitting them!";
    public static final String boardroomText = "You've been invited to attend a boardroom meeting. It's rumoured there will be an enemy ambush, and as the only armed agent, it's up to you to keep order.";
    public static final String deidreText = "Don't stun Deidre, the tea lady!";
    public static final String cocktailText = "Location: Cocktail Party. Wear your smartest dress, Penny! British intelligence reveals that enemy agents are planning to take the guests hostage.";
    public static final String hostagesText = "Keep a low profile and to avoid an international incident, don't aim at any hostages!";
    public static final String rescueText = "Quick, Agent Peril! Make your way to the fancy house where many well-to-do society types have been taken hostage - save them! ";
    public static final String timeText = "We needn't remind you that time is of the essence.         ";
    public static final String warehouseText = "You've reached the opposition warehouse. Try to destroy every crate you see - the enemy must not be allowed to use the secret technology they stole! ";
    public static final String heroText = "If you successfully pass this mission, you'll be hailed a British hero!";
    /**
     * The ten blank entries each hold a single space rather than an empty string, so each has
     * length one. They sit in the hint positions of the briefings that have no hint.
     */
    public static final String blankText1 = " ";
    public static final String blankText2 = " ";
    public static final String blankText3 = " ";
    public static final String blankText4 = " ";
    public static final String blankText5 = " ";
    public static final String blankText6 = " ";
    public static final String timedTargetsText = "Shoot as many targets as you can within the time limit.";
    public static final String blankText7 = " ";
    public static final String carParkText = "Location: Car Park. Mission: Fire at any hostiles. Avoid hitting the good guys. Your accuracy is being rated!";
    public static final String blankText8 = " ";
    public static final String warehouseMissionText = "Location: Warehouse. Mission: Take out as many enemies as possible within the time limit.";
    public static final String blankText9 = " ";
    public static final String blankText10 = " ";
    /**
     * The test introduction and the two target-rule lines describe the
     * shoot-one-to-trigger-the-next rule that the mode help text also gives.
     */
    public static final String testIntroText = "Agent Peril, the following is a test of all your shooting skills and reaction times.";
    public static final String targetRulesText = "Shoot each target as it appears. Don't miss or let the targets disappear.";
    public static final String targetRuleTipText = "When you shoot a target, a new one will appear. Good luck, Penny!";
    /**
     * The demo labels and the three demo notices all describe the same limits: two levels per mode
     * and no high-score table.
     */
    public static final String demoText = "Demo";
    public static final String infoText = "Info";
    public static final String demoWarningText = "Please note that High Scores are disabled in this demo version and you will only be able to play the game on two levels in each mode. Get the full version to unlock all levels in all modes and the high scores table!";
    public static final String demoIntroText = "This is a demo version of Spy Shootout. You will only be able to play the game on two levels in each mode. Get the full version to unlock all levels in all modes and the high scores table!";
    public static final String demoEndText = "You have just played a demo version of Spy Shootout. In the full game you can play all levels in all modes and save your highest scores!";

    /**
     * Every member is static, so an instance made here carries no data of its own.
     */
    public GameText() {
    }
}
