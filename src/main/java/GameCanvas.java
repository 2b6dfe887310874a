/*
 * Runs one play screen as a two-level state machine. The mode field picks a flow: outdoor map,
 * command dispatch, mini-game, item search, shop, end picture or busy notice. The step field walks
 * through the stages of that flow. Each update paints the visible panels, then calls
 * updateNetwork, which runs dispatchState and so executes one step case of the current flow. Steps
 * whose case is an empty break are waiting states; the key handlers move step on or back, and the
 * flow code then reads the selection left in menu, secondMenu or textPanel. Progress lives in
 * canvas arrays (foundItems, combinedItems, itemCounts, cash, gameStages), so search, combine and
 * shop share state through them and report changes via saveCategory and setStateValue.
 */
import com.dyna.TextUtil;
import com.dyna.media.ImageBox;
import com.dyna.media.ImageBuffer;
import com.dyna.media.MovingImage;
import com.dyna.ui.CardPanel;
import com.dyna.ui.ItemGrid;
import com.dyna.ui.StatusBar;
import com.dyna.ui.TouchPanel;

import java.util.Random;

import javax.microedition.lcdui.Graphics;

/**
 * graphics, canvas, canvasWidth, canvasHeight, active, dialogBox, textPanel and spriteView are not
 * declared here and come from BaseScreen, whose update, key and release methods this class extends
 * and calls first or last as shown.
 */
public final class GameCanvas extends BaseScreen {
    /**
     * Backgrounds for the shared panels built in the constructor; the shop and search flows later
     * replace menu with panels of their own.
     */
    private static final String ASSET_MENU_BG = "/ui/ibg.png";
    private static final String ASSET_DIALOG_BG = "/ui/dbg.png";

    /**
     * Sizes fixed once in the constructor from main's frame rate; retries is the constant 3.
     */
    final int spacing;
    final int areaSize;
    final int gap;
    final int retries;

    /**
     * Cleared when the map flow restarts; runMap step 4 idles until it becomes true and then
     * rebuilds the map from step 0.
     */
    boolean sceneReady = false;
    ItemGrid dialog;
    int pendingState = -1;
    /**
     * Two-character command matched by handleCommand while mode is 300, for example "07" opens the
     * search flow.
     */
    String pendingCode;
    /**
     * Selects the flow dispatchState runs: -666 busy notice, 0 idle, 10 map, 300 command, 1000 to
     * 1002 mini-game, 1005 to 1007 end picture, 2000 search, 3000 shop.
     */
    protected int mode = -1;
    /**
     * Numbering is private to each flow, so the same value means different stages: step 4 waits
     * for sceneReady in mode 10 but reads the main menu choice in mode 3000.
     */
    protected int step = -1;
    CardPanel cardPanel;
    SceneSprites sceneView;
    String[][] sceneTable;
    /**
     * When false, keyPressed and keyReleased drop every key; runMap clears it while the map loads
     * and sets it again at step 3.
     */
    boolean inputEnabled = true;
    /**
     * Non-null while a mini-game runs; update paints it after super.update so it covers the base
     * screen.
     */
    GameStage minigame = null;
    TouchPanel menu;
    /**
     * Names of the 30 findable items; the index is the same id used in canvas.foundItems and in
     * the first two columns of combineTable.
     */
    String[] itemNames = new String[]{
            "Spanner",
            "Paintbrush",
            "Car tire",
            "Light tube",
            "Battery",
            "CD",
            "Mobile",
            "Dictionary",
            "Christmas card",
            "Vase",
            "Pillow",
            "Drinking glass",
            "Plate",
            "Knife",
            "Chinese cooking utensil",
            "Broom",
            "Juice box",
            "Watch",
            "Glasses",
            "Dress shoes",
            "Mirror",
            "Toothbrush",
            "Expired pills",
            "Rubik's cube",
            "Table tennis paddle",
            "Basketball",
            "Tie",
            "Pen",
            "Eraser",
            "Chalk brush"
    };
    /**
     * Second list of the search flow: first the Find Again/Combine/Quit choice, later the list for
     * the second combine pick.
     */
    TouchPanel secondMenu;

    /**
     * In the search flow this starts as the slot under the cursor (0 to 8), then becomes the found
     * item id, or -1 when the roll found nothing.
     */
    int selected = 0;
    // Triples: first item, second item, resulting combined item
    int[] combineTable = new int[]{
            0, 12, 1,
            0, 21, 0,
            1, 15, 2,
            1, 25, 3,
            2, 3, 5,
            2, 9, 4,
            3, 18, 6,
            4, 15, 8,
            4, 20, 7,
            5, 8, 14,
            5, 26, 15,
            6, 13, 10,
            6, 27, 9,
            7, 17, 12,
            7, 24, 11,
            8, 22, 13,
            9, 28, 16,
            10, 23, 17,
            10, 28, 29,
            11, 24, 19,
            11, 29, 20,
            12, 14, 21,
            12, 24, 22,
            13, 19, 23,
            14, 17, 24,
            16, 22, 26,
            16, 26, 25,
            18, 23, 27,
            20, 29, 28,
            21, 27, 18
    };
    /**
     * Sale price per unit of each combined item, indexed by the id in the third column of
     * combineTable; shop step 25 multiplies it by the quantity held.
     */
    int[] itemPrices = new int[]{
            30,
            30,
            50,
            40,
            60,
            50,
            80,
            60,
            30,
            30,
            80,
            80,
            50,
            40,
            80,
            60,
            30,
            80,
            20,
            50,
            20,
            50,
            40,
            60,
            40,
            20,
            60,
            20,
            40,
            20
    };
    /**
     * Drives the search rolls; nextInt results are reduced with % and made non-negative by hand.
     */
    Random random = new Random();
    /**
     * Background, cash text and page image of the search or shop flow; every flow start releases
     * the old panel before building a new one.
     */
    StatusBar sitePanel = null;
    /**
     * Nine x,y pairs, one per search slot: slot k uses entries 2k and 2k+1, e.g. slot 4 crosses at
     * x 130, y 130.
     */
    int[] slotPositions = new int[]{
            30, 100, 120, 105, 168, 108, 35, 133, 130, 130, 158, 141, 39, 153, 135, 157, 170, 152
    };
    /**
     * Cursor moves wrap within 0 to slotCount-1, so this must match the number of pairs in
     * slotPositions.
     */
    int slotCount = 9;
    /**
     * Turned on at search step 102 and off when the drop animation starts at step 2.
     */
    boolean showCursor = false;
    /**
     * Row ids of the 13 shop goods. priceLabels is the text form of buyPrices and must list the
     * same prices in the same order, because the menu shows one and the purchase charges the
     * other.
     */
    int[] menuIndices = new int[]{0, 1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11, 12};
    String[] priceLabels = new String[]{"20", "10", "15", "25", "30", "35", "10", "40", "60", "20", "40", "20", "10"};
    /**
     * Indexed by the shop menu row, which also indexes canvas.itemCounts when a purchase succeeds.
     */
    int[] buyPrices = new int[]{20, 10, 15, 25, 30, 35, 10, 40, 60, 20, 40, 20, 10};
    /**
     * List names of the 30 combined items, indexed by combined item id like itemPrices.
     */
    String[] shortItemNames = new String[]{
            "Spanner tooth..",
            "Spanner shaped..",
            "Dual headed..",
            "Fur ball",
            "Funny vase",
            "Glowing tire",
            "Glowing glasses",
            "flashlight",
            "shaver",
            "Mobile pen",
            "Mobile knife",
            "Table tennis..",
            "History book",
            "Christmas candy",
            "Computer game",
            "Magazine",
            "Plastic flowers",
            "Rainbow pillow",
            "Correction liquid",
            "Crystal paddle",
            "Measuring cup",
            "Pan",
            "Plate shaped..",
            "Skates",
            "Clock on a ..",
            "Fruit flavored tie",
            "Fruit candies",
            "Kaleidoscope",
            "Makeup box",
            "Shuttlecock"
    };
    /**
     * Picture dropped over the chosen slot in search steps 2 to 5 and released at step 6 or on
     * cleanup.
     */
    MovingImage fallSprite = null;
    /**
     * Frame countdown for the drop and lift stages of that animation.
     */
    int timer = 0;
    /**
     * Maps each row of the current list menu to an item id and is also passed to setIcons; the
     * search flow temporarily adds 30 to the entry of the first combine pick.
     */
    int[] indexList = null;
    String[] listNames = null;
    int[] listIds = null;
    /**
     * Shared counter. The shop uses it for the number of sellable items. After search step 9 it
     * holds the list length, which step 11 and the step 12 key handler read to decide whether
     * Combine Item is offered.
     */
    int count = 0;
    /**
     * Result of the last combine lookup, -1 when no table row matched.
     */
    int combinedItemId = -1;
    /**
     * Picture shown after a successful combine, released at search step 99.
     */
    ImageBox itemPopup = null;
    /**
     * Page shown on the search intro panel, kept between 0 and 3 by keys 14 and 15.
     */
    int pageIndex = 0;

