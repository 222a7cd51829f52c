/*
 * Starts the game as soon as the application object is built; startApp and pauseApp do nothing, so
 * all setup happens once in the constructor.
 */
package ru.lanvetia.general;

import javax.microedition.lcdui.Display;

import unnamed.GameCanvas;
import unnamed.GameLoop;
import unnamed.Log;

public class MIDlet extends javax.microedition.midlet.MIDlet {

	private GameLoop gameLoop;
	private GameCanvas gameCanvas;

	private static Display display;

	public MIDlet() {
		Log.init(this, true, 10000);
		gameCanvas = new GameCanvas(this);
		display = Display.getDisplay(this);
		display.setCurrent(gameCanvas);
		gameLoop = new GameLoop(gameCanvas);
		gameLoop.start();
	}

	public final void startApp() {
	}

	public final void pauseApp() {

	}

	public final void destroyApp(boolean unconditional) {
		// Pauses the canvas before notifyDestroyed hands the app back to the platform.
		gameCanvas.pause();
		notifyDestroyed();
	}

}
