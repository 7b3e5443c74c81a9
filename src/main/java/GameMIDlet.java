import javax.microedition.midlet.MIDlet;

/**
 * The start: shows the game's Canvas and runs its loop.
 */
public final class GameMIDlet extends MIDlet {
	protected void startApp() {
		KeyInput.getInstance().start(this);
	}

	protected void pauseApp() {
	}

	protected void destroyApp(boolean unconditional) {
		KeyInput.getInstance().stop();
	}
}
