package com.bradetro.j2me.colin;

/**
 * Hears every menu key. The larger build re-arms its idle demo on a key; this build has no demo,
 * so a key changes nothing here.
 */
public class ActivityTracker {

    public void registerKeyPress() {
    }
}
