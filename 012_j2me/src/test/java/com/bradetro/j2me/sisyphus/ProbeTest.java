package com.bradetro.j2me.sisyphus;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;
import org.junit.Test;
import com.bradetro.j2me.test.Host;

public class ProbeTest {
    @Test
    public void probe() throws Throwable {
        MIDlet m = Host.start("com.bradetro.j2me.sisyphus.Sisyphus");
        System.out.println("midlet " + m + " loader " + m.getClass().getClassLoader() + " current " + Display.getDisplay(m).getCurrent());
        Host.run(m, "com.bradetro.j2me.sisyphus.ProbeBody", "body");
    }
}
