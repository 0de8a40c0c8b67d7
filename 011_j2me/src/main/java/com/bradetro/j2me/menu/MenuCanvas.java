/*
 * Base full-screen canvas for menus, with a list of item strings, a selected index and up to four
 * commands sorted by type in addCommand. Key presses move the selection with wraparound and pass
 * commands to one CommandListener. paint shows a fade overlay, then a countdown, then the item
 * list, drawing each through empty hooks that subclasses override. When animation is on, a Timer
 * runs a TickTask that calls tick, which counts the overlay or countdown down and repaints. When a
 * countdown reaches zero the timer stops and the stored command is sent. drawWrappedText is a
 * static helper for wrapped text.
 */
package com.bradetro.j2me.menu;

import com.nokia.mid.ui.FullCanvas;

import java.util.Timer;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

public class MenuCanvas extends FullCanvas {

	/**
	 * Created lazily by startTimer and cancelled and set to null by stopTimer, so each restart
	 * gets a fresh Timer.
	 */
	protected Timer timer; 
	
	/**
	 * Milliseconds between ticks; setup replaces it with animate only when animate is positive.
	 */
	protected int tickPeriod = 250;

	/**
	 * Counted down once per tick while the overlay is active; the start value is kept alongside
	 * it.
	 */
	protected int overlayTicks = 0;
	protected int overlayTicksStart = 0;
	/**
	 * Reset from countdownStart on FIRE and in showNotify, so each countdown begins at the full
	 * count.
	 */
	protected int countdownTicks = 0;
	protected int countdownStart = 0;

	/**
	 * Set through setItems so that the width and height arrays stay the same length.
	 */
	public String[] items;
	protected int[] itemWidths;
	protected int[] itemHeights;

	/**
	 * When false, startTimer returns at once, so tick is never called by a timer.
	 */
	protected boolean animated = false;

	/**
	 * Where both are set, the overlay takes priority in paint, keyPressed and tick.
	 */
	public boolean overlayActive = false;
	public boolean countingDown = false;
	public int selectedIndex;
	protected CommandListener listener;

	/**
	 * Sent to the listener by tick when the countdown reaches zero.
	 */
	public Command pendingCommand;

	/**
	 * Filled by addCommand from the command type: OK to select, BACK or EXIT to back, ITEM to
	 * move, SCREEN to fire.
	 */
	public Command selectCommand;
	public Command backCommand;
	public Command moveCommand;
	public Command fireCommand;

	public boolean pending;
	public boolean closed;
	public boolean transitioning;

	public int pendingIndex;
	
	public int lastIndex;

	/** The first item shown when the items scroll. */
	protected int scrollOffset;
	
	/**
	 * Taken in setup; keyPressed lets a key end the overlay only once 10,000 ms have passed since
	 * then.
	 */
	private long startTime;

	/**
	 * animate is the tick period in ms, overlay the number of fade ticks, and countdown the number
	 * of ticks between FIRE and sending the select command.
	 */
	public MenuCanvas(int animate, int overlay, int countdown) {
		setup(animate, overlay, countdown);
	}

	/**
	 * A call with animate of 0 or less leaves animated and tickPeriod as they were.
	 */
	protected void setup(int animate, int overlay, int countdown) {
		if (animate > 0) {
			animated = true;
			tickPeriod = animate;
		}
		overlayActive = (overlay > 0 ? true : false);
		countingDown = false;
		overlayTicks = overlay;
		countdownTicks = countdown;
		overlayTicksStart = overlayTicks;
		countdownStart = countdownTicks;
		pending = false;
		lastIndex = 0;
		startTime = System.currentTimeMillis();
	}

	public void setPendingIndex(int id) {
		pending = true;
		pendingIndex = id;
	}

	public void setCommandListener(CommandListener cl) {
		listener = cl;
	}

	protected final void paint(Graphics g) {
		if (!overlayActive && !countingDown) {
			drawBackground(g);
			if (animated) {
				drawChrome(g);
			}
			if (items != null) {
				// Items are drawn from last to first, so item 0 is painted last; the selected item
				// is drawn in its own slot through drawSelectedItem.
				for (int i = items.length - 1; i >= 0; i--) {
					if (i != selectedIndex) {
						drawItem(g, i);
					} else 
						drawSelectedItem(g, selectedIndex);
				}
			}
		} else {
			if (!overlayActive) {
				drawCountdown(g, countdownTicks);
			} else {
				drawFade(g, overlayTicks);
				// The paint that draws the fade at 0 ticks clears the flag, so the next paint
				// shows the menu.
				if (overlayTicks <= 0)
					overlayActive = false;
			}
		}
	}

	protected void drawBackground(Graphics g) {
	}

	protected void drawItem(Graphics g, int i) {
	}