    /**
     * Builds the three shared panels hidden, derives the frame-rate based sizes and starts the map
     * flow.
     */
    public GameCanvas(Graphics g, GameCanvas2 main) {
        super(g, main);
        int[] flags = {0, 0, 0, 0, 0, 0};
        String[] comItemNames = {
                "Spanner toothbrush",
                "Spanner shaped plate",
                "Dual headed brush",
                "Fur ball",
                "Funny vase",
                "Glowing tire",
                "Glowing glasses",
                "flashlight",
                "shaver",
                "Mobile pen",
                "Mobile knife",
                "Table tennis book",
                "History book",
                "Christmas candy",
                "Computer game",
                "Magazine",
                "Plastic flowers",
                "Rainbow pillow",
                "Correction liquid",
                "Crystal paddle",
                "Measuring cup",
                "Pan",
                "Plate shaped paddle",
                "Skates",
                "Clock on a cooking utensil",
                "Fruit flavored tie",
                "Fruit candies",
                "Kaleidoscope",
                "Makeup box",
                "Shuttlecock"
        };

        // Common panels.
        menu = new TouchPanel(g, 156, 188, 25, false);
        menu.setBackground(ASSET_MENU_BG);
        menu.setScreenSize(canvasWidth, canvasHeight);
        menu.setVisible(false, false);

        // Stays hidden until mode 1005, which replaces it with a full-canvas grid for the end
        // picture.
        dialog = new ItemGrid(g, 150, 180, false);
        dialog.setBackground(ASSET_DIALOG_BG);
        dialog.setScreenSize(canvasWidth, canvasHeight);
        dialog.setVisible(false, false);

        cardPanel = new CardPanel(g, 120, 50, 12, false);
        cardPanel.setBackground("/ui/cbg.png");
        cardPanel.setScreenSize(canvasWidth, canvasHeight);
        cardPanel.setVisible(false, false);

        // Each size is a multiple of main.frameRate, e.g. a frame rate of 2 gives spacing 30, gap
        // 20 and areaSize twice main.cellWidth.
        spacing = main.frameRate * 15;
        areaSize = main.frameRate * main.cellWidth;
        gap = main.frameRate * 10;
        retries = 3;

        try {
            byte[] b = new byte[]{0x2f, 0x6e};
            new String(b, "UTF-8");
        } catch (Exception ex) {
        }

        // Mode 10 with step 0 makes the first dispatchState call start runMap at its first stage.
        mode = 10;
        step = 0;
        // runMap step 0 calls this again each time the map restarts.
        showSpriteView();
        pendingState = 101;
    }

    /**
     * Draws the flow's panels in order while active, so later ones cover earlier ones: scene,
     * dialog, cards, site panel, falling sprite, menus, cursor, popup. It then draws the base
     * screen and the mini-game on top. Only after that does it advance the state machine, so a
     * step's changes appear on the following update.
     */
    public final void update() {
        if (active) {
            if (sceneView != null) {
                sceneView.update();
            }
            dialog.paint();
            cardPanel.paint();
            if (sitePanel != null) {
                sitePanel.paint();
            }
            if (fallSprite != null) {
                fallSprite.paint();
            }
            menu.paint();
            if (secondMenu != null) {
                secondMenu.paint();
            }

            // Widens the clip before the cursor and popup are drawn so that a clip set during the
            // panel painting above does not cut them.
            graphics.setClip(0, 0, canvasWidth + 1, canvasWidth + 1);
            if (showCursor) {
                graphics.setColor(255, 0, 0);
                // The cursor is a red cross three pixels thick: three vertical lines at the slot x
                // and three horizontal lines at the slot y, e.g. slot 0 crosses at x 30, y 100.
                graphics.drawLine(slotPositions[selected * 2], 0, slotPositions[selected * 2], 240);
                graphics.drawLine(slotPositions[selected * 2] + 1, 0, slotPositions[selected * 2] + 1, 240);
                graphics.drawLine(slotPositions[selected * 2] + 2, 0, slotPositions[selected * 2] + 2, 240);
                graphics.drawLine(0, slotPositions[selected * 2 + 1], 320, slotPositions[selected * 2 + 1]);
                graphics.drawLine(0, slotPositions[selected * 2 + 1] + 1, 320, slotPositions[selected * 2 + 1] + 1);
                graphics.drawLine(0, slotPositions[selected * 2 + 1] + 2, 320, slotPositions[selected * 2 + 1] + 2);
            }

            // Painted last in this block so the combine result covers the panels and cursor.
            if (itemPopup != null) {
                itemPopup.paint();
            }
        }

        super.update();
        // The mini-game is painted after super.update, even when this screen is inactive, so it
        // sits above the base screen.
        if (minigame != null) {
            graphics.setClip(0, 0, canvasWidth + 1, canvasWidth + 1);
            minigame.paint();
        }
        // The flows only advance while active; leaving the screen clears active and stops further
        // dispatch.
        if (active) {
            updateNetwork();
        }
    }

