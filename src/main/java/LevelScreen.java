/*
 * Runs one level of a box-sorting puzzle: each level lays conveyor tiles, junctions and coloured
 * targets into a 29×40 grid, and coloured boxes are released one at a time at cell (0,26) to ride
 * the belts. The player moves a cursor between junctions and turns them; a box reaching a target
 * of its own colour scores, and any other target costs points and requeues the box. load() fetches
 * images and resetLevel() builds the level; then paint() advances and draws one isometric frame
 * while handleKey() changes the shared grid, cursor and flags.
 */
import java.util.Enumeration;
import java.util.Hashtable;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Every image is fetched in load(), and grid, boxes and the junction tables are only allocated by
 * loadLevel through resetLevel(). Both must therefore run before paint() or handleKey() touches
 * them.
 */
public final class LevelScreen extends BaseScreen {

    /**
     * Matches still needed to finish the level. loadLevel sets it and updateBoxes lowers it by one
     * per match; at 0 or below, paint starts the level-up sequence.
     */
    private int remainingTargets;

    /**
     * Set by drawSummary and cleared when '*'/-6 is handled on the summary. While it is set, the
     * countdown stops, the cursor and counters are hidden, and the soft keys change meaning.
     */
    private boolean summaryShown;

    /**
     * Box slots for the level. Null means delivered, and a box with moving false waits to be
     * released; the slot index is also the release order, lowest first.
     */
    private MovingBox[] boxes;

    /**
     * Flipped by the soft keys; paint acts on it by switching to gameScreen with state 4 and then
     * clears it so the switch happens once.
     */
    private boolean pendingToggle;

    /**
     * Maps a bonus key string to a colour code string, e.g. "1" to "21" on level 1.
     * placeColoredCell fills it and resetLevel empties it, and its keys decide which counters
     * drawBonusCounters shows.
     */
    private Hashtable colorCodes = new Hashtable();

    /**
     * Arrow overlays for junction tiles: index 0 for code 11, 1 for 12, 2 for 9 and 3 for 10.
     * selectArrowImages follows the same order for the cursor.
     */
    private Image[] arrowImages;

    private Image[] selectArrowImages;

    /**
     * Package-private and reached through box.owner in updateBoxes; the index is the colour code
     * minus 21.
     */
    Image[] boxImages;

    /**
     * Belt tile frames, indexed by belt code minus 1.
     */
    private Image[] transImages;

    private Image blueLightImage;

    private Image greenLightImage;

    private Image redLightImage;

    private Image orangeLightImage;

    private Image yellowLightImage;

    private Image purpleLightImage;

    /**
     * Drawn in place of a target's coloured light once that target's counter is used up.
     */
    private Image blackLightImage;

    private Image boatImage;

    private Image dirImage;

    private Image selectDirImage;

    private Image backgroundImage;

    private Image trainImage;

    private Image trainBoxImage;

    private Image truckImage;

    /**
     * Digit images 0–9 for the level banner; nosDigitImages below holds the smaller HUD digits,
     * also indexed by digit value.
     */
    private Image[] levelDigitImages;

    private Image levelBgImage;

    private Image[] nosDigitImages;

    private Image colorBgImage;

    private Image levelUpImage;

    private Image loseImage;

    private Image winImage;

    private Image summaryBgImage;

    private Image[] smokeImages;

    private Image[] trainSmokeImages;

    /**
     * Set when '*' advances to the next level; paint then routes through introScreen with this
     * screen as its next screen.
     */
    boolean gameSwitchPending = false;

    /**
     * Current level; loadLevel and resetLevel only have cases for 1 to 10.
     */
    int level = 1;

    /**
     * Running score; resetLevel never resets it, so it carries across levels.
     */
    int score = 0;

    /**
     * Bonus key of the most recent match (1–6 or 8, or 0 after reset). It selects the one vehicle
     * that paint moves.
     */
    private int activeBonusType;

    /**
     * Each of these bonus types is set to its own key when that key scores: 1 for the boat, 2, 3,
     * 4 and 8 for the trucks, 5 and 6 for the wagons. That switches the sprite into its blink; 0
     * means no blink has started.
     */
    private int boatBonusType;

    private int truckBonusType;

    private int carBonusType;

    private int thirdTruckBonusType;

    private int fourthTruckBonusType;

    private int wagonBonusType;

    private int cargoBonusType;

    /**
     * Pixel offsets added to each truck's base position. resetLevel puts X at 0 for trucks on show
     * and 250 for the rest, and paint adds one to X and Y per frame while a truck leaves.
     */
    private int truckOffsetX;

    private int truckOffsetY;

    private int carOffsetX;

    private int carOffsetY;

    private int thirdTruckOffsetX;

    private int thirdTruckOffsetY;

    private int fourthTruckOffsetX;

    private int fourthTruckOffsetY;

    /**
     * Boat offsets; while the boat leaves, paint lowers both by one per frame until X reaches
     * -100.
     */
    private int boatOffsetX;

    private int boatOffsetY;

    /**
     * Shared X offset of the engine, its smoke and both wagons.
     */
    private int trainOffsetX;

    private int spareOffset;

    /**
     * Departure speed, starting at -2 and rising by one per frame; the train cases in paint show
     * the ramp.
     */
    private int trainSpeed = -2;

    boolean paused;

    private int horizontalSteps = 26;

    private int verticalSteps;

    /**
     * Painted frames since resetLevel, advanced only while unpaused and wrapped at 20000. Every
     * periodic event uses its remainder: 2 for belt frames and blinks, 6 for smoke, 8 for box
     * steps, 10 for the countdown and 100 for releases.
     */
    int frameCounter;

    /**
     * 1 on level 1 and 2 on later levels; 2 adds the second wagon in drawTrain.
     */
    private int trackMode;

    /**
     * Starts equal to trackMode and is set to 0 by updateBoxes once the wagon targets are done; 0
     * lets the train depart in paint.
     */
    private int activeLimit;

    /**
     * Four exit slots per junction: [0] = 9 (col-1), [1] = 10 (row+1), [2] = 11 (col+1), [3] = 12
     * (row-1). A slot holds 0 when no belt leaves on that side.
     */
    private int[][] cellExits;

    /**
     * Row and column of each junction, indexed in registration order.
     */
    private int[][] cellPositions;

    /**
     * Tile codes, 29 rows by 40 columns: 0 empty, 1–8 belt frames, 9–12 junction exits, 20 a dead
     * target and 21–26 coloured targets.
     */
    int[][] grid;

    /**
     * Same shape as grid. Each cell holds the colour code of the box on it, or 0, and boxes only
     * step into cells that hold 0.
     */
    int[][] occupancy;

    /**
     * Bonus key of each target cell, and 0 everywhere else.
     */
    private int[][] cellBonusTypes;

    /**
     * Blink step counters, 0 to 5. Each rises on even frames while its sprite blinks; at 5 the
     * sprite shows steadily and may start to leave.
     */
    private int wagonBlinkTimer;

    private int cargoBlinkTimer;

    private int truckBlinkTimer;

    private int carBlinkTimer;

    private int thirdTruckBlinkTimer;

    private int fourthTruckBlinkTimer;

    private int boatBlinkTimer;

    /**
     * Number of junctions registered so far, which is also the next free index in cellPositions
     * and cellExits; both have room for 15.
     */
    private int cellCount;

    /**
     * Cursor cell. It is always a junction, because the first junction registered seeds it and
     * every move lands only on a cell with cellStates ≥ 0.
     */
    private int cursorRow;

    private int cursorCol;

    /**
     * -1 off junctions; on a junction, the cellExits slot currently selected (0–3).
     */
    private int[][] cellStates;

    private int activeBoxCount;

    /**
     * Frames of the level banner shown so far, up to 50.
     */
    private int introTimer;

    /**
     * End-sequence frame count up to 50; it is parked at 999 once the level bonus has been taken.
     */
    private int endTimer;

    /**
     * Countdown set by resetLevel for each level. It falls by one every 10 unpaused frames after
     * the intro and stops at exactly 0.
     */
    private int timeLeft;

    /**
     * Per-colour match counts for the summary: 21 red, 22 green, 23 blue, 24 yellow, 25 purple and
     * 26 orange.
     */
    private int redMatches;

    private int greenMatches;

    private int blueMatches;

    private int yellowMatches;

    private int purpleMatches;

    private int orangeMatches;

    /**
     * Boxes that reached a target of another colour, including the code-20 cells.
     */
    private int missCount;

    private int totalMatches;

    /**
     * timeLeft captured when the summary first appears; the summary shows it and '*'/-6 adds it to
     * score.
     */
    private int levelBonus;

    /**
     * Matches each target still needs before its light turns black and its cell becomes code 20.
     * loadLevel sets these per level and updateBoxes lowers them.
     */
    private int truckBonusLeft;

    private int carBonusLeft;

    private int thirdTruckBonusLeft;

    private int fourthTruckBonusLeft;

    private int wagonBonusLeft;

    private int cargoBonusLeft;

    private int boatBonusLeft;

    public LevelScreen() {
    }

    /**
     * Draws level, time and score as digit images along y=305 with top-left anchor 20. Each number
     * is split into decimal digits by integer division, e.g. time 145 gives 145/100 = 1,
     * (145-100)/10 = 4 and 145-140 = 5, drawn at x = 117, 127 and 137.
     */
    private void drawHud(Graphics g) {
        // Levels 10 to 19 give level/10 == 1 and are drawn as two digits; lower levels use one
        // digit image at x = 52.
        if (level / 10 == 1) {
            g.drawImage(nosDigitImages[level / 10], 52, 305, 20);
            g.drawImage(nosDigitImages[level - (level / 10) * 10], 57, 305, 20);
        } else {
            g.drawImage(nosDigitImages[level], 52, 305, 20);
        }
        if (timeLeft / 100 > 0) {
            g.drawImage(nosDigitImages[timeLeft / 100], 117, 305, 20);
            g.drawImage(nosDigitImages[(timeLeft - (timeLeft / 100) * 100) / 10], 127, 305, 20);
            g.drawImage(nosDigitImages[timeLeft - (timeLeft / 10) * 10], 137, 305, 20);
        } else if (timeLeft / 10 > 0) {
            g.drawImage(nosDigitImages[timeLeft / 10], 117, 305, 20);
            g.drawImage(nosDigitImages[timeLeft - (timeLeft / 10) * 10], 127, 305, 20);
        } else {
            g.drawImage(nosDigitImages[timeLeft], 117, 305, 20);
        }
        // Score uses four, three, two or one digit images. The four-digit layout starts at x = 197
        // while the shorter ones start at 206, e.g. 1234 draws 1, then (1234-1000)/100 = 2,
        // (1234-1200)/10 = 3 and 4.
        if (score / 1000 > 0) {
            g.drawImage(nosDigitImages[score / 1000], 197, 305, 20);
            g.drawImage(nosDigitImages[(score - (score / 1000) * 1000) / 100], 207, 305, 20);
            g.drawImage(nosDigitImages[(score - (score / 100) * 100) / 10], 217, 305, 20);
            g.drawImage(nosDigitImages[score - (score / 10) * 10], 227, 305, 20);
        } else if (score / 100 > 0) {
            g.drawImage(nosDigitImages[score / 100], 206, 305, 20);
            g.drawImage(nosDigitImages[(score - (score / 100) * 100) / 10], 216, 305, 20);
            g.drawImage(nosDigitImages[score - (score / 10) * 10], 226, 305, 20);
        } else {
            if (score / 10 > 0) {
                g.drawImage(nosDigitImages[score / 10], 206, 305, 20);
                g.drawImage(nosDigitImages[score - (score / 10) * 10], 216, 305, 20);
                // Returns after the two-digit case so the single-digit draw below is skipped.
                return;
            }
            g.drawImage(nosDigitImages[score], 206, 305, 20);
        }

    }

    /**
     * Highlights the junction under the cursor. Its cell is found through cellIndex and
     * cellPositions and projected with x = -118 + 7·(row+col) and y = 250 + 6·(row-col); anchor 3
     * centres the image. The selected arrow for the junction's current tile uses the same
     * code-to-index pairing as the plain arrows in paint, e.g. a cursor on (13,26) lands at x =
     * -118+91+182 = 155, y = 250+78-156 = 172.
     */
    private void drawCursor(Graphics g) {
        g.drawImage(selectDirImage, -118 + 7 * cellPositions[cellIndex(cursorRow, cursorCol)][0] + 7 * cellPositions[cellIndex(cursorRow, cursorCol)][1], 250 + 6 * cellPositions[cellIndex(cursorRow, cursorCol)][0] - 6 * cellPositions[cellIndex(cursorRow, cursorCol)][1], 3);
        // The cursor always sits on a junction, so cellIndex finds it rather than returning the
        // last junction's index.
        int ci = cellIndex(cursorRow, cursorCol);
        if (grid[cellPositions[ci][0]][cellPositions[ci][1]] == 12) {
            g.drawImage(selectArrowImages[1], -118 + 7 * cellPositions[ci][0] + 7 * cellPositions[ci][1], 250 + 6 * cellPositions[ci][0] - 6 * cellPositions[ci][1], 3);
        } else if (grid[cellPositions[ci][0]][cellPositions[ci][1]] == 10) {
            g.drawImage(selectArrowImages[3], -118 + 7 * cellPositions[ci][0] + 7 * cellPositions[ci][1], 250 + 6 * cellPositions[ci][0] - 6 * cellPositions[ci][1], 3);
        } else if (grid[cellPositions[ci][0]][cellPositions[ci][1]] == 9) {
            g.drawImage(selectArrowImages[2], -118 + 7 * cellPositions[ci][0] + 7 * cellPositions[ci][1], 250 + 6 * cellPositions[ci][0] - 6 * cellPositions[ci][1], 3);
        } else if (grid[cellPositions[ci][0]][cellPositions[ci][1]] == 11) {
            g.drawImage(selectArrowImages[0], -118 + 7 * cellPositions[ci][0] + 7 * cellPositions[ci][1], 250 + 6 * cellPositions[ci][0] - 6 * cellPositions[ci][1], 3);
        }
    }

