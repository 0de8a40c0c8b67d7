/*
 * Stand-in for the phone's Siemens lcdui API: a standard Form. A static item is one that the
 * phone keeps in place while the rest scrolls; here it is appended as any item is.
 */
package com.siemens.mp.lcdui;

import javax.microedition.lcdui.Item;

public class Form extends javax.microedition.lcdui.Form {

    public Form(String title) {
        super(title);
    }

    public int appendStaticItem(Item item) {
        return append(item);
    }
}