    /**
     * Runs the base network update first, then one step of the current flow.
     */
    public final void updateNetwork() {
        super.updateNetwork();
        dispatchState();
    }

    /**
     * Acts on pendingCode in mode 300. Codes 04, 02, 05 and 06 start the mini-game in modes 0, 3,
     * 2 and 1, reading the gameStages entry of the same index. 07 opens search, 01 opens the shop
     * and 03 leaves the screen. Any other code goes to the waiting step 1.
     */
    private void handleCommand(String cmd) {
        switch (step) {
            case 0:
                // Scene input and the sprite view are switched off for every command before it is
                // matched.
                sceneView.setFlags(false, true);
                spriteView.setActive(false);

                if (cmd.equals("04")) {
                    // Any running mini-game is released before a new one is made, so at most one
                    // GameStage is held here.
                    if (minigame != null) {
                        minigame.release();
                        minigame = null;
                    }
                    minigame = new GameStage(graphics, canvasWidth, canvasHeight);
                    minigame.setRunning(true);
                    minigame.setMode(0);

                    // A stored stage of 40 or more, which dispatchState treats as that game being
                    // complete, is lowered to 39 before it is handed to the new game.
                    if (canvas.gameStages[0] >= 40) {
                        canvas.gameStages[0] = 39;
                    }
                    minigame.stage = canvas.gameStages[0];

                    // From the next dispatch on, mode 1000 sends updates and keys to the
                    // mini-game.
                    mode = 1000;
                } else if (cmd.equals("02")) {
                    if (minigame != null) {
                        minigame.release();
                        minigame = null;
                    }
                    minigame = new GameStage(graphics, canvasWidth, canvasHeight);
                    minigame.setRunning(true);

                    // Only this branch sets a volume: 20 per canvas.volumeLevel, e.g. level 3
                    // gives 60.
                    minigame.setVolume(canvas.volumeLevel * 20);

                    minigame.setMode(3);

                    if (canvas.gameStages[3] >= 40) {
                        canvas.gameStages[3] = 39;
                    }
                    minigame.stage = canvas.gameStages[3];

                    mode = 1000;
                } else if (cmd.equals("05")) {
                    if (minigame != null) {
                        minigame.release();
                        minigame = null;
                    }
                    minigame = new GameStage(graphics, canvasWidth, canvasHeight);
                    minigame.setRunning(true);
                    minigame.setMode(2);

                    if (canvas.gameStages[2] >= 40) {
                        canvas.gameStages[2] = 39;
                    }
                    minigame.stage = canvas.gameStages[2];

                    mode = 1000;
                } else if (cmd.equals("06")) {
                    if (minigame != null) {
                        minigame.release();
                        minigame = null;
                    }
                    minigame = new GameStage(graphics, canvasWidth, canvasHeight);
                    minigame.setRunning(true);
                    minigame.setMode(1);

                    if (canvas.gameStages[1] >= 40) {
                        canvas.gameStages[1] = 39;
                    }
                    minigame.stage = canvas.gameStages[1];

                    mode = 1000;
                } else if (cmd.equals("07")) {
                    // Search and shop both begin at step 0 of their own flow.
                    mode = 2000;
                    step = 0;
                } else if (cmd.equals("01")) {
                    mode = 3000;
                    step = 0;
                } else if (cmd.equals("03")) {
                    // Step 3 runs on the next dispatch and closes the screen.
                    step = 3;
                } else {
                    // Step 1 waits until key 16 moves it to step 2, which returns to the map.
                    step++;
                }
                return;

            case 1:
                break;

            // Hides the message and returns to mode 10 at step 4, which waits for sceneReady
            // instead of reloading the map.
            case 2:
                dialogBox.setVisible(false, false);
                sceneView.setFlags(true, true);
                mode = 10;
                step = 4;
                return;

            // Leaves the screen: the canvas switches to screen 1 and drops its reference to this
            // play screen before the resources are freed.
            case 3:
                active = false;
                canvas.currentScreen = 1;
                canvas.playScreen = null;
                release();
                return;

            default:
                break;
        }
    }