    /**
     * Rebuilds every per-level table from scratch, then lays out the chosen level in a fixed
     * order: belt runs first, then junctions through registerCell, then targets through
     * placeColoredCell, then the queued boxes. registerCell reads the neighbouring belt codes, so
     * it must follow the runs. Junctions must be registered in row-major order, because cellIndex
     * numbers them that way when looking up cellExits and cellPositions. A level outside 1..10
     * matches no case and leaves an empty grid.
     */
    private void loadLevel() {
        activeBoxCount = 0;
        cellCount = 0;
        // Up to 25 boxes per level; level 10 fills all 25 slots.
        boxes = new MovingBox[25];
        grid = new int[29][40];
        // Room for 15 junctions; the largest layouts here register 11.
        cellExits = new int[15][4];
        cellPositions = new int[15][2];
        occupancy = new int[29][40];
        cellBonusTypes = new int[29][40];
        cellStates = new int[29][40];
        int i;
        int j;
        // -1 marks cells without a junction. registerCell sets its own cells to 0, and both
        // cellIndex and the cursor search count only cells that are ≥ 0.
        for (i = 0; i < cellStates.length; ++i) {
            for (j = 0; j < cellStates[i].length; cellStates[i][j] = -1, ++j) {
                ;
            }
        }

        switch (level) {
            case 1: {
                // Every counter starts at 1, but only keys 1, 5 and 2 get a target on this level;
                // the others are never drawn or decremented here.
                boatBonusLeft = 1;
                cargoBonusLeft = 1;
                wagonBonusLeft = 1;
                fourthTruckBonusLeft = 1;
                thirdTruckBonusLeft = 1;
                carBonusLeft = 1;
                truckBonusLeft = 1;

                // trackMode 1 keeps the train to a single wagon. activeLimit starts equal to it,
                // so the train waits until the wagon target is done.
                trackMode = 1;
                activeLimit = trackMode;

                // Each run writes i % 2 + base, so neighbouring tiles alternate between the two
                // frames of one direction: 1/2 col-1, 3/4 row+1, 5/6 col+1, 7/8 row-1. paint swaps
                // the frames to animate them. This column leads boxes down from the entry cell
                // (0,26).
                for (i = 0; i < 18; grid[i][26] = i % 2 + 3, ++i) {
                    ;
                }
                for (i = 26; i < 34; grid[13][i] = i % 2 + 5, ++i) {
                    ;
                }
                // Where runs cross, the later loop wins. For example, (9,26) is first written 4 by
                // the column loop, then 1 by this row, and is finally replaced by registerCell.
                for (i = 14; i < 27; grid[9][i] = i % 2 + 1, ++i) {
                    ;
                }
                for (i = 18; i < 27; grid[18][i] = i % 2 + 1, ++i) {
                    ;
                }
                for (i = 10; i < 18; grid[i][20] = i % 2 + 3, ++i) {
                    ;
                }

                // Single downward tile leading from junction (13,30) to the blue target at
                // (15,30).
                grid[14][30] = 3;

                // Registered in row-major order: (9,20), (9,26), (13,26), (13,30), (18,20). (9,20)
                // becomes the starting cursor.
                registerCell(9, 20);
                registerCell(9, 26);
                registerCell(13, 26);
                registerCell(13, 30);
                registerCell(18, 20);

                // Code 21 is the box colour this target accepts, and 1 is the bonus key whose
                // counter it drives. (9,13) sits just past the end of the leftward run on row 9.
                placeColoredCell(9, 13, 21, 1);

                placeColoredCell(18, 17, 22, 5);

                placeColoredCell(15, 30, 23, 2);

                // Code 20 just past the rightward run on row 13 is a target that no box colour
                // matches, so boxes sent there count as misses.
                markExit(13, 34);

                // Slots 0..2 wait with moving false until paint releases one every 100 frames, in
                // slot order.
                spawnBox(0, 21);
                spawnBox(1, 22);
                spawnBox(2, 23);

                // On levels 1 to 6 the number of targets equals the number of boxes, so every box
                // must be delivered once.
                remainingTargets = 3;
                break;
            }
            case 2: {
                boatBonusLeft = 1;
                cargoBonusLeft = 1;
                wagonBonusLeft = 1;
                fourthTruckBonusLeft = 1;
                thirdTruckBonusLeft = 1;
                carBonusLeft = 1;
                truckBonusLeft = 1;

                // From level 2 on, trackMode 2 adds a second wagon, and activeLimit only drops to
                // 0 once both the wagon and the cargo counters are used up.
                trackMode = 2;
                activeLimit = trackMode;

                for (i = 0; i < 7; grid[i][26] = i % 2 + 3, ++i) {
                    ;
                }
                for (i = 27; i < 38; grid[6][i] = i % 2 + 5, ++i) {
                    ;
                }
                for (i = 6; i < 9; grid[i][37] = i % 2 + 3, ++i) {
                    ;
                }
                for (i = 26; i < 38; grid[8][i] = i % 2 + 1, ++i) {
                    ;
                }
                for (i = 7; i < 27; grid[i][26] = i % 2 + 3, ++i) {
                    ;
                }
                for (i = 24; i < 27; grid[25][i] = i % 2 + 1, ++i) {
                    ;
                }
                for (i = 9; i < 15; grid[i][30] = i % 2 + 3, ++i) {
                    ;
                }
                for (i = 9; i < 15; grid[i][32] = i % 2 + 3, ++i) {
                    ;
                }
                for (i = 13; i < 26; grid[i][24] = i % 2 + 7, ++i) {
                    ;
                }

                // A single leftward tile bridging (13,25), between junctions (13,24) and (13,26);
                // the row-13 run below stops at column 23.
                grid[13][25] = 1;

                for (i = 12; i < 24; grid[13][i] = i % 2 + 1, ++i) {
                    ;
                }
                for (i = 18; i < 24; grid[18][i] = i % 2 + 1, ++i) {
                    ;
                }
                for (i = 21; i < 24; grid[21][i] = i % 2 + 1, ++i) {
                    ;
                }

                for (i = 10; i < 14; grid[i][12] = i % 2 + 7, ++i) {
                    ;
                }
                for (i = 12; i < 25; grid[10][i] = i % 2 + 5, ++i) {
                    ;
                }
                for (i = 7; i < 13; grid[i][24] = i % 2 + 7, ++i) {
                    ;
                }

                // Upward step from junction (10,14) to the target at (8,14). Single tiles like
                // this are written after the runs so that they win.
                grid[9][14] = 7;
                // Two rightward tiles carry boxes coming up column 24 across row 6 into junction
                // (6,26).
                grid[6][25] = 5;
                grid[6][24] = 5;

                registerCell(6, 26);
                registerCell(8, 26);
                registerCell(8, 30);
                registerCell(8, 32);
                registerCell(10, 14);
                registerCell(13, 24);
                registerCell(13, 26);
                registerCell(18, 24);
                registerCell(21, 24);

                placeColoredCell(15, 30, 22, 2);
                placeColoredCell(15, 32, 21, 3);
                placeColoredCell(21, 20, 24, 6);
                placeColoredCell(18, 17, 23, 5);
                placeColoredCell(8, 14, 25, 1);

                spawnBox(0, 21);
                spawnBox(1, 22);
                spawnBox(2, 24);
                spawnBox(3, 23);
                spawnBox(4, 25);

                remainingTargets = 5;
                break;
            }
            // Level 2's layout plus a downward column 35 with a fourth target at (15,35), and an
            // upward column 19 feeding row 3 toward column 26; six boxes.
            case 3: {
                boatBonusLeft = 1;
                cargoBonusLeft = 1;
                wagonBonusLeft = 1;
                fourthTruckBonusLeft = 1;
                thirdTruckBonusLeft = 1;
                carBonusLeft = 1;
                truckBonusLeft = 1;

                trackMode = 2;
                activeLimit = trackMode;

                for (i = 0; i < 7; grid[i][26] = i % 2 + 3, ++i) {
                    ;
                }
                for (i = 27; i < 38; grid[6][i] = i % 2 + 5, ++i) {
                    ;
                }
                for (i = 6; i < 9; grid[i][37] = i % 2 + 3, ++i) {
                    ;
                }
                for (i = 26; i < 38; grid[8][i] = i % 2 + 1, ++i) {
                    ;
                }
                for (i = 7; i < 27; grid[i][26] = i % 2 + 3, ++i) {
                    ;
                }
                for (i = 24; i < 27; grid[25][i] = i % 2 + 1, ++i) {
                    ;
                }
                for (i = 9; i < 15; grid[i][30] = i % 2 + 3, ++i) {
                    ;
                }
                for (i = 9; i < 15; grid[i][32] = i % 2 + 3, ++i) {
                    ;
                }
                for (i = 13; i < 26; grid[i][24] = i % 2 + 7, ++i) {
                    ;
                }

                grid[13][25] = 1;

                for (i = 12; i < 24; grid[13][i] = i % 2 + 1, ++i) {
                    ;
                }
                for (i = 18; i < 24; grid[18][i] = i % 2 + 1, ++i) {
                    ;
                }
                for (i = 21; i < 24; grid[21][i] = i % 2 + 1, ++i) {
                    ;
                }

                for (i = 10; i < 14; grid[i][12] = i % 2 + 7, ++i) {
                    ;
                }
                for (i = 12; i < 25; grid[10][i] = i % 2 + 5, ++i) {
                    ;
                }
                for (i = 7; i < 13; grid[i][24] = i % 2 + 7, ++i) {
                    ;
                }

                for (i = 9; i < 15; grid[i][35] = i % 2 + 3, ++i) {
                    ;
                }
                for (i = 4; i < 10; grid[i][19] = i % 2 + 7, ++i) {
                    ;
                }
                for (i = 19; i < 26; grid[3][i] = i % 2 + 5, ++i) {
                    ;
                }

                grid[9][14] = 7;
                grid[6][25] = 5;
                grid[6][24] = 5;

                registerCell(6, 26);
                registerCell(8, 26);
                registerCell(8, 30);
                registerCell(8, 32);
                registerCell(8, 35);
                registerCell(10, 14);
                registerCell(10, 19);
                registerCell(13, 24);
                registerCell(13, 26);
                registerCell(18, 24);
                registerCell(21, 24);

                placeColoredCell(15, 30, 22, 2);
                placeColoredCell(15, 32, 21, 3);
                placeColoredCell(21, 20, 23, 6);
                placeColoredCell(18, 17, 25, 5);
                placeColoredCell(8, 14, 24, 1);
                placeColoredCell(15, 35, 26, 4);

                spawnBox(0, 23);
                spawnBox(1, 22);
                spawnBox(2, 25);
                spawnBox(3, 26);
                spawnBox(4, 24);
                spawnBox(5, 21);

                remainingTargets = 6;
                break;
            }
            // Reworks level 3: column 26 is cut at row 12, and columns 24 and 19 now run
            // downwards. New junctions at (3,26), (11,32) and (13,19) replace (8,26), (8,30),
            // (13,26) and (21,24).
            case 4: {
                boatBonusLeft = 1;
                cargoBonusLeft = 1;
                wagonBonusLeft = 1;
                fourthTruckBonusLeft = 1;
                thirdTruckBonusLeft = 1;
                carBonusLeft = 1;
                truckBonusLeft = 1;

                trackMode = 2;
                activeLimit = trackMode;

                for (i = 0; i < 7; grid[i][26] = i % 2 + 3, ++i) {
                    ;
                }
                for (i = 27; i < 38; grid[6][i] = i % 2 + 5, ++i) {
                    ;
                }
                for (i = 6; i < 9; grid[i][37] = i % 2 + 3, ++i) {
                    ;
                }
                for (i = 26; i < 38; grid[8][i] = i % 2 + 1, ++i) {
                    ;
                }
                for (i = 7; i < 13; grid[i][26] = i % 2 + 3, ++i) {
                    ;
                }
                for (i = 11; i < 15; grid[i][30] = i % 2 + 3, ++i) {
                    ;
                }
                for (i = 9; i < 15; grid[i][32] = i % 2 + 3, ++i) {
                    ;
                }
                for (i = 13; i < 21; grid[i][24] = i % 2 + 3, ++i) {
                    ;
                }

                for (i = 12; i < 24; grid[13][i] = i % 2 + 1, ++i) {
                    ;
                }
                for (i = 18; i < 24; grid[18][i] = i % 2 + 1, ++i) {
                    ;
                }
                for (i = 21; i < 24; grid[21][i] = i % 2 + 1, ++i) {
                    ;
                }

                for (i = 10; i < 14; grid[i][12] = i % 2 + 7, ++i) {
                    ;
                }
                for (i = 12; i < 25; grid[10][i] = i % 2 + 5, ++i) {
                    ;
                }
                for (i = 7; i < 13; grid[i][24] = i % 2 + 3, ++i) {
                    ;
                }

                for (i = 9; i < 15; grid[i][35] = i % 2 + 3, ++i) {
                    ;
                }
                for (i = 3; i < 18; grid[i][19] = i % 2 + 3, ++i) {
                    ;
                }
                for (i = 20; i < 26; grid[3][i] = i % 2 + 1, ++i) {
                    ;
                }

                for (i = 26; i < 30; grid[13][i] = i % 2 + 5, ++i) {
                    ;
                }
                grid[11][31] = 1;

                grid[21][24] = 1;
                grid[9][14] = 7;
                grid[6][25] = 1;
                grid[6][24] = 3;

                registerCell(3, 26);
                registerCell(6, 26);
                registerCell(8, 32);
                registerCell(8, 35);
                registerCell(10, 14);
                registerCell(10, 19);
                registerCell(11, 32);
                registerCell(13, 19);
                registerCell(13, 24);
                registerCell(18, 24);

                placeColoredCell(15, 30, 22, 2);
                placeColoredCell(15, 32, 21, 3);
                placeColoredCell(21, 20, 23, 6);
                placeColoredCell(18, 17, 25, 5);
                placeColoredCell(8, 14, 24, 1);
                placeColoredCell(15, 35, 26, 4);

                spawnBox(0, 22);
                spawnBox(1, 21);
                spawnBox(2, 23);
                spawnBox(3, 25);
                spawnBox(4, 24);
                spawnBox(5, 26);

                remainingTargets = 6;
                break;
            }
            // Level 4's layout with column 26 extended to row 18, junction (13,26) restored and a
            // seventh target at (19,26) driven by bonus key 8. Two targets, with keys 1 and 4,
            // both accept code 25.
            case 5: {
                boatBonusLeft = 1;
                cargoBonusLeft = 1;
                wagonBonusLeft = 1;
                fourthTruckBonusLeft = 1;
                thirdTruckBonusLeft = 1;
                carBonusLeft = 1;
                truckBonusLeft = 1;

                trackMode = 2;
                activeLimit = trackMode;

                for (i = 0; i < 7; grid[i][26] = i % 2 + 3, ++i) {
                    ;
                }
                for (i = 27; i < 38; grid[6][i] = i % 2 + 5, ++i) {
                    ;
                }
                for (i = 6; i < 9; grid[i][37] = i % 2 + 3, ++i) {
                    ;
                }
                for (i = 26; i < 38; grid[8][i] = i % 2 + 1, ++i) {
                    ;
                }
                for (i = 7; i < 19; grid[i][26] = i % 2 + 3, ++i) {
                    ;
                }
                for (i = 11; i < 15; grid[i][30] = i % 2 + 3, ++i) {
                    ;
                }
                for (i = 9; i < 15; grid[i][32] = i % 2 + 3, ++i) {
                    ;
                }
                for (i = 13; i < 21; grid[i][24] = i % 2 + 3, ++i) {
                    ;
                }

                for (i = 12; i < 24; grid[13][i] = i % 2 + 1, ++i) {
                    ;
                }
                for (i = 18; i < 24; grid[18][i] = i % 2 + 1, ++i) {
                    ;
                }
                for (i = 21; i < 24; grid[21][i] = i % 2 + 1, ++i) {
                    ;
                }

                for (i = 10; i < 14; grid[i][12] = i % 2 + 7, ++i) {
                    ;
                }
                for (i = 12; i < 25; grid[10][i] = i % 2 + 5, ++i) {
                    ;
                }
                for (i = 7; i < 13; grid[i][24] = i % 2 + 3, ++i) {
                    ;
                }

                for (i = 9; i < 15; grid[i][35] = i % 2 + 3, ++i) {
                    ;
                }
                for (i = 3; i < 18; grid[i][19] = i % 2 + 3, ++i) {
                    ;
                }
                for (i = 20; i < 26; grid[3][i] = i % 2 + 1, ++i) {
                    ;
                }

                for (i = 26; i < 30; grid[13][i] = i % 2 + 5, ++i) {
                    ;
                }
                grid[11][31] = 1;

                grid[21][24] = 1;
                grid[9][14] = 7;
                grid[6][25] = 1;
                grid[6][24] = 3;

                registerCell(3, 26);
                registerCell(6, 26);
                registerCell(8, 32);
                registerCell(8, 35);
                registerCell(10, 14);
                registerCell(10, 19);
                registerCell(11, 32);
                registerCell(13, 19);
                registerCell(13, 24);
                registerCell(13, 26);
                registerCell(18, 24);

                placeColoredCell(15, 30, 22, 2);
                placeColoredCell(15, 32, 21, 3);
                placeColoredCell(21, 20, 23, 6);
                placeColoredCell(18, 17, 26, 5);
                placeColoredCell(8, 14, 25, 1);
                placeColoredCell(15, 35, 25, 4);
                placeColoredCell(19, 26, 24, 8);

                spawnBox(0, 23);
                spawnBox(1, 25);
                spawnBox(2, 26);
                spawnBox(3, 24);
                spawnBox(4, 21);
                spawnBox(5, 22);
                spawnBox(6, 25);

                remainingTargets = 7;
                break;
            }
            // Level 2's layout with nine boxes. The counters are assigned after the targets;
            // thirdTruckBonusLeft and fourthTruckBonusLeft are not assigned here, and their keys
            // get no target.
            case 6: {
                trackMode = 2;
                activeLimit = trackMode;

                for (i = 0; i < 7; grid[i][26] = i % 2 + 3, ++i) {
                    ;
                }
                for (i = 27; i < 38; grid[6][i] = i % 2 + 5, ++i) {
                    ;
                }
                for (i = 6; i < 9; grid[i][37] = i % 2 + 3, ++i) {
                    ;
                }
                for (i = 26; i < 38; grid[8][i] = i % 2 + 1, ++i) {
                    ;
                }
                for (i = 7; i < 27; grid[i][26] = i % 2 + 3, ++i) {
                    ;
                }
                for (i = 24; i < 27; grid[25][i] = i % 2 + 1, ++i) {
                    ;
                }
                for (i = 9; i < 15; grid[i][30] = i % 2 + 3, ++i) {
                    ;
                }
                for (i = 9; i < 15; grid[i][32] = i % 2 + 3, ++i) {
                    ;
                }
                for (i = 13; i < 26; grid[i][24] = i % 2 + 7, ++i) {
                    ;
                }

                grid[13][25] = 1;

                for (i = 12; i < 24; grid[13][i] = i % 2 + 1, ++i) {
                    ;
                }
                for (i = 18; i < 24; grid[18][i] = i % 2 + 1, ++i) {
                    ;
                }
                for (i = 21; i < 24; grid[21][i] = i % 2 + 1, ++i) {
                    ;
                }

                for (i = 10; i < 14; grid[i][12] = i % 2 + 7, ++i) {
                    ;
                }
                for (i = 12; i < 25; grid[10][i] = i % 2 + 5, ++i) {
                    ;
                }
                for (i = 7; i < 13; grid[i][24] = i % 2 + 7, ++i) {
                    ;
                }

                grid[9][14] = 7;
                grid[6][25] = 5;
                grid[6][24] = 5;

                registerCell(6, 26);
                registerCell(8, 26);
                registerCell(8, 30);
                registerCell(8, 32);
                registerCell(10, 14);
                registerCell(13, 24);
                registerCell(13, 26);
                registerCell(18, 24);
                registerCell(21, 24);

                placeColoredCell(15, 30, 22, 2);
                placeColoredCell(15, 32, 21, 3);
                placeColoredCell(21, 20, 24, 6);
                placeColoredCell(18, 17, 23, 5);
                placeColoredCell(8, 14, 25, 1);

                truckBonusLeft = 2;
                carBonusLeft = 2;
                wagonBonusLeft = 1;
                cargoBonusLeft = 2;
                boatBonusLeft = 2;

                spawnBox(0, 21);
                spawnBox(1, 24);
                spawnBox(2, 22);
                spawnBox(3, 25);
                spawnBox(4, 24);
                spawnBox(5, 23);
                spawnBox(6, 21);
                spawnBox(7, 25);
                spawnBox(8, 22);

                remainingTargets = 9;
                break;
            }
            // Level 3's layout and targets with twelve boxes and higher counters.
            case 7: {
                trackMode = 2;
                activeLimit = trackMode;

                for (i = 0; i < 7; grid[i][26] = i % 2 + 3, ++i) {
                    ;
                }
                for (i = 27; i < 38; grid[6][i] = i % 2 + 5, ++i) {
                    ;
                }
                for (i = 6; i < 9; grid[i][37] = i % 2 + 3, ++i) {
                    ;
                }
                for (i = 26; i < 38; grid[8][i] = i % 2 + 1, ++i) {
                    ;
                }
                for (i = 7; i < 27; grid[i][26] = i % 2 + 3, ++i) {
                    ;
                }
                for (i = 24; i < 27; grid[25][i] = i % 2 + 1, ++i) {
                    ;
                }
                for (i = 9; i < 15; grid[i][30] = i % 2 + 3, ++i) {
                    ;
                }
                for (i = 9; i < 15; grid[i][32] = i % 2 + 3, ++i) {
                    ;
                }
                for (i = 13; i < 26; grid[i][24] = i % 2 + 7, ++i) {
                    ;
                }

                grid[13][25] = 1;

                for (i = 12; i < 24; grid[13][i] = i % 2 + 1, ++i) {
                    ;
                }
                for (i = 18; i < 24; grid[18][i] = i % 2 + 1, ++i) {
                    ;
                }
                for (i = 21; i < 24; grid[21][i] = i % 2 + 1, ++i) {
                    ;
                }

                for (i = 10; i < 14; grid[i][12] = i % 2 + 7, ++i) {
                    ;
                }
                for (i = 12; i < 25; grid[10][i] = i % 2 + 5, ++i) {
                    ;
                }
                for (i = 7; i < 13; grid[i][24] = i % 2 + 7, ++i) {
                    ;
                }

                for (i = 9; i < 15; grid[i][35] = i % 2 + 3, ++i) {
                    ;
                }
                for (i = 4; i < 10; grid[i][19] = i % 2 + 7, ++i) {
                    ;
                }
                for (i = 19; i < 26; grid[3][i] = i % 2 + 5, ++i) {
                    ;
                }

                grid[9][14] = 7;
                grid[6][25] = 5;
                grid[6][24] = 5;

                registerCell(6, 26);
                registerCell(8, 26);
                registerCell(8, 30);
                registerCell(8, 32);
                registerCell(8, 35);
                registerCell(10, 14);
                registerCell(10, 19);
                registerCell(13, 24);
                registerCell(13, 26);
                registerCell(18, 24);
                registerCell(21, 24);

                placeColoredCell(15, 30, 22, 2);
                placeColoredCell(15, 32, 21, 3);
                placeColoredCell(21, 20, 23, 6);
                placeColoredCell(18, 17, 25, 5);
                placeColoredCell(8, 14, 24, 1);
                placeColoredCell(15, 35, 26, 4);

                truckBonusLeft = 3;
                carBonusLeft = 3;
                thirdTruckBonusLeft = 1;
                wagonBonusLeft = 1;
                cargoBonusLeft = 2;
                boatBonusLeft = 2;

                spawnBox(0, 21);
                spawnBox(1, 23);
                spawnBox(2, 22);
                spawnBox(3, 25);
                spawnBox(4, 26);
                spawnBox(5, 22);
                spawnBox(6, 21);
                spawnBox(7, 24);
                spawnBox(8, 22);
                spawnBox(9, 21);
                spawnBox(10, 23);
                spawnBox(11, 24);

                // From level 7 on, the target count is the sum of all seven counters.
                // fourthTruckBonusLeft is not assigned in this case, so it enters the sum with
                // whatever value earlier levels left; with it at 0 the sum is 3+3+1+0+1+2+2 = 12,
                // one per box.
                remainingTargets = truckBonusLeft + carBonusLeft + thirdTruckBonusLeft + fourthTruckBonusLeft + wagonBonusLeft + cargoBonusLeft + boatBonusLeft;
                break;
            }
            // Level 4's layout and targets with seventeen boxes.
            case 8: {
                trackMode = 2;
                activeLimit = trackMode;

                for (i = 0; i < 7; grid[i][26] = i % 2 + 3, ++i) {
                    ;
                }
                for (i = 27; i < 38; grid[6][i] = i % 2 + 5, ++i) {
                    ;
                }
                for (i = 6; i < 9; grid[i][37] = i % 2 + 3, ++i) {
                    ;
                }
                for (i = 26; i < 38; grid[8][i] = i % 2 + 1, ++i) {
                    ;
                }
                for (i = 7; i < 13; grid[i][26] = i % 2 + 3, ++i) {
                    ;
                }
                for (i = 11; i < 15; grid[i][30] = i % 2 + 3, ++i) {
                    ;
                }
                for (i = 9; i < 15; grid[i][32] = i % 2 + 3, ++i) {
                    ;
                }
                for (i = 13; i < 21; grid[i][24] = i % 2 + 3, ++i) {
                    ;
                }

                for (i = 12; i < 24; grid[13][i] = i % 2 + 1, ++i) {
                    ;
                }
                for (i = 18; i < 24; grid[18][i] = i % 2 + 1, ++i) {
                    ;
                }
                for (i = 21; i < 24; grid[21][i] = i % 2 + 1, ++i) {
                    ;
                }

                for (i = 10; i < 14; grid[i][12] = i % 2 + 7, ++i) {
                    ;
                }
                for (i = 12; i < 25; grid[10][i] = i % 2 + 5, ++i) {
                    ;
                }
                for (i = 7; i < 13; grid[i][24] = i % 2 + 3, ++i) {
                    ;
                }

                for (i = 9; i < 15; grid[i][35] = i % 2 + 3, ++i) {
                    ;
                }
                for (i = 3; i < 18; grid[i][19] = i % 2 + 3, ++i) {
                    ;
                }
                for (i = 20; i < 26; grid[3][i] = i % 2 + 1, ++i) {
                    ;
                }

                for (i = 26; i < 30; grid[13][i] = i % 2 + 5, ++i) {
                    ;
                }
                grid[11][31] = 1;

                grid[21][24] = 1;
                grid[9][14] = 7;
                grid[6][25] = 1;
                grid[6][24] = 3;

                registerCell(3, 26);
                registerCell(6, 26);
                registerCell(8, 32);
                registerCell(8, 35);
                registerCell(10, 14);
                registerCell(10, 19);
                registerCell(11, 32);
                registerCell(13, 19);
                registerCell(13, 24);
                registerCell(18, 24);

                placeColoredCell(15, 30, 22, 2);
                placeColoredCell(15, 32, 21, 3);
                placeColoredCell(21, 20, 23, 6);
                placeColoredCell(18, 17, 25, 5);
                placeColoredCell(8, 14, 24, 1);
                placeColoredCell(15, 35, 26, 4);

                truckBonusLeft = 3;
                carBonusLeft = 5;
                thirdTruckBonusLeft = 1;
                wagonBonusLeft = 3;
                cargoBonusLeft = 2;
                boatBonusLeft = 3;

                spawnBox(0, 21);
                spawnBox(1, 24);
                spawnBox(2, 22);
                spawnBox(3, 21);
                spawnBox(4, 25);
                spawnBox(5, 22);
                spawnBox(6, 21);
                spawnBox(7, 23);
                spawnBox(8, 21);
                spawnBox(9, 23);
                spawnBox(10, 25);
                spawnBox(11, 24);
                spawnBox(12, 25);
                spawnBox(13, 22);
                spawnBox(14, 24);
                spawnBox(15, 26);
                spawnBox(16, 21);

                remainingTargets = truckBonusLeft + carBonusLeft + thirdTruckBonusLeft + fourthTruckBonusLeft + wagonBonusLeft + cargoBonusLeft + boatBonusLeft;
                break;
            }
            // Level 5's layout with nineteen boxes, and every counter set here, summing to
            // 3+5+1+4+1+2+3 = 19.
            case 9: {
                trackMode = 2;
                activeLimit = trackMode;

                for (i = 0; i < 7; grid[i][26] = i % 2 + 3, ++i) {
                    ;
                }
                for (i = 27; i < 38; grid[6][i] = i % 2 + 5, ++i) {
                    ;
                }
                for (i = 6; i < 9; grid[i][37] = i % 2 + 3, ++i) {
                    ;
                }
                for (i = 26; i < 38; grid[8][i] = i % 2 + 1, ++i) {
                    ;
                }
                for (i = 7; i < 19; grid[i][26] = i % 2 + 3, ++i) {
                    ;
                }
                for (i = 11; i < 15; grid[i][30] = i % 2 + 3, ++i) {
                    ;
                }
                for (i = 9; i < 15; grid[i][32] = i % 2 + 3, ++i) {
                    ;
                }
                for (i = 13; i < 21; grid[i][24] = i % 2 + 3, ++i) {
                    ;
                }

                for (i = 12; i < 24; grid[13][i] = i % 2 + 1, ++i) {
                    ;
                }
                for (i = 18; i < 24; grid[18][i] = i % 2 + 1, ++i) {
                    ;
                }
                for (i = 21; i < 24; grid[21][i] = i % 2 + 1, ++i) {
                    ;
                }

                for (i = 10; i < 14; grid[i][12] = i % 2 + 7, ++i) {
                    ;
                }
                for (i = 12; i < 25; grid[10][i] = i % 2 + 5, ++i) {
                    ;
                }
                for (i = 7; i < 13; grid[i][24] = i % 2 + 3, ++i) {
                    ;
                }

                for (i = 9; i < 15; grid[i][35] = i % 2 + 3, ++i) {
                    ;
                }
                for (i = 3; i < 18; grid[i][19] = i % 2 + 3, ++i) {
                    ;
                }
                for (i = 20; i < 26; grid[3][i] = i % 2 + 1, ++i) {
                    ;
                }

                for (i = 26; i < 30; grid[13][i] = i % 2 + 5, ++i) {
                    ;
                }
                grid[11][31] = 1;

                grid[21][24] = 1;
                grid[9][14] = 7;
                grid[6][25] = 1;
                grid[6][24] = 3;

                registerCell(3, 26);
                registerCell(6, 26);
                registerCell(8, 32);
                registerCell(8, 35);
                registerCell(10, 14);
                registerCell(10, 19);
                registerCell(11, 32);
                registerCell(13, 19);
                registerCell(13, 24);
                registerCell(13, 26);
                registerCell(18, 24);

                placeColoredCell(15, 30, 22, 2);
                placeColoredCell(15, 32, 21, 3);
                placeColoredCell(21, 20, 23, 6);
                placeColoredCell(18, 17, 26, 5);
                placeColoredCell(8, 14, 25, 1);
                placeColoredCell(15, 35, 25, 4);
                placeColoredCell(19, 26, 24, 8);

                truckBonusLeft = 3;
                carBonusLeft = 5;
                thirdTruckBonusLeft = 1;
                fourthTruckBonusLeft = 4;
                wagonBonusLeft = 1;
                cargoBonusLeft = 2;
                boatBonusLeft = 3;

                spawnBox(0, 23);
                spawnBox(1, 24);
                spawnBox(2, 25);
                spawnBox(3, 21);
                spawnBox(4, 25);
                spawnBox(5, 26);
                spawnBox(6, 25);
                spawnBox(7, 25);
                spawnBox(8, 24);
                spawnBox(9, 21);
                spawnBox(10, 24);
                spawnBox(11, 21);
                spawnBox(12, 24);
                spawnBox(13, 22);
                spawnBox(14, 21);
                spawnBox(15, 22);
                spawnBox(16, 21);
                spawnBox(17, 22);
                spawnBox(18, 23);

                remainingTargets = truckBonusLeft + carBonusLeft + thirdTruckBonusLeft + fourthTruckBonusLeft + wagonBonusLeft + cargoBonusLeft + boatBonusLeft;
                break;
            }
            // Level 5's layout again using all 25 box slots; the counters sum to 3+5+1+4+3+6+3 =
            // 25.
            case 10: {
                trackMode = 2;
                activeLimit = trackMode;

                for (i = 0; i < 7; grid[i][26] = i % 2 + 3, ++i) {
                    ;
                }
                for (i = 27; i < 38; grid[6][i] = i % 2 + 5, ++i) {
                    ;
                }
                for (i = 6; i < 9; grid[i][37] = i % 2 + 3, ++i) {
                    ;
                }
                for (i = 26; i < 38; grid[8][i] = i % 2 + 1, ++i) {
                    ;
                }
                for (i = 7; i < 19; grid[i][26] = i % 2 + 3, ++i) {
                    ;
                }
                for (i = 11; i < 15; grid[i][30] = i % 2 + 3, ++i) {
                    ;
                }
                for (i = 9; i < 15; grid[i][32] = i % 2 + 3, ++i) {
                    ;
                }
                for (i = 13; i < 21; grid[i][24] = i % 2 + 3, ++i) {
                    ;
                }

                for (i = 12; i < 24; grid[13][i] = i % 2 + 1, ++i) {
                    ;
                }
                for (i = 18; i < 24; grid[18][i] = i % 2 + 1, ++i) {
                    ;
                }
                for (i = 21; i < 24; grid[21][i] = i % 2 + 1, ++i) {
                    ;
                }

                for (i = 10; i < 14; grid[i][12] = i % 2 + 7, ++i) {
                    ;
                }
                for (i = 12; i < 25; grid[10][i] = i % 2 + 5, ++i) {
                    ;
                }
                for (i = 7; i < 13; grid[i][24] = i % 2 + 3, ++i) {
                    ;
                }

                for (i = 9; i < 15; grid[i][35] = i % 2 + 3, ++i) {
                    ;
                }
                for (i = 3; i < 18; grid[i][19] = i % 2 + 3, ++i) {
                    ;
                }
                for (i = 20; i < 26; grid[3][i] = i % 2 + 1, ++i) {
                    ;
                }

                for (i = 26; i < 30; grid[13][i] = i % 2 + 5, ++i) {
                    ;
                }
                grid[11][31] = 1;

                grid[21][24] = 1;
                grid[9][14] = 7;
                grid[6][25] = 1;
                grid[6][24] = 3;

                registerCell(3, 26);
                registerCell(6, 26);
                registerCell(8, 32);
                registerCell(8, 35);
                registerCell(10, 14);
                registerCell(10, 19);
                registerCell(11, 32);
                registerCell(13, 19);
                registerCell(13, 24);
                registerCell(13, 26);
                registerCell(18, 24);

                placeColoredCell(15, 30, 22, 2);
                placeColoredCell(15, 32, 21, 3);
                placeColoredCell(21, 20, 23, 6);
                placeColoredCell(18, 17, 26, 5);
                placeColoredCell(8, 14, 25, 1);
                placeColoredCell(15, 35, 25, 4);
                placeColoredCell(19, 26, 24, 8);

                truckBonusLeft = 3;
                carBonusLeft = 5;
                thirdTruckBonusLeft = 1;
                fourthTruckBonusLeft = 4;
                wagonBonusLeft = 3;
                cargoBonusLeft = 6;
                boatBonusLeft = 3;

                spawnBox(0, 23);
                spawnBox(1, 24);
                spawnBox(2, 25);
                spawnBox(3, 21);
                spawnBox(4, 25);
                spawnBox(5, 26);
                spawnBox(6, 25);
                spawnBox(7, 25);
                spawnBox(8, 24);
                spawnBox(9, 21);
                spawnBox(10, 24);
                spawnBox(11, 21);
                spawnBox(12, 24);
                spawnBox(13, 22);
                spawnBox(14, 23);
                spawnBox(15, 21);
                spawnBox(16, 23);
                spawnBox(17, 26);
                spawnBox(18, 23);
                spawnBox(19, 21);
                spawnBox(20, 22);
                spawnBox(21, 23);
                spawnBox(22, 26);
                spawnBox(23, 22);
                spawnBox(24, 23);

                remainingTargets = truckBonusLeft + carBonusLeft + thirdTruckBonusLeft + fourthTruckBonusLeft + wagonBonusLeft + cargoBonusLeft + boatBonusLeft;
                break;
            }
        }
    }

