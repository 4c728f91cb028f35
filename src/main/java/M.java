/*
 * Runs a falling-block puzzle game on a full-screen GameCanvas, with R driving everything on the
 * thread that run starts. R shows a size list and a title screen through welcomescreen, then plays
 * one game per pass of its outer loop: each pass clears the field, spawns a block and polls until
 * gamerunning drops to 0, after which gameover asks whether to play again. Inside a game,
 * processkeyactions and checktime call moveblock and the rotations, which test blockpositionvalid
 * and, when a block lands, hand over to blockisdown to fix it, clear rows and spawn the next one.
 * All state is static, and drawing goes to the buffer through G, which redrawgamescreen rebuilds
 * in full before pushing it to the canvas. Key codes from the callbacks and commands in FW.LC are
 * passed between threads under the M.class lock, and every read site clears them.
 */
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.game.GameCanvas;

public class M extends GameCanvas implements Runnable
{
	public static Random RNG;
	// off-screen buffer and its graphics, drawn to the canvas in paint()
	public static Image I;
	public static M T;
	public static Graphics G;
	// KC: key code waiting to be handled, KP: key currently held down
	public static int KC;
	public static int KP;
	public static int[] IC;
	/**
	 * Settled cells indexed [column-1][row-1], rows counted from the bottom; 0 is empty and any
	 * other value is a colour code for drawblock. Its 25 by 30 size matches the largest field the
	 * size list can choose.
	 */
	public static int[][] gamefield;
	/**
	 * The falling block as a 4 by 4 grid indexed [x-1][y-1]; cell (x,y) sits on field cell
	 * (blockx+x, blocky+y), and only nonzero cells count.
	 */
	public static int[][] block;
	public static int blockx;
	public static int blocksize;
	public static int blocky;
	public static Command clickedcommand;
	public static int fieldwidth;
	public static int fieldheight;
	public static int screenwidth;
	public static int screenheight;
	public static int score;
	public static int level;
	/**
	 * gamerunning and gamepaused hold -1 for true and 0 for false, so ~ flips them.
	 */
	public static int gamerunning;
	public static int gamepaused;
	/**
	 * Milliseconds between automatic one-row drops; starts at 500 each game and shrinks as the
	 * score grows.
	 */
	public static int gamespeeddelay;
	public static Command pausecommand;
	public static Command quitcommand;
	// the next block's type, and the colour code its preview is drawn in
	public static int nexttype;
	public static int previewcolor;
	/**
	 * Margins that centre the field on the screen, set by setsizes.
	 */
	public static int screenx;
	public static int screeny;
	/**
	 * Last automatic drop time, from System.currentTimeMillis truncated to int.
	 */
	public static int time;
	
	public M()
	{
		// Passing false keeps key events flowing to keyPressed and keyReleased.
		super(false);
		setFullScreenMode(true);
	}
	
	public void paint(Graphics g)
	{
		g.drawImage(I, 0,0,Graphics.LEFT+Graphics.TOP);
	}
	
	/**
	 * R holds the whole program flow; when it throws, run returns and this thread ends.
	 */
	public void run()
	{
		try
		{R();}
		catch (Exception ex) {}
	}
	
	public void keyPressed(int i)
	{
		// Writers and the read-and-clear sites take the same lock, so no key or command is lost
		// between a read and its clear.
		synchronized(M.class)
		{
			KC = i;
			KP = i;
		}
	}
	
	public void keyReleased(int i)
	{
		// Any release clears KP, whichever key it was.
		KP = 0;
	}
	
	/**
	 * Picks the largest square cell size that fits both ways, then centres the field. Example: a
	 * 240 by 320 buffer with a 20 by 25 field gives fits of 12 and 12, blocksize 12, screenx 0 and
	 * screeny (320-300)/2 = 10.
	 */
	public static void setsizes() throws Exception
	{
		screenwidth = I.getWidth();
		screenheight = I.getHeight();
		int widthfit = screenwidth/ fieldwidth;
		int heightfit = screenheight/ fieldheight;
		if(heightfit > widthfit)
		{
			blocksize = widthfit;
		}
		else
		{
			blocksize = heightfit;
		}
		screenx = (screenwidth- blocksize * fieldwidth)/2;
		screeny = (screenheight- blocksize * fieldheight)/2;
	}
	
