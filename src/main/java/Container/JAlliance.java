/*
 * MIDlet entry point: the constructor gets the display, creates the game canvas, shows it and
 * starts its loading. The lifecycle callbacks do nothing, and quit only sets the canvas's exit
 * flag.
 */
package Container;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

import unnamed.GameCanvas;

public class JAlliance extends MIDlet {
	public Display display = null;
	public GameCanvas canvas = null;

	public JAlliance() {
		display = Display.getDisplay(this);
		canvas = new GameCanvas(this); //Welcome canvas
		display.setCurrent(canvas);
		canvas.startLoading(); //start loading
	}

	public void startApp() {
	}

	public void pauseApp() {
	}

	public void destroyApp(boolean unconditional) {
	}

	public void quit() {
		canvas.exitRequested = true;
	}

}
