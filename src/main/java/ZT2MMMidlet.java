/*
 * Forwards the MIDlet lifecycle calls to GameCanvas, first storing this instance in
 * GameCanvas.midlet so the canvas can reach the running MIDlet.
 */
import javax.microedition.midlet.MIDlet;
import javax.microedition.midlet.MIDletStateChangeException;

public class ZT2MMMidlet extends MIDlet {

    public ZT2MMMidlet() {
        GameCanvas.midlet = this;
    }

    @Override
	public final void pauseApp() {
        GameCanvas.pauseApp();
    }

    @Override
	public final void destroyApp(boolean destroy) throws MIDletStateChangeException {
        GameCanvas.stop();
    }

    @Override
	public final void startApp() {
        GameCanvas.start();
    }
}
