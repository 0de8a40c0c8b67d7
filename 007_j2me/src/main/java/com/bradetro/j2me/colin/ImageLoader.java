package com.bradetro.j2me.colin;

/**
 * Background loader for menu images.
 *
 */
public class ImageLoader extends Thread {
    /**
     * The menu screen.
     */
    public Callback screen;

    /**
     * The index of the image to load.
     */
    public int imageIndex;
    private final Callback owner;

    /**
     * Constructs a loader for the given menu screen.
     */
    public ImageLoader(Callback owner, Callback screen) {
        this.owner = owner;
        this.screen = screen;
    }

    /**
     * Loads the specified image.
     */
    public void run() {
        // load again if the requested index
        // changed while loading
        while (true) {
            // clear the current image
            screen.preview = null;

            // load image for current icon
            int currentIcon = imageIndex;
            // If imageIndex changes while loadImage runs, the check below fails and the loop loads
            // again, so the kept image matches the latest request.
            screen.preview = GameScreen.loadImage(currentIcon);

            // decode has completed
            if (currentIcon == imageIndex) {
                // image is ready
                return;
            }
        }
    }
}
