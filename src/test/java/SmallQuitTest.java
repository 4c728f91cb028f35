/*
 * Starts a game on the Small size, checks its 25 by 30 field, and quits during play.
 */
import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

class SmallQuitTest
{
	@Test
	void smallFieldThenQuitDuringPlayEndsTheMIDlet()
	{
		Host.startGame(2);
		assertEquals(25, M.fieldwidth);
		assertEquals(30, M.fieldheight);
		Host.command("Quit");
		Host.waitFor(Host::ended);
	}
}
