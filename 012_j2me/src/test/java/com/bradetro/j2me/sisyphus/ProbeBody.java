package com.bradetro.j2me.sisyphus;

import javax.microedition.midlet.MIDlet;

public class ProbeBody {
    public static void body(MIDlet m) {
        System.out.println("body loader " + ProbeBody.class.getClassLoader() + " cast " + ((Sisyphus) m));
        System.out.println("res " + String.class.getResourceAsStream("/res/splash.png") + " junit " + org.junit.Assert.class.getClassLoader());
    }
}
