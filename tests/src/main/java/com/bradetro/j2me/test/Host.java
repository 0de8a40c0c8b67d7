package com.bradetro.j2me.test;

import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

import java.util.Map;
import java.util.Vector;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.List;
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

    private static Thread waker;

    /**
     * Starts the MIDlet with its RMS in memory and waits until it shows a screen. The MIDlets'
     * timers are woken every 50 ms: MicroEmulator's timer (MIDletTimer.run) can wait with no
     * timeout after missing the wake-up of a task scheduled right after the timer was made, and
     * that task then never runs. A wake-up only makes a timer look at its tasks again.
     */
    public static MIDlet start(String midletClass, String... options) throws Exception {
        startWaker();
        String[] args = new String[options.length + 1];
        System.arraycopy(options, 0, args, 0, options.length);
        args[options.length] = midletClass;
        Headless.main(args);
        MIDlet midlet = MIDletBridge.getCurrentMIDlet();
        for (int i = 0; i < 400 && Display.getDisplay(midlet).getCurrent() == null; i++) {
            Thread.sleep(25);
        }
        return midlet;
    }

    private static synchronized void startWaker() {
        if (waker == null) {
            waker = new Thread("timer-waker") {
                public void run() {
                    while (true) {
                        try {
                            Thread.sleep(50);
                            wakeTimers();
                        } catch (Exception e) {
                            // a timer made or ended during the walk: the next round finds it
                        }
                    }
                }
            };
            waker.setDaemon(true);
            waker.start();
        }
    }

    private static void wakeTimers() throws Exception {
        Class<?> timerClass = Class.forName("org.microemu.app.util.MIDletTimer");
        Field midlets = timerClass.getDeclaredField("midlets");
        Field tasks = timerClass.getDeclaredField("tasks");
        midlets.setAccessible(true);
        tasks.setAccessible(true);
        for (Object timers : ((Map<?, ?>) midlets.get(null)).values().toArray()) {
            for (Object timer : ((Map<?, ?>) timers).keySet().toArray()) {
                Object list = tasks.get(timer);
                synchronized (list) {
                    list.notifyAll();
                }
            }
        }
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

    /**
     * Presses and releases a key on the keypad, through the display's accessor as the host's
     * keypad does, then lets the MIDlet's threads run.
     */
    public static void key(MIDlet midlet, int keyCode) throws Exception {
        display(midlet, "keyPressed", int.class, keyCode);
        Thread.sleep(60);
        display(midlet, "keyReleased", int.class, keyCode);
        Thread.sleep(60);
    }

    /**
     * Waits until the event thread has handled the keys sent so far: it runs calls in the order
     * they were sent, and a loaded machine may run it later than key's pauses.
     */
    public static void settle(MIDlet midlet) throws InterruptedException {
        final boolean[] done = new boolean[1];
        Display.getDisplay(midlet).callSerially(new Runnable() {
            public void run() {
                synchronized (done) {
                    done[0] = true;
                    done.notify();
                }
            }
        });
        synchronized (done) {
            if (!done[0]) {
                done.wait(10000);
            }
            if (!done[0]) {
                throw new AssertionError("the event thread is busy after 10000 ms");
            }
        }
    }

    /** Fires the current screen's command of the given label, as the host's soft keys do. */
    public static void command(MIDlet midlet, String label) throws Exception {
        Displayable current = Display.getDisplay(midlet).getCurrent();
        Method commands = Displayable.class.getDeclaredMethod("getCommands");
        commands.setAccessible(true);
        for (Object c : (Vector<?>) commands.invoke(current)) {
            if (((Command) c).getLabel().equals(label)) {
                fire(midlet, (Command) c, current);
                return;
            }
        }
        throw new AssertionError("no command " + label + " on " + current);
    }

    /**
     * Waits until the current screen is a list holding the entry, selects the entry, then fires
     * the list's select command. The list must have been current for 100 ms first, as for a user:
     * the thread that shows a screen may still be setting the MIDlet up for it.
     */
    public static void choose(MIDlet midlet, String entry) throws Exception {
        Displayable last = null;
        int polls = 0;
        for (int wait = 0; wait < 500; wait++) {
            Displayable current = Display.getDisplay(midlet).getCurrent();
            polls = current == last ? polls + 1 : 0;
            last = current;
            for (int i = 0; polls >= 5 && current instanceof List
                    && i < ((List) current).size(); i++) {
                if (((List) current).getString(i).equals(entry)) {
                    ((List) current).setSelectedIndex(i, true);
                    fire(midlet, List.SELECT_COMMAND, current);
                    return;
                }
            }
            Thread.sleep(20);
        }
        throw new AssertionError("no entry " + entry + " in "
                + Display.getDisplay(midlet).getCurrent());
    }

    private static void fire(MIDlet midlet, Command c, Displayable d) throws Exception {
        display(midlet, "commandAction", Command.class, c, Displayable.class, d);
        Thread.sleep(100);
    }

    /**
     * Calls the display's accessor, which the host's keypad and soft keys call. It is reached by
     * reflection: a body runs in the MIDlet's class loader, which holds its own copy of the host's
     * classes.
     */
    private static void display(MIDlet midlet, String name, Object... typesAndArgs)
            throws Exception {
        Field field = Display.class.getDeclaredField("accessor");
        field.setAccessible(true);
        Object accessor = field.get(Display.getDisplay(midlet));
        Class<?>[] types = new Class<?>[typesAndArgs.length / 2];
        Object[] args = new Object[types.length];
        for (int i = 0; i < types.length; i++) {
            types[i] = (Class<?>) typesAndArgs[2 * i];
            args[i] = typesAndArgs[2 * i + 1];
        }
        Method method = accessor.getClass().getMethod(name, types);
        method.setAccessible(true);
        method.invoke(accessor, args);
    }

    /**
     * Waits until the current screen is of the named class: up to the given time, and at least
     * ten seconds, since a loaded build machine runs the host's threads late.
     */
    public static Displayable waitFor(MIDlet midlet, Class<?> screen, long millis)
            throws InterruptedException {
        millis = Math.max(millis, 10000);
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