    // Registers a junction cell; its possible exits depend on the neighbouring conveyor tiles.
    private void registerCell(int r, int c) {
        // The position is stored under the current count, which matches the index cellIndex
        // returns only when junctions are registered in row-major order.
        cellPositions[cellCount][0] = r;
        cellPositions[cellCount][1] = c;
        // 0 marks the cell as a junction and selects exit slot 0; resetLevel later advances it to
        // its starting exit.
        cellStates[r][c] = 0;
        // The first junction registered becomes the cursor's starting cell.
        if (cellCount == 0) {
            cursorRow = r;
            cursorCol = c;
        }
        // Each test records an exit when the neighbour on that side is a belt moving away from
        // this cell, and overwrites the tile, so the last match wins: up over right over down over
        // left. For example, (9,26) on level 1 has a leftward tile at (9,25) and a downward one at
        // (10,26), giving exits {9,10,0,0} and tile 10.
        if (c > 0 && (grid[r][c - 1] == 1 || grid[r][c - 1] == 2)) {
            cellExits[cellCount][0] = 9;
            grid[r][c] = 9;
        }
        if (r < grid.length - 1 && (grid[r + 1][c] == 3 || grid[r + 1][c] == 4)) {
            cellExits[cellCount][1] = 10;
            grid[r][c] = 10;
        }
        // The right-hand test requires c < 38, so junctions in the last two columns never get a
        // col+1 exit.
        if (c < grid[0].length - 2 && (grid[r][c + 1] == 5 || grid[r][c + 1] == 6)) {
            cellExits[cellCount][2] = 11;
            grid[r][c] = 11;
        }
        if (r > 0 && (grid[r - 1][c] == 7 || grid[r - 1][c] == 8)) {
            cellExits[cellCount][3] = 12;
            grid[r][c] = 12;
        }
        ++cellCount;
    }