	/**
	 * Waits on the size list until Play is chosen, sets the field size, then shows the title and
	 * waits for a key before returning to R.
	 */
	public static void welcomescreen() throws Exception
	{
		int texty = 0;
		
		Command clicked;
		FW.L = new List("Select size :", List.IMPLICIT);
		Display.getDisplay(FW.fw).setCurrent(FW.L);
		FW.CD = FW.L;
		FW.L.setCommandListener(FW.fw);
		int bigindex = FW.L.append("Big", null);
		int normalindex = FW.L.append("Normal", null);
		int smallindex = FW.L.append("Small", null);
		Command playcommand = new Command("Play",Command.SCREEN,1);
		FW.CD.addCommand(playcommand);
		// Polls every 100 ms; each poll clears FW.LC, so commands other than Play are dropped and
		// the loop keeps waiting.
		do
		{
			Thread.sleep(100);
			synchronized(M.class)
			{
				clicked = FW.LC;
				FW.LC = null;
			}
		}
		while(clicked != playcommand);
		Display.getDisplay(FW.fw).setCurrent(T);
		FW.CD = T;
		// Big, Normal and Small map to 15x20, 20x25 and 25x30 cells, so a smaller block size goes
		// with a larger field.
		if(FW.L.getSelectedIndex() == bigindex)
		{
			fieldwidth = 15;
			fieldheight = 20;
		}
		if(FW.L.getSelectedIndex() == normalindex)
		{
			fieldwidth = 20;
			fieldheight = 25;
		}
		if(FW.L.getSelectedIndex() == smallindex)
		{
			fieldwidth = 25;
			fieldheight = 30;
		}
		setsizes();
		G.setColor(0, 0, 0);
		G.fillRect(0, 0, screenwidth, screenheight);
		G.setColor(0, 0, 255);
		G.setFont(Font.getFont(Font.FACE_PROPORTIONAL,Font.STYLE_BOLD,Font.SIZE_LARGE));
		String title = "Tetris";
		int textx = (screenwidth- G.getFont().stringWidth(title))/2;
		G.drawString(title, textx, texty, Graphics.LEFT+Graphics.TOP);
		texty += G.getFont().getHeight();
		G.setColor(0, 128, 0);
		G.setFont(Font.getFont(Font.FACE_PROPORTIONAL,Font.STYLE_PLAIN,Font.SIZE_SMALL));
		String credits = "Created By Sam Example";
		textx = (screenwidth- G.getFont().stringWidth(credits))/2;
		texty += G.getFont().getHeight();
		G.drawString(credits, textx, texty, Graphics.LEFT+Graphics.TOP);
		String prompt = "Press any key";
		textx = (screenwidth- G.getFont().stringWidth(prompt))/2;
		texty += G.getFont().getHeight();
		G.drawString(prompt, textx, texty, Graphics.LEFT+Graphics.TOP);
		T.repaint();
		T.serviceRepaints();
		T.repaint();
		T.serviceRepaints();
		int key;
		// Clearing KC here keeps the key that leaves the title screen from also being handled as a
		// move in the first game.
		do
		{
			synchronized(M.class)
			{
				key = KC;
				KC = 0;
			}
		}
		while(key == 0);
	}
	
	/**
	 * Shows the end screen with Play and Quit, waits for a command, and returns -1 for Quit or 0
	 * for anything else, which R reads as play again.
	 */
	public static int gameover() throws Exception
	{
		int result = 0;
		Command clicked;
		G.setColor(0, 0, 0);
		G.fillRect(0, 0, screenwidth, screenheight);
		G.setColor(255, 0, 0);
		G.setFont(Font.getFont(Font.FACE_PROPORTIONAL,Font.STYLE_BOLD,Font.SIZE_LARGE));
		String message = "Game over!";
		int textx = (screenwidth- G.getFont().stringWidth(message))/2;
		int texty = (screenheight- G.getFont().getHeight())/2;
		G.drawString(message, textx, texty, Graphics.LEFT+Graphics.TOP);
		G.setColor(0, 0, 255);
		G.setFont(Font.getFont(Font.FACE_PROPORTIONAL,Font.STYLE_BOLD,Font.SIZE_SMALL));
		G.drawString("By Sam Example", textx, texty +20, Graphics.LEFT+Graphics.TOP);
		T.repaint();
		T.serviceRepaints();
		Command playchoice = new Command("Play",Command.SCREEN,1);
		Command quitchoice = new Command("Quit",Command.EXIT,1);
		G.setColor(255, 255, 255);
		FW.CD.addCommand(playchoice);
		FW.CD.addCommand(quitchoice);
		// Same 100 ms poll as welcomescreen; any non-null command ends the wait.
		do
		{
			Thread.sleep(100);
			synchronized(M.class)
			{
				clicked = FW.LC;
				FW.LC = null;
			}
		}
		while(clicked == null);
		// -1 means quit, 0 means play again
		result = ((clicked == quitchoice)?-1:0);
		// Both commands are removed so the next game's Pause and Quit don't share the screen with
		// them.
		FW.CD.removeCommand(playchoice);
		FW.CD.removeCommand(quitchoice);
		return(result);
	}
	
