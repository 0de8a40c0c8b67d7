/*
 * Stand-in for the phone's Siemens lcdui API: a standard Command that keeps the icon the phone
 * would show beside its label.
 */
package com.siemens.mp.lcdui;

import javax.microedition.lcdui.Image;

public class Command extends javax.microedition.lcdui.Command {

    private final Image icon;

    public Command(String label, int commandType, int priority, Image icon) {
        super(label, commandType, priority);
        this.icon = icon;
    }
}
