import java.io.IOException;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.midlet.MIDlet;
import javax.microedition.midlet.MIDletStateChangeException;

public class test extends MIDlet implements CommandListener {
	private GameScreen gameCanvas;
	private  Command exitCommand = new Command("Exit", Command.EXIT, 1);
	private  Command menuCommand = new Command("Menu", Command.OK, 2);
	public static Display display;

	
	public test(){
		display = Display.getDisplay(this);
	}

	/**
	 * This may run again after pauseApp and builds a new GameScreen each time. On an IOException
	 * nothing is made current, and the start is refused with its message.
	 */
	public final void startApp() throws MIDletStateChangeException{
		try{
		gameCanvas = new GameScreen(this);

		Display.getDisplay(this).setCurrent(gameCanvas);
		gameCanvas.addCommand(exitCommand);
		gameCanvas.addCommand(menuCommand);
		gameCanvas.setCommandListener(this);
	}
	catch (IOException e) {
		throw new MIDletStateChangeException(e.getMessage());
	}
	}

	public final void pauseApp() {
	}

	public final void destroyApp(boolean arg0) {
		GameScreen.stopLoader();
	}

	public final void commandAction(Command command, Displayable displayable) {
		if (command == exitCommand) {
			// notifyDestroyed does not call destroyApp, so the loader is stopped here first.
			destroyApp(false);			
			notifyDestroyed();
		}
		if (command == menuCommand) {
			GameScreen.resetMessage();
			}
	}

}