	public static void initializegamefield() throws Exception
	{
		int x = 0;
		int y = 0;
		for(x = 1;x <= fieldwidth;   x++)
		{
			for(y = 1;y <= fieldheight;   y++)
			{
				gamefield[x-1][y-1] = 0;
			}
		}
	}
	
	public static void drawscore() throws Exception
	{
		String scoretext = "Score: " + score;
		G.setFont(Font.getFont(Font.FACE_PROPORTIONAL,Font.STYLE_BOLD,Font.SIZE_SMALL));
		G.setColor(2, 2, 2);
		G.drawString(scoretext, 0, 0, Graphics.LEFT+Graphics.TOP);
		G.drawString("Level " + level, 0, 12, Graphics.LEFT+Graphics.TOP);
	}
	
	// draws one cell of colour code k; i and j are its 1-based field column and row, the row
	// counted from the bottom
	public static void drawblock(int i, int j, int k) throws Exception
	{
		int red = 0;
		int green = 0;
		int blue = 0;
		if(k == 1)
		{
			red = 255;
		}
		if(k == 2)
		{
			green = 255;
		}
		if(k == 3)
		{
			blue = 255;
		}
		if(k == 4)
		{
			red = 255;
			green = 255;
		}
		if(k == 5)
		{
			red = 255;
			blue = 255;
		}
		if(k == 6)
		{
			green = 255;
			blue = 255;
		}
		if(k == 33)
		{
			red = 128;
			green = 128;
			blue = 255;
		}
		// Cells with code 0 or outside the field are skipped, which lets the block and the preview
		// pass cells that are above, below or beside the field. A nonzero code other than 1 to 6
		// and 33 is drawn black.
		if(((k != 0)&(j > 0)&(j <= fieldheight))&(i > 0)&(i <= fieldwidth))
		{
			int row = j;
			int column = i-1;
			G.setColor(red,green,blue);
			// Rows grow upward from the bottom margin: i=1, j=1 fills the square at (screenx,
			// screenheight-screeny-blocksize).
			G.fillRect(screenx + column* blocksize, screenheight- screeny - row* blocksize, blocksize, blocksize);
			G.setColor(128, 128, 128);
			G.drawRect(screenx + column* blocksize, screenheight- screeny - row* blocksize, blocksize, blocksize);
		}
	}
	