    /**
     * Shop flow in mode 3000. Steps 0 to 4 show cash and the Buy/Sell/Quit menu. Steps 5 to 12 buy
     * one good, 20 to 27 sell a whole stack of one combined item, and 99 returns to the map. The
     * empty waiting steps are advanced by key 16, and key 17 at steps 6 and 21 goes back to the
     * main menu.
     */
    private void runShop() {
        switch (step) {
            case 0:
                if (sitePanel != null) {
                    sitePanel.release();
                    sitePanel = null;
                }
                sitePanel = new StatusBar(graphics, canvasWidth, canvasHeight);
                sitePanel.setVisible(true, true);
                sitePanel.setBackground("/mp/06.png");
                sitePanel.addImage("/mp/t07.png", 101, 129, 0, 15, 24, false);
                // Later steps update this label through setText with index 0.
                sitePanel.addText("Cash:$" + canvas.cash, 87, 20, 132, 144);
                step++;
                break;

            case 1:
                break;

            // Every buy or sell result returns here, so the panel and main menu are rebuilt from
            // scratch and the result dialog is hidden.
            case 2: {
                dialogBox.setVisible(false, false);
                if (sitePanel != null) {
                    sitePanel.release();
                    sitePanel = null;
                }
                sitePanel = new StatusBar(graphics, canvasWidth, canvasHeight);
                sitePanel.setVisible(true, true);
                sitePanel.setBackground("/mp/06.png");
                sitePanel.addText("Cash:$" + canvas.cash, 87, 20, 132, 144);
                // Image 0 is shown only while a buy or sell list is open, and hidden while the
                // main menu or a confirmation is up.
                sitePanel.addImage("/mp/07_c.png", 21, 41, 0, 0, 135, false);
                sitePanel.setImageVisible(0, false);

                if (menu != null) {
                    menu.release();
                    menu = null;
                }
                menu = new TouchPanel(graphics, 120, 135, 20, false);
                menu.setPosition(8, 19);
                menu.setVisible(true, true);
                String[] names = new String[]{"Buy Item", "Sell Item", "Quit"};
                int[] ids = new int[]{0, 1, 2};
                int[] noIcons = new int[]{-1, -1, -1};
                menu.setIcons("/mp/i.png", 20, noIcons);
                menu.setItems(names, ids, 20, 100);
                step++;
                return;
            }

            case 3:
                break;

            case 4:
                // Menu rows follow the names array: 0 Buy, 1 Sell, any other row Quit.
                if (menu.getSelectedIndex() == 0) {
                    step = 5;
                } else if (menu.getSelectedIndex() == 1) {
                    step = 20;
                } else {
                    step = 99;
                }
                return;

            case 5: {
                sitePanel.setImageVisible(0, true);
                if (menu != null) {
                    menu.release();
                    menu = null;
                }
                int menuWidth = 120;
                int menuBaseY = 138;
                menu = new TouchPanel(graphics, menuWidth, menuBaseY, 25, false);
                menu.setPosition(8, 19);
                menu.setVisible(true, true);
                // Icons and names of the goods come from canvas; the row ids in menuIndices index
                // buyPrices and canvas.itemCounts.
                menu.setIcons("/it/i.png", 25, canvas.itemIds);
                menu.setItems(canvas.itemNames, menuIndices, 25, 100);
                // The price text is drawn from priceLabels, not computed from buyPrices.
                menu.setLabels(priceLabels, menuIndices, 50, 50);
                step++;
                return;
            }

            case 6:
                break;

            // Reached by key 16 on a goods row: the list loses focus and textPanel asks for
            // confirmation, preselected on row 1, which step 9 treats as no.
            case 7:
                sitePanel.setImageVisible(0, false);
                menu.setFocused(false);
                textPanel.setTitleImage("/piece02.png", 70, 17, 3);
                textPanel.setSelectedIndex(1);
                textPanel.setEnabled(true);
                textPanel.setFocused(true);
                step++;
                return;

            case 8:
                break;

            case 9:
                // Row 0 confirms; any other row refocuses the list and goes back to waiting at
                // step 6.
                if (textPanel.getSelectedIndex() == 0) {
                    step++;
                } else {
                    menu.setFocused(true);
                    sitePanel.setImageVisible(0, true);
                    step = 6;
                }
                textPanel.setVisible(false, false);
                return;

            case 10:
                // Price is checked before anything changes, so a failed purchase leaves cash and
                // counts alone; e.g. row 8 costs 60, so with cash 50 only the message appears.
                if (buyPrices[menu.getSelectedIndex()] > canvas.cash) {
                    dialogBox.setMessage("Not enough money!");
                } else {
                    dialogBox.setMessage("Item bought!");

                    int idx = menu.getSelectedIndex();
                    // A purchase adds one unit of the good and charges its price, then category 5
                    // is saved and canvas state 3 is given the row.
                    canvas.itemCounts[idx]++;
                    canvas.cash -= buyPrices[idx];
                    sitePanel.setText("Cash:$" + canvas.cash, 0);
                    canvas.saveCategory(5);
                    canvas.setStateValue(3, menu.getSelectedIndex());
                }
                dialogBox.setVisible(true, true);
                step++;
                return;

            case 11:
                break;

            // Result dismissed by key 16 at step 11; back to a fresh main menu.
            case 12:
                dialogBox.setVisible(false, false);
                step = 2;
                return;

            // Counts combined items held in positive quantity; only those can be sold.
            case 20: {
                count = 0;
                for (int i = 0; i < canvas.combinedItems.length; i++) {
                    if (canvas.combinedItems[i] > 0) {
                        count++;
                    }
                }

                // With nothing to sell the message shows and step 1 waits for key 16, which leads
                // to step 2 and a new main menu.
                if (count == 0) {
                    dialogBox.setMessage("Nothing for sell!");
                    dialogBox.setVisible(true, true);
                    step = 1;
                    return;
                }

                if (menu != null) {
                    menu.release();
                    menu = null;
                }
                menu = new TouchPanel(graphics, 120, 135, 25, false);
                menu.setPosition(8, 19);
                menu.setVisible(true, true);

                // Arrays are sized to the count just taken, then filled by a second pass with the
                // same test so every slot is used.
                listNames = null;
                listNames = new String[count];
                listIds = null;
                listIds = new int[count];
                indexList = null;
                indexList = new int[count];

                count = 0;
                for (int i = 0; i < canvas.combinedItems.length; i++) {
                    if (canvas.combinedItems[i] > 0) {
                        // Row r gets the combined item id in indexList and r as its id; e.g. with
                        // stock only at ids 3 and 9, rows 0 and 1 map to ids 3 and 9.
                        listNames[count] = shortItemNames[i];
                        indexList[count] = i;
                        listIds[count] = count;
                        count++;
                    }
                }

                menu.setIcons("/it/n.png", 25, indexList);
                menu.setItems(listNames, listIds, 25, 100);
                sitePanel.setImageVisible(0, true);
                step++;
                return;
            }

            case 21:
                break;

            case 22:
                sitePanel.setImageVisible(0, false);
                menu.setFocused(false);
                textPanel.setTitleImage("/piece01.png", 90, 17, 0);
                textPanel.setSelectedIndex(1);
                textPanel.setEnabled(true);
                textPanel.setFocused(true);
                step++;
                // break here has the same effect as return, since nothing follows the switch.
                break;

            case 23:
                break;

            case 24:
                if (textPanel.getSelectedIndex() == 0) {
                    step++;
                } else {
                    menu.setFocused(true);
                    sitePanel.setImageVisible(0, true);
                    step = 21;
                }
                textPanel.setVisible(false, false);
                return;

            case 25: {
                // The chosen row is mapped back to the combined item id before pricing.
                int menuIndex = menu.getSelectedIndex();
                int itemIndex = indexList[menuIndex];
                // The whole stack sells at once: e.g. 3 of item 2 at 50 each gives 150. The
                // quantity then drops to zero and categories 5 and 2 are saved.
                int saleMoney = itemPrices[itemIndex] * canvas.combinedItems[itemIndex];

                canvas.cash += saleMoney;
                canvas.combinedItems[itemIndex] = 0;
                canvas.saveCategory(5);
                canvas.saveCategory(2);
                sitePanel.setText("Cash:$" + canvas.cash, 0);
                dialogBox.setMessage("Item sold! Get " + saleMoney + " dollars!");
                dialogBox.setVisible(true, true);
                step++;
                return;
            }

            case 26:
                break;

            case 27:
                dialogBox.setVisible(false, false);
                step = 2;
                return;

            // Drops the lists, hides the shop panels and returns to the map at step 4 without
            // reloading it.
            case 99:
                indexList = null;
                listNames = null;
                listIds = null;
                dialogBox.setVisible(false, false);
                menu.setVisible(false, false);
                sitePanel.setVisible(false, false);
                sceneView.setFlags(true, true);
                mode = 10;
                step = 4;
                return;
        }
    }