	protected void drawSelectedItem(Graphics g, int i) {
	}

	protected void drawChrome(Graphics g) {
	}

	protected void drawFade(Graphics g, int ticks) {
	}

	protected void drawCountdown(Graphics g, int ticks) {
	}

	/**
	 * While the overlay or countdown runs, keys are ignored, except that the overlay can be ended
	 * once 10 seconds have passed since setup.
	 */
	public void keyPressed(int key) {
		if (overlayActive || countingDown) {
			if (overlayActive) {
				if (System.currentTimeMillis() > startTime + 10000) {
					overlayActive = false;
					overlayTicks = 0;
					repaint();
					serviceRepaints();
				}
			}
			return;
		}
		int action = getGameAction(key);
		
		// left soft key acts as fire
		if (key == -6) {
			action = FIRE;
		}
		
		// Only handles key code -7 when a back command is set; the key still goes on to the switch
		// below.
		if (key == -7 && backCommand != null) {
			onBack();
			listener.commandAction(backCommand, this);
		}
		
		switch (action) {
			case Canvas.UP:
				if(moveCommand != null)
					listener.commandAction(moveCommand, this);
					
				// Wraps around: with six items, UP from index 0 moves to 5 and DOWN from 5 moves
				// to 0.
				if (items != null)
					selectedIndex = 
						selectedIndex > 0 ? 
							selectedIndex - 1 : items.length - 1;
				onItemScrolled(true);
				onItemChanged(true);
				repaint();
				serviceRepaints();
				return;
			case Canvas.DOWN:
				if(moveCommand != null)
					listener.commandAction(moveCommand, this);
					
				if (items != null)
					selectedIndex = 
						selectedIndex < items.length - 1 ? 
							selectedIndex + 1 : 0;
				onItemScrolled(false);
				onItemChanged(false);
				repaint();
				serviceRepaints();
				return;
			case Canvas.FIRE:
				// With a countdown set, FIRE sends nothing yet: it stores the select command,
				// starts the countdown, and restarts the timer so only one TickTask runs; tick
				// sends the command at zero.
				if (countdownStart > 0) {
					pendingCommand = selectCommand;
					countingDown = true;
					countdownTicks = countdownStart;
					stopTimer();
					startTimer();
					return;
				} 

				if (selectCommand != null)
					listener.commandAction(selectCommand, this);
				return;
			case Canvas.LEFT:
			case Canvas.RIGHT:
				if (fireCommand != null)
					listener.commandAction(fireCommand, this);
				return;
		}
		return;
	}

	/**
	 * Called when the canvas becomes visible; a countdown is cancelled and the overlay restarts if
	 * any fade ticks remain.
	 */
	protected void showNotify() {
		countdownTicks = countdownStart;
		countingDown = false;
		if (overlayTicks > 0) {
			overlayActive = true;
			startTimer();
		} else {
			repaint();
			serviceRepaints();
		}
	}

	/**
	 * Synchronized with stopTimer so the timer field is not replaced partway through either
	 * method; each call schedules a new TickTask at a fixed rate with no delay.
	 */
	public synchronized void startTimer() {
		if (!animated) return;
		if (timer == null) timer = new Timer();
		timer.scheduleAtFixedRate(new TickTask(this, this), 0, tickPeriod);
	}

	/**
	 * Cancelling stops every task scheduled on this timer.
	 */
	public synchronized void stopTimer() {
		if (timer != null) {
			timer.cancel();
			timer = null;
		}
	}
	
	/**
	 * Called from tick with the tick count before it is decremented.
	 */
	protected void onFadeTick(int overlayTicks){}

	protected void onCountdownTick(int countdownTicks) {}

	protected void onTick() {}

	/**
	 * @return The width of the given menu item.
	 */
	protected int measureWidth(int i) {
		return 0;
	}

	/**
	 * @return The height of the given menu item.
	 */
	protected int measureHeight(int i) {
		return 0;
	}

	/**
	 * Runs on the timer thread. With postfix decrement, an overlay of 3 passes 3, 2, 1 to
	 * onFadeTick and leaves 0. Once the overlay ends, the timer keeps running and onTick is called
	 * each tick.
	 */
	public void tick() {
		if (overlayActive || countingDown) {
			if (overlayActive) {
				onFadeTick(overlayTicks--);
			} else {
				onCountdownTick(countdownTicks--);
			}
		} else 
			onTick();
		repaint();
		serviceRepaints();
		// With countdownStart 4, onCountdownTick gets 4, 3, 2 and 1, then the timer stops before
		// the command is sent, so the command goes out once.
		if (countdownTicks <= 0 && countingDown) {
			stopTimer();
			if (pendingCommand != null)
				listener.commandAction(pendingCommand, this);
		}
	}

	public void onItemChanged(boolean up) {}
	
