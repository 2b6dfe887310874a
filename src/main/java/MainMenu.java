/*
 * Runs a two-level menu: a looping strip of seven icons with a cursor image over it, and a panel
 * listing the sub-items of the chosen icon. handleKey is a small state machine. In the main state,
 * left and right move the selection and select opens the panel. In the sub state, the panel takes
 * up and down, left and right switch category and refill the panel, and select returns a code. The
 * caller routes keys to handleKey, calls paint each frame and calls release once at the end.
 */
import com.dyna.media.ImageBox;
import com.dyna.ui.IconStrip;
import com.dyna.ui.TouchPanel;

import javax.microedition.lcdui.Graphics;

public final class MainMenu
{
	final static int STATE_BACK = -1;
	final static int STATE_MAIN = 0;
	final static int STATE_SUB = 1;
	final static int CMD_LEFT = 13;
	final static int CMD_RIGHT = 12;
	
	ImageBox cursor;
	IconStrip iconGrid;
	TouchPanel textPanel;
	/**
	 * state and selected are the only changing values; selected indexes indices, labels and
	 * iconFrames in parallel, so all three need one entry per category.
	 */
	int state = STATE_MAIN;
	int selected = 0;
	
	public MainMenu( Graphics g, int screenWidth )
	{
		// indices is declared further down but is already filled here, because Java runs field
		// initializers before the constructor body.
		iconGrid = new IconStrip( g, "/ay.png", "",
			indices, 25, 25, 6, 1 );
		iconGrid.setOffset( 3, 0 );
		iconGrid.setLoop( true );
		
		// Centers a block 150 wide plus 18 more; for a 240-wide screen this gives (240 - 168) / 2
		// = 36.
		int centerX = ( screenWidth - 150 - 18 ) / 2;
		iconGrid.setPosition( centerX, 4 );
		iconGrid.setVisible( true );
		
		cursor = new ImageBox( g, "/az.png", 25, 25 );
		cursor.setPosition( centerX, 4 );
		
		// Sets the cursor frame to the icon at selected, which is 0 at start.
		updateCursor();
		cursor.setVisible( true );
		
		textPanel =  new TouchPanel( g, 150, 200, 25, false );
		textPanel.setPosition( centerX, 40 );
		textPanel.setVisible( false );
	}
	
	String[][] labels = 
	{
		{ "Feed" },
		{ "Clean" },
		{ "Play" },
		{ "Outdoor" },
		{ "Status", "Wish" },
		{ "Record" },
		{ "Help", "Option", "Reset", "Quit" }
	};
	
	int[][] iconFrames =
	{
		{ 0 }, { 1 }, { 2 }, { 3 }, { 4, 7 }, { 5 }, { 9, 8, 8, 10 }
	};
	
	int[] indices = { 0, 1, 2, 3, 4, 5, 6 };

	private void updateCursor()
	{
		cursor.setFrame( indices[ selected ] );
	}

	public final void show()
	{
		// Switches to the sub state without calling drawItems, so the panel shows whatever items
		// were set last.
		iconGrid.setVisible(true);
		iconGrid.setFocused( false );
		
		textPanel.setVisible( true );
		
		state = STATE_SUB;
	}

	// Key codes: 16 selects, 17 and 10 go back, 14 and 15 move inside the sub menu.
	public final int handleKey( int event )
	{
		if ( state == STATE_BACK )
		{
			if ( event == 17
				|| event == 10 )
			{
				iconGrid.setVisible( true );
				iconGrid.setFocused(true);
				
				state = STATE_MAIN;
			}
		}
		else if ( state == STATE_MAIN )
		{
			if ( event == 16 )
			{
				drawItems( selected );
				iconGrid.setFocused( false );
				textPanel.setVisible( true );
				
				state = STATE_SUB;
			}
			else if ( event == 17
				|| event == 10 )
			{
				textPanel.setVisible( false );
				state = STATE_MAIN;
			}
			else if ( event == CMD_LEFT )
			{
				// Adding the length before the modulo keeps the value non-negative, so left from 0
				// gives (0 + 7 - 1) % 7 = 6, wrapping to the last icon.
				selected = ( ( selected + indices.length ) - 1 ) % indices.length;
				updateCursor();
				iconGrid.scroll( 0 );
			}
			else if ( event == CMD_RIGHT )
			{
				selected = ( ( selected + indices.length ) + 1 ) % indices.length;
				updateCursor();
				iconGrid.scroll( 1 );
			}
		}
		else if ( state == STATE_SUB )
		{
			if ( event == 17
				|| event == 10 )
			{
				iconGrid.setFocused( true );
				textPanel.setVisible( false );

				state = STATE_MAIN;
			}
			else if ( event == 14 
				|| event == 15 )
			{
				textPanel.setFocused( true );
				textPanel.keyPressed( event );
			}
			else if ( event == CMD_LEFT )
			{
				selected = ( ( selected + indices.length ) - 1 ) 
								% indices.length;
				iconGrid.scroll( 0 );
				updateCursor();
				drawItems( selected );
			}
			else if ( event == CMD_RIGHT )
			{
				selected = ( ( selected + indices.length ) + 1 ) 
								% indices.length;
				iconGrid.scroll( 1 );
				updateCursor();
				drawItems( selected );
			}
			else if ( event == 16 )
			{
				textPanel.setVisible( false );
				state = STATE_MAIN;
				// Packs category and sub-item into one number, e.g. category 4 with sub-item 1
				// gives 41; this holds only while each category has fewer than ten items, as
				// labels does.
				return ( selected * 10 + textPanel.getSelectedIndex() );
			}
		}

		// -1 tells the caller that this key chose no item.
		return -1;
	}

	private void drawItems( int parent )
	{
		if ( parent == 0 || parent == 1 || parent == 2 )
		{
			// Icons and labels are both taken from the rows at selected, so each iconFrames row
			// must match the length of its labels row.
			textPanel.setIcons( "/az.png", 25, iconFrames[ selected ] );
		}
		else
		{
			textPanel.setIcons( "/az.png", 25, iconFrames[ selected ] );
		}
		
		// Fixed color indices for up to four items; no labels row holds more than four.
		int[] selectedColor = { 0, 1, 2, 3 };
		textPanel.setItems( labels[ selected ], selectedColor, 32, 100 );
		
		textPanel.setVisible( true );
	}

	public final void paint()
	{
		iconGrid.paint();
		cursor.paint();
		textPanel.paint();
	}

	/**
	 * Each part is released once and then nulled, so a second call does nothing; paint must not
	 * run afterwards, as it would dereference the null fields.
	 */
	public final void release()
	{
		if ( iconGrid != null )
		{
			iconGrid.release();
			iconGrid = null;
		}

		if ( cursor != null )
		{
			cursor.release();
			cursor = null;
		}
		
		if ( textPanel != null )
		{
			textPanel.release();
			textPanel = null;
		}
	}
}