    /**
     * Search flow in mode 2000, stage by stage. It opens on an intro page (101) and a slot picker
     * (102, 1), then runs a drop animation (2 to 5) and a random find (6, 7). Next come the found
     * list (9, 10), a Find Again/Combine/Quit menu (11, 12), two picks with a confirmation (13 to
     * 18), the combine (19, 20) and cleanup (99).
     */
    private void runSearch() {
        switch (step) {
            case 0:
                if (sitePanel != null) {
                    sitePanel.release();
                    sitePanel = null;
                }
                sitePanel = new StatusBar(graphics, canvasWidth, canvasHeight);
                sitePanel.setVisible(true, true);
                sitePanel.setBackground("/mp/07.png");
                // Intro starts on page 0; keys 14 and 15 page through frames 0 to 3 while step is
                // 101.
                pageIndex = 0;
                sitePanel.addImage("/mp/t22.png", 100, 140, pageIndex, 15, 18, false);
                // Step 101 waits for key 16, which moves to 102 and builds the slot picker.
                step = 101;
                return;

            case 1:
                break;

            case 2:
                // Slot confirmed by key 16 at step 1: the cursor hides and the drop starts.
                showCursor = false;

                if (fallSprite != null) {
                    fallSprite.release();
                    fallSprite = null;
                }
                fallSprite = new MovingImage(graphics, "/mp/c.png", 149, 180);
                // x moves 50 per column and 20 per row, e.g. slot 4 (column 1, row 1) gives 50 -
                // 20 + 20 = 50; y starts at -176.
                fallSprite.setPosition((selected % 3) * 50 - 20 + (selected / 3) * 20, -176);
                fallSprite.setVisible(true);
                // Lower rows fall longer: slots 0 to 2 use 16 frames, 3 to 5 use 18 and 6 to 8 use
                // 19.
                switch (selected) {
                    case 0:
                        timer = 16;
                        break;
                    case 1:
                        timer = 16;
                        break;
                    case 2:
                        timer = 16;
                        break;
                    case 3:
                        timer = 18;
                        break;
                    case 4:
                        timer = 18;
                        break;
                    case 5:
                        timer = 18;
                        break;
                    case 6:
                        timer = 19;
                        break;
                    case 7:
                        timer = 19;
                        break;
                    case 8:
                        timer = 19;
                        break;
                }
                fallSprite.setVelocity(0, 8000);
                fallSprite.setMoving(true);
                step++;
                return;

            case 3: {
                // Falls until the countdown hits zero, then stops in place.
                if (--timer == 0) {
                    fallSprite.setVelocity(0, 0);
                    step++;
                }
                break;
            }

            case 4:
                // Advances the sprite frame and lifts it back up for 13 frames.
                fallSprite.nextFrame();
                timer = 13;
                fallSprite.setVelocity(0, -15000);
                step++;
                return;

            case 5: {
                if (--timer == 0) {
                    step++;
                }
                break;
            }

            case 6:
                if (fallSprite != null) {
                    fallSprite.release();
                    fallSprite = null;
                }
                // The number of items already found decides how the roll works.
                count = 0;
                for (int i = 0; i < canvas.foundItems.length; i++) {
                    if (canvas.foundItems[i] == 1) {
                        count++;
                    }
                }

                // With every item found the roll is skipped and the result is nothing.
                if (canvas.foundItems.length == count) {
                    selected = -1;
                    step++;
                    return;
                }

                // With nothing found yet the find is certain: ids are drawn until an unfound one
                // comes up, which ends because at least one is unfound.
                if (count == 0) {
                    do {
                        selected = random.nextInt() % canvas.foundItems.length;
                        // % keeps the sign of nextInt, so the value is flipped to land in 0 to
                        // length-1.
                        selected *= selected < 0 ? -1 : 1;
                    } while (canvas.foundItems[selected] == 1);

                    canvas.foundItems[selected] = 1;
                    canvas.setStateValue(1, selected);
                    step++;
                    return;
                }

                // Otherwise a draw from 0 to 99 below 30 means nothing is found, so roughly 30
                // percent of these searches come back empty; a draw of 42, say, goes on to pick an
                // unfound item.
                int roll = 30;
                selected = random.nextInt() % 100;
                selected *= selected < 0 ? -1 : 1;
                if (selected < roll) {
                    selected = -1;
                } else {
                    do {
                        selected = random.nextInt() % canvas.foundItems.length;
                        selected *= selected < 0 ? -1 : 1;
                    } while (canvas.foundItems[selected] == 1);

                    // The find is marked and canvas state 1 is given the item id.
                    canvas.foundItems[selected] = 1;
                    canvas.setStateValue(1, selected);
                }
                step++;
                return;

            case 7:
                // Message dismissed by key 16 at step 8.
                if (selected == -1) {
                    dialogBox.setMessage("No items found!");
                } else {
                    dialogBox.setMessage(itemNames[selected] + " found!");
                }
                dialogBox.setVisible(true, true);
                step++;
                return;

            case 8:
                break;

            case 9:
                dialogBox.setVisible(false, false);
                // Recounts found items, which now include any new find, and sizes the three arrays
                // to that count.
                count = 0;
                for (int i = 0; i < canvas.foundItems.length; i++) {
                    if (canvas.foundItems[i] == 1) {
                        count++;
                    }
                }

                listNames = null;
                listNames = new String[count];
                listIds = null;
                listIds = new int[count];
                indexList = null;
                indexList = new int[count];

                // Without a new find the list is every found item in id order.
                if (selected == -1) {
                    count = 0;
                    for (int i = 0; i < canvas.foundItems.length; i++) {
                        if (canvas.foundItems[i] == 1 && i != selected) {
                            listNames[count] = itemNames[i];
                            indexList[count] = i;
                            listIds[count] = count;
                            count++;
                        }
                    }
                } else {
                    // A new find takes row 0 and the rest follow in id order, so the latest item
                    // is listed first.
                    listNames[0] = itemNames[selected];
                    indexList[0] = selected;
                    listIds[0] = 0;
                    count = 1;
                    for (int i = 0; i < canvas.foundItems.length; i++) {
                        if (canvas.foundItems[i] == 1 && i != selected) {
                            listNames[count] = itemNames[i];
                            indexList[count] = i;
                            listIds[count] = count;
                            count++;
                        }
                    }
                }

                // count now holds the list length for step 11 and the step 12 key handler.
                count = indexList.length;
                if (menu != null) {
                    menu.release();
                    menu = null;
                }
                sitePanel.setBackground("/mp/il.png");
                // Key 16 at step 10 moves on to the options menu for the item list built here.
                menu = new TouchPanel(graphics, 120, 140, 25);
                menu.setPosition(11, 17);
                menu.setEnabled(true);
                menu.setFocused(true);
                menu.setTitleImage("/piece03.png", 120, 17, 0);
                menu.setIcons("/it/o.png", 25, indexList);
                menu.setItems(listNames, listIds, 25, 100);
                step++;
                return;

            case 10:
                break;

            case 11:
                menu.setFocused(false);
                if (secondMenu != null) {
                    secondMenu.release();
                    secondMenu = null;
                }
                // Fewer than two items cannot be combined, so the options then lack Combine Item
                // and Quit sits on row 1 instead of 2; the step 12 key handler maps rows the same
                // way.
                secondMenu = new TouchPanel(graphics, 150, 80, 20);
                secondMenu.setScreenSize(canvasWidth, canvasHeight);
                secondMenu.setEnabled(true);
                secondMenu.setFocused(true);

                String[] menuTextsX;
                int[] menuIdsX;
                int[] noIconsX;
                if (count < 2) {
                    menuTextsX = new String[]{"Find Again", "Quit"};
                    menuIdsX = new int[]{0, 1};
                    noIconsX = new int[]{-1, -1};
                    secondMenu.setIcons("/mp/i.png", 20, noIconsX);
                    secondMenu.setItems(menuTextsX, menuIdsX, 20, 100);
                } else {
                    menuTextsX = new String[]{"Find Again", "Combine Item", "Quit"};
                    menuIdsX = new int[]{0, 1, 2};
                    noIconsX = new int[]{-1, -1, -1};
                    secondMenu.setIcons("/mp/i.png", 20, noIconsX);
                    secondMenu.setItems(menuTextsX, menuIdsX, 20, 100);
                }
                step++;
                return;

            case 12:
                break;

            // Combine was chosen: the options close and the item list regains focus; key 16 at
            // step 14 takes the first pick.
            case 13:
                secondMenu.setVisible(false, false);
                menu.setFocused(true);
                step++;
                return;

            case 14:
                break;

            case 15:
                menu.setFocused(false);
                if (secondMenu != null) {
                    secondMenu.release();
                    secondMenu = null;
                }
                // Second list over the same items for the second pick.
                secondMenu = new TouchPanel(graphics, 120, 140, 25);
                secondMenu.setPosition(11, 17);
                secondMenu.setEnabled(true);
                secondMenu.setFocused(true);
                // Offset marks the first chosen item in the second list
                indexList[menu.getSelectedIndex()] += 30;
                secondMenu.setTitleImage("/piece03.png", 120, 17, 1);
                secondMenu.setIcons("/it/o.png", 25, indexList);
                secondMenu.setItems(listNames, listIds, 25, 100);
                step++;
                return;

            case 16:
                break;

            case 17:
                secondMenu.setFocused(false);
                // Confirmation question, preselected on row 1; the step 18 key handler treats row
                // 0 as yes.
                textPanel.setTitleImage("/piece01.png", 90, 17, 1);
                textPanel.setSelectedIndex(1);
                textPanel.setEnabled(true);
                textPanel.setFocused(true);
                step++;
                return;

            case 18:
                break;

            case 19:
                // Undoes the +30 marker so both entries are plain item ids again.
                indexList[menu.getSelectedIndex()] -= 30;
                combinedItemId = -1;
                // Every combineTable row lists the smaller id first, so the lookup orders the
                // pair; e.g. Pen (27) picked first and Mobile (6) second matches row 6, 27 and
                // yields combined item 9.
                if (indexList[menu.getSelectedIndex()] < indexList[secondMenu.getSelectedIndex()]) {
                    for (int i = 0; i < combineTable.length; i += 3) {
                        if (indexList[menu.getSelectedIndex()] == combineTable[i] && indexList[secondMenu.getSelectedIndex()] == combineTable[i + 1]) {
                            combinedItemId = combineTable[i + 2];
                        }
                    }
                } else {
                    for (int i = 0; i < combineTable.length; i += 3) {
                        if (indexList[secondMenu.getSelectedIndex()] == combineTable[i] && indexList[menu.getSelectedIndex()] == combineTable[i + 1]) {
                            combinedItemId = combineTable[i + 2];
                        }
                    }
                }

                // Both picks are used up whether or not a row matched, and each change is reported
                // to canvas state 1.
                canvas.foundItems[indexList[menu.getSelectedIndex()]] = 0;
                canvas.foundItems[indexList[secondMenu.getSelectedIndex()]] = 0;
                canvas.setStateValue(1, indexList[menu.getSelectedIndex()]);
                canvas.setStateValue(1, indexList[secondMenu.getSelectedIndex()]);
                System.out.println("getItemId:" + combinedItemId);
                if (combinedItemId != -1) {
                    // A success adds one of the combined item and reports its id to canvas state
                    // 2.
                    canvas.combinedItems[combinedItemId]++;
                    canvas.setStateValue(2, combinedItemId);

                    // The popup is composed off-screen: a backdrop, then one frame each from
                    // /it/n.png and /mp/it.png chosen by the combined id.
                    ImageBuffer imgView = new ImageBuffer(150, 106);
                    imgView.drawImage("/mp/gi.png", 0, 0);
                    imgView.drawFrame("/it/n.png", 60, 29, 25, 25, combinedItemId);
                    imgView.drawFrame("/mp/it.png", 5, 61, 139, 40, combinedItemId);

                    if (itemPopup != null) {
                        itemPopup.release();
                        itemPopup = null;
                    }
                    itemPopup = new ImageBox(graphics, "/mp/gi.png");
                    itemPopup.setImage(imgView.getImage());
                    itemPopup.setScreenSize(canvasWidth, canvasHeight);
                    itemPopup.setVisible(true);
                    imgView.release();
                } else {
                    dialogBox.setMessage("Combine failure!");
                    dialogBox.setVisible(true, true);
                }

                // Both lists are disabled while the result shows; key 16 at step 20 leads to step
                // 21 and then cleanup.
                menu.setEnabled(false);
                menu.setFocused(false);
                secondMenu.setEnabled(false);
                secondMenu.setFocused(false);

                step++;
                return;

            case 20:
                break;

            case 21:
                step = 99;
                return;

            // Drops the lists, frees the popup, second menu and sprite, hides the panels and
            // returns to the map at step 4.
            case 99:
                indexList = null;
                listNames = null;
                listIds = null;
                dialogBox.setVisible(false, false);
                menu.setVisible(false, false);
                if (itemPopup != null) {
                    itemPopup.release();
                    itemPopup = null;
                }
                if (secondMenu != null) {
                    secondMenu.release();
                    secondMenu = null;
                }
                if (fallSprite != null) {
                    fallSprite.release();
                    fallSprite = null;
                }
                sitePanel.setVisible(false, false);
                sceneView.setFlags(true, true);
                mode = 10;
                step = 4;
                return;

            // Waits on the intro page; keys 14, 15 and 16 act on it in handleKey.
            case 101:
                return;

            case 102:
                // Find Again also lands here: the cursor returns to slot 0 on a new picker panel,
                // and step 1 waits for cursor keys and key 16.
                selected = 0;

                if (menu != null) {
                    menu.setVisible(false, false);
                }
                if (secondMenu != null) {
                    secondMenu.setVisible(false, false);
                }
                if (sitePanel != null) {
                    sitePanel.release();
                    sitePanel = null;
                }
                sitePanel = new StatusBar(graphics, canvasWidth, canvasHeight);
                sitePanel.setVisible(true, true);
                sitePanel.setBackground("/mp/007.png");
                showCursor = true;
                step = 1;
                return;
        }
    }