	public void onItemScrolled(boolean up) {}

	public void onBack() {};

	/**
	 * Items are stored before measuring, so measureWidth and measureHeight can read this.items;
	 * the selection returns to 0.
	 */
	public void setItems(String[] items) {
		this.items = items;
		itemWidths = new int[this.items.length];
		itemHeights = new int[this.items.length];
		for (int i = this.items.length - 1; i >= 0; i--) {
			this.itemWidths[i] = measureWidth(i);
			this.itemHeights[i] = measureHeight(i);
		}
		selectedIndex = 0;
	}

	/**
	 * Overrides Displayable.addCommand without calling super, so commands are kept in fields and
	 * not added to the screen. A later command of the same type replaces the earlier one, and the
	 * types listed with default are dropped.
	 */
	public void addCommand(Command cmd) {
		switch (cmd.getCommandType()) {
			case Command.SCREEN:
				fireCommand = cmd;
				break;
			case Command.BACK:
			case Command.EXIT:
				backCommand = cmd;
				break;
			case Command.OK:
				selectCommand = cmd;
				break;
			default:
			case Command.CANCEL:
			case Command.STOP:
			case Command.HELP:
				break;
			case Command.ITEM:
				moveCommand = cmd;
				break;
		}
	}
	
	/**
	 * Draws any text that is specified along with its bounds.
	 * @param text         Text to display.
	 * @param x            x position.
	 * @param y            y position.
	 * @param width        Bounds width.
	 * @param maxHeight Bounds height.
	 * @param font            Font used.
	 * @param spacing        Line spacing.
	 */
	public final static void drawWrappedText(Graphics g, String text, int x, int y, int width, 
			int maxHeight, Font font, int spacing, boolean convertNextLine) {
		// Draws left-aligned, without centring.
		drawWrappedText(g, text, x, y, width, maxHeight, font, spacing,
				convertNextLine, false);
	}
	
	/**
	 * Lines are drawn while count times the line height stays under maxHeight. Each line takes
	 * characters until the summed char widths reach width, a newline or the end of the text.
	 * textWidth keeps the index of the last space seen, and hcentered moves x by half the width
	 * and anchors at HCENTER.
	 */
	public final static void drawWrappedText(Graphics g, String text, int x, int y, int width,
			int maxHeight, Font font, int spacing, boolean convertNextLine,
			boolean hcentered) {
		StringBuffer buf = null;
		int textWidth = 0;
		int lineWidth = 0;
		int count = 0;
		int textIndex = 0;
		int yIndex = 0;
		
		// Line height is the font baseline position plus the line spacing.
		yIndex = (font.getBaselinePosition() + spacing);
		
		while (textIndex < text.length() && count * yIndex < maxHeight) {
			buf = new StringBuffer("");
			for (; lineWidth < width; textIndex++) {
				if(textIndex >= text.length() || text.charAt(textIndex) == '\n')
					break;
				buf.append(text.charAt(textIndex));
				lineWidth += font.charWidth(text.charAt(textIndex));
				if (text.charAt(textIndex) == 0x20)
					textWidth = textIndex;
			}
			if (textIndex < text.length() && text.charAt(textIndex) != '\n') { //if the line was cut by the width...
				if (textWidth > 0
						&& convertNextLine) {
					// Breaks at the last space. Example: for "ab cd ef", if the width is reached
					// after "ab cd e" (textIndex 7, textWidth 5), 7 minus 2 chars leaves "ab cd"
					// and the next line starts at index 6.
					g.drawString(buf.toString().substring(0,
							buf.toString().length()
									- (textIndex - textWidth)), x
							+ (hcentered ? width >> 1 : 0), y + count * yIndex,
							hcentered ? Graphics.HCENTER | Graphics.TOP : Graphics.TOP
									| Graphics.LEFT);
					textIndex = textWidth + 1;
				} else {
					g.drawString(buf.toString().substring(0,
							buf.toString().length() - 1),
							x
									+ (hcentered ? width >> 1 : 0),
							y + count * yIndex, hcentered ? Graphics.HCENTER | Graphics.TOP
									: Graphics.TOP | Graphics.LEFT);
					textIndex--; //the last character did not fit; draw it on the next line
				}
			} else { //...or it ended at a newline or the end of the text. 
				g.drawString(buf.toString(), x
						+ (hcentered ? width >> 1 : 0), y + count * yIndex,
						hcentered ? Graphics.HCENTER | Graphics.TOP : Graphics.TOP
								| Graphics.LEFT);
				// Skips the newline so the next line starts after it.
				if(textIndex < text.length() && text.charAt(textIndex) == '\n')
					textIndex++;
			}
			// Resets the width and the last-space index for the next line.
			textWidth = lineWidth = 0;
			count++;
		}
	}
}