	/**
	 * Draws nexttype's shape in colour code 33 over a light panel at the top right of the field,
	 * after the field and block, so it covers whatever lies there.
	 */
	public static void drawnext() throws Exception
	{
		int[][] preview = new int[4][4];
		int i = 0;
		int j = 0;
		G.setColor(200, 255, 200);
		G.fillRect(screenx + fieldwidth* blocksize +1- blocksize *3, 0, fieldwidth* blocksize +1, blocksize *5);
		// The seven patterns match those in createnewblock: 0 a 2x2 square, 1 a straight line of
		// four, 2 and 3 mirrored zigzags, 4 and 5 mirrored L shapes, 6 a T.
		if(nexttype == 0)
		{
			preview[1-1][4-1] = 0;
			preview[2-1][4-1] = previewcolor;
			preview[3-1][4-1] = previewcolor;
			preview[4-1][4-1] = 0;
			preview[1-1][3-1] = 0;
			preview[2-1][3-1] = previewcolor;
			preview[3-1][3-1] = previewcolor;
			preview[4-1][3-1] = 0;
			preview[1-1][2-1] = 0;
			preview[2-1][2-1] = 0;
			preview[3-1][2-1] = 0;
			preview[4-1][2-1] = 0;
			preview[1-1][1-1] = 0;
			preview[2-1][1-1] = 0;
			preview[3-1][1-1] = 0;
			preview[4-1][1-1] = 0;
		}
		if(nexttype == 1)
		{
			preview[1-1][4-1] = 0;
			preview[2-1][4-1] = previewcolor;
			preview[3-1][4-1] = 0;
			preview[4-1][4-1] = 0;
			preview[1-1][3-1] = 0;
			preview[2-1][3-1] = previewcolor;
			preview[3-1][3-1] = 0;
			preview[4-1][3-1] = 0;
			preview[1-1][2-1] = 0;
			preview[2-1][2-1] = previewcolor;
			preview[3-1][2-1] = 0;
			preview[4-1][2-1] = 0;
			preview[1-1][1-1] = 0;
			preview[2-1][1-1] = previewcolor;
			preview[3-1][1-1] = 0;
			preview[4-1][1-1] = 0;
		}
		if(nexttype == 2)
		{
			preview[1-1][4-1] = 0;
			preview[2-1][4-1] = previewcolor;
			preview[3-1][4-1] = 0;
			preview[4-1][4-1] = 0;
			preview[1-1][3-1] = 0;
			preview[2-1][3-1] = previewcolor;
			preview[3-1][3-1] = previewcolor;
			preview[4-1][3-1] = 0;
			preview[1-1][2-1] = 0;
			preview[2-1][2-1] = 0;
			preview[3-1][2-1] = previewcolor;
			preview[4-1][2-1] = 0;
			preview[1-1][1-1] = 0;
			preview[2-1][1-1] = 0;
			preview[3-1][1-1] = 0;
			preview[4-1][1-1] = 0;
		}
		if(nexttype == 3)
		{
			preview[1-1][4-1] = 0;
			preview[2-1][4-1] = 0;
			preview[3-1][4-1] = previewcolor;
			preview[4-1][4-1] = 0;
			preview[1-1][3-1] = 0;
			preview[2-1][3-1] = previewcolor;
			preview[3-1][3-1] = previewcolor;
			preview[4-1][3-1] = 0;
			preview[1-1][2-1] = 0;
			preview[2-1][2-1] = previewcolor;
			preview[3-1][2-1] = 0;
			preview[4-1][2-1] = 0;
			preview[1-1][1-1] = 0;
			preview[2-1][1-1] = 0;
			preview[3-1][1-1] = 0;
			preview[4-1][1-1] = 0;
		}
		if(nexttype == 4)
		{
			preview[1-1][4-1] = 0;
			preview[2-1][4-1] = previewcolor;
			preview[3-1][4-1] = 0;
			preview[4-1][4-1] = 0;
			preview[1-1][3-1] = 0;
			preview[2-1][3-1] = previewcolor;
			preview[3-1][3-1] = 0;
			preview[4-1][3-1] = 0;
			preview[1-1][2-1] = 0;
			preview[2-1][2-1] = previewcolor;
			preview[3-1][2-1] = previewcolor;
			preview[4-1][2-1] = 0;
			preview[1-1][1-1] = 0;
			preview[2-1][1-1] = 0;
			preview[3-1][1-1] = 0;
			preview[4-1][1-1] = 0;
		}
		if(nexttype == 5)
		{
			preview[1-1][4-1] = 0;
			preview[2-1][4-1] = 0;
			preview[3-1][4-1] = previewcolor;
			preview[4-1][4-1] = 0;
			preview[1-1][3-1] = 0;
			preview[2-1][3-1] = 0;
			preview[3-1][3-1] = previewcolor;
			preview[4-1][3-1] = 0;
			preview[1-1][2-1] = 0;
			preview[2-1][2-1] = previewcolor;
			preview[3-1][2-1] = previewcolor;
			preview[4-1][2-1] = 0;
			preview[1-1][1-1] = 0;
			preview[2-1][1-1] = 0;
			preview[3-1][1-1] = 0;
			preview[4-1][1-1] = 0;
		}
		if(nexttype == 6)
		{
			preview[1-1][4-1] = 0;
			preview[2-1][4-1] = 0;
			preview[3-1][4-1] = 0;
			preview[4-1][4-1] = 0;
			preview[1-1][3-1] = 0;
			preview[2-1][3-1] = previewcolor;
			preview[3-1][3-1] = 0;
			preview[4-1][3-1] = 0;
			preview[1-1][2-1] = previewcolor;
			preview[2-1][2-1] = previewcolor;
			preview[3-1][2-1] = previewcolor;
			preview[4-1][2-1] = 0;
			preview[1-1][1-1] = 0;
			preview[2-1][1-1] = 0;
			preview[3-1][1-1] = 0;
			preview[4-1][1-1] = 0;
		}
		for(i = 1;i <= 4;   i++)
		{
			for(j = 1;j <= 4;   j++)
			{
				// Preview cell (i,j) lands on field cell (fieldwidth-i+1, fieldheight-j+1), so the
				// shape appears turned half a turn in the top-right 4x4 corner; i=1, j=1 maps to
				// the corner cell itself.
				drawblock(fieldwidth-i+1, fieldheight-j+1, preview[i-1][j-1]);
			}
		}
	}
	
