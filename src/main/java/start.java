/*
 * MIDlet entry point: the constructor builds the display, game canvas and SMS purchase screen and
 * keeps them in statics, and startApp shows the canvas.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public class start extends MIDlet{

	 public static Display  display;
	 public GameCanvas gameScreen;
	
	 public static  start instance;
	 public static SmsPurchaseCanvas manager;
	 
	 public start()
	 {
	 	instance=this;
	 	display=Display.getDisplay(this);
	 	gameScreen= new GameCanvas();
		manager= new SmsPurchaseCanvas(instance,display);
	 }
	 
	

	public void startApp() {
		// set current screen to gamescreen display
		display.setCurrent(gameScreen);
	}

	public void pauseApp() {
		
	}
	public void destroyApp(boolean unconditional) {
		
	}
	public final void quit()
	{
		// destroyApp runs before notifyDestroyed so shutdown passes through the lifecycle hook.
		destroyApp( false );
		notifyDestroyed();
	}

}
