/*
 * Draws a map of the JCOP heap in an AWT window and can also render it as text. The constructor
 * picks a heap start, parses the heap into an array of blocks, takes the heap end from the last
 * block and sets the bounds of the drawn region. analyzeBlocks then stores byte totals, block
 * counts and min/max block sizes in fields. paint reads those fields to draw a scaled bar with
 * markers, a legend and statistics. paint also sets x, y, barWidth and barHeight, which toBarX and
 * drawMarker read, so those helpers only give sensible positions during or after a paint.
 */
package com.ralvelor.id.jc.tools;

import com.ralvelor.id.jc.JCInfo;
import com.ralvelor.id.jc.MaskInfo;
import com.ralvelor.id.jc.NativeApplet;

import java.awt.Color;
import java.awt.Frame;
import java.awt.Graphics;
import java.awt.Window;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.util.Date;

/**
 Frame that displays a nice graphical representation of the JCOP heap.
 *
 */
class MemoryDumpFrame extends Frame
{
	private static final long serialVersionUID = 1L;
	//--------------------------------------------------------------------------------------------------------
	private int             begin,
			regionEnd,
			heapStart,
			heapEnd;
	private MemoryBlock[]   blocks;
	private int             usedBytes,
			freeBytes;
	private int             usedCount,
			freeCount;
	private int             minUsed,
			maxUsed,
			minFree,
			maxFree;

	private int             x, y, barWidth, barHeight;


	//--------------------------------------------------------------------------------------------------------
	public MemoryDumpFrame (NativeApplet app, int startAddr)	// 0 selects the default heap start
	{
		super ("JCOP Memory Dump (created " + new Date ().toString () + ")");

		// A negative mask ID selects MemoryBlock2 parsing, with MaskInfo supplying the default
		// start; otherwise HeapBlock parsing is used, and the start and region bounds come from
		// shell variables. In both branches an empty block array throws at blocks.length-1.
		if (app.getCard().getMaskID()<0)
		{
			heapStart = startAddr != 0 ? startAddr : MaskInfo.heapStartAddr;
			blocks =MemoryBlock2.parseBlocks (app, heapStart);
			// The type field of the last block is used as the heap end, the same way analyzeBlocks
			// and paint treat each block's type value as its end address.
			heapEnd = blocks[blocks.length-1].type;
			begin =0x8000;
			// Addition binds tighter than &, so this is (heapEnd + 0xFFF) & ~0xFFF; e.g. heapEnd
			// 0x9234 gives 0xA233 & ~0xFFF = 0xA000, and an already aligned 0xA000 stays 0xA000.
			regionEnd =heapEnd + 0xFFF & ~0xFFF;    // rounded up to a 4 KB page
		}
		else
		{
			heapStart = startAddr != 0 ? startAddr : getVariableInt ("PHEAP_START_PREF");
			blocks = HeapBlock.parseHeap (app, heapStart);
			heapEnd = blocks[blocks.length-1].type;
			begin   = getVariableInt ("PHEAP_BEG_PREF");
			regionEnd  = getVariableInt ("PHEAP_END_PREF");
		}
		analyzeBlocks ();
	}


	//--------------------------------------------------------------------------------------------------------
	public MemoryDumpFrame ()
	{
		// Shows an untitled frame and disposes it at once, leaving blocks null; paint skips the
		// block loop when blocks is null.
		super ("");
		setVisible (true);
		dispose ();
	}
	//--------------------------------------------------------------------------------------------------------
	public static int getVariableInt (String name)
	{
		// Both a missing variable and an unparsable value end in a RuntimeException that names the
		// variable. Integer.decode accepts decimal, 0x/# hex and leading-0 octal, so "0x8000"
		// yields 32768.
		String v = JCShell.getVariable (name);
		if (v==null)
		{
			throw new RuntimeException ("Variable '" + name + "' not set. Please load sysdefs.jcsh!");
		}
		else
			try
			{
				return Integer.decode (v).intValue ();
			} catch (NumberFormatException nfe)
			{
				throw new RuntimeException ("Cannot parse value of variable " + "'" + name + "' (" + v + ")!");
			}
	}


