/*
 * Shared base for game screens: the constructor takes the drawing context and screen size from a
 * GameCanvas2, derives tick counts from its frame rate, opens two network clients, builds a set of
 * UI components that all start hidden, and loads a sprite animation. Subclasses call update once
 * per frame to draw the components in a fixed stacking order, and they route key presses through
 * keyPressed. release tears everything down and nulls each reference, so components and clients
 * must not be used after it.
 */
import com.dyna.ui.TouchPanel;

import com.dyna.ui.TextPanel;
import com.dyna.ui.SpriteView;
import com.dyna.ui.DialogBox;
import com.dyna.ui.ItemGrid;
import com.dyna.ui.ListPanel;
import com.dyna.ui.InfoPanel;
import com.dyna.ui.StatusBar;
import com.dyna.network.NetworkClient;

import javax.microedition.lcdui.Graphics;

/**
 * Base class for game screens
 * Sets up the shared UI components and network clients
 */
public abstract class BaseScreen
{
    // Screen drawing context
    Graphics graphics;
    /**
     * Owning canvas; during construction it supplies the frame rate, screen size, user agent and
     * midlet.
     */
    GameCanvas2 canvas;
    int canvasWidth;
    int canvasHeight;
    
    /**
     * cursorX and requestStep start at -1, and the only code here that reads them is the debug
     * print for key code 11.
     */
    int cursorX = -1;
    int requestStep = -1;
    
    int frameCount = 0;
    String[][] textRows;
    
    /**
     * Set in the constructor to four seconds' worth of frames, so the canvas default of 10 frames
     * per second gives 40.
     */
    int actionDuration;
    
    // UI components
    TouchPanel buttonPanel;
    TextPanel textPanel;
    SpriteView spriteView;
    DialogBox dialogBox;
    ItemGrid itemGrid;
    ListPanel listPanel;
    InfoPanel infoPanel;
    
    // State
    boolean active = true;
    
    // Network clients
    NetworkClient netClient;
    NetworkClient secondaryNet;
    
    // Status bar
    StatusBar statusBar = null;
    
