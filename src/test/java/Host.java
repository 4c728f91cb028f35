import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Vector;
import java.util.function.BooleanSupplier;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.List;

import org.microemu.DisplayAccess;
import org.microemu.MIDletAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;
import org.microemu.device.impl.ui.CommandImplUI;

// Starts FW in MicroEmulator's headless host and hands it keys and commands as the host hands
// on a user's input.
class Host
{
	static MIDletAccess ma;
	static DisplayAccess da;

	static void start()
	{
		Headless.main(new String[] { "--appclassloader", "system", "FW" });
		ma = MIDletBridge.getMIDletAccess(FW.fw);
		da = ma.getDisplayAccess();
		waitFor(() -> da.getCurrent() instanceof List);
	}

	// picks item i of the size list with DOWN, then Play, then a key on the title screen
	static void startGame(int item)
	{
		start();
		List list = (List) da.getCurrent();
		for (int i = 0; i < item; i++)
		{
			key(Canvas.DOWN);
		}
		waitFor(() -> list.getSelectedIndex() == item);
		command("Play");
		waitFor(() -> da.getCurrent() == M.T);
		key(Canvas.FIRE);
		waitFor(Host::running);
	}

	// a game runs once its Pause and Quit commands are on the canvas
	static boolean running()
	{
		return M.gamerunning == -1 && find("Quit") != null;
	}

	static void waitFor(BooleanSupplier condition)
	{
		long end = System.currentTimeMillis() + 10000;
		while (!condition.getAsBoolean())
		{
			assertTrue(System.currentTimeMillis() < end, "timed out");
			sleep(5);
		}
	}

	static void sleep(long ms)
	{
		try
		{
			Thread.sleep(ms);
		}
		catch (InterruptedException e)
		{
			throw new RuntimeException(e);
		}
	}

	static Command find(String label)
	{
		Vector commands = da.getCurrentUI().getCommandsUI();
		for (int i = 0; i < commands.size(); i++)
		{
			Command c = ((CommandImplUI) commands.elementAt(i)).getCommand();
			if (c.getLabel().equals(label))
			{
				return c;
			}
		}
		return null;
	}

	static void command(String label)
	{
		da.commandAction(find(label), da.getCurrent());
	}

	// presses and releases a key; on the canvas, unless the game is paused, returns once the
	// game has taken it
	static void key(int action)
	{
		int code = M.T.getKeyCode(action);
		boolean paused = M.gamepaused != 0 || FW.MP != 0;
		da.keyPressed(code);
		if (da.getCurrent() != M.T)
		{
			da.keyReleased(code);
			return;
		}
		waitFor(() -> M.KP == code && (paused || M.KC == 0));
		da.keyReleased(code);
		waitFor(() -> M.KP == 0);
	}

	static boolean shows(int rgb)
	{
		int[] pixels = new int[M.I.getWidth() * M.I.getHeight()];
		M.I.getRGB(pixels, 0, M.I.getWidth(), 0, 0, M.I.getWidth(), M.I.getHeight());
		for (int p : pixels)
		{
			if ((p & 0xFFFFFF) == rgb)
			{
				return true;
			}
		}
		return false;
	}

	// settles every cell but column 1 and the falling block's, so the block lands at once and
	// the next one overlaps settled cells
	static void gameOver()
	{
		command("Pause");
		waitFor(() -> M.gamepaused == -1);
		for (int x = 2; x <= M.fieldwidth; x++)
		{
			for (int y = 1; y <= M.fieldheight; y++)
			{
				M.gamefield[x - 1][y - 1] = inBlock(x, y) ? 0 : 1;
			}
		}
		command("Pause");
		waitFor(() -> M.gamerunning == 0 && find("Quit") != null && find("Play") != null);
	}

	// whether the falling block covers field cell (x, y), both 1-based
	static boolean inBlock(int x, int y)
	{
		int bx = x - M.blockx;
		int by = y - M.blocky;
		return bx >= 1 && bx <= 4 && by >= 1 && by <= 4 && M.block[bx - 1][by - 1] != 0;
	}

	static boolean ended()
	{
		return MIDletBridge.getMIDletContext(FW.fw) == null;
	}
}