    /**
     * Turns cell (r,c) into a target for boxes of the given colour code and records which bonus
     * key scores there. It also maps the key to its colour in colorCodes so the counters and
     * lights can find it. A second call with the same key replaces that key's colour, while
     * different keys may share a colour, as keys 1 and 4 do with code 25 on level 5.
     */
    private void placeColoredCell(int r, int c, int code, int bonusKey) {
        grid[r][c] = code;
        cellBonusTypes[r][c] = bonusKey;
        colorCodes.put(String.valueOf(bonusKey), String.valueOf(code));
    }

    /**
     * Alternates the two chimney-smoke frames every three painted frames, since frameCounter % 6
     * is below 3 for half of each six-frame cycle.
     */
    private void drawSmoke(Graphics g) {
        if (frameCounter % 6 < 3) {
            g.drawImage(smokeImages[0], 57, 25, 3);
        } else {
            g.drawImage(smokeImages[1], 57, 25, 3);
        }
    }

    /**
     * For each bonus key present in colorCodes, draws either a coloured light with a small swatch
     * showing the remaining count, or the black light once the counter is 0 or less. Keys not
     * placed on this level never enter colorCodes and are skipped, and keys other than 1–6 and 8
     * draw nothing. Hashtable enumeration order does not matter, because each key draws at its own
     * fixed position.
     */
    private void drawBonusCounters(Graphics g) {
        Enumeration keys = null;
        String key;
        for (keys = colorCodes.keys(); keys.hasMoreElements();) {
            key = (String) keys.nextElement();
            // The lights for keys 1 and 2 sit at different positions on level 1 than on later
            // levels.
            if (key.equals("1")) {
                if (boatBonusLeft <= 0) {
                    if (level == 1) {
                        g.drawImage(blackLightImage, 23, 210, 20);
                    } else {
                        g.drawImage(blackLightImage, 48, 185, 20);
                    }
                } else {
                    // The swatch is the colour background, then a 7×7 square in the key's colour,
                    // then the count in font 1 drawn over the square.
                    g.drawImage(colorBgImage, 8, 160, 20);
                    g.setColor(colorForCode("1"));
                    g.fillRect(10, 162, 7, 7);
                    UraniumIncMIDlet.font.setCurrentIndex(1);
                    UraniumIncMIDlet.font.drawText(g, String.valueOf(boatBonusLeft), 12, 162, 20);
                    if (level == 1) {
                        g.drawImage(imageForCode("1"), 23, 210, 20);
                    } else {
                        g.drawImage(imageForCode("1"), 48, 185, 20);
                    }
                }
            } else if (key.equals("2")) {
                if (truckBonusLeft <= 0) {
                    if (level == 1) {
                        g.drawImage(blackLightImage, 175, 155, 20);
                    } else {
                        g.drawImage(blackLightImage, 175, 145, 20);
                    }
                } else {
                    g.drawImage(colorBgImage, 202, 148, 20);
                    g.setColor(colorForCode("2"));
                    g.fillRect(204, 150, 7, 7);
                    UraniumIncMIDlet.font.setCurrentIndex(1);
                    UraniumIncMIDlet.font.drawText(g, String.valueOf(truckBonusLeft), 206, 150, 20);
                    if (level == 1) {
                        g.drawImage(imageForCode("2"), 175, 155, 20);
                    } else {
                        g.drawImage(imageForCode("2"), 175, 145, 20);
                    }
                }
            } else if (key.equals("3")) {
                if (carBonusLeft <= 0) {
                    g.drawImage(blackLightImage, 199, 105, 20);
                } else {
                    g.drawImage(colorBgImage, 213, 128, 20);
                    g.setColor(colorForCode("3"));
                    g.fillRect(215, 130, 7, 7);
                    UraniumIncMIDlet.font.setCurrentIndex(1);
                    UraniumIncMIDlet.font.drawText(g, String.valueOf(carBonusLeft), 217, 130, 20);
                    g.drawImage(imageForCode("3"), 199, 105, 20);
                }
            } else if (key.equals("4")) {
                if (thirdTruckBonusLeft <= 0) {
                    g.drawImage(blackLightImage, 215, 80, 20);
                } else {
                    g.drawImage(colorBgImage, 228, 108, 20);
                    g.setColor(colorForCode("4"));
                    g.fillRect(230, 110, 7, 7);
                    UraniumIncMIDlet.font.setCurrentIndex(1);
                    UraniumIncMIDlet.font.drawText(g, String.valueOf(thirdTruckBonusLeft), 232, 110, 20);
                    g.drawImage(imageForCode("4"), 215, 80, 20);
                }
            } else if (key.equals("8")) {
                if (fourthTruckBonusLeft <= 0) {
                    g.drawImage(blackLightImage, 210, 178, 20);
                } else {
                    g.drawImage(colorBgImage, 205, 208, 20);
                    g.setColor(colorForCode("8"));
                    g.fillRect(207, 210, 7, 7);
                    UraniumIncMIDlet.font.setCurrentIndex(1);
                    UraniumIncMIDlet.font.drawText(g, String.valueOf(fourthTruckBonusLeft), 209, 210, 20);
                    g.drawImage(imageForCode("8"), 210, 178, 20);
                }
            } else if (key.equals("5")) {
                if (wagonBonusLeft <= 0) {
                    g.drawImage(blackLightImage, 100, 222, 20);
                } else {
                    g.drawImage(colorBgImage, 122, 236, 20);
                    g.setColor(colorForCode("5"));
                    g.fillRect(124, 238, 7, 7);
                    UraniumIncMIDlet.font.setCurrentIndex(1);
                    UraniumIncMIDlet.font.drawText(g, String.valueOf(wagonBonusLeft), 126, 238, 20);
                    g.drawImage(imageForCode("5"), 100, 222, 20);
                }
            } else if (key.equals("6")) {
                if (cargoBonusLeft <= 0) {
                    g.drawImage(blackLightImage, 160, 222, 20);
                } else {
                    g.drawImage(colorBgImage, 186, 236, 20);
                    g.setColor(colorForCode("6"));
                    g.fillRect(188, 238, 7, 7);
                    UraniumIncMIDlet.font.setCurrentIndex(1);
                    UraniumIncMIDlet.font.drawText(g, String.valueOf(cargoBonusLeft), 190, 238, 20);
                    g.drawImage(imageForCode("6"), 160, 222, 20);
                }
            }
        }
    }