	//--------------------------------------------------------------------------------------------------------
	private void analyzeBlocks ()
	{
		freeBytes = usedBytes = 0;
		freeCount = usedCount = 0;
		// Minimums start at Integer.MAX_VALUE so the first block of each kind replaces them; if no
		// block of a kind exists the value stays MAX_VALUE, and paint then prints nothing for that
		// kind because it checks the count first.
		minFree = minUsed = Integer.MAX_VALUE;
		maxFree = maxUsed = 0;


		for (int i=0; i<blocks.length; i++)
		{
			// Block length is the block's type value minus its address, e.g. a block at 0x8100
			// with type 0x8140 counts 64 bytes.
			int blockLen = blocks[i].type - blocks[i].address;

			if (blocks[i].isAllocated ())
			{
				usedBytes += blockLen;
				usedCount++;
				if (blockLen > maxUsed) maxUsed = blockLen;
				if (blockLen < minUsed) minUsed = blockLen;
			}
			else
			{
				freeBytes += blockLen;
				freeCount++;
				if (blockLen > maxFree) maxFree = blockLen;
				if (blockLen < minFree) minFree = blockLen;
			}
		}
	}


	//--------------------------------------------------------------------------------------------------------
	public int getUsedBytes ()
	{
		return usedBytes;
	}


	//--------------------------------------------------------------------------------------------------------
	public int getFreeBytes ()
	{
		return freeBytes;
	}


	//--------------------------------------------------------------------------------------------------------
	/**
	 * Returns a text representation of the heap.
	 * @return heap description
	 */
	public String toString ()
	{
		StringBuffer sb = new StringBuffer (4096);
		// The header is taken from the first block, so the block array must hold at least one
		// block.
		sb.append (blocks[0].getHeader ());
		for (int i=0; i<blocks.length; i++)
		{
			sb.append (blocks[i].toString ());
			sb.append ("\n");
		}
		return sb.toString ();
	}


	//--------------------------------------------------------------------------------------------------------
	public void showWindow ()
	{
		addWindowListener (new WindowAdapter ()
		{
			public void windowClosing (WindowEvent evt)
			{
				Window w = evt.getWindow ();
				if (w!=null)
				{
					w.setVisible (false);
					w.dispose ();
				}
			}
		});

		// determine frame size
		this.setSize (this.getToolkit().getScreenSize().width, 300);
		setVisible (true);
	}


	//--------------------------------------------------------------------------------------------------------
	public void paint (Graphics g)
	{
		x = 30;
		y = 60;
		// The bar keeps a 30-pixel margin on both sides.
		barWidth  = getSize ().width-2*x;
		barHeight = 25;
		drawBox (g, Color.lightGray, x, y, barWidth, barHeight);

		Color lastColor = null;

		// used/free blocks
		if (blocks != null)
		{
			for (int i = 0; i < blocks.length; i++)
			{
				// Consecutive used blocks alternate red and orange so their borders stay visible,
				// while a free block resets to green; e.g. used, used, free, used gives red,
				// orange, green, red. Each rectangle ends one pixel past the end address so
				// adjacent blocks leave no gap.
				lastColor = blocks[i].isFree () ? Color.green : (lastColor == Color.red ? Color.orange : Color.red);
				g.setColor (lastColor);
				final int x = toBarX (blocks[i].address);
				g.fillRect (x, y + 1, toBarX (blocks[i].type) - x + 1, barHeight - 1);
			}
		}

		// legend
		int hexLen = ((begin & 0xFF0000) != 0)?6:4;
		drawMarker (g, begin, JCInfo.toHex (begin, hexLen), true);
		drawMarker (g, heapStart, JCInfo.toHex (heapStart, hexLen), false);
		drawMarker (g, heapEnd, JCInfo.toHex (heapEnd, hexLen), false);
		// This marker is placed at regionEnd but labelled regionEnd - 1, the last address inside
		// the region.
		drawMarker (g, regionEnd, JCInfo.toHex (regionEnd - 1, hexLen), true);
		drawLegendItem (g, Color.lightGray, null, x, 130, "SYSTEM");

		drawLegendItem (g, Color.red, Color.orange, x, 160, "USED HEAP");
		drawLegendItem (g, Color.green, null, x, 190, "FREE HEAP");

		drawLabelPair (g, 250, 150, 320, "heap start:", "0x" + JCInfo.toHex (heapStart, hexLen));
		drawLabelPair (g, 250, 170, 320, "heap end:", "0x" + JCInfo.toHex (heapEnd, hexLen));
		drawLabelPair (g, 250, 190, 320, "heap size:", Integer.toString (heapEnd - heapStart));

		g.drawString ((usedBytes + " bytes used in " + usedCount + " allocated objects"), 500, 150);
		g.drawString ((freeBytes + " bytes free in " + freeCount + " gaps"), 500, 170);
		int size = (heapEnd - heapStart);
		g.setColor (Color.blue);
		// Integer percentage of the heap span in use, e.g. 3000 used bytes in a 12000-byte span
		// gives 25; a zero span prints 0 instead of dividing by zero.
		g.drawString (("----- " + ((size == 0) ? 0 : 100 * usedBytes / (size)) + "% of heap used -----"), 500, 190);
		g.setColor (Color.black);
		// Averages use integer division, and the count checks both prevent division by zero and
		// hide the MAX_VALUE placeholder minimums.
		if (usedCount > 0)
			drawLabelPair (g, 250, 220, 350, "used block sizes:", "min=" + minUsed + " / avg=" + (usedBytes / usedCount) + " / max=" + maxUsed);
		if (freeCount > 0)
			drawLabelPair (g, 250, 240, 350, "free block sizes:", "min=" + minFree + " / avg=" + (freeBytes / freeCount) + " / max=" + maxFree);
	}


