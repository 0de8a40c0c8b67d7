package com.bradetro.j2me.ui;

import java.io.IOException;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Logo animation with a bouncing ball, followed by the splash image, driven by a 50 ms ticker.
 * state 0 is the logo, state 1 is the splash image, and state 2 hands over to the main menu.
 */
public class SplashScreen extends FeedbackCanvas implements Runnable
{
    // gfx images
    Image splashImage;
	Image logoImage;
    Image ballImage;

    // current update frame
    int state;

    // time to spend in current state in pseudo-frames
    public int stateTimer;

    // logo image y position
    int logoY;

    // position of bouncing ball
    int ballX;
    int ballY;
    int step;

    // index of the current section of ball's path
    int index;

    public boolean paused = false;

    // Bouncing ball can be modelled as a 3-segment parabola - this array contains the coordinates
    // (in 256ths of the logo image size) of its four "key frames"
    private static final int[][] keyframes =
    {
        {  19,  24 },
        { 105,  82 },
        { 200,  82 },
        { 240,  32 }
    };

    // array of x-coordinates of actual key frames used
    int [] xPoints;

    // array of y-coordinates of actual key frames used
    int [] yPoints;

    private TimerTicker ticker;

    // reference to kuju midlet that created this
    public KujuMidlet midlet;

   	SplashScreen(KujuMidlet midlet)
	{
		loadImages();
		this.midlet = midlet;
	}

   	void loadImages()
    {
		try
		{
            logoImage = Image.createImage("/res/kujulogo60.png");
            ballImage = Image.createImage("/res/kujuball60.png");
            splashImage = Image.createImage("/res/splash.png");
		}
		catch (IOException e)
		{
            System.out.println("logoInit: " + e);
			// The 1x1 placeholders keep the size calls below working when loading fails.
			logoImage = Image.createImage(1, 1);
            ballImage = Image.createImage(1, 1);
            splashImage = Image.createImage(1, 1);
		}

		// This is the width and height of the logo, not the displayable avaiable
		int logoWidth  = logoImage.getWidth();
		int logoHeight = logoImage.getHeight();

		// This centres the logo vertically on the canvas.
		logoY = (getHeight() >> 1) - (logoHeight >> 1);

		xPoints = new int[4];
		yPoints = new int[4];

		// 25 frames along width of image
		step = logoWidth / 25;

		for (int i = 0; i < xPoints.length; i++)
		{
			// Shifting right by 8 divides by 256. For a 60-pixel-wide logo, the x keyframes come
			// out as 4, 24, 46 and 56.
			xPoints[i] = (logoWidth  * keyframes[i][0]) >> 8;
            yPoints[i] = (logoHeight * keyframes[i][1]) >> 8;
		}
		index = 0;
		ballX = xPoints[0];
		ballY = yPoints[0];

		// At 50 ms per tick, this is 2.5 seconds of logo, unless a key skips it.
		stateTimer = 50;
    }

    void drawLogo(Graphics g)
    {
        g.setColor(0xFFFFFF);
        // A fixed 176x208 area is cleared.
        g.fillRect(0, 0, 176, 208);
		g.drawImage(logoImage, 0, logoY, Graphics.TOP|Graphics.LEFT);
		g.drawImage(ballImage, ballX - (ballImage.getWidth() >> 1), logoY + ballY - (ballImage.getHeight() >> 1), Graphics.TOP|Graphics.LEFT);
    }

    void advanceBall()
    {
		// if we are somewhere on the parabola, advance its position
		if (index < xPoints.length - 1)
		{
			// if it is time to go to the next phase of the parabula path
			if (ballX + step >= xPoints[index + 1])
			{
				index++;
			}

			// The ball is clamped to the last keyframe. Once index reaches the last segment, the
			// ball stops and repaints stop.
			ballX = Math.min(ballX + step, xPoints[xPoints.length - 1]);
			ballY = computeBallY(ballX, index == 1, index == 2);

            repaint(0, 0, 176, 208);

        }
    }

    void releaseImages()
    {
        logoImage = null;
        ballImage = null;
		xPoints = null;
		yPoints = null;
        System.gc();
    }