	/**
	 * Rebuilds the whole frame in the buffer each time: background, field, falling block, score
	 * and preview, then paints it. Every move, rotation and new block calls this.
	 */
	public static void redrawgamescreen() throws Exception
	{
		int x = 0;
		int y = 0;
		G.setColor(220, 200, 200);
		G.fillRect(0, 0, screenwidth, screenheight);
		G.setColor(255, 255, 255);
		G.fillRect(screenx, screeny, fieldwidth* blocksize +1, fieldheight* blocksize +1);
		for(x = 1;x <= fieldwidth;   x++)
		{
			for(y = 1;y <= fieldheight;   y++)
			{
				drawblock(x, y, gamefield[x-1][y-1]);
			}
		}
		for(x = 1;x <= 4;   x++)
		{
			for(y = 1;y <= 4;   y++)
			{
				drawblock(x+blockx, y+blocky, block[x-1][y-1]);
			}
		}
		drawscore();
		drawnext();
		T.repaint();
		T.serviceRepaints();
	}
	
	// the new block takes the previously announced type; a new next type is chosen
	public static void createnewblock() throws Exception
	{
		int type = 0;
		int color = 0;
		type = nexttype;
		// Masking with -1>>>1 clears the sign bit, so the remainder is 0 to 6 and never negative;
		// the colour below likewise ends up 1 to 6.
		nexttype = (RNG.nextInt()&(-1>>>1))%7;
		// The falling block gets a random colour, but the preview always uses code 33.
		previewcolor = 33;
		color = ((RNG.nextInt()&(-1>>>1))%6)+1;
		// Each branch writes all 16 cells, so nothing from the previous block is left behind.
		if(type == 0)
		{
			block[1-1][4-1] = 0;
			block[2-1][4-1] = color;
			block[3-1][4-1] = color;
			block[4-1][4-1] = 0;
			block[1-1][3-1] = 0;
			block[2-1][3-1] = color;
			block[3-1][3-1] = color;
			block[4-1][3-1] = 0;
			block[1-1][2-1] = 0;
			block[2-1][2-1] = 0;
			block[3-1][2-1] = 0;
			block[4-1][2-1] = 0;
			block[1-1][1-1] = 0;
			block[2-1][1-1] = 0;
			block[3-1][1-1] = 0;
			block[4-1][1-1] = 0;
		}
		if(type == 1)
		{
			block[1-1][4-1] = 0;
			block[2-1][4-1] = color;
			block[3-1][4-1] = 0;
			block[4-1][4-1] = 0;
			block[1-1][3-1] = 0;
			block[2-1][3-1] = color;
			block[3-1][3-1] = 0;
			block[4-1][3-1] = 0;
			block[1-1][2-1] = 0;
			block[2-1][2-1] = color;
			block[3-1][2-1] = 0;
			block[4-1][2-1] = 0;
			block[1-1][1-1] = 0;
			block[2-1][1-1] = color;
			block[3-1][1-1] = 0;
			block[4-1][1-1] = 0;
		}
		if(type == 2)
		{
			block[1-1][4-1] = 0;
			block[2-1][4-1] = color;
			block[3-1][4-1] = 0;
			block[4-1][4-1] = 0;
			block[1-1][3-1] = 0;
			block[2-1][3-1] = color;
			block[3-1][3-1] = color;
			block[4-1][3-1] = 0;
			block[1-1][2-1] = 0;
			block[2-1][2-1] = 0;
			block[3-1][2-1] = color;
			block[4-1][2-1] = 0;
			block[1-1][1-1] = 0;
			block[2-1][1-1] = 0;
			block[3-1][1-1] = 0;
			block[4-1][1-1] = 0;
		}
		if(type == 3)
		{
			block[1-1][4-1] = 0;
			block[2-1][4-1] = 0;
			block[3-1][4-1] = color;
			block[4-1][4-1] = 0;
			block[1-1][3-1] = 0;
			block[2-1][3-1] = color;
			block[3-1][3-1] = color;
			block[4-1][3-1] = 0;
			block[1-1][2-1] = 0;
			block[2-1][2-1] = color;
			block[3-1][2-1] = 0;
			block[4-1][2-1] = 0;
			block[1-1][1-1] = 0;
			block[2-1][1-1] = 0;
			block[3-1][1-1] = 0;
			block[4-1][1-1] = 0;
		}
		if(type == 4)
		{
			block[1-1][4-1] = 0;
			block[2-1][4-1] = color;
			block[3-1][4-1] = 0;
			block[4-1][4-1] = 0;
			block[1-1][3-1] = 0;
			block[2-1][3-1] = color;
			block[3-1][3-1] = 0;
			block[4-1][3-1] = 0;
			block[1-1][2-1] = 0;
			block[2-1][2-1] = color;
			block[3-1][2-1] = color;
			block[4-1][2-1] = 0;
			block[1-1][1-1] = 0;
			block[2-1][1-1] = 0;
			block[3-1][1-1] = 0;
			block[4-1][1-1] = 0;
		}
		if(type == 5)
		{
			block[1-1][4-1] = 0;
			block[2-1][4-1] = 0;
			block[3-1][4-1] = color;
			block[4-1][4-1] = 0;
			block[1-1][3-1] = 0;
			block[2-1][3-1] = 0;
			block[3-1][3-1] = color;
			block[4-1][3-1] = 0;
			block[1-1][2-1] = 0;
			block[2-1][2-1] = color;
			block[3-1][2-1] = color;
			block[4-1][2-1] = 0;
			block[1-1][1-1] = 0;
			block[2-1][1-1] = 0;
			block[3-1][1-1] = 0;
			block[4-1][1-1] = 0;
		}
		if(type == 6)
		{
			block[1-1][4-1] = 0;
			block[2-1][4-1] = 0;
			block[3-1][4-1] = 0;
			block[4-1][4-1] = 0;
			block[1-1][3-1] = 0;
			block[2-1][3-1] = color;
			block[3-1][3-1] = 0;
			block[4-1][3-1] = 0;
			block[1-1][2-1] = color;
			block[2-1][2-1] = color;
			block[3-1][2-1] = color;
			block[4-1][2-1] = 0;
			block[1-1][1-1] = 0;
			block[2-1][1-1] = 0;
			block[3-1][1-1] = 0;
			block[4-1][1-1] = 0;
		}
		redrawgamescreen();
	}
	
