public class GameUpdater implements Runnable
{
	public RushHourCanvas game;

	public GameUpdater(RushHourCanvas game)
	{
		this.game = game;
		// Loading runs on its own thread so the canvas keeps painting while images or a level
		// load.
		new Thread(this).start();
	}

	// Loads resources for the current screen state on a separate thread
	public void run()
	{

		// Only screen states 0 and 16 load anything; any other state makes this thread finish at
		// once.
		if(RushHourCanvas.screenState == 0) {
			game.loadResources();
			game.clearKeys();
		} else if(RushHourCanvas.screenState == 16) {

			game.loadLevel();
			game.clearKeys();
		}

	}
}