    /**
     * Map flow in mode 10. Steps 0 to 3 load and show the outdoor map one stage per dispatch with
     * input off. Step 4 idles until sceneReady is set, and the map then loads again from step 0.
     */
    private void runMap() {

        switch (step) {
            case 0:
                if (sceneView != null) {
                    sceneView.setFlags(true, false);
                }
                // Input stays off until step 3 so keys cannot reach a half-built scene.
                inputEnabled = false;
                sceneReady = false;
                spriteView.setActive(false);

                showSpriteView();

                dialogBox.setMessage("At outdoor!");
                dialogBox.setVisible(true, true);
                step++;
                break;

            case 1:
                // The scene view is created once and reused on later reloads.
                if (sceneView == null) {
                    sceneView = new SceneSprites(graphics, this, canvasWidth, canvasHeight);
                }
                // The string is split into rows on | and columns on ~; the header row names the
                // columns bgPath, sceneId, sceneName, scenePath, sceneFrame, sceneX and sceneY,
                // and seven data rows follow.
                sceneTable = TextUtil.parseTable("|bgPath~sceneId~sceneName~scenePath~sceneFrame~sceneX~sceneY|mp.m0101~01~五金回收店~mp.i0101~0~746~341|mp.m0101~02~學校~mp.i0101~1~87~854|mp.m0101~03~家~mp.i0101~4~353~504|mp.m0101~04~窗口~mp.i0101~6~480~487|mp.m0101~05~同學家後院~mp.i0101~3~340~145|mp.m0101~06~工地~mp.i0101~5~653~108|mp.m0101~07~廢物收集站~mp.i0101~2~837~625", "|", "~");
                sceneView.loadScenes(sceneTable);
                step++;
                break;

            case 2:
                sceneView.showTitle("/mp/m0101.png");
                step++;
                break;

            case 3:
                // Input returns only after the scenes are drawn and the loading message is hidden.
                sceneView.renderScenes("/mp/i0101.png");
                sceneView.setFlags(true, true);
                dialogBox.setVisible(false, false);
                inputEnabled = true;
                spriteView.setActive(false);
                step++;
                break;

            case 4:
                // Most flows return to step 4 so the loaded map is kept until sceneReady asks for
                // a reload.
                if (sceneReady) {
                    step = 0;
                }
                break;
        }
    }

