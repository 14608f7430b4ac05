import javax.microedition.midlet.MIDlet;

public class GloftPSDK extends MIDlet {
	
	public static GloftPSDK instance = null;
	
	public static GameView gameScreen=null;
	
	public GloftPSDK() {

		instance = this;
	}

	public final void startApp() {
	
		// startApp runs again after every resume, so the view and its thread are created only on
		// the first call; a resume hands on to the view.
		if ( gameScreen == null ) {
		
			gameScreen = new GameView();

			new Thread(gameScreen).start();
		}
		else {
		
			gameScreen.showNotify();
		}
	}

	public final void pauseApp() {
	
		gameScreen.hideNotify();
	}

	public final void destroyApp(boolean bUnconditional) {
	
		if ( gameScreen != null ) {
		
			gameScreen = null;
		}
	}
	 
	public final static void exitApp() {
	
		instance.destroyApp(true);
		
		instance.notifyDestroyed();
		
		instance = null;
	}
}