    /**
     * Looks up the key's colour code and returns the matching 0xRRGGBB value for
     * Graphics.setColor, using the same code-to-colour pairing as imageForCode. For example, 21
     * gives 16711680, which is 0xFF0000 red, just as imageForCode gives the red light for 21. The
     * key must be present in colorCodes, and drawBonusCounters only asks for keys it has
     * enumerated. An unmatched code yields 0, which is black.
     */
    private int colorForCode(String key) {
        String s = (String) colorCodes.get(key);
        int result = 0;
        if (s.equals("21")) {
            result = 16711680;
        } else if (s.equals("22")) {
            result = 6749952;
        } else if (s.equals("23")) {
            result = 26367;
        } else if (s.equals("26")) {
            result = 16742144;
        } else if (s.equals("24")) {
            result = 16773376;
        } else if (s.equals("25")) {
            result = 12391423;
        }
        // The mask keeps only the 24 colour bits.
        return result & 16777215;
    }

    /**
     * Same lookup as colorForCode, but returns the coloured light image; a code outside 21..26
     * yields null.
     */
    private Image imageForCode(String key) {
        String s = (String) colorCodes.get(key);
        Image img = null;
        if (s.equals("21")) {
            img = redLightImage;
        } else if (s.equals("22")) {
            img = greenLightImage;
        } else if (s.equals("23")) {
            img = blueLightImage;
        } else if (s.equals("26")) {
            img = orangeLightImage;
        } else if (s.equals("24")) {
            img = yellowLightImage;
        } else if (s.equals("25")) {
            img = purpleLightImage;
        }
        return img;
    }

    // The exit always sits on the same cell, whatever the arguments.
    private void markExit(int r, int c) {
        // Code 20 is ≥ 20 but equals no box colour in 21..26, so updateBoxes treats a box stopping
        // here as a miss.
        grid[13][34] = 20;
    }

    /**
     * Draws one frame and, unless paused, advances the game by one tick: frame counter, timer,
     * belt animation, box release and movement, vehicle departures and the end-of-level sequence.
     * When paused, it redraws the same scene without advancing anything and overlays a pause
     * banner. Both paths end by handing off to the intro screen if a level switch is pending.
     */
    public final void paint(Graphics g) {
        // Clears the strip below the 320-pixel play area; the clip covers the full 240×350 canvas.
        g.setColor(0);
        g.setClip(0, 0, 240, 350);
        g.fillRect(0, 320, 240, 350);
        if (!paused) {
            // Wraps to 0 after 20000 so the modulo checks below keep cycling; resetLevel also sets
            // it to 0.
            if (frameCounter < 20000) {
                ++frameCounter;
            } else {
                frameCounter = 0;
            }
            g.drawImage(backgroundImage, 120, 160, 3);
            drawSmoke(g);
            // The first 50 unpaused frames show only the level banner. The board, timer and boxes
            // start afterwards, but frameCounter already runs during these frames.
            if (introTimer < 50) {
                ++introTimer;
                drawLevelIntro(g);
            } else {
                // Once timeLeft reaches 0, the board is no longer drawn or advanced; only the HUD
                // and the end images below remain.
                if (timeLeft > 0) {
                    // One time unit per 10 frames. The summary stops the countdown, and since the
                    // decrement needs timeLeft > 0, the value never goes below 0.
                    if (frameCounter % 10 == 0 && !summaryShown) {
                        --timeLeft;
                    }
                    // animate the conveyor tiles by swapping each tile with its other frame
                    if (frameCounter % 2 == 0) {
                        for (int i = 0; i < grid.length; ++i) {
                            for (int j = grid[0].length - 1; j > 0; --j) {
                                if (grid[i][j] >= 1 && grid[i][j] <= 8) {
                                    if (grid[i][j] == 1) {
                                        grid[i][j] = 2;
                                    } else if (grid[i][j] == 2) {
                                        grid[i][j] = 1;
                                    } else if (grid[i][j] == 3) {
                                        grid[i][j] = 4;
                                    } else if (grid[i][j] == 4) {
                                        grid[i][j] = 3;
                                    } else if (grid[i][j] == 5) {
                                        grid[i][j] = 6;
                                    } else if (grid[i][j] == 6) {
                                        grid[i][j] = 5;
                                    } else if (grid[i][j] == 7) {
                                        grid[i][j] = 8;
                                    } else if (grid[i][j] == 8) {
                                        grid[i][j] = 7;
                                    }
                                }
                            }
                        }
                    }
                    int row;
                    int col;
                    // Belt tiles are drawn row by row with columns descending. A larger column
                    // gives a smaller y, so within a row the tiles highest on screen come first.
                    // transImages is indexed by code minus 1.
                    for (row = 0; row < grid.length; ++row) {
                        for (col = grid[0].length - 1; col > 0; --col) {
                            if (grid[row][col] >= 1 && grid[row][col] <= 8) {
                                g.drawImage(transImages[grid[row][col] - 1], -118 + row * 7 + col * 7, 250 + row * 6 - col * 6, 3);
                            }
                        }
                    }
                    // Junctions are drawn after all belts so their base and arrow sit on top; the
                    // arrow index follows the tile code (11→0, 12→1, 9→2, 10→3).
                    for (row = 0; row < grid.length; ++row) {
                        for (col = grid[0].length - 1; col > 0; --col) {
                            if (grid[row][col] == 12) {
                                g.drawImage(dirImage, -118 + row * 7 + col * 7, 250 + row * 6 - col * 6, 3);
                                g.drawImage(arrowImages[1], -118 + row * 7 + col * 7, 250 + row * 6 - col * 6, 3);
                            } else if (grid[row][col] == 10) {
                                g.drawImage(dirImage, -118 + row * 7 + col * 7, 250 + row * 6 - col * 6, 3);
                                g.drawImage(arrowImages[3], -118 + row * 7 + col * 7, 250 + row * 6 - col * 6, 3);
                            } else if (grid[row][col] == 9) {
                                g.drawImage(dirImage, -118 + row * 7 + col * 7, 250 + row * 6 - col * 6, 3);
                                g.drawImage(arrowImages[2], -118 + row * 7 + col * 7, 250 + row * 6 - col * 6, 3);
                            } else if (grid[row][col] == 11) {
                                g.drawImage(dirImage, -118 + row * 7 + col * 7, 250 + row * 6 - col * 6, 3);
                                g.drawImage(arrowImages[0], -118 + row * 7 + col * 7, 250 + row * 6 - col * 6, 3);
                            }
                        }
                    }
                    // release the next waiting box onto the belt
                    if (frameCounter % 100 == 0) {
                        // Only the lowest-indexed waiting slot is released per 100 frames. On
                        // level 1, frames 100, 200 and 300 release slots 0, 1 and 2, the first
                        // coming 50 frames after the board appears. A missed box requeued into a
                        // low slot goes ahead of higher waiting slots.
                        for (int idx = 0; idx < boxes.length; ++idx) {
                            if (boxes[idx] != null && !boxes[idx].moving) {
                                // needsPlacement makes updateBoxes write the box into occupancy at
                                // the entry cell (0,26) on its next call.
                                boxes[idx].needsPlacement = true;
                                boxes[idx].moving = true;
                                --activeBoxCount;
                                break;
                            }
                        }
                    }
                    if (!summaryShown) {
                        drawCursor(g);
                    }
                    // updateBoxes both moves and draws the boxes, so it runs after the belts and
                    // junctions have been drawn.
                    updateBoxes(g);
                    // Only the vehicle tied to the most recent match moves, and only once its
                    // blink has run five steps and its counter has reached 0.
                    switch (activeBonusType) {
                        case 1: {
                            if (boatBlinkTimer >= 5) {
                                // The boat drifts up and to the left one pixel per frame until its
                                // X offset reaches -100.
                                if (boatOffsetX > -100 && boatBonusLeft == 0) {
                                    --boatOffsetX;
                                    --boatOffsetY;
                                }
                            }
                            break;
                        }
                        case 2: {
                            if (truckBlinkTimer >= 5) {
                                // Trucks drift down and to the right until base X plus offset
                                // reaches 250, past the 240-pixel width. For example, the first
                                // truck stops at offset 59, because 191+59 = 250.
                                if (truckOffsetX + 191 < 250 && truckBonusLeft == 0) {
                                    ++truckOffsetX;
                                    ++truckOffsetY;
                                }
                            }
                            break;
                        }
                        case 3: {
                            if (carBlinkTimer >= 5) {
                                if (carBonusLeft == 0 && carOffsetX + 206 < 250) {
                                    ++carOffsetX;
                                    ++carOffsetY;
                                }
                            }
                            break;
                        }
                        case 4: {
                            if (thirdTruckBlinkTimer >= 5) {
                                if (thirdTruckBonusLeft == 0 && thirdTruckOffsetX + 223 < 250) {
                                    ++thirdTruckOffsetX;
                                    ++thirdTruckOffsetY;
                                }
                            }
                            break;
                        }
                        case 5: {
                            if (wagonBlinkTimer >= 5) {
                                // The train leaves only when activeLimit is 0. trainSpeed starts
                                // at -2 and grows by 1 per frame while trainOffsetX -= trainSpeed,
                                // so the offset runs 1, 1, 0, -2, -5, -9: a small nudge right,
                                // then accelerating left until the rear wagon at 153+offset passes
                                // -100.
                                if (activeLimit == 0 && trainOffsetX + 153 > -100) {
                                    ++trainSpeed;
                                    trainOffsetX -= trainSpeed;
                                }
                            }
                            break;
                        }
                        case 6: {
                            if (cargoBlinkTimer >= 5) {
                                // Same departure as case 5, started by a match on the cargo
                                // wagon's key.
                                if (activeLimit == 0 && trainOffsetX + 153 > -100) {
                                    ++trainSpeed;
                                    trainOffsetX -= trainSpeed;
                                }
                            }
                            break;
                        }
                        case 8: {
                            if (fourthTruckBlinkTimer >= 5) {
                                if (fourthTruckBonusLeft == 0 && fourthTruckOffsetX + 190 < 250) {
                                    ++fourthTruckOffsetX;
                                    ++fourthTruckOffsetY;
                                }
                            }
                            break;
                        }
                        default: {
                            break;
                        }
                    }
                    // Vehicles are drawn after the boxes, so they appear on top of the board.
                    drawBoat(g);
                    drawTrain(g);
                    drawBonusSprites(g);
                    // The counters are hidden while the summary is showing.
                    if (!summaryShown) {
                        drawBonusCounters(g);
                    }
                }
                // The HUD is drawn on every frame after the intro, including after time has run
                // out.
                drawHud(g);
                // Level complete: 50 frames of the level-up image, then the summary. levelBonus is
                // taken from timeLeft only on the first summary frame; endTimer is then parked at
                // 999, so later frames keep drawing the summary without sampling again. The
                // countdown still runs during the 50-frame banner, which costs 5 units.
                if (remainingTargets <= 0) {
                    if (endTimer < 50) {
                        ++endTimer;
                        g.drawImage(levelUpImage, 120, 160, 3);
                    } else {
                        if (endTimer == 50) {
                            levelBonus = timeLeft;
                        }
                        drawSummary(g);
                        endTimer = 999;
                    }
                }
                // Above level 10, the win image shows for 50 frames, followed by the summary.
                if (level > 10) {
                    if (endTimer < 50) {
                        ++endTimer;
                        g.drawImage(winImage, 120, 160, 3);
                    } else {
                        drawSummary(g);
                    }
                } else if (timeLeft <= 0) {
                    // Out of time: 50 frames of the lose image, then the summary. timeLeft is
                    // exactly 0 here, which is what handleKey checks to send the player to the
                    // menu.
                    if (endTimer < 50) {
                        ++endTimer;
                        g.drawImage(loseImage, 120, 160, 3);
                    } else {
                        drawSummary(g);
                        System.out.println("time0=" + timeLeft);
                    }
                }
                // A soft-key press only sets pendingToggle. The screen switch happens here in
                // paint, and the flag is cleared so it fires once.
                if (pendingToggle) {
                    UraniumIncMIDlet.gameScreen.state = 4;
                    GameCanvas.setScreen(UraniumIncMIDlet.gameScreen, false, true, true);
                    pendingToggle = false;
                }
            }
        } else {
            // Paused: the same scene is drawn, but frameCounter, the timer, belt frames, releases
            // and vehicles stay still. updateBoxes itself skips movement and scoring while paused,
            // so here it only draws.
            g.drawImage(backgroundImage, 120, 160, 3);
            drawSmoke(g);
            // During the intro, a paused screen repeats only the level banner.
            if (introTimer >= 50) {
                int row;
                int col;
                for (row = 0; row < grid.length; ++row) {
                    for (col = grid[0].length - 1; col > 0; --col) {
                        if (grid[row][col] >= 1 && grid[row][col] <= 8) {
                            g.drawImage(transImages[grid[row][col] - 1], -118 + row * 7 + col * 7, 250 + row * 6 - col * 6, 3);
                        }
                    }
                }
                for (row = 0; row < grid.length; ++row) {
                    for (col = grid[0].length - 1; col > 0; --col) {
                        if (grid[row][col] == 12) {
                            g.drawImage(dirImage, -118 + row * 7 + col * 7, 250 + row * 6 - col * 6, 3);
                            g.drawImage(arrowImages[1], -118 + row * 7 + col * 7, 250 + row * 6 - col * 6, 3);
                        } else if (grid[row][col] == 10) {
                            g.drawImage(dirImage, -118 + row * 7 + col * 7, 250 + row * 6 - col * 6, 3);
                            g.drawImage(arrowImages[3], -118 + row * 7 + col * 7, 250 + row * 6 - col * 6, 3);
                        } else if (grid[row][col] == 9) {
                            g.drawImage(dirImage, -118 + row * 7 + col * 7, 250 + row * 6 - col * 6, 3);
                            g.drawImage(arrowImages[2], -118 + row * 7 + col * 7, 250 + row * 6 - col * 6, 3);
                        } else if (grid[row][col] == 11) {
                            g.drawImage(dirImage, -118 + row * 7 + col * 7, 250 + row * 6 - col * 6, 3);
                            g.drawImage(arrowImages[0], -118 + row * 7 + col * 7, 250 + row * 6 - col * 6, 3);
                        }
                    }
                }
                if (!summaryShown) {
                    drawCursor(g);
                }
                updateBoxes(g);
                drawBoat(g);
                drawTrain(g);
                drawBonusSprites(g);
                if (!summaryShown) {
                    drawBonusCounters(g);
                }
                drawHud(g);
            } else {
                drawLevelIntro(g);
            }
            // A black band across the middle carries the pause text, centred in font 2.
            g.setColor(0);
            g.fillRect(0, 150, 240, 20);
            UraniumIncMIDlet.font.setCurrentIndex(2);
            UraniumIncMIDlet.font.drawText(g, "=pause=", 120, 160, 3);
        }
        // Checked on every paint, paused or not: the intro screen is told to come back here, and
        // it takes over.
        if (gameSwitchPending) {
            UraniumIncMIDlet.introScreen.nextScreen = this;
            GameCanvas.setScreen(UraniumIncMIDlet.introScreen, false, true, true);
        }
    }