	/**
	 * Scans rows from the bottom; a row with no 0 cell is removed by shifting every row above it
	 * down one and clearing the top row.
	 */
	public static void removefulllines() throws Exception
	{
		int y = 0;
		int inner = 0;
		int x = 0;
		int full = 0;
		for(y = 1;y <= fieldheight;   y++)
		{
			full = -1;
			for(inner = 1;inner <= fieldwidth;   inner++)
			{
				if(gamefield[inner-1][y-1] == 0)
				{
					full = 0;
				}
			}
			if((full)!=0)
			{
				for(inner = y+1;inner <= fieldheight;   inner++)
				{
					for(x = 1;x <= fieldwidth;   x++)
					{
						gamefield[x-1][inner-1-1] = gamefield[x-1][inner-1];
					}
				}
				for(x = 1;x <= fieldwidth;   x++)
				{
					gamefield[x-1][fieldheight-1] = 0;
				}
				// Each row is worth 50, so the score passes every multiple of 500 and 1000
				// exactly. Example: at 500 the delay goes from 500 to 450; at 1000 it goes to 405
				// and the level rises.
				score += 50;
				if((score%500)==0)
				{
					gamespeeddelay = (gamespeeddelay*9)/10;
				}
				if((score%1000)==0)
				{
					level++;
				}
				// check the same row again, the rows above moved down
				y--;
			}
		}
	}
	
	/**
	 * Called by moveblock once a downward step is refused, with the block back at its last valid
	 * spot, so every nonzero cell it copies lies inside the field.
	 */
	public static void blockisdown() throws Exception
	{
		int x = 0;
		int y = 0;
		for(x = 1;x <= 4;   x++)
		{
			for(y = 1;y <= 4;   y++)
			{
				if(block[x-1][y-1] != 0)
				{
					gamefield[(x+blockx)-1][(y+blocky)-1] = block[x-1][y-1];
				}
			}
		}
		removefulllines();
		// The new block spawns centred in the top four rows: for width 15, blockx is 5 and its
		// columns are 6 to 9.
		blockx = (fieldwidth-4)/2;
		blocky = fieldheight-4;
		createnewblock();
		// blockpositionvalid returns -1 or 0 and ~ turns these into 0 and -1, so this test is true
		// exactly when the spot is blocked; a new block that can't fit ends the game.
		if((~blockpositionvalid())!=0)
		{
			gamerunning = 0;
		}
	}
	
