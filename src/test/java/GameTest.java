/*
 * Drives one shared MIDlet through ordered steps: the size list, the title screen, moves and
 * rotations, landing and row clearing, both kinds of pause, and game over followed by a new game.
 * Each test starts from the state the one before left, so the Order values must stay in sequence.
 * M's static fields are read, and sometimes set, to build cases, and waitFor polls for each effect
 * because the game runs on its own thread.
 */
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.List;

import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;

// One MIDlet on the Normal size, driven step by step through the host.
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class GameTest
{
	// the falling block's cells as "x,y" pairs of its 4x4 grid
	static String cells()
	{
		StringBuilder s = new StringBuilder();
		// Cells are listed x by x and then y by y, so the expected strings below depend on this
		// loop nesting.
		for (int x = 0; x < 4; x++)
		{
			for (int y = 0; y < 4; y++)
			{
				if (M.block[x][y] != 0)
				{
					s.append(x).append(',').append(y).append(' ');
				}
			}
		}
		return s.toString();
	}

	@Test
	@Order(1)
	void startShowsSizeListAndItsSelectCommandKeepsIt()
	{
		Host.start();
		List list = (List) Host.da.getCurrent();
		assertEquals("Select size :", list.getTitle());
		assertEquals(3, list.size());
		assertEquals("Big", list.getString(0));
		assertEquals("Normal", list.getString(1));
		assertEquals("Small", list.getString(2));
		assertNotNull(Host.find("Play"));
		// SELECT_COMMAND is not Play, so the list must stay and no field size may be set; LC
		// returning to null shows M has read the command, and the sleep gives it time to act.
		Host.da.commandAction(List.SELECT_COMMAND, list);
		Host.waitFor(() -> FW.LC == null);
		Host.sleep(200);
		assertSame(list, Host.da.getCurrent());
		assertEquals(0, M.fieldwidth);
	}

	@Test
	@Order(2)
	void sizeAndPlayShowTitleAndAKeyStartsTheGame() throws Exception
	{
		List list = (List) Host.da.getCurrent();
		Host.key(Canvas.DOWN);
		// Off the canvas Host.key returns at once, so the selection change is awaited here.
		Host.waitFor(() -> list.getSelectedIndex() == 1);
		Host.command("Play");
		// the blue title on the canvas
		Host.waitFor(() -> Host.da.getCurrent() == M.T && Host.shows(0x0000FF));
		// the host's pause keeps gravity off while the spawn place is read
		Host.ma.pauseApp();
		Host.key(Canvas.FIRE);
		Host.waitFor(Host::running);
		assertEquals(20, M.fieldwidth);
		assertEquals(25, M.fieldheight);
		assertEquals(8, M.blockx);
		assertEquals(21, M.blocky);
		// no gravity during the key test
		M.gamespeeddelay = Integer.MAX_VALUE;
		// The MIDlet is already running, so startApp only clears MP and keeps the canvas and
		// thread.
		Host.ma.startApp();
	}

	@Test
	@Order(3)
	void keysMoveAndRotateAndBlockedOnesAreUndone()
	{
		int y = M.blocky;
		Host.key(Canvas.LEFT);
		Host.waitFor(() -> M.blockx == 7);
		Host.key(Canvas.RIGHT);
		Host.waitFor(() -> M.blockx == 8);
		Host.key(Canvas.DOWN);
		Host.waitFor(() -> M.blocky == y - 1);
		// Grid column gx lies on field column blockx+1+gx, so this square fills columns blockx+2
		// and blockx+3.
		String square = cells();
		assertEquals("1,2 1,3 2,2 2,3 ", square);
		Host.key(Canvas.UP);
		Host.waitFor(() -> cells().equals("2,1 2,2 3,1 3,2 "));
		Host.key(Canvas.FIRE);
		Host.waitFor(() -> cells().equals(square));
		// At blockx -1 the square's left cells are in field column 1, against the wall.
		while (M.blockx > -1)
		{
			int x = M.blockx;
			Host.key(Canvas.LEFT);
			Host.waitFor(() -> M.blockx == x - 1);
		}
		// into the left wall; each undone step is followed by DOWN, whose result shows that
		// the keys before it are done with
		Host.key(Canvas.LEFT);
		Host.key(Canvas.FIRE);
		Host.key(Canvas.DOWN);
		Host.waitFor(() -> M.blocky == y - 2);
		assertEquals(-1, M.blockx);
		assertEquals(square, cells());
		// into a settled cell right of the block's lower row
		M.gamefield[2][M.blocky + 2] = 1;
		Host.key(Canvas.UP);
		Host.key(Canvas.RIGHT);
		Host.key(Canvas.DOWN);
		Host.waitFor(() -> M.blocky == y - 3);
		assertEquals(-1, M.blockx);
		assertEquals(square, cells());
	}

	@Test
	@Order(4)
	void blockFallsLandsAndFullRowsGo()
	{
		Host.command("Pause");
		Host.waitFor(() -> M.gamepaused == -1);
		// rows 1 and 2 full but under the square (field columns blockx+2 and blockx+3), and one
		// cell in row 3
		int marker = M.blockx + 4;
		for (int x = 1; x <= 20; x++)
		{
			for (int y = 1; y <= 25; y++)
			{
				boolean under = x == M.blockx + 2 || x == M.blockx + 3;
				M.gamefield[x - 1][y - 1] = (y <= 2 && !under) || (y == 3 && x == marker) ? 1 : 0;
			}
		}
		// Gravity returns so the square falls onto the prepared rows.
		M.gamespeeddelay = 500;
		int y = M.blocky;
		Host.command("Pause");
		Host.waitFor(() -> M.blocky < y);
		// The square fills the gaps in rows 1 and 2, which then clear together.
		while (M.score == 0)
		{
			Host.key(Canvas.DOWN);
		}
		Host.waitFor(() -> M.score == 100);
		// Two cleared rows score 100, and the marker drops two rows, from row 3 to row 1; every
		// other cell is empty.
		for (int x = 1; x <= 20; x++)
		{
			for (int row = 1; row <= 25; row++)
			{
				assertEquals(row == 1 && x == marker ? 1 : 0, M.gamefield[x - 1][row - 1], x + "," + row);
			}
		}
	}

	@Test
	@Order(5)
	void pauseCommandStopsKeysAndGravityAndResumes()
	{
		Host.command("Pause");
		Host.waitFor(() -> M.gamepaused == -1);
		int x = M.blockx;
		int y = M.blocky;
		// While paused, Host.key does not wait for M to take the key; 800 ms is longer than the
		// 500 ms fall delay, so a missing fall is meaningful.
		Host.key(Canvas.LEFT);
		Host.sleep(800);
		assertEquals(x, M.blockx);
		assertEquals(y, M.blocky);
		Host.command("Pause");
		// The LEFT pressed during the pause is taken after resume, together with a fall.
		Host.waitFor(() -> M.blockx == x - 1 && M.blocky < y);
	}

	static int gameThreads()
	{
		int n = 0;
		// Counts the frames of M.run over the stacks of all live threads.
		for (StackTraceElement[] stack : Thread.getAllStackTraces().values())
		{
			for (StackTraceElement e : stack)
			{
				if (e.getClassName().equals("M") && e.getMethodName().equals("run"))
				{
					n++;
				}
			}
		}
		return n;
	}

	@Test
	@Order(6)
	void hostPauseStopsTheGameAndStartResumesIt() throws Exception
	{
		M canvas = M.T;
		Host.ma.pauseApp();
		int x = M.blockx;
		int y = M.blocky;
		Host.key(Canvas.RIGHT);
		Host.sleep(800);
		assertEquals(x, M.blockx);
		assertEquals(y, M.blocky);
		Host.ma.startApp();
		Host.waitFor(() -> M.blockx == x + 1 && M.blocky < y);
		assertSame(canvas, M.T);
		assertSame(canvas, Host.da.getCurrent());
		// A single game thread shows startApp started no second one.
		assertEquals(1, gameThreads());
	}

	@Test
	@Order(7)
	void overlappingNewBlockEndsTheGameAndPlayStartsAnother()
	{
		Host.gameOver();
		assertTrue(Host.shows(0xFF0000), "red game-over text");
		Host.command("Play");
		Host.waitFor(Host::running);
		assertEquals(0, M.score);
		// Play after game over starts again with a zero score and an empty field.
		for (int[] column : M.gamefield)
		{
			for (int cell : column)
			{
				assertEquals(0, cell);
			}
		}
	}
}