    /**
     * Draws up to four truck sprites, each at a fixed base point plus its offsets, with the same
     * blink rule for each. After a match on its key, a sprite is drawn only on even frames for
     * five such frames, counted by its blink timer, and then steadily again. The first truck
     * always appears, the second from level 2, the third on levels 3–5 and 7 onwards, and the
     * fourth on level 5 and from level 8.
     */
    private void drawBonusSprites(Graphics g) {
        if (truckBonusType == 2) {
            if (truckBlinkTimer >= 5) {
                g.drawImage(truckImage, 191 + truckOffsetX, 151 + truckOffsetY, 20);
            } else if (frameCounter % 2 == 0) {
                g.drawImage(truckImage, 191 + truckOffsetX, 151 + truckOffsetY, 20);
                ++truckBlinkTimer;
            }
        } else {
            g.drawImage(truckImage, 191 + truckOffsetX, 151 + truckOffsetY, 20);
        }
        // The condition reduces to level >= 2.
        if (level >= 2 && level <= 5 || level >= 6) {
            if (carBonusType == 3) {
                if (carBlinkTimer >= 5) {
                    g.drawImage(truckImage, 206 + carOffsetX, 134 + carOffsetY, 20);
                } else if (frameCounter % 2 == 0) {
                    g.drawImage(truckImage, 206 + carOffsetX, 134 + carOffsetY, 20);
                    ++carBlinkTimer;
                }
            } else {
                g.drawImage(truckImage, 206 + carOffsetX, 134 + carOffsetY, 20);
            }
        }
        if (level >= 3 && level <= 5 || level >= 7) {
            if (thirdTruckBonusType == 4) {
                if (thirdTruckBlinkTimer >= 5) {
                    g.drawImage(truckImage, 223 + thirdTruckOffsetX, 119 + thirdTruckOffsetY, 20);
                } else if (frameCounter % 2 == 0) {
                    g.drawImage(truckImage, 223 + thirdTruckOffsetX, 119 + thirdTruckOffsetY, 20);
                    ++thirdTruckBlinkTimer;
                }
            } else {
                g.drawImage(truckImage, 223 + thirdTruckOffsetX, 119 + thirdTruckOffsetY, 20);
            }
        }
        if (level == 5 || level >= 8) {
            if (fourthTruckBonusType == 8) {
                if (fourthTruckBlinkTimer >= 5) {
                    g.drawImage(truckImage, 190 + fourthTruckOffsetX, 196 + fourthTruckOffsetY, 20);
                } else if (frameCounter % 2 == 0) {
                    g.drawImage(truckImage, 190 + fourthTruckOffsetX, 196 + fourthTruckOffsetY, 20);
                    ++fourthTruckBlinkTimer;
                }
            } else {
                g.drawImage(truckImage, 190 + fourthTruckOffsetX, 196 + fourthTruckOffsetY, 20);
            }
        }
    }

    /**
     * Draws the boat at (17,195) plus its offsets, centred with anchor 3, with the same five-step
     * blink after a key-1 match.
     */
    private void drawBoat(Graphics g) {
        if (boatBonusType == 1) {
            if (boatBlinkTimer >= 5) {
                g.drawImage(boatImage, 17 + boatOffsetX, 195 + boatOffsetY, 3);
            } else if (frameCounter % 2 == 0) {
                g.drawImage(boatImage, 17 + boatOffsetX, 195 + boatOffsetY, 3);
                ++boatBlinkTimer;
            }
        } else {
            g.drawImage(boatImage, 17 + boatOffsetX, 195 + boatOffsetY, 3);
        }
    }

    /**
     * Draws the engine, the first wagon, the engine smoke and, when trackMode is 2, a second
     * wagon, all shifted by the shared trainOffsetX. Each is anchored bottom-left (36), on y = 280
     * except the smoke at 248. The first wagon blinks after a key-5 match and the second after a
     * key-6 match.
     */
    private void drawTrain(Graphics g) {
        g.drawImage(trainImage, 45 + trainOffsetX, 280, 36);
        if (wagonBonusType == 5) {
            if (wagonBlinkTimer >= 5) {
                g.drawImage(trainBoxImage, 94 + trainOffsetX, 280, 36);
            } else if (frameCounter % 2 == 0) {
                g.drawImage(trainBoxImage, 94 + trainOffsetX, 280, 36);
                ++wagonBlinkTimer;
            }
        } else {
            g.drawImage(trainBoxImage, 94 + trainOffsetX, 280, 36);
        }
        if (frameCounter % 6 < 3) {
            g.drawImage(trainSmokeImages[0], 64 + trainOffsetX, 248, 36);
        } else {
            g.drawImage(trainSmokeImages[1], 64 + trainOffsetX, 248, 36);
        }
        if (trackMode == 2) {
            if (cargoBonusType == 6) {
                if (cargoBlinkTimer >= 5) {
                    g.drawImage(trainBoxImage, 153 + trainOffsetX, 280, 36);
                } else if (frameCounter % 2 == 0) {
                    g.drawImage(trainBoxImage, 153 + trainOffsetX, 280, 36);
                    ++cargoBlinkTimer;
                }
            } else {
                g.drawImage(trainBoxImage, 153 + trainOffsetX, 280, 36);
            }
        }
    }

    // Index of the junction cell at (row, col) in row-major registration order.
    private int cellIndex(int row, int col) {
        boolean found = false;
        int idx = -1;
        // Counts junction cells (cellStates ≥ 0) row by row until (row,col) is reached; found then
        // stops the outer loop after the inner break. If (row,col) is not a junction, the count
        // runs to the end and returns the last junction's index, or -1 when there are none. For
        // example, on level 1 (13,26) is the third junction, so the result is 2.
        for (int r = 0; r < 29 && !found; ++r) {
            for (int c = 0; c < 40; ++c) {
                if (cellStates[r][c] >= 0) {
                    ++idx;
                    if (r == row && c == col) {
                        found = true;
                        break;
                    }
                }
            }
        }
        return idx;
    }

