/*
 * Stand-in for the phone's Siemens lcdui API: a standard TextField.
 */
package com.siemens.mp.lcdui;

public class TextField extends javax.microedition.lcdui.TextField {

    public TextField(String label, String text, int maxSize, int constraints) {
        super(label, text, maxSize, constraints);
    }
}