	// returns -1 if the current block fits on the field, 0 otherwise
	public static int blockpositionvalid() throws Exception
	{
		int x = 0;
		int y = 0;
		int fieldx = 0;
		int fieldy = 0;
		int valid = -1;
		for(x = 1;x <= 4;   x++)
		{
			for(y = 1;y <= 4;   y++)
			{
				// Only nonzero cells are checked, so empty rows and columns of the 4x4 grid may
				// lie outside the field. Example: the straight line fills only x=2, so blockx=-1
				// still puts it in column 1 and passes.
				if(block[x-1][y-1] != 0)
				{
					fieldx = blockx + x;
					fieldy = blocky + y;
					if(fieldx <= 0)
					{
						valid = 0;
					}
					else
					{
						if(fieldx > fieldwidth)
						{
							valid = 0;
						}
						else
						{
							if(fieldy <= 0)
							{
								valid = 0;
							}
							else
							{
								if(fieldy > fieldheight)
								{
									valid = 0;
								}
								else
								{
									if(gamefield[fieldx-1][fieldy-1] != 0)
									{
										valid = 0;
									}
								}
							}
						}
					}
				}
			}
		}
		return(valid);
	}
	
	public static void rotateclockwise() throws Exception
	{
		int i = 0;
		int j = 0;
		int temp = 0;
		// Transposes the grid; j starts at i so each pair is swapped once, as swapping twice would
		// undo it.
		for(i = 1;i <= 4;   i++)
		{
			for(j = i;j <= 4;   j++)
			{
				temp = block[i-1][j-1];
				block[i-1][j-1] = block[j-1][i-1];
				block[j-1][i-1] = temp;
			}
		}
		// Reverses each column's cells, so after the transpose the cell at (x,y) ends up at (y,
		// 5-x), a clockwise quarter turn with rows counted upward.
		for(i = 1;i <= 4;   i++)
		{
			j = block[i-1][1-1];
			temp = block[i-1][4-1];
			block[i-1][1-1] = temp;
			block[i-1][4-1] = j;
			j = block[i-1][2-1];
			temp = block[i-1][3-1];
			block[i-1][2-1] = temp;
			block[i-1][3-1] = j;
		}
		// The transpose followed by a column swap is the exact inverse of rotateanticlockwise. The
		// block was valid before rotating, so turning it back always fits and does not recurse
		// again.
		if((~blockpositionvalid())!=0)
		{
			rotateanticlockwise();
		}
		else
		{
			redrawgamescreen();
		}
	}
	
	public static void rotateanticlockwise() throws Exception
	{
		int i = 0;
		int j = 0;
		int temp = 0;
		for(i = 1;i <= 4;   i++)
		{
			for(j = i;j <= 4;   j++)
			{
				temp = block[i-1][j-1];
				block[i-1][j-1] = block[j-1][i-1];
				block[j-1][i-1] = temp;
			}
		}
		// Reverses the rows instead, sending (x,y) to (5-y, x), a quarter turn the other way.
		for(i = 1;i <= 4;   i++)
		{
			j = block[1-1][i-1];
			temp = block[4-1][i-1];
			block[1-1][i-1] = temp;
			block[4-1][i-1] = j;
			j = block[2-1][i-1];
			temp = block[3-1][i-1];
			block[2-1][i-1] = temp;
			block[3-1][i-1] = j;
		}
		// Inverse of rotateclockwise. A rotation that would collide or leave the field is undone.
		if((~blockpositionvalid())!=0)
		{
			rotateclockwise();
		}
		else
		{
			redrawgamescreen();
		}
	}
	
	/**
	 * Tries to shift the block by (i,j). A blocked sideways move is quietly undone; a blocked
	 * downward move is undone and then lands the block through blockisdown.
	 */
	public static void moveblock(int i, int j) throws Exception
	{
		blockx += i;
		blocky += j;
		if((~blockpositionvalid())!=0)
		{
			blockx -= i;
			blocky -= j;
			if(j != 0)
			{
				blockisdown();
			}
		}
		else
		{
			redrawgamescreen();
		}
	}
	