    /**
     * Mode -666 shows the message, waits for key 16 at step 1, then closes the screen and switches
     * the canvas to screen 3.
     */
    private void showBusyNotice() {
        switch (step) {
            case 0:
                dialogBox.setMessage("由於線路繁忙，請稍後再嘗試！");
                dialogBox.setVisible(true, true);
                inputEnabled = true;
                step++;
                break;

            case 1:
                break;

            case 2:
                dialogBox.setVisible(false, false);
                active = false;
                inputEnabled = false;
                release();
                canvas.currentScreen = 3;
                canvas.playScreen = null;
                break;
        }
    }

    /**
     * Runs one stage of the flow selected by mode; a mode not listed does nothing.
     */
    private void dispatchState() {
        switch (mode) {
            case -666:
                showBusyNotice();
                return;
            case 0:
                return;
            case 10:
                runMap();
                return;
            case 300:
                handleCommand(pendingCode);
                return;
            case 1000:
                // The mini-game is updated first, then its flags decide the next mode.
                if (minigame != null) {
                    minigame.update();
                }
                // A finished round pauses the game and passes through 1001 and 1002, one dispatch
                // each: toggle orientation and clear the flag, then show sprites and resume.
                if (minigame.finished) {
                    canvas.spriteVisible = false;
                    minigame.setRunning(false);
                    mode = 1001;
                } else if (minigame.ended) {
                    System.out.println("isGameEnd");
                    // An ended game stores its stage under the mode it ran in and gives that mode
                    // to canvas state 0 before it is released.
                    canvas.gameStages[minigame.lastMode] = minigame.stage;
                    canvas.setStateValue(0, minigame.lastMode);
                    minigame.release();
                    minigame = null;
                    dialogBox.setVisible(false, false);
                    dialog.setVisible(false, false);

                    // Once all four games reach stage 40 the end picture follows; otherwise
                    // control returns to the map at step 4.
                    if (canvas.gameStages[0] >= 40 && canvas.gameStages[1] >= 40 && canvas.gameStages[2] >= 40 && canvas.gameStages[3] >= 40) {
                        mode = 1005;
                    } else {
                        sceneView.setFlags(true, true);
                        mode = 10;
                        step = 4;
                    }
                }
                return;
            case 1001:
                canvas.toggleOrientation();
                minigame.finished = false;
                mode++;
                return;
            case 1002:
                canvas.spriteVisible = true;
                minigame.setRunning(true);
                mode = 1000;
                return;
            case 1005:
                if (dialog != null) {
                    dialog.release();
                    dialog = null;
                    // The end picture uses a grid sized to the whole canvas instead of the 150 by
                    // 180 dialog.
                    dialog = new ItemGrid(graphics, canvasWidth, canvasHeight);
                }
                dialog.setBackground("/endGame.png");
                dialog.setVisible(true, false);
                mode++;
                return;
            // Waits for key 16, which moves to 1007 and back to the map.
            case 1006:
                return;
            case 1007:
                dialog.setVisible(false, false);
                sceneView.setFlags(true, true);
                mode = 10;
                step = 4;
                return;
            case 2000:
                runSearch();
                return;
            case 3000:
                runShop();
                return;
        }
    }