    /**
     * Given <code>x</code>, the x-coordinate of the ball's centre, returns the corresponding
     * y-coordinate for a ball on one of the three parabolic paths - a different parabola is used
     * for the second (<code>entering</code>) and third (<code>leaving</code>) segment
     */
    int computeBallY(int x, boolean entering, boolean leaving)
    {
    	int y;

    	if (index >= yPoints.length - 1)
    	{
    		y = yPoints[yPoints.length - 1];
    	}
    	else
    	{
			// The divisions below need a nonzero denominator. A segment narrower than 1 pixel, or
			// 2 pixels for the middle segment, places the ball at yOffset + maxHeight.
			int segmentWidth = xPoints[index + 1] - xPoints[index];

			// distance along the current segment, bounded by its width
			int i = Math.min(segmentWidth, x - xPoints[index]);

	    	// Parabola: y = yOffset + min(maxHeight, i^2 * maxHeight / denominator)
	    	int maxHeight;
	    	int yOffset;
	    	int denominator;

	    	if (entering)
	    	{
                // height of current parabolic path
	    		maxHeight = yPoints[1] - yPoints[0];

	    		// bottom of the parabolic path
	    		yOffset = yPoints[1] - maxHeight;

	    		// In the middle segment, i runs from -w/2 to w/2. So y equals yPoints[1] at both
	    		// ends and yPoints[0] at the centre, which forms the bounce arc.
	    		denominator = (segmentWidth >> 1) * (segmentWidth >> 1);

				// measure x from the centre of the segment
	    		i -= segmentWidth >> 1;
	    	}
	    	else if (leaving)
	    	{
	    		maxHeight = yPoints[2] - yPoints[3];
	    		yOffset = yPoints[3];
	    		// i runs from -w to 0, so y falls from yPoints[2] at the start of the segment to
	    		// yPoints[3] at the end.
	    		i -= segmentWidth;
	    		denominator = (segmentWidth * segmentWidth);
	    	}
	    	else
	    	{
	    		maxHeight = yPoints[1] - yPoints[0];
	    		// In the first segment, y runs from yPoints[0] at its start to yPoints[1] at its
	    		// end.
	    		yOffset = yPoints[0];
	    		denominator = (segmentWidth * segmentWidth);
	    	}

	    	y = yOffset + (denominator == 0 ? maxHeight : Math.min(maxHeight, ((i * i * maxHeight) / denominator)));
    	}
		return y;
    }

    public void paint(Graphics g)
    {
    	// While no ticker is running, before start or after stop, only a white background is
    	// drawn.
    	if (ticker != null)
    	{
    		if (state == 0)
    		{
    			drawLogo(g);
    		}
    		else if (state == 1)
    		{
    	        g.setColor(0x000000);
    	        g.fillRect(0, 0, 176, 208);
    			g.drawImage(splashImage, 0, 0, Graphics.TOP|Graphics.LEFT);
    		}
    	}
    	else
    	{
 	        g.setColor(0xFFFFFF);
	        g.fillRect(0, 0, 176, 208);
    	}
    }
    public void startTimer()
    {
    	if (ticker == null)
    	{
    		ticker = new TimerTicker(this, 50);
    	}
    }

    public void stopTimer()
    {
    	if (ticker != null)
    		ticker.stop();
    	ticker = null;
    }

    /**
     * This runs on the TimerTicker thread every 50 ms.
     */
    public void run()
    {
    	// game interval - update and render
		if (state == 2)
		{
			stopTimer();
			releaseImages();
			midlet.showMainMenu();
		}
		else if (state == 0)
		{
			if (tickStateTimer())
			{
				state = 1;
				// The splash image shows for 40 ticks, which is 2 seconds.
				stateTimer = 40;
                repaint(0, 0, 176, 208);
            }
			else if (!paused)
			{
				advanceBall();
			}
		}
		else if (state == 1)
		{
			if (tickStateTimer())
				state = 2;
		}
    }

    public void keyPressed(int keyCode)
    {
    	//skip ahead to next state
    	synchronized (this)
    	{
    		stateTimer = 0;
    	}
    }

    private synchronized boolean tickStateTimer()
    {
    	return --stateTimer <= 0;
    }
}