    /**
     * Maps one key code to an action; each digit key shares its case with a negative code. '2'/-1
     * and '8'/-2 move the cursor to smaller or larger rows, '4'/-3 and '6'/-4 to smaller or larger
     * columns, and '5'/-5 turns the junction. '*'/-6 and '#'/-7 are the two soft actions.
     */
    public final void handleKey(int key) {
        boolean skip = true;
        int code = 0;
        // While paused, only -7 and '#' get through; any other key becomes 0 and falls to the
        // default no-op.
        if (paused && (key == -7 || key == '#')) {
            code = key;
        } else if (!paused) {
            code = key;
        }
        switch (code) {
            case -7:
            case '#': {
                // With the summary up, this key flips pendingToggle, which paint turns into the
                // switch to gameScreen state 4; otherwise it toggles pause.
                if (summaryShown) {
                    pendingToggle = !pendingToggle;
                } else {
                    paused = !paused;
                }
                break;
            }
            case -5:
            case '5': {
                // Advances the junction's state to the next exit slot, wrapping from 3 to 0, then
                // skips empty slots, so at least one slot must be non-zero. For example, exits
                // {9,10,0,0} in state 1 go to 2 (empty), 3 (empty) and then 0, so the tile becomes
                // 9.
                cellStates[cursorRow][cursorCol] = cellStates[cursorRow][cursorCol] < 3 ? cellStates[cursorRow][cursorCol] + 1 : 0;
                while (cellExits[cellIndex(cursorRow, cursorCol)][cellStates[cursorRow][cursorCol]] == 0) {
                    cellStates[cursorRow][cursorCol] = cellStates[cursorRow][cursorCol] < 3 ? cellStates[cursorRow][cursorCol] + 1 : 0;
                }
                // The chosen exit code becomes the tile, which is what both the drawing and
                // updateBoxes read.
                grid[cellPositions[cellIndex(cursorRow, cursorCol)][0]][cellPositions[cellIndex(cursorRow, cursorCol)][1]] = cellExits[cellIndex(cursorRow, cursorCol)][cellStates[cursorRow][cursorCol]];
                break;
            }
            case -6:
            case '*': {
                // On the summary, the level bonus is banked first. Level 10 or a timed-out level
                // then returns to the menu, while any other level advances and is rebuilt by
                // resetLevel, and paint later routes through the intro screen. Outside the
                // summary, this key flips pendingToggle.
                if (summaryShown) {
                    score += levelBonus;
                    if (level == 10) {
                        returnToMenu();
                    } else if (timeLeft == 0) {
                        returnToMenu();
                    } else {
                        gameSwitchPending = true;
                        ++level;
                        resetLevel();
                        System.out.println("time=" + timeLeft);
                    }
                    // Cleared after resetLevel, which leaves summaryShown alone, so the new
                    // level's countdown can run.
                    summaryShown = false;
                } else {
                    pendingToggle = !pendingToggle;
                }
                break;
            }
            case -1:
            case '2': {
                if (verticalSteps > 0) {
                    --verticalSteps;
                }
                // First looks straight along the cursor's column toward smaller rows, stopping
                // before row 0. skip stays true unless a junction is found, including when the
                // loop body never finds one.
                for (int i = cursorRow; i > 0; --i) {
                    if (cursorRow != i && cellStates[i][cursorCol] >= 0) {
                        cursorRow = i;
                        skip = false;
                        break;
                    }
                    skip = true;
                }
                // Fallback: walks the rows above one at a time, and in the first row holding any
                // junction picks the one with the smallest column distance, the leftmost on ties
                // since the test is strict. For example, on level 1 at (13,30), column 30 has
                // nothing above, row 9 holds columns 20 and 26, and the cursor goes to (9,26).
                // With no junction above at all, the cursor stays put.
                if (skip) {
                    int minDist = 999;
                    boolean flag = false;
                    boolean flipToggle = false;
                    boolean downFlag = false;
                    for (int row = cursorRow - 1; row > 0; --row) {
                        if (flag) break;
                        for (int col = 0; col < 40; ++col) {
                            if (cellStates[row][col] >= 0 && Math.abs(cursorCol - col) < minDist) {
                                minDist = Math.abs(cursorCol - col);
                                cursorRow = row;
                                flipToggle = cursorCol - col <= 0;
                                downFlag = true;
                            }
                            // The row's last column commits the move; downFlag is set only by a
                            // hit, so rows without junctions are passed over.
                            if (downFlag && col == 39) {
                                if (flipToggle) {
                                    cursorCol += minDist;
                                } else {
                                    cursorCol -= minDist;
                                }
                                flag = true;
                                break;
                            }
                        }
                    }
                }
                break;
            }
            case -2:
            case '8': {
                if (verticalSteps < grid.length) {
                    ++verticalSteps;
                }
                // Same straight search toward larger rows, up to row 28.
                for (int i = cursorRow; i < 29; ++i) {
                    if (cursorRow != i && cellStates[i][cursorCol] >= 0) {
                        cursorRow = i;
                        skip = false;
                        break;
                    }
                    skip = true;
                }
                // The fallback mirrors the upward one, scanning rows below nearest first.
                if (skip) {
                    int minDist = 999;
                    boolean flag = false;
                    boolean flipToggle = false;
                    boolean downFlag = false;
                    for (int row = cursorRow + 1; row < 29; ++row) {
                        if (flag) break;
                        for (int col = 0; col < 40; ++col) {
                            if (cellStates[row][col] >= 0 && Math.abs(cursorCol - col) < minDist) {
                                minDist = Math.abs(cursorCol - col);
                                cursorRow = row;
                                flipToggle = cursorCol - col <= 0;
                                downFlag = true;
                            }
                            if (downFlag && col == 39) {
                                if (flipToggle) {
                                    cursorCol += minDist;
                                } else {
                                    cursorCol -= minDist;
                                }
                                flag = true;
                                break;
                            }
                        }
                    }
                }
                break;
            }
            case -3:
            case '4': {
                if (horizontalSteps > 0) {
                    --horizontalSteps;
                }
                // Same pattern along the cursor's row toward smaller columns, stopping before
                // column 0. The fallback scans whole columns leftwards, picks the junction with
                // the nearest row and commits at row 28.
                for (int i = cursorCol; i > 0; --i) {
                    if (cursorCol != i && cellStates[cursorRow][i] >= 0) {
                        cursorCol = i;
                        skip = false;
                        break;
                    }
                    skip = true;
                }
                if (skip) {
                    int minDist = 999;
                    boolean flag = false;
                    boolean flipToggle = false;
                    boolean downFlag = false;
                    for (int col = cursorCol - 1; col > 0; --col) {
                        if (flag) break;
                        for (int r = 0; r < 29; ++r) {
                            if (cellStates[r][col] >= 0 && Math.abs(cursorRow - r) < minDist) {
                                minDist = Math.abs(cursorRow - r);
                                cursorCol = col;
                                flipToggle = cursorRow - r <= 0;
                                downFlag = true;
                            }
                            if (downFlag && r == 28) {
                                if (flipToggle) {
                                    cursorRow += minDist;
                                } else {
                                    cursorRow -= minDist;
                                }
                                flag = true;
                                break;
                            }
                        }
                    }
                }
                break;
            }
            case -4:
            case '6': {
                if (horizontalSteps < grid[0].length) {
                    ++horizontalSteps;
                }
                // Rightward version, searching up to column 39 with the same column-by-column
                // fallback.
                for (int i = cursorCol; i < 40; ++i) {
                    if (cursorCol != i && cellStates[cursorRow][i] >= 0) {
                        cursorCol = i;
                        skip = false;
                        break;
                    }
                    skip = true;
                }
                if (skip) {
                    int minDist = 999;
                    boolean flag = false;
                    boolean flipToggle = false;
                    boolean downFlag = false;
                    for (int col = cursorCol + 1; col < 40; ++col) {
                        if (flag) break;
                        for (int r = 0; r < 29; ++r) {
                            if (cellStates[r][col] >= 0 && Math.abs(cursorRow - r) < minDist) {
                                minDist = Math.abs(cursorRow - r);
                                cursorCol = col;
                                flipToggle = cursorRow - r <= 0;
                                downFlag = true;
                            }
                            if (downFlag && r == 28) {
                                if (flipToggle) {
                                    cursorRow += minDist;
                                } else {
                                    cursorRow -= minDist;
                                }
                                flag = true;
                                break;
                            }
                        }
                    }
                }
                break;
            }
            // '0', '1' and '3' are accepted and ignored.
            case '0': {
                break;
            }
            case '1': {
                break;
            }
            case '3': {
                break;
            }
            default: {
                break;
            }
        }
    }

    /**
     * Draws the end-of-level panel and sets summaryShown, which freezes the countdown, hides the
     * cursor and counters, and changes what '#'/-7 and '*'/-6 do. paint calls it on every frame
     * while the panel is up.
     */
    private void drawSummary(Graphics g) {
        summaryShown = true;
        g.drawImage(summaryBgImage, 120, 160, 3);
        g.setColor(0);
        g.fillRect(0, 290, 240, 30);
        UraniumIncMIDlet.font.setCurrentIndex(2);
        // Labels for the two soft actions: "Next" anchored bottom-left (36) and "Menu" anchored
        // bottom-right (40), both on y = 305.
        UraniumIncMIDlet.font.drawText(g, "Next", 10, 305, 36);
        UraniumIncMIDlet.font.drawText(g, "Menu", 235, 305, 40);
        UraniumIncMIDlet.font.setCurrentIndex(2);
        // Per-colour delivery counts, listed as blue, green, purple, red, yellow, orange, which
        // differs from the code order 21..26.
        UraniumIncMIDlet.font.drawText(g, "X " + blueMatches, 142, 66, 3);
        UraniumIncMIDlet.font.drawText(g, "X " + greenMatches, 142, 91, 3);
        UraniumIncMIDlet.font.drawText(g, "X " + purpleMatches, 142, 116, 3);
        UraniumIncMIDlet.font.drawText(g, "X " + redMatches, 142, 141, 3);
        UraniumIncMIDlet.font.drawText(g, "X " + yellowMatches, 142, 161, 3);
        UraniumIncMIDlet.font.drawText(g, "X " + orangeMatches, 142, 181, 3);
        UraniumIncMIDlet.font.drawText(g, String.valueOf(levelBonus), 142, 205, 3);
        int total = IntMath.scaled(missCount + totalMatches);
        int hits = IntMath.scaled(totalMatches);
        int percentage = 0;
        if (total != 0) {
            percentage = IntMath.ratio(hits, total);
        }
        IntMath.toInt(IntMath.min(percentage, IntMath.scaled(100)));
        // Shows the score before the bonus, then the total the player gets when '*' adds
        // levelBonus; for example, 350 with a bonus of 42 shows 350 and 392.
        UraniumIncMIDlet.font.drawText(g, String.valueOf(score), 142, 228, 3);
        UraniumIncMIDlet.font.drawText(g, String.valueOf(score + levelBonus), 142, 253, 3);
    }

    /**
     * Hands control to gameScreen in state 13. '*' on the summary uses it after level 10 or after
     * running out of time.
     */
    private static void returnToMenu() {
        UraniumIncMIDlet.gameScreen.state = 13;
        GameCanvas.setScreen(UraniumIncMIDlet.gameScreen, false, true, true);
    }

    /**
     * Prepares the current level for play. It clears colorCodes so only this level's targets are
     * shown, rebuilds the grid through loadLevel, and points each junction at its starting exit.
     * It then sets the time limit and resets every animation, offset, timer and per-level
     * statistic, leaving score and level as they are.
     */
    public final void resetLevel() {
        colorCodes.clear();
        loadLevel();
        int i;
        int j;
        // Each junction starts at state 0 and is advanced once, so it begins on the first
        // non-empty slot among 1, 2 and 3, wrapping to slot 0 only when that is its sole exit.
        // This can differ from the tile registerCell left: exits {0,10,11,0} were tiled 11 but
        // start on 10.
        for (i = 0; i < cellStates.length; ++i) {
            for (j = 0; j < cellStates[i].length; ++j) {
                if (cellStates[i][j] == 0) {
                    cellStates[i][j] = cellStates[i][j] < 3 ? cellStates[i][j] + 1 : 0;
                    while (cellExits[cellIndex(i, j)][cellStates[i][j]] == 0) {
                        cellStates[i][j] = cellStates[i][j] < 3 ? cellStates[i][j] + 1 : 0;
                    }
                    grid[cellPositions[cellIndex(i, j)][0]][cellPositions[cellIndex(i, j)][1]] = cellExits[cellIndex(i, j)][cellStates[i][j]];
                }
            }
        }
        endTimer = 0;
        introTimer = 0;
        // Time limits grow from 120 on levels 1 and 2 to 800 on level 10. At one unit per 10
        // frames, 120 units last 1200 unpaused frames after the intro.
        switch (level) {
            case 1:
            case 2: {
                timeLeft = 120;
                break;
            }
            case 3: {
                timeLeft = 180;
                break;
            }
            case 4: {
                timeLeft = 200;
                break;
            }
            case 5: {
                timeLeft = 210;
                break;
            }
            case 6: {
                timeLeft = 300;
                break;
            }
            case 7: {
                timeLeft = 400;
                break;
            }
            case 8: {
                timeLeft = 500;
                break;
            }
            case 9: {
                timeLeft = 650;
                break;
            }
            case 10: {
                timeLeft = 800;
                break;
            }
        }
        activeBonusType = 0;
        boatBonusType = 0;
        truckBonusType = 0;
        carBonusType = 0;
        thirdTruckBonusType = 0;
        fourthTruckBonusType = 0;
        wagonBonusType = 0;
        cargoBonusType = 0;
        // Truck slots the level does not use are parked at X offset 250, past the right edge. The
        // switch below brings in, at offset 0, exactly the slots that drawBonusSprites shows for
        // this level.
        truckOffsetX = 250;
        carOffsetX = 250;
        thirdTruckOffsetX = 250;
        fourthTruckOffsetX = 250;
        truckOffsetY = 0;
        carOffsetY = 0;
        thirdTruckOffsetY = 0;
        fourthTruckOffsetY = 0;
        switch (level) {
            case 1: {
                truckOffsetX = 0;
                break;
            }
            case 2: {
                truckOffsetX = 0;
                carOffsetX = 0;
                break;
            }
            case 3: {
                truckOffsetX = 0;
                carOffsetX = 0;
                thirdTruckOffsetX = 0;
                break;
            }
            case 4: {
                truckOffsetX = 0;
                carOffsetX = 0;
                thirdTruckOffsetX = 0;
                break;
            }
            case 5: {
                truckOffsetX = 0;
                carOffsetX = 0;
                thirdTruckOffsetX = 0;
                fourthTruckOffsetX = 0;
                break;
            }
            case 6: {
                truckOffsetX = 0;
                carOffsetX = 0;
                break;
            }
            case 7: {
                truckOffsetX = 0;
                carOffsetX = 0;
                thirdTruckOffsetX = 0;
                break;
            }
            case 8: {
                truckOffsetX = 0;
                carOffsetX = 0;
                thirdTruckOffsetX = 0;
                fourthTruckOffsetX = 0;
                break;
            }
            case 9: {
                truckOffsetX = 0;
                carOffsetX = 0;
                thirdTruckOffsetX = 0;
                fourthTruckOffsetX = 0;
                break;
            }
            case 10: {
                truckOffsetX = 0;
                carOffsetX = 0;
                thirdTruckOffsetX = 0;
                fourthTruckOffsetX = 0;
                break;
            }
        }
        boatOffsetX = 0;
        boatOffsetY = 0;
        // The train returns to its start with trainSpeed -2, ready for the departure ramp in
        // paint.
        trainOffsetX = 0;
        spareOffset = 0;
        trainSpeed = -2;
        paused = false;
        horizontalSteps = 26;
        verticalSteps = 0;
        // frameCounter restarts, so the intro, the 100-frame releases and the 10-frame countdown
        // begin in step.
        frameCounter = 0;
        wagonBlinkTimer = 0;
        cargoBlinkTimer = 0;
        truckBlinkTimer = 0;
        carBlinkTimer = 0;
        thirdTruckBlinkTimer = 0;
        fourthTruckBlinkTimer = 0;
        boatBlinkTimer = 0;
        redMatches = 0;
        greenMatches = 0;
        blueMatches = 0;
        yellowMatches = 0;
        purpleMatches = 0;
        orangeMatches = 0;
        missCount = 0;
        totalMatches = 0;
        levelBonus = 0;
    }

    /**
     * Creates a waiting box of the given colour in slot idx, replacing whatever was there; paint
     * releases it later. updateBoxes also uses this to requeue a missed box in its own slot with
     * its own colour.
     */
    private void spawnBox(int idx, int code) {
        boxes[idx] = new MovingBox(this, code);
        boxes[idx].moving = false;
        ++activeBoxCount;
    }

    /**
     * Shows the level number over the level background. Levels 10 to 19 use two digits at x = 95
     * and 140; lower levels use one digit centred at 120.
     */
    private void drawLevelIntro(Graphics g) {
        g.drawImage(levelBgImage, 120, 160, 3);
        if (level / 10 == 1) {
            g.drawImage(levelDigitImages[level / 10], 95, 170, 3);
            g.drawImage(levelDigitImages[level - (level / 10) * 10], 140, 170, 3);
        } else {
            g.drawImage(levelDigitImages[level], 120, 170, 3);
        }
    }

