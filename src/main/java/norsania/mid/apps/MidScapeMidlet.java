package norsania.mid.apps;

import java.util.Hashtable;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.midlet.MIDlet;

public class MidScapeMidlet extends MIDlet implements CommandListener {
	
	// Follows the "url" field of a submitted form
	public class MyListener extends MidScapeListener {
		MidScapeMidlet midlet;
		
		public MyListener(MidScapeMidlet midlet) {
			this.midlet = midlet;
		}
		
		public void submited(String action, Hashtable fields, String baseURL) {
			// Without a fields table or a "url" entry the submission is ignored and the display
			// stays as it is.
			if(fields == null){
				return;
			}
			
			String nextURL = (String)fields.get("url");
			if(nextURL == null){
				return;
			}
			midlet.midscape.loadURL(nextURL, null);
			Display.getDisplay(midlet).setCurrent(midlet.midscape);
		}
	}
	
	MidScape midscape = new MidScape(this, new MyListener(this));
	
	static final Command c_main = new Command("Main", Command.OK, 1);
	
	public MidScapeMidlet() {
		midscape.addCommand(c_main);
		midscape.setCommandListener(this);
		midscape.loadURL("file://index.mml", null);
	}
	
	
	public void startApp() {
		Display.getDisplay(this).setCurrent(midscape);
	}
	public void pauseApp() {
	}
	public void destroyApp(boolean unconditional) {
	}
	public void commandAction(Command c, Displayable d) {
		// Compared by identity, since c_main is one shared static instance.
		if(c == c_main){
			midscape.loadURL("file://index.mml", null);
			Display.getDisplay(this).setCurrent(midscape);
		}
	}
}