	/**
	 * Handles at most one key per call; keyPressed overwrites KC, so if several keys arrive
	 * between polls only the latest is acted on.
	 */
	public static void processkeyactions() throws Exception
	{
		int key = 0;
		synchronized(M.class)
		{
			key = KC;
			KC = 0;
		}
		if(key != 0)
		{
			// Key code 0 is not mapped, and it matches none of the actions below, so an idle call
			// does nothing.
			key = T.getGameAction(key);
		}
		if(key == Canvas.UP)
		{
			rotateclockwise();
		}
		if(key == Canvas.FIRE)
		{
			rotateanticlockwise();
		}
		if(key == Canvas.DOWN)
		{
			moveblock(0, -1);
		}
		if(key == Canvas.LEFT)
		{
			moveblock(-1, 0);
		}
		if(key == Canvas.RIGHT)
		{
			moveblock(1, 0);
		}
	}
	
	public static void checktime() throws Exception
	{
		int now = 0;
		now = (int)System.currentTimeMillis();
		// Drops one row once more than gamespeeddelay ms have passed. Example: with time 1000 and
		// delay 500, now 1501 drops and now 1500 does not. A negative difference also drops and
		// resets time, so the timer can't stall when the clock reads earlier than time.
		if(((((now-time > gamespeeddelay)?-1:0)|((now-time < 0)?-1:0)))!=0)
		{
			moveblock(0, -1);
			time = now;
		}
	}
	
	/**
	 * Sets every static to a start value, runs the title screen once, then plays games until
	 * gameover returns -1.
	 */
	public static void R() throws Exception
	{
		RNG = new Random();
		IC = new int[25];
		KC = 0;
		KP = 0;
		gamefield = new int[25][30];
		block = new int[4][4];
		blockx = 0;
		blocky = 0;
		blocksize = 0;
		screenwidth = 0;
		screenheight = 0;
		screenx = 0;
		screeny = 0;
		score = 0;
		time = 0;
		level = 0;
		gamerunning = 0;
		gamespeeddelay = 0;
		pausecommand = new Command(new String(),Command.SCREEN,1);
		quitcommand = new Command(new String(),Command.SCREEN,1);
		clickedcommand = new Command(new String(),Command.SCREEN,1);
		gamepaused = 0;
		// nexttype starts at 0, so the first block of the first game is always type 0. Later
		// games continue from whatever nexttype was left at.
		nexttype = 0;
		previewcolor = 0;
		fieldwidth = 0;
		fieldheight = 0;
		welcomescreen();
		level = 1;
		G.setFont(Font.getDefaultFont());
		do
		{
			initializegamefield();
			gamespeeddelay = 500;
			score = 0;
			level = 1;
			createnewblock();
			blockx = (fieldwidth-4)/2;
			blocky = fieldheight-4;
			// Starts the drop timer now, so the first automatic drop comes one full delay after
			// the spawn.
			time = (int)System.currentTimeMillis();
			gamerunning = -1;
			redrawgamescreen();
			gamepaused = 0;
			pausecommand = new Command("Pause",Command.SCREEN,1);
			quitcommand = new Command("Quit",Command.EXIT,1);
			FW.CD.addCommand(pausecommand);
			FW.CD.addCommand(quitcommand);
			while(gamerunning != 0)
			{
				// Keys and the drop timer are processed only when ~FW.MP and ~gamepaused share a
				// set bit; with gamepaused at -1 the expression is 0 and the game stands still,
				// while commands are still read below.
				if((~FW.MP & ~gamepaused)!=0)
				{
					processkeyactions();
					checktime();
				}
				synchronized(M.class)
				{
					clickedcommand = FW.LC;
					FW.LC = null;
				}
				if(clickedcommand == quitcommand)
				{
					gamerunning = 0;
					FW.fw.destroyApp(true);
					Thread.currentThread().join();
					Thread.sleep(1000);
				}
				if(clickedcommand == pausecommand)
				{
					// Toggles between 0 and -1, so a second Pause resumes the game.
					gamepaused = ~gamepaused;
				}
			}
			// Commands are removed here and created anew for each game, so the end screen shows
			// only its own Play and Quit.
			FW.CD.removeCommand(pausecommand);
			FW.CD.removeCommand(quitcommand);
		}
		while(gameover() == 0);
		FW.fw.destroyApp(true);
	}
}