    // Timeout (1 minute at current frame rate)
    final int timeoutTicks;
    
    
    /**
     * The field assignments must come first because initComponents and loadSprites read graphics,
     * canvas and the screen size. As an example of the timeout, a frame rate of 10 gives 60 * 10 =
     * 600 ticks.
     */
    public BaseScreen(Graphics g, GameCanvas2 canvas)
    {
        this.graphics = g;
        this.canvas = canvas;
        this.actionDuration = canvas.frameRate * 4;
        this.canvasWidth = canvas.screenWidth;
        this.canvasHeight = canvas.screenHeight;
        this.timeoutTicks = 60 * canvas.frameRate;
        
        // Initialize network clients
        netClient = new NetworkClient(5, 10, false, canvas.userAgent.getUserAgent());
        // Both clients receive the same user agent string from the canvas; they differ only in the
        // numeric and boolean settings passed here.
        secondaryNet = new NetworkClient(2, 14, true, canvas.userAgent.getUserAgent());
        
        // Order matters: loadSprites configures spriteView, which initComponents creates, so
        // reversing these two calls would dereference a null field.
        initComponents();
        loadSprites();
    }
    
    
    /**
     * Builds each component on the shared Graphics, sizes it to the canvas and leaves it
     * invisible. All but the sprite view and the info panel are also set inactive, so subclasses
     * must enable what they need.
     */
    private void initComponents()
    {
        // Button panel
        buttonPanel = new TouchPanel(graphics, 156, 188, 25);
        buttonPanel.setTitleImage("/piece01.png", 90, 17, 4);
        buttonPanel.setScreenSize(canvasWidth, canvasHeight);
        buttonPanel.setVisible(false);
        buttonPanel.setActive(false);
        
        // Text panel
        textPanel = new TextPanel(graphics, 80, 60, true);
        textPanel.setScreenSize(canvasWidth, canvasHeight);
        textPanel.setTitleImage("/piece01.png", 90, 17, 2);
        textPanel.setVisible(false);
        textPanel.setActive(false);
        
        // Sprite view
        spriteView = new SpriteView(graphics, 130, 80);
        spriteView.setScreenSize(canvasWidth, canvasHeight);
        spriteView.setVisible(false);
        
        // Dialog box
        dialogBox = new DialogBox(graphics, 120, 80);
        dialogBox.setScreenSize(canvasWidth, canvasHeight);
        dialogBox.setVisible(false);
        dialogBox.setActive(false);
        
        // Item grid
        itemGrid = new ItemGrid(graphics, 150, 150);
        itemGrid.setTitleImage("/piece01.png", 90, 17, 2);
        itemGrid.setScreenSize(canvasWidth, canvasHeight);
        itemGrid.setVisible(false);
        itemGrid.setActive(false);
        
        // Status bar
        statusBar = new StatusBar(graphics, canvasWidth, canvasHeight);
        statusBar.setScreenSize(canvasWidth, canvasHeight);
        statusBar.setVisible(false);
        statusBar.setActive(false);
        
        // List panel
        String[] emptyItems = {""};
        // The list is seeded with a single empty string rather than an empty array.
        listPanel = new ListPanel(graphics, 80, emptyItems);
        listPanel.setScreenSize(canvasWidth, canvasHeight);
        listPanel.setVisible(false);
        listPanel.setActive(false);
        
        // Info panel
        infoPanel = new InfoPanel(canvas.midlet, canvas);
    }
    
    
    /**
     * Draws nothing while active is false. The call order sets the stacking: itemGrid is painted
     * first and so sits underneath, while spriteView and then the status bar end up on top.
     */
    public void update()
    {
        if (active)
        {
            itemGrid.draw();
            buttonPanel.draw();
            textPanel.draw();
            dialogBox.draw();
            listPanel.draw();
            spriteView.draw();
            
            // statusBar is the only component checked for null before it is drawn.
            if (statusBar != null)
            {
                statusBar.draw();
            }
        }
    }
    
    
    /**
     * Resets both network clients
     */
    protected void resetNetwork()
    {
        netClient.reset();
        secondaryNet.reset();
    }
    
    
    /**
     * Per-frame step of the network clients: nothing in the game sends a request
     */
    protected void updateNetwork()
    {
    }
    
    
    /**
     * Shows the sprite view
     */
    protected final void showSpriteView()
    {
        spriteView.setVisible(true);
    }
    
    
    /**
     * Loads the sprite with its animation frames
     */
    protected final void loadSprites()
    {
        int[] frames = {0, 1, 2, 3, 4, 5, 6, 7};
        int[] delays = {3, 3, 3, 3, 3, 3, 3, 3};
        // Plays frames 0 to 7 of the sheet in order, each with the same delay value of 3.
        spriteView.setAnimation("/mt/ma.png", 20, 20, frames, delays);
    }
    
    
    /**
     * Handles key press input
     */
    protected void keyPressed(int keyCode)
    {
        // The status bar sees every key first; once it has been released and nulled, the key
        // reaches only the debug check below.
        if (statusBar != null)
        {
            statusBar.keyPressed(keyCode);
        }
        
        // Debug output
        if (keyCode == 11)
        {
            // Key code 11 dumps cursorX and requestStep to the console; any other code does
            // nothing further here.
            System.out.println("K:" + cursorX + ",S:" + requestStep);
        }
    }
    
    
    /**
     * Handles key release input
     */
    protected void keyReleased(int keyCode)
    {
    }
    
    
    /**
     * Cleans up all resources
     */
    public void release()
    {
        // Each reference is released and then nulled, so a second call to release skips everything
        // that has already been freed.
        textRows = null;
        
        if (buttonPanel != null)
        {
            buttonPanel.release();
            buttonPanel = null;
        }
        
        if (textPanel != null)
        {
            textPanel.release();
            textPanel = null;
        }
        
        if (spriteView != null)
        {
            spriteView.release();
            spriteView = null;
        }
        
        if (dialogBox != null)
        {
            dialogBox.release();
            dialogBox = null;
        }
        
        if (statusBar != null)
        {
            statusBar.release();
            statusBar = null;
        }
        
        if (itemGrid != null)
        {
            itemGrid.release();
            itemGrid = null;
        }
        
        if (listPanel != null)
        {
            listPanel.release();
            listPanel = null;
        }
        
        if (infoPanel != null)
        {
            infoPanel.release();
            infoPanel = null;
        }
        
        // The network clients are closed rather than released, and only after all UI components.
        if (netClient != null)
        {
            netClient.close();
            netClient = null;
        }
        
        if (secondaryNet != null)
        {
            secondaryNet.close();
            secondaryNet = null;
        }
    }
}
