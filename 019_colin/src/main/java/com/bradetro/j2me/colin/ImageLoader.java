package com.bradetro.j2me.colin;

public class ImageLoader extends Thread {

	public int imageId;
	public MenuCanvas canvas;
	private final MenuCanvas engine;
	
	public ImageLoader(MenuCanvas engine, MenuCanvas canvas) {
		this.engine = engine;
		this.canvas = canvas;
	}
	
	public void run() {
		int trailID;
		// reload until the requested id stops changing during the load
		do {
			// The image is cleared first, so a stale preview is not shown while the next one
			// loads.
			canvas.previewImage = null;
			trailID = imageId;
			canvas.previewImage = GameCanvasBase.loadImage(trailID);
		} while (trailID != imageId);
	}
}
