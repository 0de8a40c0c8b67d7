package com.bradetro.j2me.test;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * Starts a MIDlet as MicroEmulator's headless host does, runs a test body inside the MIDlet's
 * class loader, and sends keys the way the host's keypad does.
 */
public final class Host {

    private Host() {
    }

    /** Starts the MIDlet with its RMS in memory and waits until it shows a screen. */
    public static MIDlet start(String midletClass, String... options) throws Exception {
        String[] args = new String[options.length + 1];
        System.arraycopy(options, 0, args, 0, options.length);
        args[options.length] = midletClass;
        Headless.main(args);
        MIDlet midlet = MIDletBridge.getCurrentMIDlet();
        for (int i = 0; i < 200 && Display.getDisplay(midlet).getCurrent() == null; i++) {
            Thread.sleep(25);
        }
        return midlet;
    }

    /** Calls the static method body(MIDlet) of the named class, loaded by the MIDlet's loader. */
    public static void run(MIDlet midlet, String bodyClass, String method) throws Throwable {
        Class<?> body = midlet.getClass().getClassLoader().loadClass(bodyClass);
        try {
            body.getMethod(method, MIDlet.class).invoke(null, midlet);
        } catch (InvocationTargetException e) {
            throw e.getCause();
        }
    }

    /** Presses and releases a key on the keypad, then lets the MIDlet's threads run. */
    public static void key(MIDlet midlet, int keyCode) throws InterruptedException {
        MIDletBridge.getMIDletAccess(midlet).getDisplayAccess().keyPressed(keyCode);
        Thread.sleep(60);
        MIDletBridge.getMIDletAccess(midlet).getDisplayAccess().keyReleased(keyCode);
        Thread.sleep(60);
    }

    /** Waits up to the given time until the current screen is of the named class. */
    public static Displayable waitFor(MIDlet midlet, Class<?> screen, long millis)
            throws InterruptedException {
        long end = System.currentTimeMillis() + millis;
        while (System.currentTimeMillis() < end) {
            Displayable current = Display.getDisplay(midlet).getCurrent();
            if (screen.isInstance(current)) {
                return current;
            }
            Thread.sleep(20);
        }
        throw new AssertionError("no " + screen.getName() + " after " + millis + " ms, but "
                + Display.getDisplay(midlet).getCurrent());
    }

    /** Paints the screen into a new image of the given size, as the host's display does. */
    public static Image paint(Displayable screen, int width, int height) throws Exception {
        Image image = Image.createImage(width, height);
        Method paint = null;
        for (Class<?> c = screen.getClass(); paint == null; c = c.getSuperclass()) {
            try {
                paint = c.getDeclaredMethod("paint", Graphics.class);
            } catch (NoSuchMethodException e) {
                // look in the superclass
            }
        }
        paint.setAccessible(true);
        paint.invoke(screen, image.getGraphics());
        return image;
    }
}
