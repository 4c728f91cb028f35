import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.List;
import javax.microedition.midlet.MIDlet;

// The MIDlet that the host starts: it creates the canvas M and its thread, and hands on the
// host's commands and pause state to M.
public class FW extends MIDlet implements CommandListener
{
	public static FW fw;
	public static List L;
	// CD: the Displayable on screen, LC: the last command chosen, cleared by M once read
	public static Displayable CD;
	public static Command LC;
	// MP: -1 while the host has the MIDlet paused, 0 otherwise
	public static int MP;
	
	public void startApp()
	{
		MP = 0;
		// A resumed MIDlet keeps its canvas and game thread.
		if(fw != this)
		{
			fw = this;
			M.T = new M();
			M.I = Image.createImage(M.T.getWidth(), M.T.getHeight());
			M.G = M.I.getGraphics();
			M.T.setCommandListener(this);
			CD = M.T;
			Display.getDisplay(this).setCurrent(M.T);
			new Thread(M.T).start();
		}
	}
	
	public void pauseApp()
	{
		MP = -1;
	}
	
	public void destroyApp(boolean unconditional)
	{
		notifyDestroyed();
	}
	
	public void commandAction(Command c, Displayable d)
	{
		synchronized(M.class)
		{
			LC = c;
		}
	}
}