	//--------------------------------------------------------------------------------------------------------
	private int toBarX (int i)
	{
		// Scales an address onto the bar. E.g. begin 0x8000 and regionEnd 0xA000 give f =
		// 8192, so with x 30 and barWidth 1000 the address 0x9000 lands at 30 + 1000*4096/8192 = 530. A zero
		// divisor returns 0.
		int f = regionEnd- begin;
		return (f == 0) ? 0 : (x + (barWidth * (i - begin)) / f);
	}

	private void drawMarker (Graphics g, int addr, String label, boolean bottom)
	{
		int f, t, dy;
		// Bottom markers run from the top of the bar down to 5/4 of the bar height below y (31
		// pixels for a height of 25), with the label one font height below that. Other markers run
		// from the bottom of the bar up to a quarter bar height above it, with the label just
		// above.
		if (bottom)
		{
			f = y;
			t = y + ((barHeight * 5) / 4);
			dy = t + g.getFontMetrics ().getHeight ();
		}
		else
		{
			f = y + barHeight;
			t = y - (barHeight / 4);
			dy = t - (g.getFontMetrics ().getHeight () / 4);
		}
		g.setColor (Color.black);
		g.drawLine (toBarX (addr), f, toBarX (addr), t);
		// The label is centred on the line using half its length times the width of '0'; e.g. a
		// 4-character label with 7-pixel digits shifts left by 14.
		g.drawString (label, toBarX (addr) - ((label.length () / 2) * g.getFontMetrics ().charWidth ('0')), dy);
	}


	//--------------------------------------------------------------------------------------------------------
	private static void drawLegendItem (Graphics g, Color c1, Color c2, int x, int y, String label)
	{
		drawBox (g, c1, x, y, 20, 20);
		if (c2 != null)
		{
			g.setColor (c2);
			// The second colour fills the right half of the 20-pixel legend box, from x+11 with
			// width 9, so the box shows both colours side by side.
			g.fillRect (x + 1 + 10, y + 1, 9, 19);
		}
		g.setColor (Color.black);
		g.drawString (label, x + 30, y + g.getFontMetrics ().getHeight ());
	}


	//--------------------------------------------------------------------------------------------------------
	private static void drawBox (Graphics g, Color c, int x, int y, int w, int h)
	{
		g.setColor (c);
		// The fill is inset by one pixel so the black outline drawn afterwards stays visible.
		g.fillRect (x + 1, y + 1, w - 1, h - 1);
		g.setColor (Color.black);
		g.drawRect (x, y, w, h);
	}


	//--------------------------------------------------------------------------------------------------------
	private static void drawLabelPair (Graphics g, int x, int y, int x2, String l, String v)
	{
		g.setColor (Color.gray);
		g.drawString (l, x, y);
		g.setColor (Color.black);
		g.drawString (v, x2, y);
	}
}
