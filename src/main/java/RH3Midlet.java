/*
 * Ties the game canvas to the MIDlet lifecycle. The canvas is created and shown only on the first
 * start, its music stops on pause, and exit can save before signalling destruction.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public class RH3Midlet extends MIDlet {
  public RushHourCanvas game;
  public boolean gameStarted = false;

  public void pauseApp() {
    game.stopMusic();
  }

  public void startApp() {
    if (game == null) {
      game = new RushHourCanvas(this);
      Display.getDisplay(this).setCurrent(game);
      gameStarted = true;
    }
  }

  public void destroyApp(boolean releaseSessionData) {
    if (!gameStarted) {
      return;
    }
    game.running = false;
    if (game.saveOnExit) {
      game.saveOrLoad((byte) 1);
    }
    notifyDestroyed();
  }

  public void quit() {
    destroyApp(true);
  }
}