    /**
     * Turns key codes into step changes after the panels have seen the key. In mode 1000 every key
     * goes to the mini-game. Key 16 advances waiting steps or reads a choice, and 17 backs out of
     * the shop lists. Keys 12 and 13 move the search cursor, and 14 and 15 page the search intro.
     */
    private void handleKey(int keyCode) {
        if (mode == 1000) {
            if (minigame != null) {
                minigame.keyPressed(keyCode);
            }
            return;
        }

        if (keyCode == 16) {
            switch (mode) {
                case 0:
                case 10:
                    break;

                case -666:
                case 300:
                    // In the busy notice and command flows key 16 acts only at the waiting step 1.
                    if (step == 1) {
                        step++;
                    }
                    break;

                case 2000:
                    switch (step) {
                        // Waiting steps of the search flow that simply move on to the next step.
                        case 1:
                        case 8:
                        case 10:
                        case 14:
                        case 20:
                        case 101:
                            step++;
                            break;

                        case 12:
                            // Row meanings depend on whether Combine Item was offered: with fewer
                            // than two items row 0 is Find Again and any other row Quit; otherwise
                            // 0 is Find Again, 1 Combine Item and any other row Quit.
                            if (count < 2) {
                                if (secondMenu.getSelectedIndex() == 0) {
                                    step = 102;
                                } else {
                                    step = 99;
                                }
                            } else if (secondMenu.getSelectedIndex() == 0) {
                                step = 102;
                            } else if (secondMenu.getSelectedIndex() == 1) {
                                step = 13;
                            } else {
                                step = 99;
                            }
                            break;

                        case 16:
                            // The second pick must be a different row, so an item cannot be
                            // combined with itself.
                            if (secondMenu.getSelectedIndex() != menu.getSelectedIndex()) {
                                step++;
                            }
                            break;

                        case 18:
                            if (textPanel.getSelectedIndex() == 0) {
                                step++;
                            } else {
                                // Declining removes the +30 marker and goes back to choosing the
                                // first pick.
                                indexList[menu.getSelectedIndex()] -= 30;
                                step = 13;
                            }
                            textPanel.setVisible(false, false);
                            break;
                    }
                    break;

                case 3000:
                    switch (step) {
                        // Waiting steps of the shop flow that simply move on to the next step.
                        case 1:
                        case 3:
                        case 6:
                        case 8:
                        case 11:
                        case 21:
                        case 23:
                        case 26:
                            step++;
                            break;
                    }
                    break;

                case 1006:
                    mode++;
                    break;
            }
            return;
        }

        if (keyCode == 17) {
            switch (mode) {
                case 0:
                case 10:
                case 300:
                    break;

                case 3000:
                    switch (step) {
                        // Key 17 leaves the buy list (6) or the sell list (21) for a rebuilt main
                        // menu.
                        case 6:
                        case 21:
                            step = 2;
                            break;
                    }
                    break;
            }
            return;
        }

        if (keyCode == 13) {
            switch (mode) {
                case 2000:
                    switch (step) {
                        case 1:
                            // Key 13 moves back and key 12 forward, both wrapping over the nine
                            // slots, e.g. back from slot 0 gives slot 8.
                            selected--;
                            if (selected < 0) {
                                selected = slotCount - 1;
                            }
                            break;
                    }
                    break;
            }
            return;
        }

        if (keyCode == 12) {
            switch (mode) {
                case 2000:
                    switch (step) {
                        case 1:
                            selected++;
                            if (selected > slotCount - 1) {
                                selected = 0;
                            }
                            break;
                    }
                    break;
            }
            return;
        }

        if (keyCode == 14) {
            switch (mode) {
                case 2000:
                    if (step == 101) {
                        // The page is clamped to 0 to 3 and image 0 of the panel switches to that
                        // frame.
                        pageIndex--;
                        if (pageIndex < 0) {
                            pageIndex = 0;
                        }
                        sitePanel.setFrame(0, pageIndex);
                    }
                    break;
            }
            return;
        }

        if (keyCode == 15) {
            switch (mode) {
                case 2000:
                    if (step == 101) {
                        pageIndex++;
                        if (pageIndex > 3) {
                            pageIndex = 3;
                        }
                        sitePanel.setFrame(0, pageIndex);
                    }
                    break;
            }
        }
    }

    /**
     * Filters keys before the flows see them. With input off nothing happens, mode 0 only resets
     * step, and mode 10 sends keys to the scene view. In other modes except 300 the key first goes
     * to every panel and then to handleKey, so list and confirmation selections are current when
     * handleKey reads them.
     */
    protected final void keyPressed(int keyCode) {
        // Key 11 prints mode and step to standard output, even while input is off.
        if (keyCode == 11) {
            System.out.println("K:" + mode + ",S:" + step);
        }
        if (!inputEnabled) {
            return;
        }

        if (mode == 0) {
            step = 0;
            return;
        }

        if (mode == 10) {
            if (sceneView != null) {
                sceneView.handleKey(keyCode);
            }
            return;
        }

        if (mode != 300) {
            cardPanel.keyPressed(keyCode);
            if (secondMenu != null) {
                secondMenu.keyPressed(keyCode);
            }
            menu.keyPressed(keyCode);
            dialog.keyPressed(keyCode);
            textPanel.keyPressed(keyCode);
            super.keyPressed(keyCode);
        }
        handleKey(keyCode);
    }

    /**
     * Mirrors keyPressed: the mini-game gets releases in mode 1000, mode 0 ignores them, and other
     * modes pass them to the dialog, base screen and scene view.
     */
    protected final void keyReleased(int keyCode) {
        if (!inputEnabled) {
            return;
        }

        if (mode == 1000) {
            if (minigame != null) {
                minigame.keyReleased(keyCode);
            }
            return;
        }

        if (mode == 0) {
            return;
        }

        dialog.keyReleased(keyCode);
        super.keyReleased(keyCode);
        if (sceneView != null) {
            sceneView.releaseKey(keyCode);
        }
    }

    /**
     * Forwards a pause to the mini-game if one exists.
     */
    protected final void pause() {
        if (minigame != null) {
            minigame.autoPause();
        }
    }

    /**
     * Clears active and inputEnabled first, so update stops dispatching and keys are dropped, then
     * frees every panel, sprite and the mini-game.
     */
    public final void release() {
        active = false;
        inputEnabled = false;
        super.release();
        if (menu != null) {
            menu.release();
            menu = null;
        }
        if (dialog != null) {
            dialog.release();
            dialog = null;
        }
        if (cardPanel != null) {
            cardPanel.release();
            cardPanel = null;
        }
        if (sitePanel != null) {
            sitePanel.release();
            sitePanel = null;
        }
        if (secondMenu != null) {
            secondMenu.release();
            secondMenu = null;
        }
        if (fallSprite != null) {
            fallSprite.release();
            fallSprite = null;
        }
        if (itemPopup != null) {
            itemPopup.release();
            itemPopup = null;
        }
        if (minigame != null) {
            minigame.release();
            minigame = null;
        }
        // Afterwards the item names, combine table, slot positions and shop prices are null, so
        // the search and shop flows cannot run again on this instance.
        combineTable = null;
        itemNames = null;
        slotPositions = null;
        menuIndices = null;
        priceLabels = null;
        buyPrices = null;
        if (sceneView != null) {
            sceneView.clear();
            sceneView = null;
        }
    }
}
