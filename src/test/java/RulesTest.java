import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

// M's rules called directly on a small field, with no host.
class RulesTest
{
	@Test
	void removefulllinesDropsFullRowsScoresAndSpeedsUp() throws Exception
	{
		M.fieldwidth = 3;
		M.fieldheight = 5;
		// columns of rows 1..5: rows 1 and 3 full, row 2 with a gap, row 4 one cell
		M.gamefield = new int[][] { { 1, 0, 1, 0, 0 }, { 1, 2, 1, 3, 0 }, { 1, 2, 1, 0, 0 } };
		M.score = 950;
		M.gamespeeddelay = 500;
		M.level = 1;
		M.removefulllines();
		assertArrayEquals(new int[][] { { 0, 0, 0, 0, 0 }, { 2, 3, 0, 0, 0 }, { 2, 0, 0, 0, 0 } }, M.gamefield);
		assertEquals(1050, M.score);
		assertEquals(450, M.gamespeeddelay);
		assertEquals(2, M.level);
		// 500 points speed up but keep the level
		M.gamefield = new int[][] { { 1, 0, 0, 0, 0 }, { 1, 0, 0, 0, 0 }, { 1, 0, 0, 0, 0 } };
		M.score = 450;
		M.removefulllines();
		assertEquals(500, M.score);
		assertEquals(405, M.gamespeeddelay);
		assertEquals(2, M.level);
	}

	@Test
	void blockpositionvalidAtEachEdgeAndOnSettledCell() throws Exception
	{
		M.fieldwidth = 3;
		M.fieldheight = 5;
		M.gamefield = new int[3][5];
		// one cell at the grid's (1,1): on field cell (blockx+1, blocky+1)
		M.block = new int[4][4];
		M.block[0][0] = 1;
		int[][] places = { { 0, 0, -1 }, { 2, 4, -1 }, { -1, 0, 0 }, { 3, 0, 0 }, { 0, -1, 0 }, { 0, 5, 0 } };
		for (int[] p : places)
		{
			M.blockx = p[0];
			M.blocky = p[1];
			assertEquals(p[2], M.blockpositionvalid(), p[0] + "," + p[1]);
		}
		M.gamefield[2][4] = 1;
		M.blockx = 2;
		M.blocky = 4;
		assertEquals(0, M.blockpositionvalid());
	}
}
