/*
 * Starts a game on the Big size, checks its 15 by 20 field, forces game over, then quits.
 */
import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

class BigGameOverQuitTest
{
	@Test
	void bigFieldThenQuitOnGameOverEndsTheMIDlet()
	{
		Host.startGame(0);
		assertEquals(15, M.fieldwidth);
		assertEquals(20, M.fieldheight);
		Host.gameOver();
		Host.command("Quit");
		Host.waitFor(Host::ended);
	}
}