    /**
     * Moves, draws and scores the boxes. Each moving box steps one cell every 8 frames in the
     * direction of the tile under it, but only into a cell whose occupancy is 0, so boxes queue
     * behind one another. A box's position is kept as a row plus a column offset from the entry
     * column 26, and the grid and occupancy are read through box.owner. When the cell a box stood
     * on at its last step is a target (code ≥ 20), the box is scored as a match or a miss.
     */
    private void updateBoxes(Graphics g) {
        for (int i = 0; i < boxes.length; ++i) {
            if (boxes[i] != null) {
                MovingBox box = boxes[i];
                if (box.moving) {
                    // Written once on release: the entry cell gets the box's colour, so other
                    // boxes see it as occupied.
                    if (box.needsPlacement) {
                        box.owner.occupancy[0][26] = box.colorCode;
                        box.needsPlacement = false;
                    }
                    // Movement runs on the same frames for every box and is skipped while paused.
                    if (box.owner.frameCounter % 8 == 0 && !box.owner.paused) {
                        int trackCode = box.owner.grid[0 + box.row][26 + box.colOffset];
                        // prevRow/prevCol hold the cell the box was on before this step, and the
                        // scoring check reads them. A box is therefore scored on the step after it
                        // arrives on a target, once the target tile lets it move no further.
                        box.prevRow = box.row;
                        box.prevCol = 26 + box.colOffset;
                        // Codes 1, 2 and 9 step to col-1; 3, 4 and 10 to row+1; 5, 6 and 11 to
                        // col+1; 7, 8 and 12 to row-1. Code 0 and the target codes leave the box
                        // where it is.
                        switch (trackCode) {
                            case 1:
                            case 2:
                            case 9: {
                                // The old cell is cleared and the new cell written with the box's
                                // colour, keeping occupancy in step with the boxes.
                                if (box.owner.occupancy[box.prevRow][box.prevCol - 1] == 0) {
                                    box.owner.occupancy[box.row][26 + box.colOffset] = 0;
                                    box.colOffset = box.colOffset - 1;
                                    box.owner.occupancy[box.row][26 + box.colOffset] = box.colorCode;
                                }
                                break;
                            }
                            case 3:
                            case 4:
                            case 10: {
                                if (box.owner.occupancy[box.prevRow + 1][box.prevCol] == 0) {
                                    box.owner.occupancy[box.row][26 + box.colOffset] = 0;
                                    box.row = box.row + 1;
                                    box.owner.occupancy[box.row][26 + box.colOffset] = box.colorCode;
                                }
                                break;
                            }
                            case 5:
                            case 6:
                            case 11: {
                                if (box.owner.occupancy[box.prevRow][box.prevCol + 1] == 0) {
                                    box.owner.occupancy[box.row][26 + box.colOffset] = 0;
                                    box.colOffset = box.colOffset + 1;
                                    box.owner.occupancy[box.row][26 + box.colOffset] = box.colorCode;
                                }
                                break;
                            }
                            case 7:
                            case 8:
                            case 12: {
                                if (box.owner.occupancy[box.prevRow - 1][box.prevCol] == 0) {
                                    box.owner.occupancy[box.row][26 + box.colOffset] = 0;
                                    box.row = box.row - 1;
                                    box.owner.occupancy[box.row][26 + box.colOffset] = box.colorCode;
                                }
                                break;
                            }
                            default:
                                break;
                        }
                    }
                    // Draws every box recorded in occupancy as boxImages[code - 21], 5 pixels
                    // above the tile position (y base 245 instead of 250); for example, code 23
                    // draws the blue box at index 2.
                    for (int row = 0; row < box.owner.occupancy.length; ++row) {
                        for (int col = box.owner.occupancy[0].length - 1; col > 0; --col) {
                            if (box.owner.occupancy[row][col] >= 21 && box.owner.occupancy[row][col] <= 30) {
                                g.drawImage(box.owner.boxImages[box.owner.occupancy[row][col] - 21], -118 + row * 7 + col * 7, 245 + row * 6 - col * 6, 3);
                            }
                        }
                    }
                }
                // Scoring reads the tile at the box's last position, so a miss is any code-20 cell
                // or target whose code differs from the box's colour. Paused frames never score.
                if (grid[boxes[i].prevRow][boxes[i].prevCol] >= 20 && !paused) {
                    // On a match the score rises by 50, the colour's tally goes up, the cell is
                    // freed, and the target's bonus key decides which counter drops.
                    if (grid[boxes[i].prevRow][boxes[i].prevCol] == boxes[i].colorCode) {
                        score += 50;
                        ++totalMatches;
                        switch (boxes[i].colorCode) {
                            case 21: {
                                ++redMatches;
                                break;
                            }
                            case 22: {
                                ++greenMatches;
                                break;
                            }
                            case 23: {
                                ++blueMatches;
                                break;
                            }
                            case 24: {
                                ++yellowMatches;
                                break;
                            }
                            case 25: {
                                ++purpleMatches;
                                break;
                            }
                            case 26: {
                                ++orangeMatches;
                                break;
                            }
                        }
                        occupancy[boxes[i].prevRow][boxes[i].prevCol] = 0;
                        // activeBonusType also tells paint which vehicle to move.
                        activeBonusType = cellBonusTypes[boxes[i].prevRow][boxes[i].prevCol];
                        switch (activeBonusType) {
                            case 1: {
                                // Counters never go below 0. When one reaches 0 the target becomes
                                // code 20, so later boxes of that colour sent there count as
                                // misses.
                                if (boatBonusLeft > 0) {
                                    --boatBonusLeft;
                                }
                                // Setting the type to its key with a zero blink timer starts the
                                // sprite blinking in drawBoat; the other cases do the same for
                                // their sprites.
                                boatBonusType = activeBonusType;
                                boatBlinkTimer = 0;
                                if (boatBonusLeft == 0) {
                                    grid[boxes[i].prevRow][boxes[i].prevCol] = 20;
                                }
                                break;
                            }
                            case 2: {
                                if (truckBonusLeft > 0) {
                                    --truckBonusLeft;
                                }
                                truckBonusType = activeBonusType;
                                truckBlinkTimer = 0;
                                if (truckBonusLeft == 0) {
                                    grid[boxes[i].prevRow][boxes[i].prevCol] = 20;
                                }
                                break;
                            }
                            case 3: {
                                if (carBonusLeft > 0) {
                                    --carBonusLeft;
                                }
                                carBonusType = activeBonusType;
                                carBlinkTimer = 0;
                                if (carBonusLeft == 0) {
                                    grid[boxes[i].prevRow][boxes[i].prevCol] = 20;
                                }
                                break;
                            }
                            case 4: {
                                if (thirdTruckBonusLeft > 0) {
                                    --thirdTruckBonusLeft;
                                }
                                thirdTruckBonusType = activeBonusType;
                                thirdTruckBlinkTimer = 0;
                                if (thirdTruckBonusLeft == 0) {
                                    grid[boxes[i].prevRow][boxes[i].prevCol] = 20;
                                }
                                break;
                            }
                            case 5: {
                                if (wagonBonusLeft > 0) {
                                    --wagonBonusLeft;
                                }
                                wagonBonusType = activeBonusType;
                                wagonBlinkTimer = 0;
                                if (wagonBonusLeft == 0) {
                                    grid[boxes[i].prevRow][boxes[i].prevCol] = 20;
                                }
                                break;
                            }
                            case 6: {
                                if (cargoBonusLeft > 0) {
                                    --cargoBonusLeft;
                                }
                                cargoBonusType = activeBonusType;
                                cargoBlinkTimer = 0;
                                if (cargoBonusLeft == 0) {
                                    grid[boxes[i].prevRow][boxes[i].prevCol] = 20;
                                }
                                break;
                            }
                            case 8: {
                                if (fourthTruckBonusLeft > 0) {
                                    --fourthTruckBonusLeft;
                                }
                                fourthTruckBonusType = activeBonusType;
                                fourthTruckBlinkTimer = 0;
                                if (fourthTruckBonusLeft == 0) {
                                    grid[boxes[i].prevRow][boxes[i].prevCol] = 20;
                                }
                                break;
                            }
                        }
                        // activeLimit 0 lets the train depart in paint: on level 1 after the wagon
                        // counter alone, and elsewhere after both the wagon and cargo counters.
                        if (level == 1 && wagonBonusLeft == 0) {
                            activeLimit = 0;
                        } else if (wagonBonusLeft == 0 && cargoBonusLeft == 0) {
                            activeLimit = 0;
                        }
                        // The slot is emptied for good, and continue skips the miss handling
                        // below.
                        --remainingTargets;
                        boxes[i].moving = false;
                        boxes[i] = null;
                        continue;
                    }
                    // On a miss the player loses 20 points without going below 0; for example, 30
                    // becomes 10 and 15 becomes 0.
                    if (score >= 20) {
                        score -= 20;
                    } else {
                        score = 0;
                    }
                    ++missCount;
                    // Freeing the target cell lets later boxes enter it.
                    occupancy[boxes[i].prevRow][boxes[i].prevCol] = 0;
                    boxes[i].moving = false;
                    // The box is requeued as a new waiting box of the same colour in the same
                    // slot, and paint releases it again later.
                    spawnBox(i, boxes[i].colorCode);
                }
            }
        }
    }

    /**
     * Fetches every image the screen draws, with array indices matching their use. boxImages is
     * indexed by colour code minus 21 (red, green, blue, yellow, purple, orange for 21..26, the
     * same order as the match tallies), transImages by belt code minus 1, the arrow images 1..4 go
     * into indices 0..3, and digit images 0..9 are indexed by value.
     */
    public final void load() {
        int i;
        arrowImages = new Image[4];
        selectArrowImages = new Image[4];
        boxImages = new Image[6];
        transImages = new Image[8];
        for (i = 0; i < arrowImages.length; ++i) {
            arrowImages[i] = ImageLoader.loadImage("/arrow" + (i + 1) + ".png");
            selectArrowImages[i] = ImageLoader.loadImage("/select/arrow" + (i + 1) + ".png");
        }
        for (i = 0; i < boxImages.length; ++i) {
            switch (i) {
                case 0: {
                    boxImages[i] = ImageLoader.loadImage("/box_red.png");
                    break;
                }
                case 1: {
                    boxImages[i] = ImageLoader.loadImage("/box_green.png");
                    break;
                }
                case 2: {
                    boxImages[i] = ImageLoader.loadImage("/box_blue.png");
                    break;
                }
                case 3: {
                    boxImages[i] = ImageLoader.loadImage("/box_yellow.png");
                    break;
                }
                case 4: {
                    boxImages[i] = ImageLoader.loadImage("/box_purple.png");
                    break;
                }
                case 5: {
                    boxImages[i] = ImageLoader.loadImage("/box_orange.png");
                    break;
                }
            }
        }
        yellowLightImage = ImageLoader.loadImage("/light/yellow.png");
        greenLightImage = ImageLoader.loadImage("/light/green.png");
        redLightImage = ImageLoader.loadImage("/light/red.png");
        blueLightImage = ImageLoader.loadImage("/light/blue.png");
        purpleLightImage = ImageLoader.loadImage("/light/purple.png");
        orangeLightImage = ImageLoader.loadImage("/light/orange.png");
        blackLightImage = ImageLoader.loadImage("/light/black.png");
        // transImages index = belt code minus 1. Indices 0–1 and 2–3 take numbered frames from a
        // name pattern, and indices 4–7 are named one by one.
        for (i = 0; i < transImages.length; ++i) {
            if (i >= 6) {
                if (i == 6) {
                    transImages[i] = ImageLoader.loadImage("/transU1.png");
                } else {
                    transImages[i] = ImageLoader.loadImage("/transD2.png");
                }
            } else if (i >= 4) {
                if (i == 4) {
                    transImages[i] = ImageLoader.loadImage("/transR1.png");
                } else {
                    transImages[i] = ImageLoader.loadImage("/transL2.png");
                }
            } else if (i >= 2) {
                transImages[i] = ImageLoader.loadImage("/transD" + (i % 2 + 1) + ".png");
            } else if (i >= 0) {
                transImages[i] = ImageLoader.loadImage("/transL" + (i % 2 + 1) + ".png");
            }
        }
        boatImage = ImageLoader.loadImage("/boat.png");
        dirImage = ImageLoader.loadImage("/dir.png");
        selectDirImage = ImageLoader.loadImage("/select/dir.png");
        backgroundImage = ImageLoader.loadImage("/gamebg.png");
        trainImage = ImageLoader.loadImage("/train.png");
        trainBoxImage = ImageLoader.loadImage("/train_box.png");
        truckImage = ImageLoader.loadImage("/truck.png");
        levelDigitImages = new Image[10];
        levelBgImage = ImageLoader.loadImage("/level/bg.png");
        nosDigitImages = new Image[10];
        for (i = 0; i < levelDigitImages.length; ++i) {
            levelDigitImages[i] = ImageLoader.loadImage("/level/" + i + ".png");
            nosDigitImages[i] = ImageLoader.loadImage("/nos/" + i + ".png");
        }
        colorBgImage = ImageLoader.loadImage("/colorbg.png");
        levelUpImage = ImageLoader.loadImage("/level-up.png");
        loseImage = ImageLoader.loadImage("/go_lose.png");
        winImage = ImageLoader.loadImage("/go_win.png");
        summaryBgImage = ImageLoader.loadImage("/sbg.png");
        smokeImages = new Image[2];
        trainSmokeImages = new Image[2];
        // Two frames each for chimney smoke and train smoke, alternated by frameCounter.
        for (i = 0; i < smokeImages.length; ++i) {
            smokeImages[i] = ImageLoader.loadImage("/smoke" + i + ".png");
            trainSmokeImages[i] = ImageLoader.loadImage("/train_smoke" + i + ".png");
        }
    }

    /**
     * Drops the image references and asks for garbage collection; load must run again before the
     * next paint.
     */
    public final void unload() {
        arrowImages = null;
        selectArrowImages = null;
        boxImages = null;
        transImages = null;
        boatImage = null;
        dirImage = null;
        selectDirImage = null;
        backgroundImage = null;
        trainImage = null;
        trainBoxImage = null;
        truckImage = null;
        levelDigitImages = null;
        levelBgImage = null;
        nosDigitImages = null;
        yellowLightImage = null;
        greenLightImage = null;
        redLightImage = null;
        blueLightImage = null;
        purpleLightImage = null;
        orangeLightImage = null;
        colorBgImage = null;
        levelUpImage = null;
        loseImage = null;
        winImage = null;
        summaryBgImage = null;
        smokeImages = null;
        trainSmokeImages = null;
        System.gc();
    }
}
