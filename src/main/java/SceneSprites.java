/*
 * Builds a scene-selection view from a table of rows. loadScenes reads scene ids, frames and
 * positions into parallel arrays. renderScenes places one 25-by-25 sprite per scene, then drops
 * the frame and position data. handleKey moves the selection and, on select, hands the chosen
 * scene id to the owning canvas. setFlags gates painting and key handling, and clear frees
 * everything; loadScenes must run before setFlags, showTitle or renderScenes, which use view
 * without a null check.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import com.dyna.media.ImageLoader;
import com.dyna.network.NetworkClient;
import com.dyna.ui.StatusBar;

public final class SceneSprites
{
	Graphics graphics;
	GameCanvas owner;
	int width;
	int height;

	/**
	 * playing gates update; active gates key handling and is switched off once a scene is chosen.
	 */
	boolean playing = false;
	boolean active = false;

	StatusBar view;
	Image image;

	/**
	 * These four arrays run in parallel, one entry per data row of the loaded table.
	 */
	String[] sceneIds;
	int[] sceneFrames;
	
	int[] xPositions;
	int[] yPositions;

	public SceneSprites( Graphics g, GameCanvas canvas, int w, int h )
	{
		graphics = g;
		owner = canvas;
		width = w;
		height = h;
	}

	private void moveTo( int x, int y )
	{
		view.setPosition( x, y );
	}

	public final void setFlags( boolean play, boolean keyPress )
	{
		playing = play;
		active = keyPress;

		view.setActive( active );
	}

	public final void loadScenes( String[][] content )
	{
		// Any previous view is released before a new one replaces it.
		if ( view != null )
		{
			view.release();
			view = null;
		}
		
		view = new StatusBar( graphics, width, height );
		view.setCursor( "/mp/ab.png", 48, 59, -20, -20 );

		// Row 0 of content is used as the header, and the next check reads content[1], so the
		// table needs at least one data row.
		int idx = NetworkClient.findColumn( content, "sceneName" );
		sceneIds = null;
		// If the first data row has an empty name, sceneIds stays empty and the other arrays keep
		// their previous values.
		sceneIds = new String[0];
		if ( !content[1][idx].equals( "" ) )
		{
			sceneIds = null;
			sceneIds = new String[content.length - 1];
			sceneFrames = null;
			sceneFrames = new int[content.length - 1];
			
			xPositions = null;
			xPositions = new int[ content.length - 1 ];
			yPositions = null;
			yPositions = new int[ content.length - 1 ];
			
			int idIdx = NetworkClient.findColumn( content, "sceneId" );
			int frameIdx = NetworkClient.findColumn( content, "sceneFrame" );
			int xIdx = NetworkClient.findColumn( content, "sceneX" );
			int yIdx = NetworkClient.findColumn( content, "sceneY" );
			
			// Positions are given in thousandths of the view size.
			for ( int i = 0; i < sceneIds.length; i++ )
			{
				sceneIds[i] = content[i + 1][idIdx];
				sceneFrames[i] = Integer.parseInt( content[i + 1][frameIdx] );
				// Scales to pixels: with width 240 and a value of 500, 240 * 500 / 1000 = 120;
				// multiplying before dividing keeps integer precision.
				xPositions[i] = 
					width * Integer.parseInt( content[ i + 1 ][xIdx] ) / 1000;
				yPositions[i] = 
					height 
					* Integer.parseInt( content[ i + 1 ][yIdx] ) / 1000;
			}
		}

		moveTo( 0, 0 );
	}

	public final void showTitle( String name )
	{
		view.addImage( name, width, height, 0, 0, 0, false );
	}

	public final void renderScenes( String filename )
	{
		if ( sceneFrames != null )
		{
			image = ImageLoader.load( filename );
			for ( int i = 0; i < sceneIds.length; i++ )
			{
				view.addImage( image, 25, 25, 
						sceneFrames[i],
						xPositions[i], 
						yPositions[i], 
						true );
			}
			
			// Nulling the frames makes later calls skip re-adding sprites until loadScenes runs
			// again; sceneIds is kept for key handling.
			sceneFrames = null;
			xPositions = null;
			yPositions = null;
			
			view.addImage( "/mp/na.png", 156, 30, 
				0, 31, 146, false );
		}

		view.setVisible( true, true );
	}

	public final void update()
	{
		if ( playing && view != null )
		{
			view.paint();
		}
	}

	// Key codes: 12 to 15 move the selection, 16 enters the selected scene.
	public final void handleKey( int event )
	{
		if ( active && view != null )
		{
			view.keyPressed( event );

			if ( event == 14 
				|| event == 15
				|| event == 13
				|| event == 12 )
			{
				if ( sceneIds.length > 0 )
				{
					// The modulo keeps the frame index inside the scene count, e.g. selected index
					// 5 with 4 scenes gives 1.
					view.setFrame( 8, view.getSelectedIndex() 
						% sceneIds.length );
				}
			}
			else if ( event == 16 
				&& view.getSelectedIndex() < sceneIds.length )
			{
				// The bounds check above ignores select when the index is past the last scene.
				owner.pendingCode = sceneIds[ view.getSelectedIndex() ];
				owner.mode = 300;
				owner.step = 0;

				// Clearing active stops further key handling until setFlags turns it on again.
				active = false;
			}
		}
	}

	public final void releaseKey( int event )
	{
		if ( active && view != null )
		{
			view.keyReleased( event );
		}
	}

	public final void clear()
	{
		// Both flags are cleared first, so update and the key methods do nothing while view is
		// gone.
		playing = false;
		active = false;

		if ( view != null )
		{
			view.release();
			view = null;
		}
		
		sceneIds = null;
		sceneFrames = null;
		xPositions = null;
		yPositions = null;
	}
}
