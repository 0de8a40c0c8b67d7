/*
 * Runs every SootyBody scenario on its own newly started SootyMidlet, so each scenario begins at
 * the splash screen, unlike RulesTest's single shared instance. Each test passes only the body's
 * method name as a string, so renaming a SootyBody method means changing the matching string here;
 * the compiler will not catch it.
 */
package com.bradetro.j2me.sooty;

import javax.microedition.midlet.MIDlet;

import org.junit.Test;

import com.bradetro.j2me.test.Host;

/** One test a job: each starts the MIDlet on the 128x128 device and runs one body of SootyBody. */
public class SootyTest {

    /**
     * Starts a new MIDlet on the 128x128 device description for every call, then has Host run the
     * named public static method of SootyBody with that MIDlet.
     */
    private static void run(String body) throws Throwable {
        MIDlet m = Host.start("com.bradetro.j2me.sooty.SootyMidlet", "--device",
                "device/sooty128.xml");
        Host.run(m, "com.bradetro.j2me.sooty.SootyBody", body);
    }

    @Test
    public void splash() throws Throwable {
        run("splash");
    }

    @Test
    public void mainMenu() throws Throwable {
        run("mainMenu");
    }

    @Test
    public void newGame() throws Throwable {
        run("newGame");
    }

    @Test
    public void training() throws Throwable {
        run("training");
    }

    @Test
    public void move() throws Throwable {
        run("move");
    }

    @Test
    public void mindTrick() throws Throwable {
        run("mindTrick");
    }

    @Test
    public void forceSight() throws Throwable {
        run("forceSight");
    }

    @Test
    public void goalExitVictory() throws Throwable {
        run("goalExitVictory");
    }

    @Test
    public void spottedAndOutOfTime() throws Throwable {
        run("spottedAndOutOfTime");
    }

    @Test
    public void pause() throws Throwable {
        run("pause");
    }

    @Test
    public void options() throws Throwable {
        run("options");
    }

    @Test
    public void records() throws Throwable {
        run("records");
    }

    @Test
    public void help() throws Throwable {
        run("help");
    }

    @Test
    public void exitSaves() throws Throwable {
        run("exitSaves");
    }

    @Test
    public void cheatCodes() throws Throwable {
        run("cheatCodes");
    }

    @Test
    public void vibraAndLights() throws Throwable {
        run("vibraAndLights");
    }
}
