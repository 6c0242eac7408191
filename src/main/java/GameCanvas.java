/*
 * Runs a side-scrolling shooter for MIDP: boot steps, menus, level loading, play, and settings and
 * high scores kept in a record store. paint runs once per frame and dispatches on state and,
 * during play, on renderPhase, so most methods are steps of that loop that share fields instead of
 * passing data. World positions are thousandths of a pixel, and each sprite is a slot in 64-long
 * parallel arrays whose type indexes 384-entry tables read from /1.dat. Packed resources go
 * through openDataFile, skipToFile and readBytes, which share one stream and offset, so calls must
 * follow file order. Levels load on a separate thread in run while paint animates a loading
 * screen.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Random;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;

/**
 * Also serves as the Runnable for the level loader: paintLoading starts a thread on this object,
 * run fills in the map, spawn and image data, and then sets loadingDone for paintPlay to pick up.
 */
public class GameCanvas implements Runnable {

    /**
     * Drawn in red at the top-left by paint once cheatStep is -1, as long as it is not the empty
     * literal it starts as.
     */
    String debugText = "";

    public SoundPlayer soundPlayer;
    public Random random = new Random();
    public Display display;
    public MIDlet midlet;
    public boolean exitRequested;
    /**
     * Turned on when the boot sequence reaches phase 8; key code 57 toggles it once the cheat
     * sequence is complete.
     */
    public boolean frameLimitOn;
    /**
     * Counts paint calls. Play updates every frame but draws only when frame is even, and
     * multi-hit damage applies only when frame % 3 == 0, so about one frame of contact in three
     * costs a point of health.
     */
    public int frame;
    public String version;

    /**
     * -1 means no preset language. Then setState(0) shows the language screen 5 first, and
     * refreshMenuText adds a language entry to the options menu. loadStrings copies this value
     * into languageIndex.
     */
    public int startLanguage = -1;
    /**
     * Compared with 76567 in two places: the main-menu cheat sequence accepts keys only when it
     * matches, and the level-complete screen continues to the next level only when it matches;
     * otherwise it shows screen 19 and the run ends.
     */
    public int unlockCode = 0;

    /**
     * Font.getFont(0, 0, 0) asks for the system face, plain style and medium size; the two large
     * fonts differ only in size. Panel line counts and wrap widths are derived from these fonts at
     * run time.
     */
    public Font smallFont = Font.getFont(0, 0, 0);
    public Font largeFont = Font.getFont(0, 0, Font.SIZE_LARGE);
    public Font titleFont = Font.getFont(0, 0, Font.SIZE_LARGE);

    /**
     * Top-level mode read by paint: -2 shows the splash once, -1 runs the boot phases, 0 and 2 run
     * paintMenu, and 1 runs paintPlay. State 2 is used for menu screens reached from play, such as
     * level complete and game over, while renderPhase keeps its value.
     */
    public int state;
    /**
     * Boot step counter. In state -1 paint calls updateTick and then increments it, so each frame
     * performs at most one loading step; updateTick acts on 3, 5, 6, 7 and 8.
     */
    public int phase;
    public boolean loaded;
    public Image splashImage;
    /**
     * Phase 7 holds the boot: each frame updateTick decrements this and, while it stays positive,
     * steps phase back so paint's increment leaves it at 7. From 24 that holds for 23 frames, and
     * the 24th call lets phase reach 8.
     */
    public int phaseTimer = 24;

    /**
     * 0 by default, or 1 or 2 when detectPlatform finds one of its substrings in the platform
     * property. It selects the numeric-key layout in handleKey and which block of four help lines
     * setScreen(8) copies, starting at string platform*4.
     */
    public int platform;

    /**
     * Held-key flags written by handleKey and read by the menus and by play. Most readers call
     * clearKeyFlags after acting, so one press triggers one action.
     */
    public boolean keySelect;
    public boolean keyLeftSoft;
    public boolean keyRightSoft;
    public boolean keyUp;
    public boolean keyDown;
    public boolean keyLeft;
    public boolean keyRight;
    public boolean keyFire;
    public boolean keyOtherHeld;

    /**
     * Key codes that must be pressed in this order on the main menu; handleKey compares each press
     * with cheatKeys[cheatStep].
     */
    int[] cheatKeys = new int[]{54, 50, 52, 54, 54, 52, 50, 54};
    /**
     * Position reached in cheatKeys; a wrong key resets it to 0. Completing the sequence sets -1,
     * which unlocks all difficulties and levels, enables the extra keys in handleKey, shows
     * debugText and makes saveRecords write nothing.
     */
    int cheatStep;

    /**
     * Their sum, 19, is passed to the SoundPlayer constructor.
     */
    public int soundBaseId = 14;
    public int soundExtraId = 5;

    /**
     * Current menu screen. Screens 0 to 7 index rows of menuItems and use a cursor; screens 8, 9,
     * 10, 14 and 15 build text in setScreen and then switch themselves to 20, the generic text
     * panel; 11 is name entry; 18 and 19 are level-complete and end-of-run panels.
     */
    public int screenId;
    public Image backgroundImage;
    /**
     * One row per list screen, 0 to 7. Null entries are hidden: navigate skips them and
     * drawMenuItems shows only the nearest non-null neighbours. Rows 4 and 5 start with the
     * language names read from /l.dat.
     */
    public String[][] menuItems;
    public int menuCursor;
    /**
     * X of the scrolling banner in the pause menu; setPhase(2) resets it to 176 so the banner
     * enters from the right edge.
     */
    public int scrollOffset;

    /**
     * Ten names parallel to highScores. Defaults come from strings[0][67..76], loadRecords may
     * replace them, and setScreen(13) shifts both arrays together when a new score is inserted.
     */
    public String[] highScoreNames;
    /**
     * Kept in descending order, which the insertion in setScreen(13) relies on; highScores[0] is
     * the high score drawn in the HUD.
     */
    public int[] highScores = new int[]{
        174500,
        168600,
        159700,
        117900,
        100500,
        98900,
        92000,
        80000,
        76000,
        75000
    };
    /**
     * Its length, seven, sets how many character cells name entry shows and edits. Underscores
     * mark empty cells and are shown as spaces in the high-score table.
     */
    public String playerName = "_______";
    public int editSlot;
    public int nameCursor;
    /**
     * Alphabet cycled by up and down in name entry; index 0, the underscore, is the blank cell.
     */
    public String nameChars = "_ABCDEFGHIJKLMNOPQRSTUVWXYZ.!*-0123456789";
    /**
     * Index in nameChars of the character under the cursor, re-read with indexOf whenever the
     * cursor moves. A character missing from nameChars gives -1; the next down press then lands on
     * index 0 and the next up press on the last character.
     */
    public int nameCharIndex;
    public boolean reservedFlag;
    public String title;
    /**
     * Lines shown by drawTextPanel, produced by wrapText or, for the high-score table, built
     * directly one entry per line.
     */
    public String[] wrappedText;
    /**
     * Page number of the text panel; page p starts at line p*(linesPerPanel-1).
     */
    public int textScroll;
    /**
     * Recomputed by every drawTextPanel call as 170/fontHeight - 1; each page shows one line fewer
     * than this because the first row holds the title. A 15-pixel font gives 10, so 9 text lines
     * per page.
     */
    public int linesPerPanel;
    /**
     * Screens that screen 20 opens on the left and right soft keys; -1 hides that soft key and
     * ignores it.
     */
    public int leftTarget;
    public int rightTarget;
    public String rightSoftLabel;
    public String leftSoftLabel;
    /**
     * Cycles 0 to 15, one step per paint. Blinking markers show while blinkTick % 8 < 4, an
     * 8-frame period, and the soft-key arrows while blinkTick < 8, a 16-frame period.
     */
    public int blinkTick = 0;

    public int languageIndex = -1;
    /**
     * strings[language][id]: five languages, each with fileCount entries read from /l.dat. Menus
     * and panels use fixed ids into the current row.
     */
    public String[][] strings;
    /**
     * Vertical scroll of the play view in pixels, 0 to 12, subtracted from sprite, particle, star,
     * beam and arc y when drawing.
     */
    public int cameraY;
    /**
     * Makes the next active-play frame clear the 176x168 play area once; set when play resumes and
     * by the pause frames that draw the frozen world under the menu.
     */
    public boolean clearPending;
    /**
     * Play sub-phase read by paintPlay: 0 loading, 1 playing, 2 paused, 4 move to the next level,
     * 6 respawn countdown, 7 game over. setPhase(5) decides between 6 and 7 and does not stay at
     * 5.
     */
    int renderPhase;
    public boolean reservedToggle;

    /**
     * 0 to 3. It sets starting lives to 5 - difficulty, adds 16 health per step to multi-hit
     * enemies, raises the enemy fire odds, and selects which levelCounts entry the level menu
     * uses.
     */
    public int difficulty = 0;
    public int levelNumber;
    /**
     * Highest difficulty unlocked; the difficulty menu lists entries 0 to maxDifficulty and is
     * skipped entirely while this is 0.
     */
    public int maxDifficulty = 0;
    /**
     * Levels unlocked per difficulty. The level menu lists this many entries and, when it is 1,
     * starts level 1 without showing the list. setPhase(4) raises it when play reaches a level
     * beyond it.
     */
    public int[] levelCounts = new int[]{
        1, 1, 1, 1
    };
    /**
     * Set whenever the main menu opens. run reads it: a new game resets lives, score and weapons
     * with initLevelState(0), otherwise the next level keeps them with mode 2.
     */
    public boolean newGame;
    /**
     * Written by the loader thread as its last step and polled by paintPlay on each frame of the
     * loading phase.
     */
    boolean loadingDone;

    /**
     * Indexed by levelNumber - 1 and copied to backgroundMode in loadLevel.
     */
    public int[] levelBackgroundModes = new int[]{2, 2, 0, 2, 2, 2, 0};
    public int[] levelSlotMap = new int[]{0, 1, -1, 2, 3, 4, -1};
    /**
     * Per level, whether drawWorld draws the star field; built in initStars.
     */
    boolean[] levelHasStars;

    /**
     * Non-null while a level load is running; paintLoading starts a thread only when it is null,
     * and paintPlay clears it once loadingDone is seen, so each level load gets a new thread.
     */
    public Thread loaderThread;
    /**
     * Frame counter for the loading animation; it shifts which colour each box takes from the
     * colour ramp.
     */
    int loadingTick;
    public MapRenderer mapRenderer;
    public int backgroundMode;
    int tileTick;
    int spawnTimer;
    int gapCounter;
    final int phaseDelay;
    final int spawnLead;
    /**
     * Columns in the current level, taken from levelWidths by loadMap; every map is 15 rows tall.
     */
    int mapWidth;
    int[] levelWidths;
    /**
     * Tile ids indexed [column][row]; tileAt reads them for collisions and setTile overwrites them
     * when a breakable tile is destroyed.
     */
    public short[][] mapTiles;
    /**
     * Map column tied to the view. tileAt maps view column v to map column mapColumn + v - 1, and
     * spawns are created when their column reaches mapColumn + 16. It starts at 9, and a respawn
     * sets it to a checkpoint column plus 9.
     */
    public int mapColumn;
    /**
     * Column counter that advances with mapColumn but wraps at mapWrap, which setScrollLimit sets
     * to 17.
     */
    public int mapOffset;
    public int mapWrap;
    /**
     * Pixels scrolled into the current 12-pixel column, 0 to 11. advanceMap carries whole columns
     * into mapColumn, and tileAt and setTile add it to x so collisions follow the smooth scroll.
     */
    public int mapSubOffset;

    /**
     * Pixels scrolled per frame, set to 1 by loadLevel. Ground-following sprites, star layers and
     * beam points are shifted left by multiples of it.
     */
    int scrollSpeed;
    /**
     * Scrolling advances only while this is 0.
     */
    int scrollHold;

    /**
     * Per level, where the extra attribute block of loadLevel is written (from tile index base -
     * 1) and the offset added to its nonzero redirects. markDebrisCells also counts map tile ids
     * above this value as boss cells.
     */
    int[] levelBonusBase;
    int[] levelBonusCounts;
    /**
     * All true here; handleSpriteDeath checks it with the level number to choose which boss types
     * end the level.
     */
    boolean[] levelUnlocked;
    /**
     * Per tile id: a nonzero value redirects tileAt to another tile id for the shape parameter,
     * while the kind is still read from the original id.
     */
    short[] tileFlags;
    byte[] tileKinds;
    byte[] tileParams;
    /**
     * Column of each spawn minus 128, so columns 0 to 255 fit in a signed byte; readers add 128
     * back.
     */
    byte[] spawnPosX;
    byte[] spawnPosY;
    /**
     * Sprite type per spawn. Entries are in column order and, within a column, in row order, the
     * order in which buildSpawnTables scans the sprite map.
     */
    short[] spawnTypes;
    /**
     * Index of the next spawn to create. spawnDueSprites only compares this one entry against the
     * current column and row, which is why the table order matters.
     */
    int nextSpawn;
    /**
     * Map columns holding the checkpoint marker value 383; advanceMap tracks progress with them
     * and the respawn restarts at the current one.
     */
    int[] checkpointColumns;
    /**
     * Index of the first spawn that a restart at each checkpoint replays.
     */
    int[] checkpointFirstSpawn;
    int checkpointIndex;
    /**
     * Set when scrolling reaches the last checkpoint. It stops advanceMap and beam drift, zeroes
     * the drift of ground-following sprites, and after mapCompleteDelay frames starts the end
     * sequence.
     */
    boolean mapComplete;

    /**
     * Row is a tile's param; the column is picked by its kind, with kinds 1, 2, 3, 5 and 6 mapping
     * to columns 0 to 4. Values are shape codes for tileAt: 0 empty, 1 solid, 2 to 9 a quarter or
     * half of the 12-pixel cell.
     */
    int[][] tileShapes;

    /**
     * Frames until a particle is freed; ages start at 0 to 9, so each particle lives 11 to 20
     * frames.
     */
    int particleLife;
    /**
     * Bound on each particle velocity component, in thousandths of a pixel per frame; velocities
     * fall strictly between -4000 and 4000.
     */
    int particleSpread;
    int[] particleX;
    int[] particleY;
    short[] particleVelX;
    short[] particleVelY;
    /**
     * Age per particle slot; -1 marks a free slot.
     */
    byte[] particleAge;
    boolean[] particleWide;

    int chainCopiesLeft;
    int chainOriginX;
    int chainOriginY;

    /**
     * Per-type tables of 384 entries, read in this order from /1.dat. typeCategory drives
     * collisions and culling: category 3 holds the player and its own objects, category 1 sprites
     * trade damage with categories 5, 6 and 7, category 0 sprites are pickups, and category 8
     * sprites vanish after one animation loop.
     */
    short[] typeCategory;
    short[] frameSet;
    short[] behaviorKind;
    short[] spriteOriginX;
    short[] spriteChild;
    short[] tileOffsetX;
    short[] tileOffsetY;
    short[] spriteKind;
    short[] typeHealth;
    /**
     * Frame images by index: 0 to 209 are loaded once for all levels, 210 to 457 per level when a
     * spawn type needs them.
     */
    Image[] images;
    Image[] imagesExtra;
    boolean imagesReady;
    /**
     * Raw bytes kept for images that loadImages stores instead of decoding; rebuildImages decodes
     * whatever is held here.
     */
    byte[][] imageBytes;
    boolean[] imagesNeeded;
    boolean[] imagesLoaded;
    boolean[] imagesAlpha;
    /**
     * Animation table: frameSet[type] selects a row, spriteFrame[slot] indexes into it, and the
     * value is an index into images.
     */
    short[][] spriteFrames;
    ActorUpdater behavior;
    /**
     * Outputs of behavior.updateActor, cleared before each call. behaviorFlag replaces the x
     * velocity with the scroll drift, or 0 once the map is complete; behaviorFlagB subtracts the
     * drift from whatever velocity the actor set.
     */
    boolean behaviorFlag;
    boolean behaviorFlagB;

    /**
     * Slot arrays, one entry per sprite. Positions are the sprite centre in thousandths of a
     * pixel, so 1000 is one screen pixel.
     */
    int[] spriteX;
    int[] spriteY;
    /**
     * Half the size of the type's first frame image, in thousandths of a pixel, fixed at spawn
     * time.
     */
    int[] spriteHalfWidth;
    int[] spriteHalfHeight;
    short[] spriteVelX;
    short[] spriteVelY;
    boolean[] spriteFlip;
    /**
     * Set once the sprite has been inside a 180-pixel square; some categories are culled only
     * after this, so sprites spawned off-screen are not removed before they arrive.
     */
    boolean[] spriteOnScreen;
    /**
     * Signed bytes. 127 marks an indestructible sprite in takeDamage; a value at or below zero
     * triggers handleSpriteDeath.
     */
    byte[] spriteHealth;
    boolean[] spriteHit;
    short[] spriteAge;
    byte[] spriteFrame;
    /**
     * Sprite type per slot; 0 means the slot is free. Slot 0 holds the player, type 1.
     */
    short[] spriteIds;
    /**
     * Shared counter: spawnSpriteAt stores the parent slot here (-1 for none), removeSprite finds
     * children by it, and fireAtPlayer counts it down as its fire timer.
     */
    short[] spriteTimer;

    final int levelStateA;
    final int bossLevelA;
    final int levelStateB;
    /**
     * Peak speed of the wave patterns before the 75% scaling in setSpriteVelocity, in thousandths
     * of a pixel per frame.
     */
    final int waveAmplitude;

    /**
     * Per wave pattern: the rate in thousandths of a degree per tick given to angleScale, the tick
     * advance per step, and the lead of the y wave over the x wave.
     */
    final int[] wavePeriods;
    final int[] wavePhaseSteps;
    final int[] wavePhaseOffsets;
    final int[][] bossTable;

    /**
     * fixedPoint(10), which is 8. initStars divides 11 by it to spread the 11 stars over layers;
     * 11 / 8 is 1, so star i gets layer i + 1.
     */
    int starCount;
    int[] starShades;
    /**
     * For a star of layer L, row L/2 lists which starShades its L/2 + 1 segments use, so layer 1
     * is one dim segment and layer 11 six segments from bright to dark.
     */
    int[][] starLayerShades;
    int[] starX;
    int[] starY;
    /**
     * Speed multiplier of each star: it moves starLayer * scrollSpeed pixels per frame.
     */
    int[] starLayer;
    /**
     * Index into shipSpeeds, raised by pickup type 53 up to the last entry and reset to 0 by a
     * respawn or a new game.
     */
    int speedLevel;
    int[] shipSpeeds;
    int invulnerableFrames;
    int[] bonusThresholds;
    int bonusIndex;
    public int score;
    /**
     * Points earned per level; setScreen(18) stores the score minus the sum of the first seven
     * entries.
     */
    public int[] levelScores;
    /**
     * Starts at 5 - difficulty. A death with lives above 0 respawns and then decrements it; only a
     * death at 0 gives game over, so lives 1 still allows one more attempt.
     */
    int lives;
    /**
     * Frames of invulnerability left, counted down in updateSprites; 50 after each spawn except
     * the start of level 1 in a new game. The end sequence sets -1 and a cheat key 9999. Category
     * 3 sprites flicker while it is nonzero.
     */
    int invulnerableTimer;
    int respawnFrames;
    /**
     * True during the level 1 entry animation; it blocks player firing.
     */
    boolean introRunning;
    int introSprite;
    // 2 lets the ship pass the right edge of the screen.
    int playerMode;
    /**
     * Overloaded timer: a System.currentTimeMillis stamp for the level-complete and game-over
     * screens, and a frame countdown for the respawn delay and the ready banner drawn by drawHud.
     */
    long stateTimer;
    /**
     * Player hit box offsets (left, top, right, bottom) in pixels after fixedPoint: -9, -1, 5, 3
     * become -7, -1, 4, 2, since roundDiv1000 rounds -6750 to -7 and 3750 to 4.
     */
    final int[] playerHitbox;
    int lastScore;
    /**
     * Score digits drawn last, lowest first, so drawHud redraws only digits that changed.
     */
    int[] lastDigits;
    int lastProgress;
    /**
     * Makes drawHud repaint the whole panel on the next drawn play frame.
     */
    boolean hudDirty;
    Image overlayImage;
    Image hudImage;
    Image[] digits;
    Image readyImage;
    Image gameOverImage;
    /**
     * When on, a basic shot fires every autoFireRate frames while fire is not held, and releasing
     * a charge below the threshold fires nothing extra.
     */
    boolean autoFire;
    final int autoFireRate;
    int autoFireTick;
    boolean autoFireShot;
    boolean charging;
    boolean tapShot;
    /**
     * Frames an orbiter pair waits after one is destroyed: the destruction sets orbiterTimer to
     * -16, and spawnOrbiters needs it above 0 again.
     */
    int orbiterDelay;
    int orbiterTimer;
    int orbiterTargetA;
    int orbiterTargetB;
    int orbiterSpacing;
    int frameCycle;
    /**
     * 0 none, 1 laser, 2 spread, 3 chain; set by pickups 49 to 51 and cycled by a cheat key.
     * Docked-force fire in updatePlayerWeapons branches on it.
     */
    int weaponType;
    final int weaponNone;
    final int weaponLaser;
    final int weaponSpread;
    final int weaponChain;
    boolean firstPodActive;
    boolean secondPodActive;
    int firstPodSprite;
    int secondPodSprite;
    boolean orbitersEnabled;
    /**
     * 0 to 3. Level 1 creates the force sprite and levels 2 and 3 swap its type. Levels above 1
     * enable the beam, spread and chain weapons and index beamLengths with forceLevel - 2.
     */
    int forceLevel;
    final int forceOff;
    final int forceSmall;
    final int forceMedium;
    final int forceLarge;
    /**
     * Grows by 4 per frame while fire is held, up to chargeMax, and drives the HUD bar; releasing
     * fire acts on it and resets it to 0.
     */
    int chargeLevel;
    /**
     * After fixedPoint: threshold 37, step 12, max 96. Holding fire passes the threshold after 10
     * frames, since 9 frames give only 36.
     */
    final int chargeThreshold;
    final int chargeStep;
    final int chargeMax;
    /**
     * Slot of the charge orb shown while charging, -1 when none exists.
     */
    int chargeSprite;
    int forceSprite;
    /**
     * True while the force sits at the player's front or back. While false it fires its own shots,
     * and a player-side hit on an indestructible sprite flags a recall.
     */
    boolean forceAttached;
    boolean forceRecall;
    boolean forceMoving;
    boolean forceReturning;
    boolean forceLaunched;
    boolean forceReady;
    final int beamCount;
    final int beamSpacing;
    final int beamWidth;
    final int beamHeight;
    final int beamSpeedX;
    final int beamSpeedY;
    final int trailStep;
    final int trailFade;
    final int[] beamSegments;
    /**
     * Points per beam lane for force levels 2 and 3, {4, 16}, indexed by forceLevel - 2. The beam
     * arrays are sized for the longer one.
     */
    final int[] beamLengths;
    final int beamLanes;
    /**
     * Point positions and per-frame steps of each lane, in thousandths of a pixel. The last index
     * is the head; updatePlayerWeapons shifts points toward index 0 each frame.
     */
    int[][] beamX;
    int[][] beamY;
    int[][] beamDX;
    int[][] beamDY;
    /**
     * A lane's head starts 24 pixels in front of or behind the player and moves 6 pixels per frame
     * horizontally.
     */
    final int beamStartOffset;
    final int beamStep;
    /**
     * Vertical step per lane, so the three lanes fan out upward, straight and downward.
     */
    final int[] beamSpreadY;
    /**
     * Points of the lane filled so far; it grows by one per frame up to the lane length and limits
     * which points can hit.
     */
    int[] beamLength;
    /**
     * First point still active; a value equal to the lane length marks the lane idle and ready to
     * fire again. It advances when all points are off-screen, after beamTimer runs out, and for
     * each point touching a multi-hit target.
     */
    int[] beamTail;
    final int beamLife;
    /**
     * Frames before the tail starts advancing, set to beamLife (56) when the lane fires.
     */
    int[] beamTimer;
    /**
     * Arc slots use arcType -1 as free, 0 for the wide first arc and 1 for the narrow follow-up
     * arcs.
     */
    final int arcInactive;
    final int arcWide;
    final int arcNarrow;
    /**
     * After fixedPoint: wide arcs are 45 by 39 pixels and narrow ones 24 by 21; arcForwardOffset
     * is 14 and arcBackOffset -15.
     */
    final int[] arcWidths;
    final int[] arcHeights;
    /**
     * Per arc type, the start angle and span passed to Graphics.drawArc at each frame; the row
     * lengths, 7 and 5, are also the lifetimes in frames.
     */
    final int[][] arcStartAngles;
    final int[][] arcSpans;
    /**
     * Percent of the arc width that hits at each frame, as start and end; the hit band sweeps
     * across as the arc is drawn.
     */
    final int[] arcHitStartWide;
    final int[] arcHitEndWide;
    final int[] arcHitStartNarrow;
    final int[] arcHitEndNarrow;
    final int arcForwardOffset;
    final int arcBackOffset;
    final int arcSlots;
    /**
     * Arc top-left in screen pixels, not thousandths.
     */
    int[] arcX;
    int[] arcY;
    /**
     * Frame per arc slot; -1 on the frame the arc was spawned, which gives a zero-width hit band
     * at arcX.
     */
    int[] arcFrame;
    int[] arcType;
    /**
     * Arcs of one chain share a group and its energy; removeArcGroup frees all of them together.
     */
    int[] arcGroup;
    boolean[] arcFlipped;
    final int arcGroups;
    /**
     * Damage one group of arcs can deal before it is removed.
     */
    final int arcEnergy;
    int[] arcGroupEnergy;
    int nextArcGroup;
    /**
     * Maximum live copies of each spread shot type.
     */
    int shotLimit;
    int arcGroupLimit;
    final int forceOffsetX;
    final int forceOffsetY;
    final int forceReach;
    /**
     * Enemy strength in thousandths, recomputed each frame from difficulty, level and force level,
     * from 0 to 970. It raises bullet speed and enemy health, and lowers aim jitter and the chance
     * of skipping a volley.
     */
    int difficultyFactor;
    final int bulletSpeedBase;
    final int fireRateBase;
    /**
     * While false, updateBossSpawns restores boss health every frame, arcs lose their energy on
     * bosses, and boss deaths do not start the end sequence.
     */
    boolean bossVulnerable;
    /**
     * Health restored each frame to boss types 272, 283, 300 and 312 while bossVulnerable is
     * false.
     */
    byte bossHealthDefault;
    /**
     * Set when a boss is beaten or the map-complete delay ends. It freezes category 6 sprites,
     * blocks firing and charging, and makes updateBossSpawns spawn explosions until the
     * level-complete screen.
     */
    boolean endSequenceActive;
    /**
     * fixedPoint(200) is 150; the end sequence lasts 151 frames because updateBossSpawns compares
     * before incrementing.
     */
    final int bossSpawnLimit;
    int bossSpawnCount;
    /**
     * Cells of 12 pixels over a 180-pixel square; updateBossSpawns places explosions only in
     * marked cells. Only 15 by 15 of the 16 by 16 entries are used.
     */
    boolean[][] debrisCells;
    /**
     * fixedPoint(2000) is 1500 frames after mapComplete before the end sequence starts by itself.
     */
    int mapCompleteDelay;
    int mapCompleteTicks;
    int shakeX;
    int shakeY;
    int shakeTimer;
    int flashTimer;
    int bossPhase;
    int bossTimer;
    int bossPattern;
    int bossAngle;
    int bombInterval;
    int warningTimer;
    int warningBlink;
    int menuDelay;
    boolean shaking;
    boolean flashing;
    boolean warningShown;
    int bossHits;
    // State shared by the sprites of one behaviour kind (ActorUpdater).
    int fireCounter;
    int bombTimer;
    // Wave direction of kind 231 (-1, 0, 1); 99 until one is chosen.
    int moveDir = 99;
    int cycles;
    int holdX;
    int holdY;
    int holdX2;
    int holdY2;
    // The minion slot that follows the boss's companion; -1 for none.
    int focusIndex = -1;
    int offsetX;
    int offsetY;
    boolean alignedX;
    boolean alignedY;
    int summonCounter;
    boolean bossHidden;

    /**
     * Sine for 0 to 90 whole degrees from /4.dat, used as thousandths by scaleMilli; sinTable
     * mirrors it to the full circle.
     */
    short[] sineValues;
    /**
     * Shared stream of the currently open packed file; only one file can be open at a time through
     * these fields.
     */
    public DataInputStream dataStream;
    /**
     * Bytes of each preloaded entry that come before the shared 772-byte block, which readBytes
     * splices back in.
     */
    public int preloadHeader;
    public int preloadSize;
    public byte[] preloadBuffer;
    public int fileCount;
    /**
     * Read position counted from the point openDataFile leaves the stream, after the table and any
     * preload block; fileOffsets use the same base, so skipToFile subtracts the two.
     */
    public int streamOffset;
    /**
     * Per-file offset and size from the table at the start of the packed file.
     */
    public int[] fileOffsets;
    public int[] fileSizes;

    /**
     * Fixes the tuning constants, builds the lookup arrays that do not come from files, creates
     * SoundPlayer and the actor updater, and enters state -2 so the first paint shows the splash.
     */
    public GameCanvas(Display display, Image splashImage) {
        phaseDelay = 24;
        spawnLead = 9;
        levelWidths = new int[]{270, 188, 192, 192, 192, 192, 192};
        levelBonusBase = new int[]{576, 288, 192, 192, 192, 416, 384};
        levelBonusCounts = new int[]{96, 128, 0, 0, 0, 0, 384};
        levelUnlocked = new boolean[]{true, true, true, true, true, true, true};
        tileFlags = new short[960];
        tileKinds = new byte[960];
        tileParams = new byte[960];
        // Ten shape rows, one per tile param, used only for tiles whose kind is nonzero.
        tileShapes = new int[][]{{0, 0, 0, 0, 0}, {1, 1, 1, 1, 1}, {4, 3, 5, 3, 4}, {5, 2, 4, 5, 2}, {2, 5, 3, 2, 5},
                {3, 4, 2, 4, 3}, {7, 6, 7, 9, 8}, {6, 7, 6, 8, 9}, {8, 9, 9, 6, 7}, {9, 8, 8, 7, 6}};
        chainOriginX = 0;
        chainOriginY = 0;
        behavior = new ActorUpdater(this);
        levelStateA = 0;
        bossLevelA = 1;
        levelStateB = 2;
        waveAmplitude = 4200;
        wavePeriods = new int[]{7500, 4500, 2812};
        wavePhaseSteps = new int[]{6, 10, 16};
        wavePhaseOffsets = new int[]{12, 20, 32};
        bossTable = new int[][]{{4, 4}, {5, 3}, {6, 2}, {7, 1}, {8, 8}, {1, 7}, {2, 6}, {3, 5}};
        shipSpeeds = new int[]{4000, 6000, 8000, 12000, 15000};
        invulnerableFrames = 50;
        bonusThresholds = new int[]{50000, 150000, 250000, 400000, 600000, 999999999};
        levelScores = new int[8];
        respawnFrames = 16;
        playerHitbox = new int[]{fixedPoint(-9), fixedPoint(-1), fixedPoint(5), fixedPoint(3)};
        lastDigits = new int[7];
        digits = new Image[10];
        autoFire = true;
        autoFireRate = 4;
        orbiterDelay = 16;
        orbiterSpacing = 8;
        weaponNone = 0;
        weaponLaser = 1;
        weaponSpread = 2;
        weaponChain = 3;
        forceOff = 0;
        forceSmall = 1;
        forceMedium = 2;
        forceLarge = 3;
        chargeThreshold = fixedPoint(49);
        chargeStep = fixedPoint(16);
        chargeMax = fixedPoint(128);
        beamCount = 3;
        beamSpacing = 2;
        beamWidth = 2;
        beamHeight = 2;
        beamSpeedX = 2;
        beamSpeedY = 2;
        trailStep = 4;
        trailFade = 3;
        beamSegments = new int[]{1, 4};
        beamLengths = new int[]{beamSegments[0] * 4, beamSegments[1] * 4};
        beamLanes = 3;
        beamX = new int[beamLanes][beamLengths[1]];
        beamY = new int[beamLanes][beamLengths[1]];
        beamDX = new int[beamLanes][beamLengths[1]];
        beamDY = new int[beamLanes][beamLengths[1]];
        beamStartOffset = 24000;
        beamStep = 6000;
        beamSpreadY = new int[]{-6000, 0, 6000};
        beamLength = new int[beamLanes];
        beamTail = new int[beamLanes];
        beamLife = 56;
        beamTimer = new int[beamLanes];
        arcInactive = -1;
        arcWide = 0;
        arcNarrow = 1;
        arcWidths = new int[]{fixedPoint(60), fixedPoint(32)};
        arcHeights = new int[]{fixedPoint(52), fixedPoint(28)};
        arcStartAngles = new int[][]{{135, 90, 54, 180, 135, 90, 45}, {90, 180, 180, 180, 90}};
        arcSpans = new int[][]{{90, 180, 270, -360, -270, -180, -90}, {180, -360, -360, -360, -180}};
        arcHitStartWide = new int[]{0, 0, 0, 0, 25, 50, 75};
        arcHitEndWide = new int[]{25, 50, 75, 100, 100, 100, 100};
        arcHitStartNarrow = new int[]{0, 0, 0, 0, 50};
        arcHitEndNarrow = new int[]{50, 100, 100, 100, 100};
        arcForwardOffset = fixedPoint(18);
        arcBackOffset = fixedPoint(-20);
        arcSlots = 8;
        arcX = new int[arcSlots];
        arcY = new int[arcSlots];
        arcFrame = new int[arcSlots];
        arcType = new int[arcSlots];
        arcGroup = new int[arcSlots];
        arcFlipped = new boolean[arcSlots];
        arcGroups = 3;
        arcEnergy = 6;
        arcGroupEnergy = new int[arcGroups];
        shotLimit = 2;
        arcGroupLimit = 1;
        forceOffsetX = 35;
        forceOffsetY = 25;
        forceReach = 40;
        bulletSpeedBase = 3000;
        fireRateBase = 12;
        bossSpawnLimit = fixedPoint(200);
        debrisCells = new boolean[16][16];
        mapCompleteDelay = fixedPoint(2000);
        bombInterval = fixedPoint(80);
        preloadHeader = 37;
        preloadSize = 772;
        this.display = display;
        this.splashImage = splashImage;
        // SoundPlayer receives this object too, and is cleared before any sound plays.
        soundPlayer = new SoundPlayer(soundBaseId + soundExtraId, this);
        soundPlayer.clear();
        // setState(-2) loads the splash from /misc.dat entry 1 when the caller passed none.
        setState(-2);
    }

    /**
     * One boot step per frame, chosen by phase: 3 reads the text, 5 reads saved settings, 6 probes
     * the platform, 7 waits, and 8 ends the boot by entering the main menu. Other phases only
     * advance the progress bar.
     */
    public void updateTick(Graphics g) {
        switch (phase) {
        case 3:
            // Must run before loadRecords: it creates highScoreNames, whose length loadRecords and
            // saveRecords loop over.
            loadStrings();
            break;

        case 5:
            // On a first run no store exists, and loadRecords saves the defaults instead.
            loadRecords();
            break;

        case 6:
            detectPlatform();
            break;

        case 7:
            // Keys are cleared on every held frame, so presses made during the splash do not reach
            // the first menu.
            if (--phaseTimer > 0) {
                clearKeyFlags();
                phase--;
            }
            break;

        case 8:
            frameLimitOn = true;
            // The splash is dropped here; the menus draw the separate backgroundImage.
            splashImage = null;
            setState(0);
            break;

        default:
            break;
        }
    }

    /**
     * Per-frame entry: runs the current state's update and drawing, then advances blinkTick and
     * shows debugText when the cheat is active.
     */
    public void paint(Graphics g) {
        frame++;
        switch (state) {
        case -2:
            g.setColor(0);
            // The splash is centred on a 176x208 screen; these sizes recur throughout the drawing
            // code.
            g.fillRect(0, 0, 176, 208);
            if (splashImage != null)
                g.drawImage(splashImage, 88, 104, Graphics.VCENTER | Graphics.HCENTER);
            // State -2 lasts one frame, so the splash is on screen before the slow loading steps
            // begin.
            setState(-1);
            break;

        case -1:
            if (phase != 7) {
                g.setColor(0);
                g.fillRect(0, 0, 176, 208);
                if (splashImage != null)
                    g.drawImage(splashImage, 88, 104, Graphics.VCENTER | Graphics.HCENTER);
                // Nine segments of 132/9 = 14 pixels, centred at x 25 and filled up to the current
                // phase; during phase 7 nothing is redrawn.
                drawProgressBar(g, -1, 201, phase, 9);
            }
            // The phase advances after its step, so updateTick sees each value once unless phase 7
            // holds it.
            updateTick(g);
            phase++;
            break;

        case 0:
        case 2:
            paintMenu(g);
            break;

        case 1:
            paintPlay(g);
            break;

        default:
            break;
        }
        if (blinkTick == 15)
            blinkTick = 0;
        else
            blinkTick++;
        if (cheatStep == -1 && debugText != "") {
            g.setColor(0xff0000);
            g.setFont(smallFont);
            g.drawString(debugText, 0, 0, Graphics.LEFT | Graphics.TOP);
        }
    }

    /**
     * Switches the top-level state and runs its entry action; state 1 always restarts play at the
     * loading phase through setPhase(0).
     */
    public void setState(int state) {
        this.state = state;
        switch (this.state) {
        case -2:
            if (splashImage == null)
                splashImage = loadImageFromDat("/misc.dat", 1);
            break;

        case 0:
            clearKeyFlags();
            // With neither a preset nor a chosen language, the first menu is the language list,
            // which starts the menu music itself when a language is picked.
            if (startLanguage == -1 && languageIndex == -1) {
                setScreen(5);
                break;
            }
            refreshMenuText();
            setScreen(0);
            soundPlayer.playSound(0, false, true);
            break;

        case 1:
            setPhase(0);
            break;

        default:
            break;
        }
    }

    /**
     * Pauses only from active play (state 1, phase 1); the loading and death phases are left
     * alone.
     */
    public void pauseGame() {
        clearKeyFlags();
        if (state == 1 && renderPhase == 1) {
            soundPlayer.stopSounds();
            setPhase(2);
        }
    }

    /**
     * Reads /l.dat: a string count, five language names, then five blocks of fileCount strings.
     * Also allocates the menu rows, loads the menu background and seeds default high-score names
     * from language 0.
     */
    public void loadStrings() {
        menuItems = new String[8][];
        menuItems[0] = new String[6];
        menuItems[1] = new String[8];
        menuItems[2] = new String[5];
        menuItems[3] = new String[5];
        menuItems[4] = new String[6];
        menuItems[5] = new String[5];
        menuItems[6] = new String[4];
        menuItems[7] = new String[4];
        loadMiscImage();
        try {
            dataStream = new DataInputStream(getClass().getResourceAsStream("/l.dat"));
            fileCount = dataStream.readInt();
            // The header counts all strings; five are language names and the rest divide evenly
            // over five languages, so a count of 560 would give 111 per language.
            fileCount = (fileCount - 5) / 5;
            for (int i = 0; i < 5; i++) {
                menuItems[4][i] = dataStream.readUTF();
                // Rows 4 and 5 get the same names: row 4 is the options language list with a back
                // entry at index 5, row 5 the first-run list without one.
                menuItems[5][i] = menuItems[4][i];
            }

            strings = new String[5][fileCount];
            for (int i = 0; i < 5; i++) {
                for (int j = 0; j < fileCount; j++)
                    strings[i][j] = dataStream.readUTF();

            }

        } catch (Exception e) { }
        // dataStream was opened directly here, not through openDataFile; closeDataFile still
        // closes it and drops preloadBuffer.
        closeDataFile();
        highScoreNames = new String[10];
        for (int i = 0; i < 10; i++)
            highScoreNames[i] = strings[0][67 + i];

        languageIndex = startLanguage;
    }

    /**
     * Refills every menu entry that depends on language, volume, auto-fire, difficulty or unlocked
     * levels from strings[languageIndex]; called after any of these changes.
     */
    public void refreshMenuText() {
        menuItems[0][0] = strings[languageIndex][96];
        menuItems[0][1] = strings[languageIndex][97];
        menuItems[0][2] = strings[languageIndex][98];
        menuItems[0][3] = strings[languageIndex][99];
        menuItems[0][4] = strings[languageIndex][100];
        menuItems[0][5] = strings[languageIndex][101];
        menuItems[1][7] = strings[languageIndex][103];
        menuItems[2][4] = strings[languageIndex][95];
        menuItems[3][4] = strings[languageIndex][108];
        menuItems[4][5] = strings[languageIndex][108];
        menuItems[6][0] = strings[languageIndex][46];
        menuItems[6][1] = strings[languageIndex][47];
        menuItems[6][2] = strings[languageIndex][48];
        menuItems[6][3] = strings[languageIndex][49];
        menuItems[7][3] = strings[languageIndex][53];
        // Setting labels are a caption plus a suffix: string 56 + volumeLevel gives the word for
        // volume levels 0 to 3.
        menuItems[3][0] = strings[languageIndex][104]
                + strings[languageIndex][56 + soundPlayer.volumeLevel];
        menuItems[7][0] = strings[languageIndex][50]
                + strings[languageIndex][56 + soundPlayer.volumeLevel];
        // The language entry is filled only when no preset language was given; otherwise it stays
        // null and navigation skips it.
        if (startLanguage == -1)
            menuItems[3][3] = strings[languageIndex][107];
        // String 55 is the suffix used while auto-fire is on and 54 while it is off.
        if (autoFire) {
            menuItems[3][2] = strings[languageIndex][106] + strings[languageIndex][55];
            menuItems[7][2] = strings[languageIndex][52] + strings[languageIndex][55];
        } else {
            menuItems[3][2] = strings[languageIndex][106] + strings[languageIndex][54];
            menuItems[7][2] = strings[languageIndex][52] + strings[languageIndex][54];
        }
        // Entries above maxDifficulty stay null, so the difficulty list hides locked difficulties.
        for (int i = 0; i <= maxDifficulty; i++)
            menuItems[2][i] = strings[languageIndex][91 + i];

        // Level entries are cleared before refilling because the count depends on the current
        // difficulty; entry 7, the back item, is kept.
        for (int i = 0; i < 7; i++)
            menuItems[1][i] = null;

        for (int i = 0; i < levelCounts[difficulty]; i++)
            menuItems[1][i] = strings[languageIndex][102] + (i + 1);

    }

    /**
     * Handles input for the current screen and draws it, once per frame. When an action changes
     * screen or state, the break before drawing skips drawing for that frame.
     */
    public void paintMenu(Graphics g) {
        int action;
        switch (screenId) {
        case 0:
            navigate(true);
            if (menuAction(true) == -1) {
                switch (menuCursor) {
                case 0:
                    // The difficulty screen is skipped until a harder difficulty has been
                    // unlocked.
                    if (maxDifficulty == 0)
                        setScreen(1);
                    else
                        setScreen(2);
                    break;

                case 1:
                    setScreen(3);
                    break;

                case 2:
                    setScreen(10);
                    break;

                case 3:
                    setScreen(8);
                    break;

                case 4:
                    setScreen(9);
                    break;

                case 5:
                    exitRequested = true;
                    break;

                default:
                    break;
                }
                break;
            }
            drawBackground(g);
            drawMenuItems(g, false);
            drawSoftKeys(g, -1);
            break;

        case 1:
            // With a single unlocked level there is nothing to pick, so this screen starts level 1
            // at once.
            if (levelCounts[difficulty] == 1) {
                startLevel(1);
                setState(1);
                break;
            }
            navigate(true);
            action = menuAction(true);
            if (action == 1) {
                if (maxDifficulty == 0)
                    setScreen(0);
                else
                    setScreen(2);
                break;
            }
            if (action == -1) {
                switch (menuCursor) {
                case 7:
                    setScreen(0);
                    break;

                default:
                    // Cursor 0 to 6 starts level 1 to 7.
                    startLevel(menuCursor + 1);
                    setState(1);
                    break;
                }
                break;
            }
            drawBackground(g);
            drawMenuItems(g, false);
            drawSoftKeys(g, -1);
            drawSoftKeys(g, 1);
            break;

        case 2:
            navigate(true);
            action = menuAction(true);
            if (action == 1) {
                setScreen(0);
                break;
            }
            if (action == -1) {
                switch (menuCursor) {
                case 4:
                    setScreen(0);
                    break;

                default:
                    difficulty = menuCursor;
                    refreshMenuText();
                    setScreen(1);
                    break;
                }
                break;
            }
            drawBackground(g);
            drawMenuItems(g, false);
            drawSoftKeys(g, -1);
            drawSoftKeys(g, 1);
            break;

        case 3:
            navigate(true);
            action = menuAction(true);
            if (action == 1) {
                setScreen(0);
                break;
            }
            if (action == -1) {
                switch (menuCursor) {
                case 0:
                    // Volume cycles 0, 1, 2, 3, 0; the menu music restarts while sound is on and
                    // stops at 0.
                    soundPlayer.volumeLevel = soundPlayer.volumeLevel != 3 ? soundPlayer.volumeLevel + 1 : 0;
                    if (soundPlayer.volumeLevel > 0)
                        soundPlayer.playSound(0, false, true);
                    else
                        soundPlayer.stopSounds();
                    refreshMenuText();
                    break;

                case 1:
                    soundPlayer.vibrationEnabled = !soundPlayer.vibrationEnabled;
                    if (soundPlayer.vibrationEnabled)
                        soundPlayer.vibrate();
                    refreshMenuText();
                    break;

                case 2:
                    autoFire = !autoFire;
                    refreshMenuText();
                    break;

                case 3:
                    setScreen(4);
                    break;

                case 4:
                    setScreen(0);
                    break;

                default:
                    break;
                }
                break;
            }
            drawBackground(g);
            drawMenuItems(g, false);
            drawSoftKeys(g, -1);
            drawSoftKeys(g, 1);
            break;

        case 4:
        case 5:
            navigate(true);
            action = menuAction(true);
            // Back is accepted only from the options language list; the first-run list, screen 5,
            // has no back.
            if (action == 1 && screenId == 4) {
                setScreen(3);
                break;
            }
            if (action == -1) {
                // Cursor 5 is the back entry of list 4 and returns without changing the language.
                if (menuCursor < 5) {
                    languageIndex = menuCursor;
                    refreshMenuText();
                }
                // The first-run path starts the menu music here because setState(0) returned early
                // while no language was chosen.
                if (screenId == 5)
                    soundPlayer.playSound(0, false, true);
                setScreen(0);
                break;
            }
            drawBackground(g);
            drawMenuItems(g, false);
            drawSoftKeys(g, -1);
            if (screenId == 4)
                drawSoftKeys(g, 1);
            break;

        // Pause menu over the frozen game: the right soft key or the first entry resumes and
        // restarts the level's music track, (levelNumber - 1) % 7 + 2.
        case 6:
            navigate(true);
            action = menuAction(true);
            if (action == 1) {
                if (soundPlayer.volumeLevel > 0)
                    soundPlayer.playSound((levelNumber - 1) % 7 + 2, true, true);
                setPhase(1);
            } else if (action == -1) {
                switch (menuCursor) {
                case 0:
                    clearKeyFlags();
                    if (soundPlayer.volumeLevel > 0)
                        soundPlayer.playSound((levelNumber - 1) % 7 + 2, true, true);
                    setPhase(1);
                    break;

                case 1:
                    setScreen(7);
                    break;

                case 2:
                    // Quitting to the main menu loads the menu background first if it is missing.
                    clearKeys();
                    loadMiscImage();
                    setState(0);
                    break;

                case 3:
                    exitRequested = true;
                    break;

                default:
                    break;
                }
            }
            drawMenuItems(g, true);
            drawSoftKeys(g, -1);
            drawSoftKeys(g, 1);
            break;

        case 7:
            navigate(true);
            action = menuAction(true);
            if (action == 1) {
                setScreen(6);
            } else if (action == -1) {
                switch (menuCursor) {
                case 0:
                    soundPlayer.volumeLevel = soundPlayer.volumeLevel != 3 ? soundPlayer.volumeLevel + 1 : 0;
                    if (soundPlayer.volumeLevel > 0)
                        soundPlayer.playSound((levelNumber - 1) % 7 + 2, true, true);
                    else
                        soundPlayer.stopSounds();
                    refreshMenuText();
                    break;

                case 1:
                    soundPlayer.vibrationEnabled = !soundPlayer.vibrationEnabled;
                    if (soundPlayer.vibrationEnabled)
                        soundPlayer.vibrate();
                    refreshMenuText();
                    break;

                case 2:
                    autoFire = !autoFire;
                    refreshMenuText();
                    break;

                case 3:
                    setScreen(6);
                    break;

                default:
                    break;
                }
            }
            drawMenuItems(g, true);
            drawSoftKeys(g, -1);
            drawSoftKeys(g, 1);
            break;

        // Name entry: up and down cycle the character under the cursor through nameChars, left
        // moves back, right, fire or select move forward, the left soft key saves, and the right
        // soft key blanks the cell and steps back.
        case 11:
            drawTextPanel(g, false);
            drawSoftKeys(g, -1);
            drawSoftKeys(g, 1);
            g.setColor(0x8888ff);
            // Cells are 167/7 = 23 pixels wide, so cell i is centred at x 16 + 23*i.
            for (int i = 0; i < playerName.length(); i++)
                g.drawSubstring(highScoreNames[editSlot],
                        i, 1,
                        1 + 167 / playerName.length() * i
                                + 167 / playerName.length() / 2 + 4,
                        130, Graphics.TOP | Graphics.HCENTER);

            // Blinking arrows above and below mark the cell being edited.
            int arrowSize = 3;
            if (blinkTick % 8 < 4) {
                drawTickBar(g, 167 / playerName.length() * nameCursor
                                + 167 / playerName.length() / 2 + 4,
                        130 - arrowSize * 2, arrowSize, 0, 1, 0xffffff);
                drawTickBar(g, 167 / playerName.length() * nameCursor
                                + 167 / playerName.length() / 2 + 4,
                        130 + smallFont.getHeight() + arrowSize, arrowSize, 0, -1, 0xffffff);
            }
            if (keyUp) {
                if (--nameCharIndex < 0)
                    nameCharIndex = nameChars.length() - 1;
                // The name is rebuilt with the chosen character replacing the one at nameCursor,
                // so names keep their length.
                highScoreNames[editSlot] = highScoreNames[editSlot].substring(0, nameCursor)
                        + nameChars.substring(nameCharIndex, nameCharIndex + 1)
                        + highScoreNames[editSlot].substring(nameCursor + 1, highScoreNames[editSlot].length());
                clearKeyFlags();
            }
            if (keyDown) {
                if (++nameCharIndex == nameChars.length())
                    nameCharIndex = 0;
                highScoreNames[editSlot] = highScoreNames[editSlot].substring(0, nameCursor)
                        + nameChars.substring(nameCharIndex, nameCharIndex + 1)
                        + highScoreNames[editSlot].substring(nameCursor + 1, highScoreNames[editSlot].length());
                clearKeyFlags();
            }
            if (keyLeft) {
                if (nameCursor > 0) {
                    nameCursor--;
                    nameCharIndex = nameChars.indexOf(
                            highScoreNames[editSlot].substring(nameCursor, nameCursor + 1));
                }
                clearKeyFlags();
            }
            if (keyRight || keyFire || keySelect) {
                if (nameCursor < playerName.length() - 1) {
                    nameCursor++;
                    nameCharIndex = nameChars.indexOf(
                            highScoreNames[editSlot].substring(nameCursor, nameCursor + 1));
                }
                clearKeyFlags();
            }
            switch (menuAction(false)) {
            case -1:
                // The edited name becomes the default for the next entry and is saved with the
                // table.
                playerName = highScoreNames[editSlot];
                saveRecords();
                setScreen(10);
                soundPlayer.playSound(0, false, true);
                break;

            case 1:
                highScoreNames[editSlot] = highScoreNames[editSlot].substring(0, nameCursor) + "_"
                        + highScoreNames[editSlot].substring(nameCursor + 1, highScoreNames[editSlot].length());
                if (nameCursor > 0) {
                    nameCursor--;
                    nameCharIndex = nameChars.indexOf(
                            highScoreNames[editSlot].substring(nameCursor, nameCursor + 1));
                }
                break;

            default:
                break;
            }
            break;

        // Level complete: stays until eight seconds pass or the left soft key is pressed. After
        // level 7 the ending follows; otherwise the next level starts only when unlockCode
        // matches, and screen 19 ends the run otherwise.
        case 18:
            drawTextPanel(g, true);
            drawSoftKeys(g, -1);
            // menuAction(false) consumes the keys, and only the left soft key returns -1 and ends
            // the wait early.
            if (stateTimer + 8000L >= System.currentTimeMillis() && menuAction(false) != -1)
                break;
            soundPlayer.stopSounds();
            if (levelNumber == 7) {
                setScreen(14);
                break;
            }
            if (unlockCode != 76567) {
                setScreen(19);
                break;
            }
            // startLevel prepares the loading text, setPhase(4) records the newly reached level,
            // and setState(1) then restarts play at the loading phase.
            startLevel(levelNumber + 1);
            setPhase(4);
            setState(1);
            break;

        case 19:
            drawTextPanel(g, true);
            drawSoftKeys(g, -1);
            // End of run: the left soft key returns to the main menu.
            if (menuAction(false) == -1) {
                clearKeys();
                loadMiscImage();
                setState(0);
            }
            navigate(false);
            break;

        // Generic text panel: up and down page the text, and each soft key opens its target screen
        // when the target is not -1.
        case 20:
            action = menuAction(false);
            drawTextPanel(g, true);
            if (leftTarget >= 0) {
                drawSoftKeys(g, -1);
                if (action == -1)
                    setScreen(leftTarget);
            }
            if (rightTarget >= 0) {
                drawSoftKeys(g, 1);
                if (action == 1)
                    setScreen(rightTarget);
            }
            navigate(false);
            break;

        default:
            break;
        }
    }

    /**
     * Switches the menu screen and runs its entry action. Text screens build title and wrappedText
     * and then jump to 20 with soft-key targets; the others reset the cursor or change the game
     * state.
     */
    public void setScreen(int screenId) {
        clearKeyFlags();
        this.screenId = screenId;
        switch (this.screenId) {
        case 0:
            menuCursor = 0;
            // Returning to the main menu marks the next play as a new game for run.
            newGame = true;
            break;

        case 1:
            menuCursor = 0;
            break;

        case 2:
            menuCursor = difficulty;
            break;

        case 3:
            menuCursor = 0;
            break;

        case 4:
        case 5:
            menuCursor = 0;
            break;

        case 6:
            menuCursor = 0;
            break;

        case 7:
            menuCursor = 0;
            break;

        case 8:
            String[] helpText = new String[11];
            title = strings[languageIndex][29];
            // Help text: four platform-specific lines, block platform*4, followed by seven shared
            // lines from string 77.
            System.arraycopy(strings[languageIndex], 0 + platform * 4, helpText, 0, 4);
            System.arraycopy(strings[languageIndex], 77, helpText, 4, 7);
            wrappedText = wrapText(helpText, smallFont, 167);
            textScroll = 0;
            this.screenId = 20;
            leftTarget = -1;
            rightTarget = 0;
            break;

        case 9:
            title = strings[languageIndex][28];
            String[] aboutText = new String[13];
            System.arraycopy(strings[languageIndex], 16, aboutText, 0, 1);
            // The about text has the version inserted as its second line.
            aboutText[1] = "v" + version;
            System.arraycopy(strings[languageIndex], 17, aboutText, 2, 11);
            wrappedText = wrapText(aboutText, smallFont, 167);
            textScroll = 0;
            this.screenId = 20;
            leftTarget = -1;
            rightTarget = 0;
            break;

        case 10:
            title = strings[languageIndex][62];
            wrappedText = new String[highScoreNames.length];
            for (int i = 0; i < highScoreNames.length; i++) {
                wrappedText[i] = (i + 1) + ". " + highScoreNames[i] + " - " + highScores[i];
                // Underscores in names are blank cells and are shown as spaces.
                wrappedText[i] = wrappedText[i].replace('_', ' ');
            }
            textScroll = 0;
            this.screenId = 20;
            leftTarget = -1;
            rightTarget = 0;
            rightSoftLabel = null;
            leftSoftLabel = null;
            break;

        case 11:
            title = strings[languageIndex][61];
            nameCursor = 0;
            nameCharIndex = nameChars.indexOf(highScoreNames[editSlot].substring(nameCursor, nameCursor + 1));
            String[] prompt = { "", "" };
            // On short panels the prompt goes on the first line, otherwise on the second.
            if (linesPerPanel < 8)
                prompt[0] = strings[languageIndex][60];
            else
                prompt[1] = strings[languageIndex][60];
            wrappedText = null;
            wrappedText = wrapText(prompt, smallFont, 167);
            textScroll = 0;
            rightSoftLabel = strings[languageIndex][63];
            leftSoftLabel = strings[languageIndex][64];
            soundPlayer.playSound(11, false, true);
            break;

        case 13:
            loadMiscImage();
            // Insertion into the descending table: editSlot moves past every score at least equal
            // to the new one. With the defaults, 95000 stops at slot 6 (92000); entries 6 to 8
            // shift down, the last one drops off, and the new entry takes slot 6 with the current
            // playerName.
            if (score > highScores[highScores.length - 1]) {
                editSlot = 0;
                while (editSlot < highScores.length && score <= highScores[editSlot])
                    editSlot++;
                System.arraycopy(highScoreNames, editSlot, highScoreNames, editSlot + 1,
                        highScores.length - editSlot - 1);
                System.arraycopy(highScores, editSlot, highScores, editSlot + 1,
                        highScores.length - editSlot - 1);
                highScores[editSlot] = score;
                highScoreNames[editSlot] = playerName;
                setScreen(11);
                break;
            }
            setState(0);
            soundPlayer.playSound(0, false, true);
            break;

        case 14:
            title = strings[languageIndex][40];
            wrappedText = wrapText(new String[] {
                    strings[languageIndex][35], strings[languageIndex][36]
                    , strings[languageIndex][37], strings[languageIndex][38]
                    , strings[languageIndex][39]
            }, smallFont, 167);
            textScroll = 0;
            soundPlayer.playSound(9, false, true);
            this.screenId = 20;
            leftTarget = 15;
            rightTarget = -1;
            speedLevel = 0;
            // The ending resets the ship to its start position and plain weapons.
            clearActiveSprites(true);
            spawnSprite(44000, 90000, 1);
            resetWeapons();
            break;

        case 15:
            title = strings[languageIndex][34];
            wrappedText = wrapText(new String[] {
                    " ", strings[languageIndex][30 + difficulty]
            }, smallFont, 167);
            textScroll = 0;
            // Finishing the game raises difficulty up to 3 and unlocks it; levelNumber 0 makes the
            // later phase 4 start level 1.
            if (difficulty < 3)
                difficulty++;
            if (maxDifficulty < difficulty) {
                maxDifficulty++;
                refreshMenuText();
            }
            levelNumber = 0;
            saveRecords();
            this.screenId = 20;
            leftTarget = 16;
            rightTarget = -1;
            break;

        case 16:
            // setState(1) enters loading through setPhase(0); setPhase(4) then overrides it, so
            // the next paintPlay frame starts level levelNumber + 1 = 1.
            setState(1);
            setPhase(4);
            break;

        case 17:
            // Starts the level's music and active play once the loading panel is dismissed.
            soundPlayer.playSound((levelNumber - 1) % 7 + 2, true, true);
            setState(1);
            setPhase(1);
            break;

        case 18:
            // The level's score is the current total minus the sum of entries 0 to 6.
            int banked = 0;
            for (int i = 0; i < 7; i++)
                banked += levelScores[i];

            levelScores[levelNumber] = score - banked;
            title = strings[languageIndex][87];
            wrappedText = wrapText(new String[] {
                    strings[languageIndex][84] + levelNumber + strings[languageIndex][85], " ",
                    strings[languageIndex][86] + levelScores[levelNumber]
            }, smallFont, 167);
            textScroll = 0;
            soundPlayer.playSound(9, false, true);
            leftTarget = -1;
            rightTarget = -1;
            // Stamp for the eight-second wait in paintMenu.
            stateTimer = System.currentTimeMillis();
            break;

        case 19:
            title = strings[languageIndex][43];
            wrappedText = wrapText(new String[] {
                    strings[languageIndex][44]
            }, smallFont, 167);
            textScroll = 0;
            soundPlayer.playSound(9, false, true);
            leftTarget = -1;
            rightTarget = -1;
            break;

        default:
            break;
        }
    }

    /**
     * Wraps each string to lines narrower than maxWidth minus four spaces, breaking at the last
     * space when possible. The result holds at most 48 lines; more throws.
     */
    public String[] wrapText(String[] paragraphs, Font font, int maxWidth) {
        String[] lines = new String[48];
        int lineCount = 0;
        int lineStart = 0;
        int lastSpace = 0;
        for (int i = 0; i < paragraphs.length; i++) {
            lastSpace = 0;
            lineStart = 0;
            // lineStart is the current line start and lastSpace the last space seen. If there is no
            // space, the line is cut at the overflowing character.
            for (int pos = 0; pos < paragraphs[i].length(); pos++)
                if (font.stringWidth(paragraphs[i].substring(lineStart, pos)) > maxWidth - font.stringWidth("    ")) {
                    if (lastSpace > lineStart) {
                        lines[lineCount] = paragraphs[i].substring(lineStart, lastSpace);
                        lineStart = lastSpace + 1;
                    } else {
                        lines[lineCount] = paragraphs[i].substring(lineStart, pos);
                        lineStart = pos;
                        lastSpace = pos;
                    }
                    lineCount++;
                } else if (paragraphs[i].charAt(pos) == ' ')
                    lastSpace = pos;

            // The rest of each paragraph becomes its last line, so every paragraph, even an empty
            // one, gives at least one line.
            lines[lineCount] = paragraphs[i].substring(lineStart, paragraphs[i].length());
            lineCount++;
        }

        // The result is trimmed to the lines actually written, found as the first null slot.
        for (int count = 0; count < lines.length; count++)
            if (lines[count] == null) {
                String[] trimmed = new String[count];
                System.arraycopy(lines, 0, trimmed, 0, count);
                return trimmed;
            }

        return null;
    }

    /**
     * With menuMode set, the cursor skips null menu entries. The bottom of each menu must be non-null,
     * or moving down runs past the end. Without menuMode, it pages wrappedText.
     */
    public void navigate(boolean menuMode) {
        if (keyUp) {
            if (menuMode) {
                if (menuCursor > 0) {
                    do
                        menuCursor--;
                    while (menuItems[screenId][menuCursor] == null);
                }
            } else if (textScroll > 0)
                textScroll--;
            clearKeyFlags();
        }
        // Paging down stops once the next page would start past the text: with 9 lines per page
        // and 20 lines, pages 0, 1 and 2 exist.
        if (keyDown) {
            if (menuMode) {
                if (menuCursor < menuItems[screenId].length - 1) {
                    do
                        menuCursor++;
                    while (menuItems[screenId][menuCursor] == null);
                }
            } else if ((textScroll + 1) * (linesPerPanel - 1) < wrappedText.length)
                textScroll++;
            clearKeyFlags();
        }
    }

    /**
     * Returns -1 for the select key (and, when allowHeld is set, the held keys), 1 for back, and 0
     * otherwise, consuming the keys.
     */
    public int menuAction(boolean allowHeld) {
        if (keyLeftSoft) {
            clearKeyFlags();
            return -1;
        }
        if (keyRightSoft) {
            clearKeyFlags();
            return 1;
        }
        if (allowHeld) {
            if (keySelect || keyFire || keyOtherHeld) {
                clearKeyFlags();
                return -1;
            }
        }
        return 0;
    }

    public void loadMiscImage() {
        if (backgroundImage == null)
            backgroundImage = loadImageFromDat("/misc.dat", 0);
    }

    /**
     * Clears to black first when the image is missing or shorter than the screen, so older frames
     * do not show below it.
     */
    public void drawBackground(Graphics g) {
        if (backgroundImage == null || backgroundImage.getHeight() < 208) {
            g.setColor(0);
            g.fillRect(0, 0, 176, 208);
        }
        if (backgroundImage != null)
            g.drawImage(backgroundImage, 0, 0, Graphics.TOP | Graphics.LEFT);
    }

    /**
     * Shows the current item large, with its nearest non-null neighbours above and below. With
     * showBanner set it also scrolls a banner that wraps to 176 after fully leaving on the left.
     */
    public void drawMenuItems(Graphics g, boolean showBanner) {
        int y;
        // The pause menu centres items at y 84 on the play area; other menus put the current item
        // 3.5 large-font lines above the bottom.
        if (showBanner)
            y = 84;
        else
            y = 208 - largeFont.getHeight() * 7 / 2;
        g.setFont(largeFont);
        g.setColor(0xff);
        // Each string is drawn twice, dark blue one pixel down and right and then in front, for a
        // drop shadow.
        g.drawString(menuItems[screenId][menuCursor], 89, y + 1, Graphics.TOP | Graphics.HCENTER);
        g.setColor(0xffffff);
        g.drawString(menuItems[screenId][menuCursor], 88, y, Graphics.TOP | Graphics.HCENTER);
        g.setFont(smallFont);
        int next;
        for (next = menuCursor + 1; next < menuItems[screenId].length && menuItems[screenId][next] == null; next++)
            ;
        if (next < menuItems[screenId].length) {
            g.setColor(0xaa);
            g.drawString(menuItems[screenId][next], 89, y + 1 + largeFont.getHeight() + 3,
                    Graphics.TOP | Graphics.HCENTER);
            g.setColor(0xaaaaaa);
            g.drawString(menuItems[screenId][next], 88, y + largeFont.getHeight() + 3,
                    Graphics.TOP | Graphics.HCENTER);
            if (blinkTick % 8 < 4)
                drawTickBar(g, 88, y + largeFont.getHeight() + smallFont.getHeight() * 2, largeFont
                        .getHeight() / 4, 0, -2, 0xffffff);
        }
        int previous;
        for (previous = menuCursor - 1; previous > 0 && menuItems[screenId][previous] == null; previous--)
            ;
        if (previous >= 0) {
            g.setColor(0xaa);
            g.drawString(menuItems[screenId][previous], 89, y + 1 - 3, Graphics.BOTTOM | Graphics.HCENTER);
            g.setColor(0xaaaaaa);
            g.drawString(menuItems[screenId][previous], 88, y - 3, Graphics.BOTTOM | Graphics.HCENTER);
            if (blinkTick % 8 < 4)
                drawTickBar(g, 88, y - smallFont.getHeight() * 2, largeFont.getHeight() / 4, 0, 2,
                        0xffffff);
        }
        if (showBanner) {
            g.setFont(largeFont);
            g.setColor(0xff);
            g.drawString(strings[languageIndex][45], scrollOffset + 1, largeFont.getHeight() + 1,
                    Graphics.TOP | Graphics.LEFT);
            g.setColor(0xffffff);
            g.drawString(strings[languageIndex][45], scrollOffset, largeFont.getHeight(),
                    Graphics.TOP | Graphics.LEFT);
            // The banner moves one pixel per frame and wraps to the right edge once its full width
            // has left on the left.
            if (scrollOffset == -largeFont.stringWidth(strings[languageIndex][45]))
                scrollOffset = 176;
            else
                scrollOffset--;
        }
    }

    /**
     * Draws the framed panel, the current page of wrappedText and the title. Returns false,
     * without text or title, when textScroll is past the end.
     */
    public boolean drawTextPanel(Graphics g, boolean showMarkers) {
        int lineOffset = 1;
        linesPerPanel = 170 / smallFont.getHeight() - 1;
        drawBackground(g);
        g.setColor(0x33);
        g.fillRect(4, 15, 167, 170);
        g.setColor(0xffffff);
        g.drawRect(4, 15, 167, 170);
        if (wrappedText != null) {
            if (textScroll * (linesPerPanel - 1) >= wrappedText.length)
                return false;
            g.setFont(smallFont);
            g.setColor(0x8888ff);
            for (int i = 1; i < linesPerPanel; i++)
                if (i - 1 + textScroll * (linesPerPanel - 1) < wrappedText.length) {
                    g.drawString(wrappedText[i - 1 + textScroll * (linesPerPanel - 1)], 88,
                            15 + (i + lineOffset) * smallFont.getHeight(),
                            Graphics.TOP | Graphics.HCENTER);
                    // With showMarkers, a blinking block follows the page's last line, and arrows
                    // above and below show that earlier or later pages exist.
                    if ((i - 1 + textScroll * (linesPerPanel - 1) == wrappedText.length - 1 || i == linesPerPanel - 1)
                            && blinkTick % 8 < 4
                            && showMarkers) {
                        int textWidth = smallFont.stringWidth(wrappedText[i - 1 + textScroll * (linesPerPanel - 1)]);
                        g.fillRect((176 - textWidth) / 2 + textWidth + smallFont.stringWidth(" ") / 2,
                                15 + (i + lineOffset) * smallFont.getHeight(),
                                smallFont.stringWidth(" ") / 2,
                                smallFont.getHeight());
                    }
                }

        }
        g.drawString(title, 88, 15 + smallFont.getHeight() - 1, Graphics.TOP | Graphics.HCENTER);
        if (blinkTick % 8 < 4 && showMarkers) {
            if (textScroll > 0)
                drawTickBar(g, 88, 15 - largeFont.getHeight() / 2, largeFont.getHeight() / 4, 0, 2, 0xffffff);
            if ((textScroll + 1) * (linesPerPanel - 1) < wrappedText.length)
                drawTickBar(g, 88, 185 + largeFont.getHeight() / 2, largeFont.getHeight() / 4, 0, -2, 0xffffff);
        }
        return true;
    }

    /**
     * Draws a blinking triangle at the bottom corner of the given side, filled on the left and
     * hollow on the right, plus that side's label if set.
     */
    public void drawSoftKeys(Graphics g, int side) {
        int color = 0;
        int innerColor = 0;
        switch (side) {
        case -1:
            color = 0xffffff;
            innerColor = 0xffffff;
            break;

        case 1:
            color = 0xffffff;
            innerColor = 0;
            break;

        default:
            break;
        }
        int tickX;
        int anchor;
        int labelX;
        if (side == -1) {
            tickX = 11;
            anchor = Graphics.LEFT;
            labelX = 1;
        } else {
            tickX = 165;
            anchor = Graphics.RIGHT;
            labelX = 175;
        }
        if (blinkTick < 8) {
            // Two stacked triangles with stepY -1 have their apex at the bottom and widen upward;
            // the inner one in innerColor hollows the right-hand marker.
            drawTickBar(g, tickX, 207, 8, 0, -1, color);
            drawTickBar(g, tickX, 206, 6, 0, -1, innerColor);
        }
        String label = rightSoftLabel;
        if (side == -1)
            label = leftSoftLabel;
        if (label != null) {
            g.setColor(color);
            g.drawString(label, labelX, 199, Graphics.BOTTOM | anchor);
        }
    }

    /**
     * Draws the given number of lines, widening step by step. With stepX=0, line i spans
     * x±stepY*i at y+stepY*i, which draws a triangle pointing up or down.
     */
    public void drawTickBar(Graphics g, int x, int y, int lines, int stepX, int stepY,
            int color) {
        g.setColor(color);
        for (int i = 0; i < lines; i++)
            g.drawLine(x + stepX * i + stepY * i * -1, y + stepY * i + stepX * i * -1, x + stepX * i
                    + stepY * i * 1, y + stepY * i + stepX * i * 1);

    }

    /**
     * Segment width is 132/segments, at least 1. When progress drops below the last value, the bar area is
     * cleared first, with a width taken from chargeMax.
     */
    public void drawProgressBar(Graphics g, int x, int y, int progress, int segments) {
        int segmentWidth = 132 / segments;
        if (segmentWidth == 0)
            segmentWidth = 1;
        // x -1 centres the bar; for 9 segments of 14 pixels that is x 25.
        if (x == -1)
            x = (176 - segmentWidth * segments) / 2;
        if (progress < lastProgress) {
            g.setColor(0, 0, 0);
            g.fillRect(x, y + 1, chargeMax, 3);
        }
        g.setColor(57, 57, 181);
        g.fillRect(x, y + 1, segmentWidth * progress, 3);
        g.setColor(140, 140, 255);
        g.fillRect(x, y + 2, segmentWidth * progress, 1);
        lastProgress = progress;
    }

    /**
     * Per-frame play dispatch on renderPhase. Phase 1 updates the game every frame but draws only
     * on even frames, with the clip limited to the play area above the HUD.
     */
    public void paintPlay(Graphics g) {
        switch (renderPhase) {
        case 0:
            paintLoading(g);
            // Once loading finishes, the level intro text is shown as screen 20 in state 2, and
            // its left soft key opens screen 17, which starts the level. screenId is set directly,
            // bypassing setScreen, so the title and text that startLevel prepared are shown.
            if (loadingDone) {
                loaderThread = null;
                setState(2);
                screenId = 20;
                leftTarget = 17;
                rightTarget = -1;
            }
            break;

        case 1:
            if (clearPending) {
                g.setColor(0);
                g.fillRect(0, 0, 176, 168);
                clearPending = false;
            }
            // Weapons update before sprites so new shots collide this frame; the camera follows
            // after tile collisions, and spawning comes after scrolling so new sprites use the new
            // column.
            updatePlayerWeapons();
            updateSprites(g);
            updateTileCollisions();
            updateCamera();
            updateStars();
            updateScroll();
            spawnDueSprites(g);
            updateParticles();
            updateDifficultyAndSprites();
            mapRenderer.paintView();
            if (frame % 2 == 0) {
                g.setClip(0, 0, 180, 168);
                drawWorld(g);
                drawParticles(g, false);
                drawBeamsAndArcs(g);
                drawSprites(g);
                g.setClip(0, 0, 176, 208);
                drawHud(g, hudDirty);
            }
            break;

        case 2:
            // The frozen world is redrawn under the pause menu every other frame; clearPending
            // makes resumed play clear the area once.
            if (frame % 2 == 0) {
                g.setColor(0);
                g.fillRect(0, 0, 176, 168);
                clearPending = true;
                g.setClip(0, 0, 180, 168);
                drawWorld(g);
                drawBeamsAndArcs(g);
                drawSprites(g);
                g.setClip(0, 0, 176, 208);
                drawHud(g, true);
            }
            paintMenu(g);
            break;

        case 4:
            // Phase 4 moves to the next level and restarts loading.
            startLevel(levelNumber + 1);
            setPhase(0);
            break;

        case 6:
            // Respawn countdown: shows the ready image, then restarts at the last checkpoint
            if ((stateTimer -= 1L) <= 0L) {
                if ((stateTimer -= 1L) >= -respawnFrames) {
                    g.setColor(0, 0, 0);
                    g.fillRect(0, 0, 176, 168);
                    g.drawImage(readyImage, 88, 84, Graphics.VCENTER | Graphics.HCENTER);
                    break;
                }
                // Restart at the current checkpoint: the view returns to its column, and spawns
                // replay from the checkpoint's first entry.
                mapColumn = checkpointColumns[checkpointIndex] + 9;
                mapSubOffset = 0;
                mapOffset = 0;
                nextSpawn = checkpointFirstSpawn[checkpointIndex];
                mapComplete = false;
                chainCopiesLeft = 10;
                chainOriginX = 0;
                chainOriginY = 0;
                mapRenderer.loadLevel();
                // A life is spent only here, after setPhase(5) has already checked for game over.
                lives--;
                initLevelState(1);
                stateTimer = respawnFrames;
                setPhase(1);
                soundPlayer.playSound((levelNumber - 1) % 7 + 2, true, true);
            }
            break;

        case 7:
            g.drawImage(gameOverImage, 88, 84, Graphics.VCENTER | Graphics.HCENTER);
            drawHud(g, true);
            drawSoftKeys(g, -1);
            // Waits six seconds or for the left soft key, then goes to the high-score check in
            // setScreen(13).
            if (stateTimer + 6000L >= System.currentTimeMillis() && menuAction(false) != -1)
                break;
            clearKeys();
            setScreen(13);
            setState(2);
            break;

        default:
            break;
        }
    }

    /**
     * Enters a play sub-phase and runs its entry action; phase 5 is only a decision that passes on
     * to 6 or 7.
     */
    public void setPhase(int phase) {
        renderPhase = phase;
        switch (renderPhase) {
            case 1:
                clearKeyFlags();
                clearPending = true;
                hudDirty = true;
                break;

            case 2:
                scrollOffset = 176;
                setScreen(6);
                break;

            case 4:
                clearKeys();
                // Level 8 comes after the last level and goes to the ending.
                if (levelNumber == 8) {
                    setScreen(14);
                    setState(2);
                    break;
                }
                // Reaching a level beyond the unlocked count unlocks it and saves.
                if (levelNumber + 1 > levelCounts[difficulty]) {
                    levelCounts[difficulty]++;
                    refreshMenuText();
                    saveRecords();
                }
                break;

            case 5:
                soundPlayer.stopSounds();
                // Game over uses a millisecond stamp while the respawn counts frames, both in
                // stateTimer.
                if (lives == 0) {
                    stateTimer = System.currentTimeMillis();
                    soundPlayer.playSound(10, false, true);
                    setPhase(7);
                    break;
                }
                stateTimer = respawnFrames;
                setPhase(6);
                break;

            default:
                break;
        }
    }

    /**
     * Follows the living player vertically: y 90000 gives 90 - 84 = 6, clamped to 0..12.
     */
    public void updateCamera() {
        if (spriteHealth[0] > 0) {
            cameraY = spriteY[0] / 1000 - 84;
            if (cameraY < 0)
                cameraY = 0;
            else if (cameraY > 12)
                cameraY = 12;
        }
    }

    /**
     * Scales a value to 75% with rounding and narrows it to short; most tuning distances and
     * timings pass through it.
     */
    public short fixedPoint(int v) { return (short) scalePercent(v, 75); }

    public void clearKeys() { clearKeyFlags(); }

    /**
     * Prepares the player for a level: mode 0 for a new game (lives, score, level scores,
     * weapons), 1 for a respawn (weapons and speed only), 2 for the next level with everything
     * kept. Every mode restores invulnerability and clears the boss flags.
     */
    public void initLevelState(int mode) {
        invulnerableTimer = invulnerableFrames;
        switch (mode) {
        case 0:
            lives = 5 - difficulty;
            score = 0;
            for (int i = 0; i < 7; i++)
                levelScores[i] = 0;
            bonusIndex = 0;
            speedLevel = 0;
            introRunning = false;
            clearActiveSprites(true);
            // The player always spawns at (44, 90) pixels in slot 0, since type 1 searches from
            // slot 0.
            spawnSprite(44000, 90000, 1);
            // Level 1 opens with an entry animation: the ship starts one ship width off the left
            // edge without invulnerability, while introRunning blocks firing.
            if (levelNumber == 1) {
                invulnerableTimer = 0;
                introRunning = true;
                spriteX[0] = -(spriteHalfWidth[0] * 2);
                introSprite = spawnSprite(spriteX[0], spriteY[0], 8);
            }
            resetWeapons();
            break;

        case 1:
            speedLevel = 0;
            clearActiveSprites(true);
            spawnSprite(44000, 90000, 1);
            resetWeapons();
            break;

        case 2:
            // On level 6 all category 3 sprites, the player included, move by the offset that
            // brings the player to its start position, so attachments keep their place beside it.
            if (levelNumber == 6) {
                int dx = 44000 - spriteX[0];
                int dy = 90000 - spriteY[0];
                for (int i = 0; i < 64; i++) {
                    if (typeCategory[spriteIds[i]] == 3) {
                        spriteX[i] += dx;
                        spriteY[i] += dy;
                    }
                }
            }
            break;

        default:
            break;
        }
        resetLevelFlags();
    }

    /**
     * Sets the level number and the loading panel's title and text; play itself starts through
     * setPhase(0). It also zeroes the boot phase counter.
     */
    public void startLevel(int level) {
        soundPlayer.stopSounds();
        levelNumber = level;
        phase = 0;
        title = strings[languageIndex][90] + levelNumber;
        String[] lines = new String[1];
        lines[0] = strings[languageIndex][89];
        wrappedText = null;
        wrappedText = wrapText(lines, smallFont, 167);
        textScroll = 0;
    }

    /**
     * Starts the loader thread on the first call of a load, then animates six boxes; each frame
     * shifts the colour ramp by one, so the bright colour travels across.
     */
    public void paintLoading(Graphics g) {
        if (loaderThread == null) {
            loadingDone = false;
            loadingTick = 0;
            loaderThread = new Thread(this);
            loaderThread.start();
            drawBackground(g);
            g.setFont(titleFont);
            g.setColor(0xff);
            g.drawString(strings[languageIndex][88], 89, 105, Graphics.TOP | Graphics.HCENTER);
            g.setColor(0xffffff);
            g.drawString(strings[languageIndex][88], 88, 104, Graphics.TOP | Graphics.HCENTER);
        }
        int boxes = 6;
        int inset = 2;
        int[] colors = {
                255, 3355647, 7829503, 12303359, 0xffffff, 12303359, 7829503, 3355647, 255, 255,
                255, 255
        };
        for (int box = 1; box <= boxes; box++) {
            g.setColor(colors[(loadingTick + box) % colors.length]);
            // Boxes are 22 pixels apart from x 24, each 18 pixels wide.
            g.fillRect(22 * box + inset, 156, 22 - inset * 2, 6);
        }

        loadingTick++;
    }

    public void setScrollLimit() { mapWrap = 17; }

    /**
     * Loads the level's tile attributes and spawn tables and resets scrolling; runs on the loader
     * thread.
     */
    public void loadLevel() {
        backgroundMode = levelBackgroundModes[levelNumber - 1];
        scrollSpeed = 1;
        short[] attributes = readShortResource("/Map_Tile_Attributes_numberFile.dat");
        // Each level has 1728 attribute shorts: 576 flags, 576 kinds, 576 params.
        int base = 1728 * (levelNumber - 1);
        for (int i = 0; i < 576; i++) {
            tileFlags[i] = attributes[base + i];
            tileKinds[i] = (byte) attributes[base + 576 + i];
            tileParams[i] = (byte) attributes[base + 1152 + i];
        }

        // Levels 1, 2 and 7 have an extra block after the per-level blocks, three arrays of 384,
        // written from tile index base - 1; for level 1, 96 entries land at indices 575 to 670.
        // Nonzero redirects get the base added.
        if (levelNumber == 1 || levelNumber == 2 || levelNumber == 7) {
            int tailStart = 12095;
            if (levelNumber == 2)
                tailStart += 1152;
            else if (levelNumber == 7)
                tailStart += 2304;
            for (int i = 0; i < levelBonusCounts[levelNumber - 1]; i++) {
                tileFlags[(levelBonusBase[levelNumber - 1] - 1) + i] = attributes[tailStart + i];
                if (tileFlags[(levelBonusBase[levelNumber - 1] - 1) + i] != 0)
                    tileFlags[(levelBonusBase[levelNumber - 1] - 1) + i] += levelBonusBase[levelNumber - 1];
                tileKinds[(levelBonusBase[levelNumber - 1] - 1) + i] = (byte) attributes[tailStart + 384 + i];
                tileParams[(levelBonusBase[levelNumber - 1] - 1) + i] = (byte) attributes[tailStart + 768 + i];
            }
        }

        buildSpawnTables();
        mapColumn = 9;
        mapOffset = 0;
        mapSubOffset = 0;
        scrollHold = 0;
        mapComplete = false;
    }

    /**
     * Two passes over the sprite map in column-then-row order: the first counts spawns and
     * checkpoint markers (383) to size the arrays, the second fills them.
     */
    public void buildSpawnTables() {
        short[][] spriteMap = loadMap(levelNumber, true);
        nextSpawn = 0;
        checkpointIndex = 0;
        for (int column = 0; column < mapWidth; column++) {
            for (int row = 0; row < 15; row++)
                if (spriteMap[column][row] == 383)
                    checkpointIndex++;
                else
                if (spriteMap[column][row] > 0)
                    nextSpawn++;
        }

        spawnPosX = new byte[nextSpawn];
        spawnPosY = new byte[nextSpawn];
        spawnTypes = new short[nextSpawn];
        nextSpawn = 0;
        checkpointColumns = new int[checkpointIndex];
        checkpointFirstSpawn = new int[checkpointIndex];
        checkpointIndex = 0;
        for (int column = 0; column < mapWidth; column++) {
            for (int row = 0; row < 15; row++)
                if (spriteMap[column][row] == 383) {
                    checkpointColumns[checkpointIndex] = column;
                    // checkpointFirstSpawn records how many spawns come before this checkpoint, plus one. The
                    // first checkpoint starts at 0, so restarting there replays everything.
                    checkpointFirstSpawn[checkpointIndex] = nextSpawn + 1;
                    if (checkpointIndex == 0)
                        checkpointFirstSpawn[checkpointIndex]--;
                    checkpointIndex++;
                } else if (spriteMap[column][row] > 0) {
                    // Columns are stored minus 128 to fit in a signed byte.
                    spawnPosX[nextSpawn] = (byte) (column - 128);
                    spawnPosY[nextSpawn] = (byte) row;
                    spawnTypes[nextSpawn] = spriteMap[column][row];
                    nextSpawn++;
                }
        }

        nextSpawn = 0;
        checkpointIndex = 0;
    }

    /**
     * Reads a 15-row map of mapWidth columns; the file is row-major, and the result is indexed
     * [column][row].
     */
    public short[][] loadMap(int level, boolean sprites) {
        mapWidth = levelWidths[levelNumber - 1];
        String name;
        if (sprites)
            name = "Sprite";
        else
            name = "Level";
        short[] values = readUnsignedShortResource("/" + name + level + ".map", mapWidth * 15);
        int next = 0;
        short[][] map = new short[mapWidth][15];
        for (int row = 0; row < 15; row++) {
            for (int column = 0; column < mapWidth; column++) {
                map[column][row] = values[next];
                next++;
            }

        }

        return map;
    }

    public short[][] loadSprites(int fileIndex) {
        mapWidth = levelWidths[levelNumber - 1];
        openDataFile("/m.dat", false);
        skipToFile(fileIndex);
        short[] values = readUnsignedShortResource("", mapWidth * 15);
        int next = 0;
        short[][] map = new short[mapWidth][15];
        for (int row = 0; row < 15; row++) {
            for (int column = 0; column < mapWidth; column++) {
                map[column][row] = values[next];
                next++;
            }

        }

        return map;
    }

    /**
     * Scrolling stops when both the column and the sub-offset are zero.
     */
    public void updateScroll() {
        if (mapColumn != 0 || mapSubOffset != 0)
            advanceMap();
    }

    /**
     * Advances the scroll by scrollSpeed pixels and carries whole 12-pixel columns: sub-offset 11
     * plus speed 1 gives 12, one column, leaving 0.
     */
    public void advanceMap() {
        if (scrollHold == 0 && !mapComplete) {
            mapSubOffset += scrollSpeed;
            if (mapSubOffset >= 12) {
                int columns = mapSubOffset / 12;
                mapColumn += columns;
                mapSubOffset -= 12 * columns;
                mapOffset += columns;
                if (mapOffset >= mapWrap)
                    mapOffset -= mapWrap;
                // A checkpoint is reached when mapColumn + 9 reaches its column; when that
                // checkpoint is the last one, the map completes instead.
                if (checkpointIndex < checkpointColumns.length - 1 && mapColumn + 9 >= checkpointColumns[checkpointIndex + 1]) {
                    if (checkpointIndex >= checkpointColumns.length - 2) {
                        mapComplete = true;
                        // Boss types 272 and 283 are moved one pixel left when the map completes.
                        for (int i = 0; i < 64; i++)
                            if (spriteIds[i] == 272 || spriteIds[i] == 283)
                                spriteX[i] -= 1000;

                        soundPlayer.playSound(12, true, true);
                        return;
                    }
                    // The checkpoint used for respawns moves on only once mapColumn - 9 has also
                    // passed its column.
                    if (mapColumn - 9 >= checkpointColumns[checkpointIndex + 1])
                        checkpointIndex++;
                }
            }
        }
    }

    /**
     * Creates spawns whose map column has reached mapColumn + 16, at column boundaries or after a
     * full redraw.
     */
    public void spawnDueSprites(Graphics g) {
        // After a full redraw, nextSpawn jumps to the first spawn at or beyond that column,
        // skipping everything already passed, and the sub-offset advances one pixel.
        if (mapRenderer.needsRedraw) {
            int next;
            for (next = 0; next < spawnPosX.length && spawnPosX[next] + 128 < mapColumn + 1 + 15; next++)
                ;
            nextSpawn = next;
            mapSubOffset++;
        }
        int columnOffset = 0;
        int rowCount = 15;
        // Rows are tested in order against the single nextSpawn entry, which works because spawns
        // within a column are sorted by row.
        if (mapSubOffset == 0 || mapRenderer.needsRedraw) {
            int firstRow;
            if (mapRenderer.needsRedraw)
                firstRow = 0;
            else
                firstRow = (mapSubOffset / scrollSpeed) * rowCount;
            for (int row = firstRow; row < firstRow + rowCount; row++)
                if (nextSpawn < spawnTypes.length && spawnPosX[nextSpawn] + 128 == mapColumn + 1 + 15
                        && spawnPosY[nextSpawn] == row) {
                    // Sprites enter at x 193 pixels when the sub-offset is 0, just past the
                    // 176-pixel screen edge, at y row*12 pixels.
                    spawnSprite((192 - mapSubOffset + columnOffset * 12 + 1) * 1000,
                            spawnPosY[nextSpawn] * 12 * 1000, spawnTypes[nextSpawn]);
                    nextSpawn++;
                }

        }
    }

    /**
     * The player loses health on solid tiles only while not invulnerable (invulnerableTimer 0). Losing
     * health also clears every category-3 sprite, which includes the player's shots.
     */
    public void updateTileCollisions() {
        if (spriteX[0] / 1000 < 176
                && spriteHealth[0] > 0) {
            boolean hitSolid = false;
            // The player probes two points, a quarter of its width left and right of its centre,
            // at centre height.
            if (tileAt(spriteX[0] - spriteHalfWidth[0] / 2, spriteY[0], false) == 1
                    || tileAt(spriteX[0] + spriteHalfWidth[0] / 2, spriteY[0], false) == 1)
                hitSolid = true;
            if (hitSolid && invulnerableTimer == 0) {
                spriteHealth[0]--;
                soundPlayer.vibrate();
                spawnSprite(spriteX[0], spriteY[0], 37);
                for (int i = 0; i < 64; i++)
                    if (typeCategory[spriteIds[i]] == 3)
                        spriteIds[i] = 0;

            }
        }
        // Level 3 has breakable tiles, id 59. Types 169 to 174 clear one at their centre; other
        // category 1 and 3 sprites clear any under their corners or centre, and the listed shot
        // types are used up when they break one.
        if (levelNumber == 3) {
            for (int index = 1; index < 64; index++)
                if (spriteIds[index] != 0) {
                    if ((spriteIds[index] == 169 || spriteIds[index] == 170 || spriteIds[index] == 171
                            || spriteIds[index] == 172 || spriteIds[index] == 173 || spriteIds[index] == 174)
                            && tileAt(spriteX[index], spriteY[index], true) == 59)
                        setTile(spriteX[index], spriteY[index], (short) 0);
                    else if (typeCategory[spriteIds[index]] == 3
                            || typeCategory[spriteIds[index]] == 1) {
                        boolean brokeTile = false;
                        if (tileAt(spriteX[index]
                                - spriteHalfWidth[index], spriteY[index] - spriteHalfHeight[index], true) == 59) {
                            setTile(spriteX[index]
                                    - spriteHalfWidth[index], spriteY[index] - spriteHalfHeight[index], (short) 0);
                            brokeTile = true;
                        }
                        if (tileAt(spriteX[index] + spriteHalfWidth[index], spriteY[index]
                                - spriteHalfHeight[index], true) == 59) {
                            setTile(spriteX[index] + spriteHalfWidth[index], spriteY[index]
                                    - spriteHalfHeight[index], (short) 0);
                            brokeTile = true;
                        }
                        if (tileAt(spriteX[index]
                                - spriteHalfWidth[index], spriteY[index] + spriteHalfHeight[index], true) == 59) {
                            setTile(spriteX[index]
                                    - spriteHalfWidth[index], spriteY[index] + spriteHalfHeight[index], (short) 0);
                            brokeTile = true;
                        }
                        if (tileAt(spriteX[index] + spriteHalfWidth[index], spriteY[index]
                                + spriteHalfHeight[index], true) == 59) {
                            setTile(spriteX[index] + spriteHalfWidth[index], spriteY[index]
                                    + spriteHalfHeight[index], (short) 0);
                            brokeTile = true;
                        }
                        if (tileAt(spriteX[index], spriteY[index], true) == 59) {
                            setTile(spriteX[index], spriteY[index], (short) 0);
                            brokeTile = true;
                        }
                        if (brokeTile) {
                            switch (spriteIds[index]) {
                            case 29:
                            case 30:
                            case 31:
                            case 33:
                            case 42:
                            case 43:
                            case 44:
                            case 45:
                            case 46:
                            case 47:
                                removeSprite(index);
                                break;

                            default:
                                break;
                            }
                        }
                    }
                }

        }
        // Category 1 sprites, and category 4 sprites whose age is not negative, are removed on
        // solid tiles and leave an effect sprite chosen by type. Kind 5 shooters give their shots
        // age -6, so those pass through tiles for six frames.
        for (int index = 1; index < 64; index++)
            if (spriteIds[index] != 0 && (
                    typeCategory[spriteIds[index]] == 1
                            || typeCategory[spriteIds[index]] == 4
                            && spriteAge[index] >= 0)
                    && tileAt(spriteX[index], spriteY[index], false) == 1) {
                switch (spriteIds[index]) {
                case 15:
                    spawnSprite(spriteX[index], spriteY[index], 10);
                    break;

                case 16:
                case 66:
                case 67:
                    spawnSprite(spriteX[index], spriteY[index], 36);
                    break;

                case 23:
                case 24:
                case 25:
                case 26:
                case 27:
                    spawnSprite(spriteX[index], spriteY[index], 35);
                    break;

                case 28:
                case 32:
                case 48:
                case 54:
                case 55:
                case 56:
                case 60:
                case 61:
                    spawnSprite(spriteX[index], spriteY[index], 13);
                    break;

                case 29:
                case 30:
                    spawnSprite(spriteX[index], spriteY[index], 36);
                    // A destroyed orbiter delays the next pair by orbiterDelay frames.
                    orbiterTimer = -orbiterDelay;
                    break;

                case 31:
                case 33:
                case 42:
                case 43:
                case 44:
                case 45:
                case 46:
                case 47:
                    spawnSprite(spriteX[index], spriteY[index], 11);
                    break;

                default:
                    break;
                }
                removeSprite(index);
            }

    }

    // Returns the raw tile when raw is set, otherwise 1 if the point hits a solid part of the tile
    public int tileAt(int x, int y, boolean raw) {
        try {
            int px = x / 1000;
            // X is shifted one column (12 pixels) plus the scroll sub-offset, so view column 0 is
            // just left of the screen. For x 30000 and sub-offset 5: 47 pixels, view column 3, map
            // column mapColumn + 2.
            px += 12;
            int scrolledX = px + mapSubOffset;
            int py = y / 1000;
            int pixelX = scrolledX;
            int pixelY = py;
            int viewColumn = pixelX / 12;
            int viewRow = pixelY / 12;
            if (viewRow >= 0 && viewRow < 15 && viewColumn < mapWidth) {
                int column = mapColumn + viewColumn - 1;
                int row = viewRow;
                if (column >= 0 && column < mapWidth && row >= 0 && row < 15) {
                    short tile = mapTiles[column][row];
                    // The kind comes from the tile in the map, the param from its redirect target
                    // when tileFlags is set.
                    byte kind = tileKinds[tile];
                    if (tileFlags[tile] != 0)
                        tile = tileFlags[tile];
                    byte param = tileParams[tile];
                    int shape;
                    if (kind == 0) {
                        shape = param;
                    } else {
                        switch (kind) {
                        case 1:
                            shape = tileShapes[param][0];
                            break;

                        case 2:
                            shape = tileShapes[param][1];
                            break;

                        case 3:
                            shape = tileShapes[param][2];
                            break;

                        case 5:
                            shape = tileShapes[param][3];
                            break;

                        case 6:
                            shape = tileShapes[param][4];
                            break;

                        default:
                            shape = 0;
                            break;
                        }
                    }
                    if (raw)
                        return mapTiles[column][row];
                    int cellX = pixelX % 12;
                    int cellY = pixelY % 12;
                    // Every positive shape returns solid here, before the cell tests below.
                    if (shape > 0)
                        return 1;
                    switch (shape) {
                    case 0:
                        return 0;

                    case 1:
                        return 1;

                    case 2:
                        if (cellX < 6 && cellY < 6)
                            return 1;
                        break;

                    case 3:
                        if (cellX >= 6 && cellY < 6)
                            return 1;
                        break;

                    case 4:
                        if (cellX < 6 && cellY >= 6)
                            return 1;
                        break;

                    case 5:
                        if (cellX >= 6 && cellY >= 6)
                            return 1;
                        break;

                    case 6:
                        if (cellY < 6)
                            return 1;
                        break;

                    case 7:
                        if (cellY >= 6)
                            return 1;
                        break;

                    case 8:
                        if (cellX < 6)
                            return 1;
                        break;

                    case 9:
                        if (cellX >= 6)
                            return 1;
                        break;

                    default:
                        break;
                    }
                    return 0;
                }
                return 0;
            }
            return 0;
        } catch (Exception e) {
            // Any failure, such as an index outside the tables, reads as empty.
            return 0;
        }
    }

    /**
     * Replaces the map tile under a point, with the same mapping as tileAt, and has the renderer
     * redraw it. Nothing happens before the renderer has its offscreen buffer, when y is outside 0
     * to 180 pixels, or when x is negative.
     */
    public void setTile(int x, int y, short tile) {
        if (mapRenderer.offscreen != null && y >= 0 && y < 180000 && x >= 0) {
            int px = x / 1000;
            px += 12;
            int scrolledX = px + mapSubOffset;
            int py = y / 1000;
            int viewColumn = scrolledX / 12;
            int row = py / 12;
            int column = mapColumn + viewColumn - 1;
            mapTiles[column][row] = tile;
            mapRenderer.drawTileColumn(x, y, tile, true);
        }
    }

    /**
     * On level 1 the stars stop once the view passes column 100.
     */
    public void drawWorld(Graphics g) {
        mapRenderer.drawBuffer(g);
        if (levelHasStars[levelNumber - 1] && (levelNumber != 1 || mapColumn + 15 < 100))
            drawStars(g);
    }

    public void initParticles() {
        particleLife = 20;
        particleSpread = 4000;
        particleX = new int[64];
        particleY = new int[64];
        particleVelX = new short[64];
        particleVelY = new short[64];
        particleAge = new byte[64];
        particleWide = new boolean[64];
    }

    /**
     * Frees every particle slot.
     */
    public void clearParticles() {
        for (int i = 0; i < 64; i++)
            particleAge[i] = -1;

    }

    /**
     * Takes a free particle slot for each of count particles. Slot 63 is never used, and the rest
     * are silently dropped when the slots are full.
     */
    public void spawnParticles(int x, int y, int count) {
        for (int i = 0; i < count; i++) {
            int slot = -1;
            while (++slot < 63)
                if (particleAge[slot] == -1) {
                    particleX[slot] = x;
                    particleY[slot] = y;
                    // nextInt() % spread is signed, so velocities point in any direction.
                    particleVelX[slot] = (short) (random.nextInt() % particleSpread);
                    particleVelY[slot] = (short) (random.nextInt() % particleSpread);
                    // A negative remainder of nextInt() % 3 occurs about one time in three and
                    // makes a 2x2 particle.
                    if (random.nextInt() % 3 < 0)
                        particleWide[slot] = true;
                    else
                        particleWide[slot] = false;
                    // A random starting age of 0 to 9 staggers when each burst fades out.
                    particleAge[slot] = (byte) Math.abs(random.nextInt() % 10);
                    break;
                }
        }

    }

    public void updateParticles() {
        for (int i = 0; i < 64; i++)
            if (particleAge[i] != -1) {
                particleX[i] += particleVelX[i];
                particleY[i] += particleVelY[i];
                particleAge[i]++;
                if (particleAge[i] == particleLife)
                    particleAge[i] = -1;
            }

    }

    public void drawParticles(Graphics g, boolean ignoreCamera) {
        for (int i = 0; i < 64; i++)
            if (particleAge[i] != -1) {
                // The colour fades from yellow by 0x1100 per 4 frames of age: age 19 takes 4 steps
                // and gives 0xffbb44.
                g.setColor(0xffff44 - 4352 * (particleAge[i] / 4));
                int x = roundDiv1000(particleX[i]);
                int y = roundDiv1000(particleY[i]);
                if (!ignoreCamera)
                    y -= cameraY;
                if (x > 0 && x < 176 && y > 0 && y < 168) {
                    x += 0;
                    if (particleWide[i]) {
                        g.drawLine(x, y, x + 1, y);
                        g.drawLine(x, y + 1, x + 1, y + 1);
                    } else {
                        g.drawLine(x, y, x, y);
                    }
                } else {
                    // Particles leaving the 176x168 play area are freed.
                    particleAge[i] = -1;
                }
            }

    }

    /**
     * Builds the animation table, allocates the sprite slots, loads the 210 shared images, and
     * reads the nine per-type tables from /1.dat, 384 shorts each, in field order.
     */
    public void initFrames() {
        spriteFrames = new short[][]{{59, 59, 59, 60, 60, 60, 61, 62, 62, 62, 63, 63, 63}, {35, 36, 37, 38, 39, 40, 41, 42}, {0},
                {46, 45, 44, 43}, {0}, {52, 51, 50, 49, 48, 47}, {58, 57, 56, 55, 54, 53},
                {65, 66, 67, 66, 65, 66, 65, 64, 65, 64}, {79, 78, 77, 76, 75, 74, 73, 72, 71, 70, 69, 68},
                {80, 81, 82, 83, 84}, {85, 86}, {0}, {87, 88, 89, 90, 91, 92, 93, 94}, {0}, {95, 96, 97, 98},
                {99, 100, 101, 102, 103, 104, 105, 106}, {107, 108, 109, 110}, {111, 112}, {113, 114, 115, 116}, {117},
                {118, 119, 120, 121, 122, 123, 124, 125}, {0}, {126, 127}, {128, 129}, {130, 131}, {132, 133},
                {134, 135}, {136, 136, 137, 137},
                {138, 139, 140, 141, 142, 143, 144, 145, 146, 147, 148, 149, 150, 151, 152, 153, 154, 155, 156, 157,
                158, 159, 160, 161, 162, 163, 164, 165, 166, 167, 168, 169}, {170}, {175, 175, 176, 176}, {177},
                {178, 179, 180, 181}, {0, 1, 2, 3, 4}, {5, 5, 6, 6, 7, 7, 8, 8, 9, 9, 10, 10},
                {11, 12, 13, 14, 15, 16, 17, 18},
                {19, 19, 20, 20, 21, 21, 22, 22, 23, 23, 24, 24, 25, 25, 26, 26, 27, 27, 28, 28},
                {29, 29, 30, 30, 31, 31, 32, 32, 33, 33, 34, 34}, {68, 69, 70, 71, 72, 73, 74, 75, 76, 77, 78, 79},
                {68, 68, 69, 69, 70, 70, 71, 71, 72, 72, 73, 73, 74, 74, 75, 75, 76, 76, 77, 77, 78, 78, 79, 79}, {171},
                {172}, {173}, {174},
                {182, 182, 182, 182, 182, 182, 182, 182, 183, 183, 184, 184, 185, 185, 184, 184, 183, 183},
                {186, 186, 186, 186, 186, 186, 186, 186, 187, 187, 188, 188, 189, 189, 188, 188, 187, 187},
                {190, 190, 190, 190, 190, 190, 190, 190, 191, 191, 192, 192, 193, 193, 192, 192, 191, 191},
                {194, 194, 194, 194, 194, 194, 194, 194, 195, 195, 196, 196, 197, 197, 196, 196, 195, 195},
                {198, 198, 198, 198, 198, 198, 198, 198, 199, 199, 200, 200, 201, 201, 200, 200, 199, 199},
                {202, 202, 203, 203}, {204, 204, 205, 205}, {206, 207, 208, 209}, {0}, {0}, {0}, {0}, {0}, {0}, {0},
                {0}, {0}, {0}, {0}, {0},
                {210, 210, 210, 211, 211, 211, 212, 212, 212, 213, 213, 213, 214, 214, 214, 215, 215, 215, 216, 217,
                217, 217, 218, 218, 218, 219, 219, 219},
                {224, 224, 224, 225, 225, 225, 220, 220, 220, 222, 222, 222, 221, 221, 221, 222, 222, 222, 223, 220},
                {226, 227, 228, 229, 230, 231, 232, 233},
                {234, 234, 234, 234, 234, 235, 235, 235, 235, 235, 236, 236, 236, 236, 236, 235, 235, 235, 235, 235},
                {237, 238, 239, 240, 241, 242, 243, 244}, {245, 246, 247, 248, 249, 250, 251, 252}, {256, 257, 258},
                {259, 260, 261}, {262, 263, 264, 265},
                {267, 267, 267, 267, 267, 267, 267, 267, 268, 268, 269, 269, 270, 270, 270, 270, 270, 270, 270, 270,
                269, 269, 268, 268}, {0}, {276}, {253, 254, 255},
                {277, 277, 277, 278, 278, 278, 277, 277, 277, 279, 279, 279, 280, 281, 282}, {283}, {284}, {286}, {285},
                {287, 287, 288, 288, 289, 289, 288, 288},
                {290, 291, 291, 291, 291, 291, 291, 291, 291, 291, 291, 291, 291, 292, 292, 292, 292, 292, 292, 292,
                292, 292, 292, 292, 292, 293, 293, 293, 293, 293, 293, 293, 293, 293, 293, 293, 293},
                {298, 298, 299, 299, 300, 300, 299, 299, 301, 301, 301, 301, 302, 302, 302, 302, 303, 303, 303, 303,
                304, 304, 304, 304, 305, 305, 305, 306, 306, 306, 307, 307, 307, 306, 306, 306},
                {294, 295, 295, 295, 295, 295, 295, 295, 295, 295, 295, 295, 295, 296, 296, 296, 296, 296, 296, 296,
                296, 296, 296, 296, 296, 297, 297, 297, 297, 297, 297, 297, 297, 297, 297, 297, 297}, {308}, {309},
                {310, 310, 311, 311, 312, 312, 313, 313, 314, 314, 315, 315}, {316, 316, 316, 317, 317, 317},
                {318, 318, 318, 319, 319, 319}, {320, 320, 320, 321, 321, 321}, {322, 322, 322, 323, 323, 323},
                {324, 324, 324, 325, 325, 325}, new short[0], {328, 328, 328, 329, 329, 329}, new short[0],
                {332, 332, 332, 333, 333, 333}, {334, 334, 334, 335, 335, 335}, {336, 336, 336, 337, 337, 337},
                {338, 338, 338, 339, 339, 339}, {340, 340, 340, 341, 341, 341}, {342, 342, 342, 343, 343, 343},
                {344, 345, 346, 345}, {347, 347, 348, 348, 349, 349, 350, 350, 351, 351},
                {352, 352, 353, 353, 354, 354, 355, 355, 356, 356}, {357, 358, 359, 360, 361, 362, 363, 364},
                {271, 272, 273}, {273}, {274, 274, 275, 275, 365, 365, 275, 275}, {366}, {367}, {368, 369}, {368},
                {369}, {266}, {0}, {0}, {0}, {0}, {0}, {0}, {0}, {0}, {0}, {0}, {0}, {0}, {374, 375, 376},
                {370, 370, 371, 371, 372, 372, 373, 373},
                {377, 378, 378, 378, 378, 378, 378, 379, 379, 379, 379, 379, 379, 380, 380, 380, 380, 380, 380, 381,
                381, 381, 381, 381, 381, 382, 382, 382, 382, 382, 382, 383, 383, 383, 383, 383, 383, 384, 384, 384, 384,
                384, 384, 383, 383, 383, 383, 383, 383}, {385}, {386}, {387}, {388},
                {389, 389, 390, 390, 391, 391, 392, 392, 391, 391, 390, 390},
                {393, 394, 395, 396, 397, 398, 399, 400, 399, 398, 397, 396, 395, 394, 393, 393, 393, 393, 393, 393,
                393}, {401, 401, 401, 401, 402, 402, 402, 403, 403, 403, 402, 402, 402}, {404}, {405}, {406}, {408},
                {409}, {410}, {411, 412, 413}, {414, 414, 415, 415, 416, 416}, {417}, {418}, {419}, {420}, {421}, {422},
                {423}, {424}, {425}, {426}, {427, 428, 429},
                {430, 431, 431, 431, 431, 431, 431, 431, 431, 431, 431, 431, 431, 431, 431, 431, 431, 431, 431, 431,
                431, 432, 432, 432, 432, 432, 432, 432, 432, 432, 432, 432, 432, 432, 432, 432, 432, 432, 432, 432, 432,
                433, 433, 433, 433, 433, 433, 433, 433, 433, 433, 433, 433, 433, 433, 433, 433, 433, 433, 433, 433},
                {434, 435, 435, 435, 435, 435, 435, 435, 435, 436, 436, 436, 436, 436, 436, 436, 436, 437, 437, 437,
                437, 437, 437, 437, 437, 438, 438, 438, 438, 438, 438, 438, 438, 437, 437, 437, 437, 437, 437, 437, 437,
                436, 436, 436, 436, 436, 436, 436, 436, 435, 435, 435, 435, 435, 435, 435, 435},
                {440, 440, 441, 441, 442, 442, 442, 442, 442, 442, 441, 441, 440, 440, 439, 439, 439, 439, 439, 439,
                443, 443, 444, 444, 445, 445, 446, 446, 447, 447, 447, 447, 447, 447, 447, 447, 447, 447, 447, 447, 447,
                447, 447, 447, 446, 446, 445, 445, 444, 444, 443, 443, 442, 442, 441, 441, 440, 440, 439, 439},
                {449, 449, 450, 450, 451, 451, 451, 451, 451, 451, 450, 450, 449, 449, 448, 448, 448, 448, 448, 448,
                452, 452, 453, 453, 454, 454, 455, 455, 456, 456, 456, 456, 456, 456, 456, 456, 456, 456, 456, 456, 456,
                456, 456, 456, 455, 455, 454, 454, 453, 453, 452, 452, 451, 451, 450, 450, 449, 449, 448, 448}, {407},
                {0}, {0}, {0}, {0}, {0}, {0}, {0}, {0}, {0}, {0}, {0}, {0}, {0}, {0}, {0}, {0}, {0}, {0}, {0}, {0}, {0},
                {0}, {0}, {0}, {0}, {0}, {0}, {0}, {0}, {0}};

        allocateSprites();
        typeCategory = new short[384];
        frameSet = new short[384];
        behaviorKind = new short[384];
        spriteOriginX = new short[384];
        spriteChild = new short[384];
        tileOffsetX = new short[384];
        tileOffsetY = new short[384];
        spriteKind = new short[384];
        typeHealth = new short[384];
        images = new Image[458];
        imageBytes = new byte[458][];
        loadImages(false);
        short[] table = readShortResource("/1.dat");
        int block = 0;
        System.arraycopy(table, block * 384, typeCategory, 0, 384);
        block++;
        System.arraycopy(table, block * 384, frameSet, 0, 384);
        block++;
        System.arraycopy(table, block * 384, behaviorKind, 0, 384);
        block++;
        System.arraycopy(table, block * 384, spriteOriginX, 0, 384);
        block++;
        System.arraycopy(table, block * 384, spriteChild, 0, 384);
        block++;
        System.arraycopy(table, block * 384, tileOffsetX, 0, 384);
        block++;
        System.arraycopy(table, block * 384, tileOffsetY, 0, 384);
        block++;
        System.arraycopy(table, block * 384, spriteKind, 0, 384);
        block++;
        System.arraycopy(table, block * 384, typeHealth, 0, 384);
        for (int i = 0; i < 384; i++) {
            // Tile offsets are stored at full size and scaled to 75% like the other game
            // distances.
            tileOffsetX[i] = (short) scalePercent(tileOffsetX[i], 75);
            tileOffsetY[i] = (short) scalePercent(tileOffsetY[i], 75);
        }

    }

    /**
     * Marks the frames of every type the level spawns, and of their child types, loads them, then
     * clears all sprites except the player's own objects.
     */
    public void loadLevelImages() {
        imagesNeeded = new boolean[images.length];
        imagesLoaded = new boolean[images.length];
        imagesAlpha = new boolean[images.length];
        for (int i = 0; i < spawnTypes.length; i++)
            if (spawnTypes[i] != 0)
                markImages(spawnTypes[i]);

        loadImages(true);
        clearActiveSprites(false);
    }

    /**
     * With includePlayer false, sprites of category 3 survive. Those are the player and the
     * player's own objects.
     */
    public void clearActiveSprites(boolean includePlayer) {
        for (int i = 0; i < 64; i++)
            if (typeCategory[spriteIds[i]] != 3)
                spriteIds[i] = 0;
            else if (includePlayer)
                spriteIds[i] = 0;

    }

    /**
     * Loads frame images from /s.dat, whose entries omit the shared preload block. Without
     * levelImages, entries 0 to 209 are read back to back; with it, entries 210 to 457 are read
     * where marked, skipping runs of unmarked entries.
     */
    public void loadImages(boolean levelImages) {
        openDataFile("/s.dat", true);
        if (levelImages) {
            skipToFile(210);
            boolean skipping = false;
            for (int j = 210; j < 458; j++)
                if (!imagesNeeded[j] && !imagesLoaded[j]) {
                    skipping = true;
                } else {
                    // A skip is needed only after a run of unread entries, since reading one entry
                    // leaves the stream at the next.
                    if (skipping) {
                        skipToFile(j);
                        skipping = false;
                    }
                    byte[] data = readBytes(fileSizes[j], true);
                    if (imagesLoaded[j])
                        imageBytes[j] = data;
                    else
                        images[j] = Image.createImage(data, 0, data.length);
                }

            // The marking arrays are dropped once loading is done.
            imagesNeeded = null;
            imagesLoaded = null;
        } else {
            for (int i = 0; i < 210; i++) {
                byte[] data = readBytes(fileSizes[i], true);
                images[i] = Image.createImage(data, 0, data.length);
            }

        }
        closeDataFile();
    }

    /**
     * Marks every frame image for the given type and, recursively, for its child types. A child
     * chain that loops back would never end.
     */
    public void markImages(int type) {
        for (int j = 0; j < spriteFrames[frameSet[type]].length; j++) {
            if (images[spriteFrames[frameSet[type]][j]] == null) {
                imagesNeeded[spriteFrames[frameSet[type]][j]] = true;
                if ((typeCategory[type] == 5 || typeCategory[type] == 6) && typeHealth[type] > 1 && typeHealth[type] != 127)
                    imagesAlpha[spriteFrames[frameSet[type]][j]] = true;
            }
        }
        if (spriteChild[type] > 0)
            markImages(spriteChild[type]);
    }

    /**
     * Spawns a type at rest and with no parent.
     */
    public int spawnSprite(int x, int y, int type) { return spawnSpriteAt(x, y, 0, 0, type, -1); }

    /**
     * Finds a free slot, one where spriteIds is 0, and places the given type there. Slot 0 is
     * reserved for the player (type 1), type 116 always takes slot 63 and type 119 slot 62. Returns
     * -1 when no slot is free.
     */
    public int spawnSpriteAt(int x, int y, int velX, int velY, int type, int parent) {
        int index = 0;
        if (type == 1)
            index--;
        while (++index < 64) {
            // Types 116 and 119 are pinned to their slot; if it is taken the loop ends and -1 is
            // returned.
            if (type == 116)
                index = 63;
            if (type == 119)
                index = 62;
            if (spriteIds[index] != 0)
                continue;
            // The spawn point is shifted by the type's tile offset and back by spriteOriginX
            // columns of 12 pixels.
            spriteX[index] = x + tileOffsetX[type] * 1000;
            spriteX[index] -= spriteOriginX[type] * 12 * 1000;
            spriteY[index] = y + tileOffsetY[type] * 1000;
            spriteHalfWidth[index] = images[spriteFrames[frameSet[type]][0]].getWidth() / 2 * 1000;
            spriteHalfHeight[index] = images[spriteFrames[frameSet[type]][0]].getHeight() / 2 * 1000;
            spriteVelX[index] = (short) velX;
            spriteVelY[index] = (short) velY;
            switch (type) {
            case 133:
            case 135:
            case 136:
            case 188:
                spriteFlip[index] = true;
                break;

            default:
                spriteFlip[index] = false;
                break;
            }
            spriteOnScreen[index] = false;
            byte health = (byte) typeHealth[type];
            // Multi-hit enemies and bosses scale with strength and difficulty: health 10 at
            // difficultyFactor 500 and difficulty 1 gives 5 + 2 = 7, plus 16 is 23. The difficulty
            // bonus is skipped if it would reach 126.
            if (health > 1 && health != 127 && (typeCategory[type] == 6 || typeCategory[type] == 5)) {
                health = (byte) (health / 2 + health / 2 * difficultyFactor / 1000);
                if (health + difficulty * 16 < 126)
                    health += difficulty * 16;
            }
            spriteHealth[index] = health;
            spriteHit[index] = false;
            spriteAge[index] = 0;
            spriteFrame[index] = 0;
            spriteIds[index] = (short) type;
            spriteTimer[index] = (short) parent;
            if (type == 323)
                spriteY[index] -= 1000;
            // A child type is spawned recursively at the parent's position, recording the parent
            // slot in its spriteTimer.
            if (spriteChild[type] > 0)
                spawnSpriteAt(spriteX[index], spriteY[index], velX, velY, spriteChild[type], index);
            break;
        }
        return index < 64 ? index : -1;
    }

    public int countSprites(int type) {
        int count = 0;
        for (int i = 0; i < 64; i++)
            if (spriteIds[i] == type)
                count++;

        return count;
    }

    /**
     * Decodes every image held as raw bytes and marks the images ready.
     */
    public void rebuildImages() {
        for (int i = 0; i < imageBytes.length; i++)
            if (imageBytes[i] != null)
                images[i] = Image.createImage(imageBytes[i], 0, imageBytes[i].length);

        imagesReady = true;
    }

    /**
     * Combines difficulty (35%), level (25%) and force level (40%) into difficultyFactor, then
     * updates each live sprite. For difficulty 3, level 7 and force 3: 99*350/1000 = 34,
     * 96*250/1000 = 24, 99*400/1000 = 39, so 97 times 10 is 970.
     */
    public void updateDifficultyAndSprites() {
        int difficulties = 4;
        int levels = 7;
        int forceLevels = 4;
        int difficultyPercent = 100 / (difficulties - 1) * difficulty;
        int levelPercent = 100 / (levels - 1) * (levelNumber - 1);
        int forcePercent = 100 / (forceLevels - 1) * forceLevel;
        difficultyFactor = scaleMilli(difficultyPercent, 350) + scaleMilli(levelPercent, 250) + scaleMilli(forcePercent, 400);
        difficultyFactor *= 10;
        for (int i = 0; i < 64; i++)
            if (spriteIds[i] > 0)
                updateSprite(i);

    }

    /**
     * Culls sprites that left the view and resolves collisions and deaths category by category, 0
     * to 8, then counts down invulnerability and runs the boss checks.
     */
    public void updateSprites(Graphics g) {
        for (int category = 0; category < 9; category++) {
            for (int index = 0; index < 64; index++) {
                if (typeCategory[spriteIds[index]] != category)
                    continue;
                if (frame % 1 == 0 && spriteIds[index] > 0) {
                    int width = images[spriteFrames[frameSet[spriteIds[index]]][spriteFrame[index]]].getWidth();
                    int height = images[spriteFrames[frameSet[spriteIds[index]]][spriteFrame[index]]].getHeight();
                    int x = spriteX[index] / 1000;
                    int y = spriteY[index] / 1000;
                    // Categories 1 and 4 go once outside the camera view; categories 0, 5, 7 and 8
                    // go when outside a 176x180 area, but only after they were on screen; type 122
                    // only past 176 pixels left; other categories are never culled here.
                    if (typeCategory[spriteIds[index]] == 1) {
                        if (x + width < 0 || x - width > 176 || y + height < cameraY
                                || y - height > cameraY + 168)
                            removeSprite(index);
                    } else if (typeCategory[spriteIds[index]] != 5 && typeCategory[spriteIds[index]] != 7
                            && typeCategory[spriteIds[index]] != 8 && typeCategory[spriteIds[index]] != 0) {
                        if (typeCategory[spriteIds[index]] == 4
                                && (x + width < 0 || x - width > 176 || y + height < cameraY
                                        || y - height > cameraY + 168))
                            removeSprite(index);
                    } else if (spriteIds[index] == 122) {
                        if (x < -176)
                            removeSprite(index);
                    } else if ((x + width < 0 || x - width > 176 || y + height < 0 || y - height > 180)
                            && spriteOnScreen[index])
                        removeSprite(index);
                }
                // Each step re-checks the slot, since culling or a collision may have freed it.
                if (spriteIds[index] > 0) resolveCollisions(index);
                if (spriteIds[index] > 0) handleSpriteDeath(index);
            }

        }

        // invulnerableTimer counts invulnerability frames down. A value of -1 set when the end sequence starts never
        // counts to zero, because only nonzero values are decremented.
        if (invulnerableTimer != 0)
            invulnerableTimer--;
        updateBossSpawns();
    }

    /**
     * Draws by category 0 to 8, so higher categories appear on top; category 3 is drawn only every
     * fourth frame while invulnerable.
     */
    public void drawSprites(Graphics g) {
        for (int category = 0; category < 9; category++) {
            for (int index = 0; index < 64; index++) {
                if (typeCategory[spriteIds[index]] != category)
                    continue;
                if (category == 3) {
                    if (invulnerableTimer == 0 || invulnerableTimer != 0 && frame % 4 == 0)
                        drawSprite(g, index);
                } else if (spriteY[index] + spriteHalfHeight[index] - cameraY >= 0
                        && spriteY[index] / 1000 - spriteHalfHeight[index] - cameraY <= 168)
                    drawSprite(g, index);
            }

        }

    }

    public void allocateSprites() {
        spriteX = new int[64];
        spriteY = new int[64];
        spriteHalfWidth = new int[64];
        spriteHalfHeight = new int[64];
        spriteVelX = new short[64];
        spriteVelY = new short[64];
        spriteFlip = new boolean[64];
        spriteOnScreen = new boolean[64];
        spriteHealth = new byte[64];
        spriteHit = new boolean[64];
        spriteAge = new short[64];
        spriteFrame = new byte[64];
        spriteIds = new short[64];
        spriteTimer = new short[64];
    }

    /**
     * Handles death effects once health reaches zero. Category 5 awards 200 points per health
     * point. Category 6 bosses start the end sequence instead of dying, and only if
     * bossVulnerable is set.
     */
    public void handleSpriteDeath(int index) {
        if (spriteHealth[index] <= 0)
            switch (typeCategory[spriteIds[index]]) {
            case 1:
                switch (spriteIds[index]) {
                case 29:
                case 30:
                    spawnSprite(spriteX[index], spriteY[index], 36);
                    orbiterTimer = -orbiterDelay;
                    break;

                default:
                    break;
                }
                removeSprite(index);
                break;

            case 4:
                switch (spriteIds[index]) {
                case 15:
                    spawnSprite(spriteX[index], spriteY[index], 10);
                    break;

                default:
                    break;
                }
                removeSprite(index);
                break;

            case 5:
                // Score uses the type's base health, not the difficulty-scaled health.
                score += typeHealth[spriteIds[index]] * 200;
                switch (spriteIds[index]) {
                case 20:
                case 21:
                    spawnSprite(spriteX[index], spriteY[index], 36);
                    break;

                case 89:
                case 90:
                case 91:
                case 92:
                case 93:
                case 110:
                case 111:
                case 112:
                case 113:
                case 116:
                case 119:
                case 126:
                case 175:
                case 176:
                case 177:
                case 178:
                case 179:
                case 180:
                case 181:
                case 182:
                case 183:
                case 184:
                case 185:
                case 186:
                case 187:
                case 200:
                case 201:
                    spawnSprite(spriteX[index], spriteY[index], 38);
                    break;

                case 139:
                case 140:
                case 141:
                case 142:
                case 143:
                case 144:
                case 145:
                case 146:
                case 147:
                case 148:
                case 149:
                case 150:
                case 151:
                case 152:
                case 153:
                case 154:
                case 155:
                case 156:
                case 157:
                case 158:
                case 159:
                case 160:
                case 161:
                case 162:
                case 163:
                case 164:
                    spawnSprite(spriteX[index], spriteY[index], 137);
                    break;

                default:
                    spawnSprite(spriteX[index], spriteY[index], 39);
                    break;
                }
                // Some enemies also drop a pickup type besides their explosion.
                switch (spriteIds[index]) {
                case 97:
                    spawnSprite(spriteX[index], spriteY[index], 49);
                    break;

                case 193:
                    spawnSprite(spriteX[index], spriteY[index], 50);
                    break;

                case 194:
                    spawnSprite(spriteX[index], spriteY[index], 51);
                    break;

                case 195:
                    spawnSprite(spriteX[index], spriteY[index], 53);
                    break;

                case 196:
                    spawnSprite(spriteX[index], spriteY[index], 52);
                    break;

                case 197:
                    spawnSprite(spriteX[index], spriteY[index], 40);
                    break;

                default:
                    break;
                }
                // A sound plays only while the player is alive, one for single-hit enemies and
                // another for tougher ones.
                if (spriteHealth[0] > 0) {
                    if (typeHealth[spriteIds[index]] == 1)
                        soundPlayer.playSound(14, false, true);
                    else
                        soundPlayer.playSound(15, false, true);
                }
                removeSprite(index);
                break;

            case 6:
                if (!endSequenceActive) {
                    if (levelNumber != 4 && levelUnlocked[levelNumber - 1]) {
                        // On level 3 only the last of types 291, 293 and 295 ends the level; the
                        // others just explode.
                        if (levelNumber == 3) {
                            if (countSprites(291) + countSprites(293) + countSprites(295) == 1) {
                                if (bossVulnerable) {
                                    endSequenceActive = true;
                                    markDebrisCells();
                                    score += 15000;
                                    invulnerableTimer = -1;
                                }
                                break;
                            }
                            spawnSprite(spriteX[index], spriteY[index], 38);
                            removeSprite(index);
                            break;
                        }
                        // On level 6 only type 312 ends the level; other parts explode.
                        if (levelNumber == 6) {
                            if (spriteIds[index] == 312) {
                                if (bossVulnerable) {
                                    endSequenceActive = true;
                                    markDebrisCells();
                                    score += 5000;
                                    invulnerableTimer = -1;
                                }
                                break;
                            }
                            spawnSprite(spriteX[index], spriteY[index], 39);
                            removeSprite(index);
                            break;
                        }
                        if (bossVulnerable) {
                            endSequenceActive = true;
                            markDebrisCells();
                            score += 5000;
                            invulnerableTimer = -1;
                        }
                        break;
                    }
                    // On level 4 only type 300 ends the level; other category 6 parts explode.
                    if (spriteIds[index] == 300) {
                        if (bossVulnerable) {
                            endSequenceActive = true;
                            markDebrisCells();
                            score += 5000;
                            invulnerableTimer = -1;
                        }
                        break;
                    }
                    spawnSprite(spriteX[index], spriteY[index], 39);
                    removeSprite(index);
                }
                break;

            default:
                break;
            }
    }

    /**
     * Runs one sprite's logic, movement and animation. During the end sequence bosses stop, and
     * their frame is stepped back before the advance below, so their animation holds.
     */
    public void updateSprite(int index) {
        if (endSequenceActive && typeCategory[spriteIds[index]] == 6) {
            spriteVelX[index] = 0;
            spriteVelY[index] = 0;
            spriteFrame[index]--;
        } else {
            updateSpriteKind(index);
            updateSpriteAi(index);
        }
        spriteX[index] += spriteVelX[index];
        spriteY[index] += spriteVelY[index];
        spriteAge[index]++;
        // The on-screen flag is set once the sprite overlaps a 180-pixel square and is never
        // cleared afterwards.
        if (!spriteOnScreen[index]
                && spriteX[index] + spriteHalfWidth[index] >= 0
                && spriteX[index] - spriteHalfWidth[index] <= 180000
                && spriteY[index] + spriteHalfHeight[index] >= 0
                && spriteY[index] - spriteHalfHeight[index] <= 180000)
            spriteOnScreen[index] = true;
        // The player, type 1, does not animate here; category 8 sprites are removed after their
        // last frame instead of looping.
        if (spriteIds[index] != 1) {
            spriteFrame[index]++;
            if (spriteFrame[index] == spriteFrames[frameSet[spriteIds[index]]].length)
                if (typeCategory[spriteIds[index]] != 8)
                    spriteFrame[index] = 0;
                else
                    removeSprite(index);
        }
        if (++frameCycle == 4)
            frameCycle = 0;
    }

    /**
     * All behaviour kinds go through ActorUpdater; the two flags it sets add the scroll drift so
     * ground-fixed sprites move with the map.
     */
    public void updateSpriteAi(int index) {
        behaviorFlag = false;
        behaviorFlagB = false;
        switch (behaviorKind[spriteIds[index]]) {
        default:
            behavior.updateActor(index);
            if (behaviorFlagB && !mapComplete)
                spriteVelX[index] -= scrollSpeed * 1000;
            if (behaviorFlag) {
                if (mapComplete)
                    spriteVelX[index] = 0;
                else
                    spriteVelX[index] = (short) -(scrollSpeed * 1000);
            }
            return;
        }
    }

    /**
     * Gives amplitude times the sine of (tick*rate/1000 mod 360) degrees. The 100000 factors
     * cancel. For example, tick=6 and rate=7500 give 45 degrees.
     */
    public short angleScale(int amplitude, int rate, int tick) {
        return (short) (sinTable(tick * rate * (100000 / 1000) / 100000 % 360 * 1000) * amplitude / 1000);
    }

    /**
     * Sets the wave pattern's velocity for sprite index at phase step plus tick. The y part
     * leads the x part by wavePhaseOffsets[pattern], and flipX mirrors the horizontal direction.
     */
    public void setSpriteVelocity(int pattern, int step, int tick, boolean flipX, int index) {
        int waveTick = tick + step * wavePhaseSteps[pattern];
        spriteVelX[index] = fixedPoint(angleScale(waveAmplitude, wavePeriods[pattern], waveTick));
        spriteVelY[index] = fixedPoint(angleScale(waveAmplitude, wavePeriods[pattern], waveTick + wavePhaseOffsets[pattern]));
        if (flipX)
            spriteVelX[index] = (short) -spriteVelX[index];
    }

    /**
     * Converts the heading to eight 45-degree directions: 90 degrees gives 90000 / 45 = 2000,
     * rounded to 2. A heading near 360 rounds to 8 and wraps to 0.
     */
    public int spriteDirection(int index) {
        int direction = roundDiv1000(angleOf(spriteVelX[index], spriteVelY[index]) / 45);
        if (direction < 0)
            direction = 7;
        if (direction > 7)
            direction = 0;
        return direction;
    }

    /**
     * A frame of -1 falls back to the first frame.
     */
    public int spriteWidth(int index) {
        byte frameIndex = 0;
        if (spriteFrame[index] != -1)
            frameIndex = spriteFrame[index];
        return images[spriteFrames[frameSet[spriteIds[index]]][frameIndex]].getWidth();
    }

    public int spriteHeight(int index) {
        byte frameIndex = 0;
        if (spriteFrame[index] != -1)
            frameIndex = spriteFrame[index];
        return images[spriteFrames[frameSet[spriteIds[index]]][frameIndex]].getHeight();
    }

    /**
     * Applies the type's firing kind: 1 fires only left of x 120 pixels, 2 always, 3 drops type 68
     * every fixedPoint(30) = 23 frames, 4 fires type 17 at ages 24 to 120 from points across its
     * height, 5 fires shots that ignore tiles for six frames, and 6 and 7 fire two or three times
     * as often.
     */
    public void updateSpriteKind(int index) {
        switch (spriteKind[spriteIds[index]]) {
        case 1:
            if (spriteX[index] < 120000)
                fireAtPlayer(index);
            break;

        case 2:
            fireAtPlayer(index);
            break;

        case 3:
            if (spriteAge[index] > 0 && spriteAge[index] % fixedPoint(30) == 0)
                spawnSprite(spriteX[index], spriteY[index], 68);
            break;

        case 4:
            int interval = 24;
            int shotY = -1;
            if (spriteAge[index] == interval * 1)
                shotY = spriteY[index];
            else if (spriteAge[index] == interval * 2)
                shotY = spriteY[index] + spriteHalfHeight[index] / 3 * 2;
            else if (spriteAge[index] == interval * 3)
                shotY = spriteY[index] - spriteHalfHeight[index] / 2;
            else if (spriteAge[index] == interval * 4)
                shotY = spriteY[index] - spriteHalfHeight[index] / 3 * 2;
            else if (spriteAge[index] == interval * 5)
                shotY = spriteY[index] + spriteHalfHeight[index] / 2;
            if (shotY != -1)
                spawnSprite(spriteX[index], shotY, 17);
            break;

        case 5:
            int shot = fireAtPlayer(index);
            if (shot > -1)
                spriteAge[shot] = -6;
            break;

        case 6:
            // Each call decrements the shared fire timer, so two calls per frame reach the firing
            // value in half the time.
            fireAtPlayer(index);
            fireAtPlayer(index);
            break;

        case 7:
            fireAtPlayer(index);
            fireAtPlayer(index);
            fireAtPlayer(index);
            break;

        default:
            break;
        }
    }

    /**
     * Counts spriteTimer down, and when it reaches -(fixedPoint(32))-2 it may fire one shot, type
     * 15, at the player. The chance per volley is 1 in odds, and odds shrinks as difficulty rises.
     * Returns the new slot, or -1.
     */
    public int fireAtPlayer(int index) {
        short fireDelay = fixedPoint(32);
        int jitter = (fixedPoint(32) * (1000 - difficultyFactor)) / 1000;
        if (jitter < 1)
            jitter = 1;
        // Bullet speed at difficultyFactor 0 is fixedPoint(3000) = 2250, 2.25 pixels per frame; at
        // 970 it is fixedPoint(5910) = 4433.
        short bulletSpeed = fixedPoint(bulletSpeedBase + (bulletSpeedBase * difficultyFactor) / 1000);
        // At difficultyFactor 0 and difficulty 0, odds is 12. At higher factors it drops toward 1,
        // the floor set just below, where every volley fires.
        int odds = ((fireRateBase * (1000 - difficultyFactor)) / 1000) / (difficulty + 1);
        if (odds < 1)
            odds = 1;
        int shot = -1;
        // The timer starts at the parent slot, -1 for most sprites, so the first check that fires
        // is the 26th call; resetting to -2 makes later volleys 25 calls apart. A child of slot 5
        // first fires on its 32nd call.
        if (spriteTimer[index]-- == -fireDelay - 2) {
            if (Math.abs(random.nextInt()) % odds == 0) {
                // The aim point is jittered by up to jitter pixels, and jitter shrinks to its floor
                // of 1, no jitter, as difficultyFactor approaches 1000.
                int[] aim = computeAim(spriteX[index],
                        spriteY[index], spriteX[0] + (random.nextInt() % jitter) * 1000,
                        spriteY[0] + (random.nextInt() % jitter) * 1000, bulletSpeed);
                shot = spawnSpriteAt(spriteX[index], spriteY[index], aim[0], aim[1], 15, -1);
            }
            spriteTimer[index] = -2;
        }
        return shot;
    }

    /**
     * Turns sprite index's heading toward sprite target by at most maxTurn milli-degrees per call,
     * then sets its speed along the new heading. Differences below maxTurn leave it as it is.
     */
    public void setSpriteVelocityAim(int index, int target, int speed, int maxTurn) {
        int heading = angleOf(spriteVelX[index], spriteVelY[index]);
        int deviation = heading -
                angleOf(spriteX[target] - spriteX[index], spriteY[target] - spriteY[index]);
        if (deviation <= -maxTurn || deviation >= maxTurn) {
            if (deviation >= -180000 && (deviation <= 0 || deviation >= 180000)) {
                heading += maxTurn;
            } else {
                heading -= maxTurn;
                if (heading < 0)
                    heading = 360000 + heading;
            }
        }
        // Angles are y-up, so the sine is negated for screen y.
        spriteVelX[index] = (short) scaleMilli(cosTable(heading), speed);
        spriteVelY[index] = (short) -scaleMilli(sinTable(heading), speed);
    }

    /**
     * Removes a sprite together with its chain of children. It only searches slots at or above
     * index, which holds because children take free slots after their parent.
     */
    public void removeSprite(int index) {
        if (spriteChild[spriteIds[index]] > 0) {
            for (int child = index; child < 64; child++)
                if (spriteTimer[child] == index) {
                    removeSprite(child);
                    break;
                }
        }
        spriteIds[index] = 0;
    }

    /**
     * Returns a velocity of magnitude speed pointing from (fromX,fromY) toward (toX,toY). The
     * angle uses only the absolute slope, and the signs are restored from the target's side.
     */
    public int[] computeAim(int fromX, int fromY, int toX, int toY, int speed) {
        int dy = toY - fromY;
        int dx = toX - fromX;
        // dx is bumped to 1 so a target straight above or below does not divide by zero.
        if (dx == 0)
            dx++;
        // For a target 30 pixels right and 30 below: ratio 1000 gives angleFromRatio 45483, about
        // 45.5 degrees, and the sign checks keep both components positive.
        int angle = angleFromRatio(Math.abs((dy * 1000) / dx));
        int velX = scaleMilli(cosTable(angle), speed);
        int velY = scaleMilli(sinTable(angle), speed);
        if (toX < fromX)
            velX = -velX;
        if (toY < fromY)
            velY = -velY;
        return new int[] {
                velX, velY
        };
    }

    /**
     * Resolves one sprite's contacts while it is left of the screen's right edge. Category 3
     * sprites other than the player cancel category 4 sprites and damage enemies; the player takes
     * contact damage, collects pickups and docks the force; category 1 sprites trade damage with
     * the first enemy they touch.
     */
    public void resolveCollisions(int index) {
        if (spriteX[index] / 1000 < 176) {
            if (typeCategory[spriteIds[index]] == 3 && spriteHealth[0] > 0) {
                if (spriteIds[index] != 1) {
                    // Player shots against enemies
                    for (int target = 0; target < 64; target++) {
                        // Only the first overlapping category 4 sprite is handled, and the method
                        // returns there whether or not it was cancelled.
                        if (typeCategory[spriteIds[target]] == 4) {
                            if (rectsOverlap(spriteX[index] - spriteHalfWidth[index], spriteY[index] - spriteHalfHeight[index],
                                    spriteX[index] + spriteHalfWidth[index], spriteY[index] + spriteHalfHeight[index],
                                    spriteX[target] - spriteHalfWidth[target], spriteY[target] - spriteHalfHeight[target],
                                    spriteX[target] + spriteHalfWidth[target], spriteY[target] + spriteHalfHeight[target])) {
                                switch (spriteIds[target]) {
                                case 15:
                                    spawnSprite(spriteX[target], spriteY[target], 10);
                                    removeSprite(target);
                                    return;

                                case 16:
                                case 66:
                                case 67:
                                case 290:
                                    spawnSprite(spriteX[target], spriteY[target], 36);
                                    removeSprite(target);
                                    return;

                                default:
                                    return;
                                }
                            }
                        } else if ((typeCategory[spriteIds[target]] == 5 || typeCategory[spriteIds[target]] == 6)
                                && rectsOverlap(spriteX[index] - spriteHalfWidth[index], spriteY[index] - spriteHalfHeight[index],
                                spriteX[index] + spriteHalfWidth[index], spriteY[index] + spriteHalfHeight[index],
                                spriteX[target] - spriteHalfWidth[target], spriteY[target] - spriteHalfHeight[target],
                                spriteX[target] + spriteHalfWidth[target], spriteY[target] + spriteHalfHeight[target])) {
                            // Single-hit types lose a point each overlapping frame; indestructible
                            // ones (127) flag a force recall while it is detached; others lose a
                            // point every third frame and flash.
                            if (typeHealth[spriteIds[target]] == 1) {
                                spriteHealth[target]--;
                            } else if (typeHealth[spriteIds[target]] == 127) {
                                if (!forceAttached) {
                                    forceLaunched = false;
                                    forceRecall = true;
                                }
                            } else if (frame % 3 == 0) {
                                spriteHealth[target]--;
                                spriteHit[target] = true;
                            }
                        }
                    }
                    return;
                }
                // Contact damage is checked only while not invulnerable, and only the first
                // overlapping enemy with health counts.
                if (invulnerableTimer == 0) {
                    for (int enemy = 0; enemy < 64; enemy++) {
                        if ((typeCategory[spriteIds[enemy]] == 5 ||
                                typeCategory[spriteIds[enemy]] == 7 ||
                                typeCategory[spriteIds[enemy]] == 4 ||
                                typeCategory[spriteIds[enemy]] == 6)
                                && rectsOverlap(spriteX[index] + playerHitbox[0] * 1000, spriteY[index] + playerHitbox[1] * 1000,
                                        spriteX[index] + playerHitbox[2] * 1000,
                                        spriteY[index] + playerHitbox[3] * 1000,
                                        spriteX[enemy] - spriteHalfWidth[enemy], spriteY[enemy] - spriteHalfHeight[enemy],
                                        spriteX[enemy] + spriteHalfWidth[enemy], spriteY[enemy] + spriteHalfHeight[enemy])
                                && spriteHealth[enemy] > 0) {
                            boolean hits = true;
                            // Diagonal enemies only hit along their slanted body
                            if (spriteIds[enemy] == 110 || spriteIds[enemy] == 113
                                    || spriteIds[enemy] == 111 || spriteIds[enemy] == 112) {
                                // For types 110 and 113 the hit band is |dx + dy| within half the
                                // width; for 111 and 112 it is |dx - dy|, the other diagonal.
                                int dx = spriteX[index] - spriteX[enemy];
                                int dy = spriteY[index] - spriteY[enemy];
                                if ((spriteIds[enemy] == 110 || spriteIds[enemy] == 113)
                                        && (dx + dy < -spriteHalfWidth[enemy] || dx + dy > spriteHalfWidth[enemy]))
                                    hits = false;
                                if ((spriteIds[enemy] == 111 || spriteIds[enemy] == 112)
                                        && (dx - dy < -spriteHalfWidth[enemy] || dx - dy > spriteHalfWidth[enemy]))
                                    hits = false;
                            }
                            if (hits) {
                                // Contact trades health through damageSprite, then clears every
                                // category 3 slot.
                                damageSprite(index, enemy);
                                soundPlayer.vibrate();
                                spawnSprite(spriteX[index], spriteY[index], 37);
                                for (int i = 0; i < 64; i++)
                                    if (typeCategory[spriteIds[i]] == 3)
                                        spriteIds[i] = 0;

                            }
                            break;
                        }
                        if (spriteHealth[0] <= 0)
                            break;
                    }
                }
                if (spriteHealth[0] > 0) {
                    for (int pickup = 0; pickup < 64; pickup++) {
                        if (typeCategory[spriteIds[pickup]] == 0
                                && rectsOverlap(spriteX[index] - spriteHalfWidth[index], spriteY[index] - spriteHalfHeight[index],
                                        spriteX[index] + spriteHalfWidth[index], spriteY[index] + spriteHalfHeight[index],
                                        spriteX[pickup] - spriteHalfWidth[pickup], spriteY[pickup] - spriteHalfHeight[pickup],
                                        spriteX[pickup] + spriteHalfWidth[pickup], spriteY[pickup] + spriteHalfHeight[pickup])) {
                            // Pickup effects: 40 adds a pod, 49 to 51 set the weapon and raise the
                            // force, 52 enables orbiters, and 53 raises speed with an effect
                            // sprite while below the top speed.
                            switch (spriteIds[pickup]) {
                            case 40:
                                addPod();
                                break;

                            case 49:
                                weaponType = weaponLaser;
                                upgradeForce();
                                break;

                            case 50:
                                weaponType = weaponSpread;
                                upgradeForce();
                                break;

                            case 51:
                                weaponType = weaponChain;
                                upgradeForce();
                                break;

                            case 52:
                                orbitersEnabled = true;
                                break;

                            case 53:
                                if (speedLevel < shipSpeeds.length - 1) {
                                    speedLevel++;
                                    spawnSprite(spriteX[index], spriteY[index], 70);
                                }
                                break;

                            default:
                                break;
                            }
                            soundPlayer.playSound(18, false, true);
                            removeSprite(pickup);
                        }
                    }

                }
                // A detached force that touches the player docks on the side it came from: behind,
                // it sits 36 pixels further back; in front, the charge orb also moves 12 pixels
                // forward.
                if (forceLevel > forceOff && rectsOverlap(spriteX[0] - spriteHalfWidth[0], spriteY[0]
                                - spriteHalfHeight[0], spriteX[0] + spriteHalfWidth[0],
                        spriteY[0] + spriteHalfHeight[0], spriteX[forceSprite] - spriteHalfWidth[forceSprite],
                        spriteY[forceSprite] - spriteHalfHeight[forceSprite], spriteX[forceSprite] + spriteHalfWidth[forceSprite],
                        spriteY[forceSprite] + spriteHalfHeight[forceSprite])
                        && !forceAttached) {
                    if (spriteX[forceSprite] < spriteX[0]) {
                        spriteX[forceSprite] = spriteX[0] + tileOffsetX[spriteIds[forceSprite]] * 1000 - 36000;
                    } else {
                        spriteX[forceSprite] = spriteX[0] + tileOffsetX[spriteIds[forceSprite]] * 1000;
                        if (chargeSprite != -1)
                            spriteX[chargeSprite] += 12000;
                    }
                    spriteY[forceSprite] = spriteY[0] + tileOffsetY[spriteIds[forceSprite]] * 1000;
                    forceAttached = true;
                    forceMoving = false;
                    forceLaunched = false;
                }
            } else if (typeCategory[spriteIds[index]] == 1) {
                for (int target = 0; target < 64; target++) {
                    // && binds tighter than ||, so the health test applies only to category 6
                    // targets.
                    if ((typeCategory[spriteIds[target]] == 5 || typeCategory[spriteIds[target]] == 7 || typeCategory[spriteIds[target]] == 6
                            && spriteHealth[target] > 0)
                            && rectsOverlap(spriteX[index] - spriteHalfWidth[index],
                            spriteY[index] - spriteHalfHeight[index], spriteX[index] + spriteHalfWidth[index],
                            spriteY[index] + spriteHalfHeight[index], spriteX[target] - spriteHalfWidth[target],
                            spriteY[target] - spriteHalfHeight[target], spriteX[target] + spriteHalfWidth[target],
                            spriteY[target] + spriteHalfHeight[target])) {
                        damageSprite(index, target);
                        spriteHit[target] = true;
                        return;
                    }
                }
            }
        }
    }

    /**
     * Strict bounds: points on an edge are outside.
     */
    public boolean pointInRect(int x, int y, int left, int top, int right, int bottom) {
        if (x > left && x < right && y > top && y < bottom)
            return true;
        return false;
    }

    /**
     * Inclusive bounds: rectangles that only touch along an edge count as overlapping.
     */
    public boolean rectsOverlap(int left1, int top1, int right1, int bottom1, int left2,
            int top2, int right2, int bottom2) {
        if (bottom1 >= top2 && top1 <= bottom2 && right1 >= left2 && left1 <= right2)
            return true;
        return false;
    }

    /**
     * Both lose health: the sprite with more health absorbs the other's health, and the other
     * loses what was absorbed. Health 5 against 3 leaves 2 and 0; an indestructible 127 loses
     * nothing and returns 127, so the other drops by 127.
     */
    public void damageSprite(int first, int second) {
        if (spriteHealth[first] > spriteHealth[second])
            spriteHealth[second] -= takeDamage(first, spriteHealth[second]);
        else
            spriteHealth[first] -= takeDamage(second, spriteHealth[first]);
    }

    /**
     * Reduces sprite index's health by amount and returns how much was actually absorbed. Health
     * 127 is indestructible: it absorbs everything and is never reduced.
     */
    public int takeDamage(int index, int amount) {
        if (spriteHealth[index] == 127)
            return 127;
        if (spriteHealth[index] > 0) {
            spriteHealth[index] -= amount;
            // Overkill is not counted: health 3 hit for 5 ends at -2 and returns 3.
            if (spriteHealth[index] < 0)
                return amount + spriteHealth[index];
            return amount;
        }
        return 0;
    }

    /**
     * Draws the current frame centred on the sprite, shifted by the camera. A flagged hit adds
     * eight particles for destructible sprites, and the flag is cleared after drawing; drawing
     * errors are ignored.
     */
    public void drawSprite(Graphics g, int index) {
        int screenX = 0 + spriteX[index] / 1000;
        try {
            if (spriteHit[index]) {
                if (spriteHealth[index] < 127)
                    spawnParticles(spriteX[index], spriteY[index], 8);
                g.drawImage(images[spriteFrames[frameSet[spriteIds[index]]][spriteFrame[index]]], screenX,
                        spriteY[index] / 1000 - cameraY,
                        Graphics.VCENTER | Graphics.HCENTER);
            } else {
                g.drawImage(images[spriteFrames[frameSet[spriteIds[index]]][spriteFrame[index]]], screenX,
                        spriteY[index] / 1000 - cameraY,
                        Graphics.VCENTER | Graphics.HCENTER);
            }
            spriteHit[index] = false;
        }
        catch (Exception ignored) {
        }
    }

    public void resetLevelFlags() {
        endSequenceActive = false;
        mapCompleteTicks = 0;
        bossHits = 0;
        imagesReady = false;
    }

    /**
     * Marks the 12-pixel cells of a 180-pixel square that overlap any category 6 sprite or hold a
     * map tile id above levelBonusBase, resets the explosion count, and plays the boss-down sound
     * with vibration.
     */
    public void markDebrisCells() {
        for (int x = 0; x < 180; x += 12) {
            for (int y = 0; y < 180; y += 12) {
                debrisCells[x / 12][y / 12] = false;
                for (int i = 0; i < 64; i++)
                    if (typeCategory[spriteIds[i]] == 6
                            && rectsOverlap(spriteX[i] - spriteHalfWidth[i],
                            spriteY[i] - spriteHalfHeight[i],
                            spriteX[i] + spriteHalfWidth[i],
                            spriteY[i] + spriteHalfHeight[i],
                            x * 1000, y * 1000, x * 1000 + 12000, y * 1000 + 12000))
                        debrisCells[x / 12][y / 12] = true;

                if (tileAt(x * 1000, y * 1000, true) > levelBonusBase[levelNumber - 1])
                    debrisCells[x / 12][y / 12] = true;
            }

        }

        bossSpawnCount = 0;
        soundPlayer.playSound(17, false, true);
        soundPlayer.vibrate();
    }

    /**
     * During the end sequence: freezes bosses, spawns one explosion per frame in a random marked
     * cell, and after bossSpawnLimit + 1 frames opens the level-complete screen; level 5 goes
     * there at once without explosions. Otherwise it keeps bosses at full health while not
     * vulnerable and counts down to the end sequence after map completion.
     */
    public void updateBossSpawns() {
        if (endSequenceActive) {
            if (levelNumber != 5) {
                for (int i = 0; i < 64; i++)
                    if (typeCategory[spriteIds[i]] == 6) {
                        spriteVelX[i] = 0;
                        spriteVelY[i] = 0;
                    }

                int column = 0;
                int row = 0;
                // Keeps picking random cells until one is allowed. This never ends if
                // markDebrisCells marked no cell.
                while (!debrisCells[column][row]) {
                    // Remainders are signed and are made positive, so columns and rows both fall
                    // in 0 to 14; type 38 replaces 39 about one time in 16.
                    column = random.nextInt() % 180 / 12;
                    row = random.nextInt() % 15;
                    if (column < 0)
                        column = -column;
                    if (row < 0)
                        row = -row;
                }
                int type = 39;
                if (random.nextInt() % 16 == 0)
                    type = 38;
                spawnSprite((column * 12 + 6) * 1000, (row * 12 + 6) * 1000, type);
            }
            if (bossSpawnCount++ == bossSpawnLimit || levelNumber == 5) {
                setScreen(18);
                setState(2);
            }
        } else {
            if (!bossVulnerable) {
                for (int i = 0; i < 64; i++)
                    switch (spriteIds[i]) {
                    case 272:
                    case 283:
                    case 300:
                    case 312:
                        spriteHealth[i] = bossHealthDefault;
                        spriteHit[i] = false;
                        break;

                    default:
                        break;
                    }

            }
            if (mapComplete && ++mapCompleteTicks == mapCompleteDelay) {
                endSequenceActive = true;
                markDebrisCells();
                invulnerableTimer = -1;
            }
        }
    }

    /**
     * Places 11 stars at random positions with layers 1 to 11; the layer sets each star's speed
     * and streak length.
     */
    public void initStars() {
        starCount = fixedPoint(10);
        starShades = new int[] {
                0xff,
                214,
                172,
                131,
                89,
                48
        };
        starLayerShades = new int[][] {
                new int[] {3},
                new int[] {1, 4},
                new int[] {0, 3, 5},
                new int[] {0, 2, 4, 5},
                new int[] {0, 1, 3, 4, 5},
                new int[] {0, 1, 2, 3, 4, 5}
        };
        starX = new int[11];
        starY = new int[11];
        starLayer = new int[11];
        levelHasStars = new boolean[] { true, false, true, false, false, false, false };
        for (int i = 0; i < 11; i++) {
            starX[i] = random.nextInt() % 176;
            starY[i] = random.nextInt() % 180;
            // With starCount 8, 11 / 8 is 1, so star i gets layer i + 1.
            starLayer[i] = (i / (11 / starCount)) + 1;
            if (starX[i] < 0)
                starX[i] = -starX[i];
            if (starY[i] < 0)
                starY[i] = -starY[i];
        }

    }

    public void updateStars() {
        for (int i = 0; i < 11; i++) {
            starX[i] -= starLayer[i] * scrollSpeed;
            if (starX[i] < 0) {
                // A star leaving the left edge re-enters at the right with a new random row.
                starX[i] = 176 + starLayer[i] * scrollSpeed;
                starY[i] = random.nextInt() % 180;
                if (starY[i] < 0)
                    starY[i] = -starY[i];
            }
        }

    }

    /**
     * Draws each star as starLayer/2 + 1 segments of scrollSpeed pixels in fading shades, only
     * over empty tiles.
     */
    public void drawStars(Graphics g) {
        for (int i = 0; i < 11; i++) {
            for (int segment = 0; segment < starLayer[i] / 2 + 1; segment++) {
                int shade = starShades[starLayerShades[starLayer[i] / 2][segment]];
                // Near the end of level 1 stars dim as the view approaches column 100: at column
                // sum 90 a shade of 255 becomes 15 * 10 = 150.
                if (levelNumber == 1 && mapColumn + 15 >= 88)
                    shade = (shade / 16) * (100 - (mapColumn + 15));
                g.setColor(0, shade, shade);

                if (tileAt((starX[i] + segment * scrollSpeed) * 1000, starY[i] * 1000, false) == 0) {
                    g.drawLine(0 + starX[i] + segment * scrollSpeed, starY[i] - cameraY,
                            0 + starX[i] + segment * scrollSpeed + (scrollSpeed * 1 - 1),
                            starY[i] - cameraY);
                }
            }

        }

    }

    /**
     * Draws the HUD below the 168-pixel play area. With redraw it repaints the panel and lives;
     * otherwise only changed score digits are redrawn.
     */
    public void drawHud(Graphics g, boolean redraw) {
        stateTimer -= 1L;
        // After a respawn stateTimer counts down from 16; the ready banner shows while it is
        // between -16 and -1, only during play and once some points are scored.
        if (stateTimer >= -respawnFrames && stateTimer < 0L && score > 0
                && spriteHealth[0] > 0 && renderPhase == 1)
            g.drawImage(readyImage, 88, 84, Graphics.VCENTER | Graphics.HCENTER);
        if (redraw) {
            g.setColor(0);
            g.fillRect(0, 168, 176, 40);
            g.drawImage(hudImage, 0, 168, Graphics.TOP | Graphics.LEFT);
            int x = 88;
            int y = 182;
            // Lives are shown as one digit, capped at 9.
            int shownLives = lives > 9 ? 9 : lives;
            g.drawImage(digits[shownLives], x, y, Graphics.TOP | Graphics.LEFT);
        }
        if (lastScore != score || redraw) {
            int x = -4;
            int y = 193;
            x += 83;

            int scoreRest = score;
            int highRest = highScores[0];
            // Seven digits, lowest first, right-aligned from x 79 and 10 pixels apart; the high
            // score is drawn 88 pixels to the right and mirrors the score once it is beaten.
            for (int i = 0; i < 7; i++) {
                int digit = scoreRest % 10;
                int highDigit = highRest % 10;
                if (digit != lastDigits[i] || redraw) {
                    g.drawImage(digits[digit], x, y, Graphics.TOP | Graphics.RIGHT);
                    if (score > highScores[0] || redraw) {
                        if (score > highScores[0])
                            highDigit = digit;
                        g.drawImage(digits[highDigit], x + 88, y + 0, Graphics.TOP | Graphics.RIGHT);
                    }
                }
                lastDigits[i] = digit;
                scoreRest /= 10;
                highRest /= 10;
                x -= 10;
            }

            lastScore = score;
        }
        // With chargeMax (96) segments the segment width is 1, so the bar is chargeLevel pixels
        // long.
        drawProgressBar(g, 36, 174, chargeLevel, chargeMax);
        hudDirty = false;
    }

    /**
     * Returns to plain fire: no weapon, pods, orbiters or force, and all beam lanes and arcs idle.
     */
    public void resetWeapons() {
        weaponType = weaponNone;
        firstPodActive = false;
        secondPodActive = false;
        orbitersEnabled = false;
        forceLevel = forceOff;
        charging = false;
        chargeLevel = 0;
        chargeSprite = -1;
        forceSprite = -1;
        forceAttached = false;
        forceMoving = false;
        forceReturning = false;
        forceLaunched = false;
        forceReady = true;
        for (int i = 0; i < beamLanes; i++) {
            for (int j = 0; j < 2; j++) {
                beamTimer[i] = 0;
                beamLength[i] = 0;
                // Only the last pass counts, so each tail ends at 16, the longer lane length,
                // which marks the lane idle at either force level.
                beamTail[i] = beamLengths[j];
            }

        }

        for (int i = 0; i < arcSlots; i++)
            arcType[i] = arcInactive;

        for (int i = 0; i < arcGroups; i++)
            arcGroupEnergy[i] = 0;

        nextArcGroup = 0;
    }

    /**
     * One frame of player weapons: auto-fire timing, charge and release, the basic shot, force or
     * pod shots for the current weapon, then the arc and beam updates and their damage.
     */
    public void updatePlayerWeapons() {
        int shotOffset = 0;
        // With the force docked in front, shots start 12 pixels further ahead.
        if (forceLevel > forceOff && forceAttached && spriteX[forceSprite] > spriteX[0])
            shotOffset += 12000;
        autoFireShot = false;
        // The auto-fire tick counts every frame but fires only while fire is not held.
        if (++autoFireTick >= autoFireRate && autoFire && !keyFire) {
            autoFireShot = true;
            autoFireTick = 0;
        }
        tapShot = false;
        if (keyFire && !endSequenceActive) {
            if (chargeLevel < chargeMax)
                chargeLevel += 4;
            // The charge orb appears at half the threshold. Releasing below the threshold fires a
            // plain tap only when auto-fire is off. Above it, chargeTier picks a charged shot: with
            // threshold 37 and step 12, a level of 61 fires type 25.
            if (chargeSprite == -1 && chargeLevel > chargeThreshold / 2)
                chargeSprite = spawnSpriteAt(spriteX[0] + shotOffset, spriteY[0], 0, 0, 2, 0);
            charging = true;
        } else if (charging) {
            if (chargeLevel < chargeThreshold) {
                if (!autoFire)
                    tapShot = true;
            } else {
                int chargeTier = (chargeLevel - chargeThreshold) / chargeStep;
                spawnSprite(spriteX[0] + shotOffset, spriteY[0], 23 + chargeTier);
            }
            charging = false;
            chargeLevel = 0;
            if (chargeSprite != -1) {
                removeSprite(chargeSprite);
                chargeSprite = -1;
            }
        }
        orbiterTimer++;
        if (chargeLevel > 0)
            spawnOrbiters();
        // Shots need the player in slot 0, no intro and no end sequence; at most three basic shots
        // (type 33) exist at once.
        if ((autoFireShot || tapShot) && !endSequenceActive && !introRunning && spriteIds[0] == 1) {
            if (countSprites(33) < 3)
                spawnSprite(spriteX[0] + shotOffset, spriteY[0], 33);
            spawnOrbiters();
            // A detached force fires its own pattern by level, with at most two of each shot type
            // alive.
            if (!forceAttached) {
                switch (forceLevel) {
                case 1:
                    if (countSprites(31) < 2)
                        spawnSprite(spriteX[forceSprite], spriteY[forceSprite], 31);
                    break;

                case 2:
                    if (countSprites(42) < 2)
                        spawnSprite(spriteX[forceSprite], spriteY[forceSprite], 42);
                    if (countSprites(43) < 2)
                        spawnSprite(spriteX[forceSprite], spriteY[forceSprite], 43);
                    break;

                case 3:
                    if (countSprites(44) < 2)
                        spawnSprite(spriteX[forceSprite], spriteY[forceSprite], 44);
                    if (countSprites(45) < 2)
                        spawnSprite(spriteX[forceSprite], spriteY[forceSprite], 45);
                    if (countSprites(46) < 2)
                        spawnSprite(spriteX[forceSprite], spriteY[forceSprite], 46);
                    if (countSprites(47) < 2)
                        spawnSprite(spriteX[forceSprite], spriteY[forceSprite], 47);
                    break;

                default:
                    break;
                }
            } else {
                // Laser: each idle lane restarts with cleared points and a head placed 24 pixels
                // ahead of or behind the player, on the side where the force is docked.
                if (weaponType == weaponLaser && forceLevel > forceSmall) {
                    for (int lane = 0; lane < beamLanes; lane++)
                        if (beamTail[lane] >= beamLengths[forceLevel - 2]) {
                            beamTail[lane] = 0;
                            beamLength[lane] = 0;
                            beamTimer[lane] = beamLife;
                            for (int point = 0; point < beamLengths[forceLevel - 2]; point++) {
                                beamX[lane][point] = 0;
                                beamY[lane][point] = 0;
                            }

                            if (spriteX[forceSprite] > spriteX[0]) {
                                beamX[lane][beamLengths[forceLevel - 2] - 1] = spriteX[0] + beamStartOffset;
                                beamDX[lane][beamLengths[forceLevel - 2] - 1] = beamStep;
                            } else {
                                beamX[lane][beamLengths[forceLevel - 2] - 1] = spriteX[0] - beamStartOffset;
                                beamDX[lane][beamLengths[forceLevel - 2] - 1] = -beamStep;
                            }
                            beamY[lane][beamLengths[forceLevel - 2] - 1] = spriteY[0];
                            beamDY[lane][beamLengths[forceLevel - 2] - 1] = beamSpreadY[lane];
                        }

                }
                // Spread: the pods fire forward or backward depending on the force side; level 2
                // adds a pair of force shots, and level 3 starts a wide arc while fewer than
                // arcGroupLimit arcs are active.
                if (weaponType == weaponSpread && forceLevel > forceSmall) {
                    if (firstPodActive) {
                        if (spriteX[forceSprite] > spriteX[0]) {
                            if (countSprites(48) < shotLimit)
                                spawnSprite(spriteX[firstPodSprite], spriteY[firstPodSprite], 48);
                        } else if (countSprites(56) < shotLimit)
                            spawnSprite(spriteX[firstPodSprite], spriteY[firstPodSprite], 56);
                    }
                    if (secondPodActive) {
                        if (spriteX[forceSprite] > spriteX[0]) {
                            if (countSprites(61) < shotLimit)
                                spawnSprite(spriteX[secondPodSprite], spriteY[secondPodSprite], 61);
                        } else if (countSprites(60) < shotLimit)
                            spawnSprite(spriteX[secondPodSprite], spriteY[secondPodSprite], 60);
                    }
                    if (forceLevel == forceMedium) {
                        if (spriteX[forceSprite] > spriteX[0]) {
                            if (countSprites(28) < shotLimit)
                                spawnSprite(spriteX[forceSprite], spriteY[forceSprite], 28);
                            if (countSprites(32) < shotLimit)
                                spawnSprite(spriteX[forceSprite], spriteY[forceSprite], 32);
                        } else {
                            if (countSprites(54) < shotLimit)
                                spawnSprite(spriteX[forceSprite], spriteY[forceSprite], 54);
                            if (countSprites(55) < shotLimit)
                                spawnSprite(spriteX[forceSprite], spriteY[forceSprite], 55);
                        }
                    } else if (forceLevel == forceLarge) {
                        int activeArcs = 0;
                        for (int i = 0; i < arcSlots; i++)
                            if (arcType[i] != arcInactive)
                                activeArcs++;

                        if (activeArcs < arcGroupLimit) {
                            int startOffset;
                            if (spriteX[forceSprite] < spriteX[0])
                                startOffset = -arcWidths[0] + arcBackOffset;
                            else
                                startOffset = arcForwardOffset;
                            spawnArc(-1, spriteX[0] / 1000 + startOffset,
                                    spriteY[0] / 1000 - arcHeights[0] / 2, arcWide,
                                    nextArcGroup, false);
                            // Each new arc chain gets a full group's energy; the three groups are
                            // reused in turn.
                            arcGroupEnergy[nextArcGroup] = arcEnergy;
                            if (++nextArcGroup == arcGroups)
                                nextArcGroup = 0;
                        }
                    }
                }
                // Chain: two chains of linked sprites, three links at level 2 and six at level 3,
                // each respawned only once the whole previous chain is gone. Followers get ages
                // -1, -2 and so on by link position.
                if (weaponType == weaponChain && forceLevel > forceSmall) {
                    int chainLength = 6;
                    if (forceLevel < forceLarge)
                        chainLength = 3;
                    int firstLeaderType = 34;
                    int firstFollowerType = 57;
                    if (spriteX[forceSprite] < spriteX[0]) {
                        firstLeaderType = 62;
                        firstFollowerType = 63;
                    }
                    if (countSprites(firstLeaderType) == 0 && countSprites(firstFollowerType) == 0) {
                        int leader = spawnSprite(spriteX[0], spriteY[0], firstLeaderType);
                        if (leader > -1)
                            spriteHealth[leader] = 1;
                        for (int link = 1; link < chainLength; link++) {
                            int follower = spawnSprite(spriteX[0], spriteY[0], firstFollowerType);
                            if (follower == -1)
                                break;
                            spriteHealth[follower] = 1;
                            spriteAge[follower] = (short) -link;
                        }
                    }
                    int secondLeaderType = 58;
                    int secondFollowerType = 59;
                    if (spriteX[forceSprite] < spriteX[0]) {
                        secondLeaderType = 64;
                        secondFollowerType = 65;
                    }
                    if (countSprites(secondLeaderType) == 0 && countSprites(secondFollowerType) == 0) {
                        int leader = spawnSprite(spriteX[0], spriteY[0], secondLeaderType);
                        if (leader > -1)
                            spriteHealth[leader] = 1;
                        for (int link = 1; link < chainLength; link++) {
                            int follower = spawnSprite(spriteX[0], spriteY[0], secondFollowerType);
                            if (follower == -1)
                                break;
                            spriteHealth[follower] = 1;
                            spriteAge[follower] = (short) -link;
                        }
                    }
                }
            }
        }
        // Arc update per slot: hit band, damage, tile breaking, wall check, then frame advance and
        // follow-up spawns.
        for (int arc = 0; arc < arcSlots; arc++) {
            if (arcType[arc] != arcInactive && frame % 1 == 0) {
                int top = arcY[arc] * 1000;
                int bottom = (arcY[arc] + arcHeights[arcType[arc]]) * 1000;
                int left = arcX[arc] * 1000;
                int right = left;
                // The hit band spans the arc's height and this frame's width fraction: at frame 2
                // of a wide arc, 0 to 75% of 45 pixels, so x to x + 34.
                if (arcFrame[arc] >= 0) {
                    int hitStart;
                    int hitEnd;
                    if (arcType[arc] == arcWide) {
                        hitStart = arcHitStartWide[arcFrame[arc]];
                        hitEnd = arcHitEndWide[arcFrame[arc]];
                    } else {
                        hitStart = arcHitStartNarrow[arcFrame[arc]];
                        hitEnd = arcHitEndNarrow[arcFrame[arc]];
                    }
                    left += scalePercent(arcWidths[arcType[arc]], hitStart) * 1000;
                    right += scalePercent(arcWidths[arcType[arc]], hitEnd) * 1000;
                }
                for (int index = 0; index < 64; index++)
                    if ((typeCategory[spriteIds[index]] == 5 || typeCategory[spriteIds[index]] == 6) && spriteHealth[index] > 0
                            && rectsOverlap(left, top, right, bottom, spriteX[index] - spriteHalfWidth[index],
                                    spriteY[index] - spriteHalfHeight[index], spriteX[index] + spriteHalfWidth[index],
                                    spriteY[index] + spriteHalfHeight[index])) {
                        // Bosses that are not vulnerable drain the group's energy; destructible
                        // enemies take damage up to the energy left; indestructible ones drain it.
                        if (!bossVulnerable && (spriteIds[index] == 272 || spriteIds[index] == 283 || spriteIds[index] == 300))
                            arcGroupEnergy[arcGroup[arc]] = 0;
                        else if (spriteHealth[index] < 127)
                            arcGroupEnergy[arcGroup[arc]] -= takeDamage(index, arcGroupEnergy[arcGroup[arc]]);
                        else
                            arcGroupEnergy[arcGroup[arc]] = 0;
                        if (arcGroupEnergy[arcGroup[arc]] <= 0) {
                            removeArcGroup(arcGroup[arc]);
                            break;
                        }
                    }

                // On level 3, arcs break tile 59 across their hit band in 12-pixel steps.
                if (levelNumber == 3) {
                    for (int x = left; x < right; x += 12000)
                        for (int y = top; y < bottom; y += 12000)
                            if (tileAt(x, y, true) == 59)
                                setTile(x, y, (short) 0);

                }
            }
            // An arc whose left middle point lies in a solid tile removes its whole group.
            if (arcType[arc] != arcInactive
                    && tileAt(arcX[arc] * 1000, (arcY[arc] + arcHeights[arcType[arc]] / 2) * 1000, false) == 1)
                removeArcGroup(arcGroup[arc]);
            if (arcType[arc] != arcInactive) {
                int facing = 1;
                if (spriteX[forceSprite] < spriteX[0])
                    facing = -1;
                arcFrame[arc]++;
                switch (arcType[arc]) {
                case 0:
                    // A wide arc follows the player for its first four frames, spawns the first
                    // narrow arc beside it at frame 4, and ends after seven frames.
                    if (arcFrame[arc] < 4) {
                        arcX[arc] += spriteVelX[0] / 1000;
                        arcY[arc] += spriteVelY[0] / 1000;
                    }
                    if (arcFrame[arc] == 4) {
                        int baseOffset = 0;
                        int offset;
                        if (facing == -1)
                            offset = baseOffset - arcWidths[1];
                        else
                            offset = baseOffset + arcWidths[0];
                        spawnArc(arc, arcX[arc] + offset, spriteY[0] / 1000 - arcHeights[1] / 2, arcNarrow, arcGroup[arc], true);
                    }
                    if (arcFrame[arc] == arcStartAngles[0].length)
                        arcType[arc] = arcInactive;
                    break;

                case 1:
                    // A narrow arc spawns the next one further along, flipped, at frame 2 while
                    // still on screen, so a chain crosses the screen; each lasts five frames.
                    if (arcFrame[arc] == 2 && (arcX[arc] < 176 && facing == 1 || arcX[arc] > 0 && facing == -1))
                        spawnArc(arc, arcX[arc] + arcWidths[1] * facing, arcY[arc], arcNarrow, arcGroup[arc], !arcFlipped[arc]);
                    if (arcFrame[arc] == arcStartAngles[1].length)
                        arcType[arc] = arcInactive;
                    break;

                default:
                    break;
                }
            }
        }

        // Beam update per lane: shift points toward the tail, add a head one step past the old
        // one, reflect it off walls, drift with the scroll, then age the tail.
        if (forceLevel > forceSmall) {
            for (int lane = 0; lane < beamLanes; lane++) {
                for (int point = 0; point < beamLengths[forceLevel - 2] - 1; point++) {
                    beamX[lane][point] = beamX[lane][point + 1];
                    beamY[lane][point] = beamY[lane][point + 1];
                    beamDX[lane][point] = beamDX[lane][point + 1];
                    beamDY[lane][point] = beamDY[lane][point + 1];
                }

                beamX[lane][beamLengths[forceLevel - 2] - 1] = beamX[lane][beamLengths[forceLevel - 2] - 2];
                beamY[lane][beamLengths[forceLevel - 2] - 1] = beamY[lane][beamLengths[forceLevel - 2] - 2];
                beamX[lane][beamLengths[forceLevel - 2] - 1] += beamDX[lane][beamLengths[forceLevel - 2] - 2];
                beamY[lane][beamLengths[forceLevel - 2] - 1] += beamDY[lane][beamLengths[forceLevel - 2] - 2];
                if (beamLength[lane] > 0) {
                    // Reflect the beam head off solid tiles
                    int headX = beamX[lane][beamLengths[forceLevel - 2] - 1];
                    int headY = beamY[lane][beamLengths[forceLevel - 2] - 1];
                    int stepX = beamDX[lane][beamLengths[forceLevel - 2] - 2];
                    int stepY = beamDY[lane][beamLengths[forceLevel - 2] - 2];
                    if (tileAt(headX + stepX, headY + stepY, false) == 1) {
                        if (stepY == 0)
                            stepX = -stepX;
                        if (tileAt(headX + stepX, headY - stepY, false) == 1 && tileAt(headX - stepX, headY + stepY, false) == 1) {
                            stepX = -stepX;
                            stepY = -stepY;
                        } else if (stepX == stepY) {
                            if (tileAt(headX + stepX, headY - stepY, false) == 1)
                                stepX = -stepX;
                            else
                                stepY = -stepY;
                        } else if (tileAt(headX - stepX, headY + stepY, false) == 1)
                            stepY = -stepY;
                        else
                            stepX = -stepX;
                    }
                    beamDX[lane][beamLengths[forceLevel - 2] - 1] = stepX;
                    beamDY[lane][beamLengths[forceLevel - 2] - 1] = stepY;
                }
                if (!mapComplete) {
                    for (int point = 0; point < beamLengths[forceLevel - 2]; point++)
                        beamX[lane][point] -= scrollSpeed * 1000;

                }
                if (beamLength[lane] < beamLengths[forceLevel - 2])
                    beamLength[lane]++;
                boolean offScreen = true;
                for (int point = beamTail[lane]; point < beamLengths[forceLevel - 2]; point++)
                    if (beamX[lane][point] > 0 && beamX[lane][point] < 176000 && beamY[lane][point] > 0 && beamY[lane][point] < 180000)
                        offScreen = false;

                // A lane whose active points are all off-screen becomes idle at once.
                if (offScreen)
                    beamTail[lane] = beamLengths[forceLevel - 2];
                // After beamLife frames the tail advances one point per frame.
                if (--beamTimer[lane] < 0)
                    beamTail[lane]++;
            }

            // Beam damage applies to enemies and bosses between x 0 and 180 pixels; each active
            // point is a box from its position to one step further.
            for (int index = 0; index < 64; index++)
                if ((typeCategory[spriteIds[index]] == 5 ||
                        typeCategory[spriteIds[index]] == 6) &&
                        spriteHealth[index] > 0 && spriteX[index] > 0 &&
                        spriteX[index] < 180000)
                    for (int lane = 0; lane < beamLanes; lane++)
                        if (beamTail[lane] < beamLengths[forceLevel - 2])
                            for (int point = beamLengths[forceLevel - 2] - beamLength[lane]; point < beamLengths[forceLevel - 2]; point += levelNumber == 3 && mapComplete ? 1 : 1)
                                if (beamTail[lane] < beamLengths[forceLevel - 2]) {
                                    int left = beamX[lane][point];
                                    int right = left;
                                    if (beamDX[lane][point] < 0)
                                        left += beamDX[lane][point];
                                    else
                                        right += beamDX[lane][point];
                                    int top = beamY[lane][point];
                                    int bottom = top;
                                    if (beamDY[lane][point] < 0)
                                        top += beamDY[lane][point];
                                    else
                                        bottom += beamDY[lane][point];
                                    if (rectsOverlap(left, top, right, bottom, spriteX[index] -
                                            images[spriteFrames[frameSet[spriteIds[index]]][0]].getWidth() / 2 * 1000, spriteY[index] -
                                            images[spriteFrames[frameSet[spriteIds[index]]][0]].getHeight() / 2 * 1000, spriteX[index] +
                                            images[spriteFrames[frameSet[spriteIds[index]]][0]].getWidth() / 2 * 1000, spriteY[index] +
                                            images[spriteFrames[frameSet[spriteIds[index]]][0]].getHeight() / 2 * 1000)) {
                                        // Single-hit types lose a point per touching segment;
                                        // tougher ones stop the beam, advancing its tail per
                                        // touch, and lose a point every third frame unless
                                        // indestructible.
                                        if (typeHealth[spriteIds[index]] == 1) {
                                            spriteHealth[index]--;
                                        } else {
                                            beamTail[lane]++;
                                            if (frame % 3 == 0 && typeHealth[spriteIds[index]] != 127) {
                                                spriteHealth[index]--;
                                                spriteHit[index] = true;
                                            }
                                        }
                                    }
                                }

        }
    }

    /**
     * Spawns both orbiters together, only when enabled, none exist and the post-destruction delay
     * has passed.
     */
    public void spawnOrbiters() {
        if (orbitersEnabled && countSprites(29) == 0 && countSprites(30) == 0 && orbiterTimer > 0) {
            spawnSprite(spriteX[0], spriteY[0], 29);
            spawnSprite(spriteX[0], spriteY[0], 30);
        }
    }

    /**
     * Draws beams and arcs over the world, only when the force level is above 1.
     */
    public void drawBeamsAndArcs(Graphics g) {
        if (forceLevel > forceSmall) {
            for (int lane = 0; lane < beamLanes; lane++) {
                int runLength;
                // This inner loop extends runLength while following segments continue on the same
                // straight line, so each run is drawn as one line.
                for (int point = beamLengths[forceLevel - 2] - beamLength[lane] + beamTail[lane]; point < beamLengths[forceLevel - 2]; point += runLength) {
                    // Merge collinear segments into one line
                    for (runLength = 1; point + runLength < beamLengths[forceLevel - 2] - 1
                            && beamX[lane][point] + beamDX[lane][point] * (runLength + 1) == beamX[lane][point + runLength] + beamDX[lane][point + runLength]
                            && beamY[lane][point] + beamDY[lane][point] * (runLength + 1) == beamY[lane][point + runLength] + beamDY[lane][point + runLength]; runLength++)
                        ;
                    // Each run is a white line with blue lines one pixel above and below.
                    g.setColor(255, 255, 255);
                    g.drawLine(0 + beamX[lane][point] / 1000, beamY[lane][point] / 1000 - cameraY,
                            0 + (beamX[lane][point] + beamDX[lane][point] * runLength) / 1000,
                            (beamY[lane][point] + beamDY[lane][point] * runLength) / 1000 - cameraY);
                    g.setColor(99, 99, 255);
                    g.drawLine(0 + beamX[lane][point] / 1000, beamY[lane][point] / 1000 - 1 - cameraY,
                            0 + (beamX[lane][point] + beamDX[lane][point] * runLength) / 1000,
                            (beamY[lane][point] + beamDY[lane][point] * runLength) / 1000 - 1 - cameraY);
                    g.drawLine(0 + beamX[lane][point] / 1000, beamY[lane][point] / 1000 + 1 - cameraY,
                            0 + (beamX[lane][point] + beamDX[lane][point] * runLength) / 1000,
                            (beamY[lane][point] + beamDY[lane][point] * runLength) / 1000 + 1 - cameraY);
                }
            }
            for (int arc = 0; arc < arcSlots; arc++) {
                if (arcType[arc] != arcInactive) {
                    int frameIndex = arcFrame[arc];
                    // With the force behind the player the frame order is reversed, so the arc
                    // sweeps the other way.
                    if (spriteX[forceSprite] < spriteX[0])
                        frameIndex = arcStartAngles[arcType[arc]].length - frameIndex - 1;
                    int x = arcX[arc];
                    int y = arcY[arc];
                    if (x < 180) {
                        x += 0;
                        int width = arcWidths[arcType[arc]];
                        int height = arcHeights[arcType[arc]];
                        int startAngle = arcStartAngles[arcType[arc]][frameIndex];
                        int arcAngle = arcSpans[arcType[arc]][frameIndex];
                        if (arcFlipped[arc])
                            g.setColor(0, 148, 148);
                        else
                            g.setColor(239, 0, 0);
                        // Five arcs from x - 2 to x + 2 in dark, light and white colours give a
                        // thick glowing stroke; flipped arcs use the blue palette.
                        g.drawArc(x - 2, y - cameraY, width, height, startAngle, arcAngle);
                        g.drawArc(x + 2, y - cameraY, width, height, startAngle, arcAngle);
                        if (arcFlipped[arc])
                            g.setColor(107, 189, 255);
                        else
                            g.setColor(239, 156, 156);
                        g.drawArc(x - 1, y - cameraY, width, height, startAngle, arcAngle);
                        g.drawArc(x + 1, y - cameraY, width, height, startAngle, arcAngle);
                        g.setColor(255, 255, 255);
                        g.drawArc(x, y - cameraY, width, height, startAngle, arcAngle);
                    }
                }
            }
        }
    }

    /**
     * Claims the first free arc slot. Narrow arcs spawned into slots before the parent slot
     * parentSlot start at frame 0 so they are not stepped twice this frame. Returns 8 when full.
     */
    public int spawnArc(int parentSlot, int x, int y, int type, int group, boolean flipped) {
        int slot = -1;
        while (++slot < arcSlots) {
            if (arcType[slot] != arcInactive)
                continue;
            arcX[slot] = x;
            arcY[slot] = y;
            arcType[slot] = type;
            arcGroup[slot] = group;
            arcFlipped[slot] = flipped;
            if (type == arcWide)
                arcFrame[slot] = -1;
            else if (slot < parentSlot)
                arcFrame[slot] = 0;
            else
                arcFrame[slot] = -1;
            break;
        }
        return slot;
    }

    public void removeArcGroup(int group) {
        for (int i = 0; i < arcSlots; i++)
            if (arcGroup[i] == group)
                arcType[i] = arcInactive;

    }

    /**
     * The first pickup adds pod one and the second adds pod two. Further pickups do nothing, and
     * so does one that finds no free slot.
     */
    public void addPod() {
        if (firstPodActive) {
            if (!secondPodActive) {
                secondPodSprite = spawnSprite(spriteX[0], spriteY[0], 41);
                secondPodActive = secondPodSprite > -1;
            }
        } else {
            firstPodSprite = spawnSprite(spriteX[0], spriteY[0], 9);
            firstPodActive = firstPodSprite > -1;
        }
    }

    /**
     * Raises the force one level, up to 3. Level 1 spawns it off-screen left (with no free slot
     * the level stays 0), and later levels swap its sprite type and shift it by the difference in
     * offsets.
     */
    public void upgradeForce() {
        if (forceLevel < forceLarge) {
            forceLevel++;
            if (forceLevel == forceSmall) {
                forceSprite = spawnSprite(-24000, 84000, 7);
                if (forceSprite == -1)
                    forceLevel = forceOff;
            } else {
                int shift;
                if (forceLevel == forceMedium) {
                    spriteIds[forceSprite] = 6;
                    shift = tileOffsetX[6] - tileOffsetX[7];
                } else {
                    spriteIds[forceSprite] = 4;
                    shift = tileOffsetX[4] - tileOffsetX[6];
                }
                if (spriteX[forceSprite] < spriteX[0])
                    shift = -shift;
                // The type swap changes the tile offset, so x moves by the offset difference,
                // mirrored when the force is behind the player.
                spriteX[forceSprite] += shift * 1000;
                spriteFrame[forceSprite] = 0;
            }
        }
    }

    public void loadSineTable() {
        sineValues = readShortResource("/4.dat");
    }

    /**
     * Divides by 1000, rounding halves away from zero: 1500 gives 2, -1500 gives -2, 1499 gives 1.
     */
    public int roundDiv1000(int value) {
        int remainder = value % 1000;
        int rounding = 0;
        if (remainder <= -500)
            rounding = -1;
        else if (remainder >= 500)
            rounding = 1;
        return value / 1000 + rounding;
    }

    /**
     * Returns value*percent/100, rounded, since value*percent*10/1000 = value*percent/100.
     * fixedPoint uses percent=75, so 32 becomes 24, 49 becomes 37 and 128 becomes 96.
     */
    public int scalePercent(int value, int percent) { return roundDiv1000((value * (percent * 10))); }

    /**
     * value * factor / 1000, truncated toward zero; factor 350 takes 35%.
     */
    public static int scaleMilli(int value, int factor) { return (value * factor) / 1000; }

    /**
     * value / divisor in thousandths; a divisor of 0 throws.
     */
    public static int divMilli(int value, int divisor) {
        return (value * 1000) / divisor;
    }

    /**
     * Takes thousandths of a degree and uses whole degrees of the absolute angle modulo 360,
     * mirroring the 0 to 90 table: 120000 reads entry 60, and 200000 reads entry 20 negated.
     */
    public int sinTable(int angle) {
        int degrees = (Math.abs(angle) / 1000) % 360;
        if (degrees >= 0 && degrees < 90)
            return sineValues[degrees];
        if (degrees >= 90 && degrees < 180)
            return sineValues[90 - (degrees - 90)];
        if (degrees >= 180 && degrees < 270)
            return -sineValues[degrees - 180];
        else
            return -sineValues[90 - (degrees - 270)];
    }

    /**
     * Cosine as the sine 90 degrees later.
     */
    public int cosTable(int angle) { return sinTable(angle + 90000); }

    /**
     * Approximates the arctangent of ratio/1000 in thousandths of a degree, using x/(1 + 0.28x^2)
     * radians below slope 1 and 90 degrees minus the same form above. Ratio 500 gives 26757 and
     * ratio 1000 gives 45483.
     */
    public int angleFromRatio(int ratio) {
        if (ratio < 0)
            ratio = -ratio;
        if (ratio < 1000)
            return ((ratio * 1000) / (1000 + (280 * (ratio * ratio)) / 1000000) * 57296) / 1000;
        else
            return 90000 - ((ratio * 1000) / ((ratio * ratio) / 1000 + 280)) * 57;
    }

    /**
     * Angle of a vector in thousandths of a degree, counterclockwise from +x with screen y flipped
     * upward; 0x15f90 is 90000 and 0x41eb0 is 270000. For dx 1000, dy -1000 (up and right) the
     * ratio 1000 gives 45483, and 90000 minus that is 44517.
     */
    public int angleOf(int dx, int dy) {
        dy = -dy;
        if (dx == 0)
            if (dy < 0)
                return 0x41eb0;
            else
                return 0x15f90;
        if (dy == 0)
            if (dx < 0)
                return 180000;
            else
                return 0;
        // divMilli divides by dy, and dy=0 has already returned above, so this call cannot divide
        // by zero.
        int angle = angleFromRatio(divMilli(dx, dy));
        if (dx > 0)
            if (dy > 0)
                return 90000 - angle;
            else
                return 0x41eb0 + angle;
        if (dy > 0)
            return 0x15f90 + angle;
        else
            return 0x41eb0 - angle;
    }

    /**
     * Builds an int from length bytes starting at index offset, with the last byte as the lowest. For bytes
     * {1,2,3,4} and length=4 the result is 0x01020304, so a 4-byte table field reads big-endian.
     */
    public static int readBigEndian(byte[] data, int offset, int length) {
        int value = 0;
        for (int i = 0; i < length; i++)
            value |= (data[(offset + length) - i - 1] & 0xff) << 8 * i;

        return value;
    }

    /**
     * Divides numerator by divisor with rounding in 8-bit fixed point. For numerator=3 and
     * divisor=2: (768+128)/2 = 448, and 448>>8 = 1.
     */
    public static int divFixed(int numerator, int divisor) { return ((numerator << 8) + 128) / divisor >> 8; }

    /**
     * Opens a packed resource: an int file count, then an 8-byte entry per file holding a 4-byte
     * offset and a 4-byte size, each read through readBigEndian. With preload set, the next preloadSize
     * (772) bytes are kept as the shared preload block.
     */
    public void openDataFile(String fileName, boolean preload) {
        try {
            dataStream = new DataInputStream(getClass().getResourceAsStream(fileName));
        } catch (Exception exception) {
            System.out.println("Open data input stream > create stream exception e: " + exception);
        }
        try {
            fileCount = dataStream.readInt();
        } catch (Exception exception) {
            System.out.println("Open data input stream > get num files in dat exception: " + exception);
        }
        fileOffsets = new int[fileCount];
        fileSizes = new int[fileCount];
        byte[] table = readBytes(fileCount * 2 * 4, false);
        for (int i = 0; i < fileCount; i++) {
            fileOffsets[i] = readBigEndian(table, i * 8, 4);
            fileSizes[i] = readBigEndian(table, i * 8 + 4, 4);
        }

        if (preload)
            preloadBuffer = readBytes(preloadSize, false);
        streamOffset = 0;
    }

    /**
     * Closes the shared stream and drops the preload block; errors on close are ignored.
     */
    public void closeDataFile() {
        try {
            dataStream.close();
        } catch (Exception e) {
        }
        preloadBuffer = null;
    }

    // With preload set, the shared preload block is spliced in after the first preloadHeader bytes
    public byte[] readBytes(int count, boolean preload) {
        byte[] buffer = new byte[count];
        int bytesRead = 0;
        int filled = 0;
        // Loops until the buffer is full or the stream ends; a zero-byte read waits one second
        // before trying again.
        for (; bytesRead != -1 && filled < buffer.length; filled += bytesRead) {
            try {
                bytesRead = dataStream.read(buffer, filled, buffer.length - filled);
            } catch (Exception exception) {
                System.out.println("read exception" + exception);
            }
            if (bytesRead == 0) {
                try {
                    Thread.sleep(1000L);
                } catch (Exception exception) {
                    System.out.println("sleeping " + exception);
                }
            }
            if (bytesRead == -1 || filled + bytesRead >= buffer.length)
                break;
        }

        // streamOffset advances by the requested count even if the stream ended early.
        streamOffset += count;
        if (preload) {
            // The first preloadHeader bytes (37) come from the file, then the shared preload
            // block, then the rest of the file. This needs preloadBuffer from
            // openDataFile(fileName, true); with false it is null.
            byte[] merged = new byte[buffer.length + preloadBuffer.length];
            System.arraycopy(buffer, 0, merged, 0, preloadHeader);
            System.arraycopy(preloadBuffer, 0, merged, preloadHeader, preloadBuffer.length);
            System.arraycopy(buffer, preloadHeader, merged, preloadHeader + preloadBuffer.length, buffer.length - preloadHeader);
            return merged;
        }
        return buffer;
    }

    /**
     * Opens the packed file, reads one entry without the preload splice, and closes it.
     */
    public byte[] loadRawBytes(String fileName, int fileIndex) {
        System.out.println("fileName=" + fileName);
        openDataFile(fileName, false);
        skipToFile(fileIndex);
        byte[] data = readBytes(fileSizes[fileIndex], false);
        closeDataFile();
        return data;
    }

    /**
     * Each call reopens the file, so the entry can be read regardless of earlier reads.
     */
    public Image loadImageFromDat(String fileName, int fileIndex) {
        System.out.println("fileName=" + fileName);
        openDataFile(fileName, true);
        skipToFile(fileIndex);
        byte[] data = readBytes(fileSizes[fileIndex], true);
        closeDataFile();
        return Image.createImage(data, 0, data.length);
    }

    /**
     * Skips forward from the current position to file fileIndex. Files must be visited in
     * ascending offset order, because a negative difference skips nothing while streamOffset
     * still jumps to the target.
     */
    public void skipToFile(int fileIndex) {
        int distance = fileOffsets[fileIndex] - streamOffset;
        int skipped = 0;
        int totalSkipped = 0;
        do {
            try {
                skipped = dataStream.skipBytes(distance);
            } catch (Exception exception) {
                System.out.println("skipBytes exception" + exception);
            }
            totalSkipped += skipped;
        } while (skipped != -1 && totalSkipped < distance);
        System.out.println("Filenumber = " + fileIndex + "     offset = " + totalSkipped);
        streamOffset = fileOffsets[fileIndex];
    }

    /**
     * Replaces the single record in store "s". Nothing is saved once the cheat is active
     * (cheatStep -1). Field order must match loadRecords exactly; the hardest difficulty's level
     * count comes last.
     */
    public void saveRecords() {
        if (cheatStep != -1) {
            try {
                // The store is deleted and rebuilt, so its one record gets id 1, which loadRecords
                // reads.
                RecordStore.deleteRecordStore("s");
            } catch (Exception e) {
            }
            try {
                RecordStore store = RecordStore.openRecordStore("s", true);
                ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                DataOutputStream out = new DataOutputStream(bytes);
                out.writeInt(soundPlayer.volumeLevel);
                out.writeBoolean(soundPlayer.vibrationEnabled);
                out.writeBoolean(autoFire);
                for (int i = 0; i < 3; i++)
                    out.writeInt(levelCounts[i]);

                out.writeInt(maxDifficulty);
                out.writeInt(difficulty);
                out.writeUTF(playerName);
                for (int j = 0; j < highScoreNames.length; j++) {
                    out.writeUTF(highScoreNames[j]);
                    out.writeInt(highScores[j]);
                }
                out.writeInt(levelCounts[3]);

                byte[] record = bytes.toByteArray();
                store.addRecord(record, 0, record.length);
                store.closeRecordStore();
            } catch (Exception exception) {
                // A failure shows a warning alert that stays until dismissed.
                Alert alert = new Alert(strings[languageIndex][110], strings[languageIndex][109], null, AlertType.WARNING);
                alert.setTimeout(Alert.FOREVER);
                display.setCurrent(alert);
            }
        }
    }

    /**
     * Restores settings, unlocks and high scores from record 1 of store "s". Any failure,
     * including no store on the first run, saves the current defaults instead.
     */
    public void loadRecords() {
        try {
            RecordStore store = RecordStore.openRecordStore("s", false);
            byte[] record = store.getRecord(1);
            ByteArrayInputStream bytes = new ByteArrayInputStream(record);
            DataInputStream in = new DataInputStream(bytes);
            soundPlayer.volumeLevel = in.readInt();
            soundPlayer.vibrationEnabled = in.readBoolean();
            autoFire = in.readBoolean();
            for (int i = 0; i < 3; i++)
                levelCounts[i] = in.readInt();

            maxDifficulty = in.readInt();
            difficulty = in.readInt();
            playerName = in.readUTF();
            for (int j = 0; j < highScoreNames.length; j++) {
                highScoreNames[j] = in.readUTF();
                highScores[j] = in.readInt();
            }
            // A record saved before the hardest difficulty's count was kept ends here.
            if (in.available() > 0)
                levelCounts[3] = in.readInt();

            store.closeRecordStore();
        } catch (Exception e) {
            saveRecords();
        }
    }

    /**
     * Reads an int count and then that many big-endian shorts; a failed read leaves the remaining
     * values zero.
     */
    public short[] readShortResource(String name) {
        DataInputStream in = new DataInputStream(getClass().getResourceAsStream(name));
        int count = 0;
        try {
            count = in.readInt();
        } catch (Exception e) {
        }
        short[] values = new short[count];
        try {
            for (int j = 0; j < values.length; j++)
                values[j] = in.readShort();
            in.close();
            return values;
        } catch (Exception e) {
        }
        return values;
    }

    public byte[] readByteResource(String name) {
        DataInputStream in = new DataInputStream(getClass().getResourceAsStream(name));
        int count = 0;
        try {
            count = in.readInt();
        } catch (Exception e) {
        }
        byte[] data = new byte[count];
        try {
            for (int j = 0; j < data.length; j++)
                data[j] = in.readByte();
            in.close();
            return data;
        } catch (Exception e) {
        }
        return data;
    }

    /**
     * Reads until the first exception, normally end of stream, into a 20000-byte buffer and
     * returns the bytes read.
     */
    public byte[] readAllBytes(String name) {
        DataInputStream in = new DataInputStream(getClass().getResourceAsStream(name));
        int capacity = 20000;
        int count = 0;
        byte[] buffer = new byte[capacity];
        try {
            while (true) {
                buffer[count] = in.readByte();
                count++;
            }
        } catch (Exception e) {
            try {
                in.close();
            } catch (Exception ignored) {
            }
            byte[] result = new byte[count];
            System.arraycopy(buffer, 0, result, 0, count);
            return result;
        }
    }

    // Map files store shorts little-endian
    public short[] readUnsignedShortResource(String name, int count) {
        DataInputStream in = new DataInputStream(getClass().getResourceAsStream(name));
        short[] values = new short[count];
        try {
            for (int j = 0; j < values.length; j++) {
                int value = in.readUnsignedShort();
                // Swaps the two bytes: 0x0102 read big-endian becomes 0x0201.
                values[j] = (short) (value / 256 + value % 256 * 256);
            }

            in.close();
            return values;
        } catch (Exception e) {
        }
        return values;
    }

    /**
     * Also arms the cheat sequence by setting cheatStep to 0.
     */
    public void detectPlatform() {
        cheatStep = 0;
        platform = 0;
        String platformName = System.getProperty("microedition.platform");
        if (platformName != null) {
            platformName.trim();
            if (platformName.indexOf("3650") != -1)
                platform = 1;
            else if (platformName.toLowerCase().indexOf("n-gage") != -1)
                platform = 2;
        }
    }

    /**
     * Key event entry: i is the key code and flag is true for a press, false for a release.
     * Outside active play only presses with flag1 set are taken, so releases are ignored and menu
     * flags stay set until consumed; during play every event is taken.
     */
    public void handleKey(int i, boolean flag, boolean flag1) {
        if (state >= 0) {
            // The cheat sequence is checked only on the main menu, for presses with flag1 set, and
            // when unlockCode matches.
            if (screenId == 0 && cheatStep >= 0 && flag && flag1 && unlockCode == 76567) {
                if (i == cheatKeys[cheatStep]) {
                    cheatStep++;
                    if (cheatStep == cheatKeys.length) {
                        cheatStep = -1;
                        // Completion unlocks every difficulty and all seven levels of each.
                        maxDifficulty = 3;
                        for (int j = 0; j <= 3; j++)
                            levelCounts[j] = 7;
                        refreshMenuText();
                    }
                } else {
                    cheatStep = 0;
                }
            }
            if (flag1 && flag || flag1 && !flag && state == 1 && renderPhase == 1 || !flag1 && state == 1
                    && renderPhase == 1) {
                // Codes -1 to -7 map to directions, select and soft keys; numeric key codes map by
                // platform, and with the cheat active some add pods, raise the force, cycle
                // weapons, or toggle orbiters, invulnerability and the frame limit.
                switch (i) {
                case -7:
                    keyRightSoft = flag;
                    break;

                case -6:
                    keyLeftSoft = flag;
                    break;

                case -5:
                    keySelect = flag;
                    keyFire = flag;
                    break;

                case -4:
                    keyRight = flag;
                    break;

                case -3:
                    keyLeft = flag;
                    break;

                case -2:
                    keyDown = flag;
                    break;

                case -1:
                    keyUp = flag;
                    break;

                case 35:
                    if (cheatStep == -1 && flag) {
                        addPod();
                        clearKeyFlags();
                    }
                    if (platform == 1)
                        keyFire = flag;
                    break;

                case 42:
                    if (cheatStep == -1 && flag) {
                        upgradeForce();
                        clearKeyFlags();
                    }
                    if (platform == 1)
                        keyRight = flag;
                    break;

                case 48:
                    if (flag) {
                        // Key 48 requests a force recall on every platform.
                        forceRecall = true;
                        clearKeyFlags();
                    }
                    break;

                case 49:
                    if (cheatStep == -1 && flag) {
                        if (weaponType == 3)
                            weaponType = 0;
                        else
                            weaponType++;
                        clearKeyFlags();
                    }
                    if (platform == 1)
                        keyUp = flag;
                    break;

                case 50:
                    if (platform == 0) {
                        keyUp = flag;
                        break;
                    }
                    if (platform == 1)
                        keyLeft = flag;
                    break;

                case 51:
                    if (cheatStep == -1 && flag) {
                        orbitersEnabled = !orbitersEnabled;
                        clearKeyFlags();
                    }
                    if (platform == 1)
                        keyDown = flag;
                    break;

                case 52:
                    if (platform == 0)
                        keyLeft = flag;
                    break;

                case 53:
                    if (platform != 0 && platform != 2)
                        break;
                    keyFire = flag;
                    break;

                case 54:
                    if (platform == 0)
                        keyRight = flag;
                    break;

                case 55:
                    // Toggles invulnerability: turning it on sets 9999 frames, turning it off
                    // clears it.
                    if (cheatStep == -1 && invulnerableTimer > 0 && flag) {
                        invulnerableTimer = 0;
                        clearKeyFlags();
                        break;
                    }
                    if (cheatStep == -1 && invulnerableTimer == 0 && flag) {
                        invulnerableTimer = 9999;
                        clearKeyFlags();
                    }
                    break;

                case 56:
                    if (platform == 0)
                        keyDown = flag;
                    break;

                case 57:
                    if (cheatStep == -1 && flag) {
                        frameLimitOn = !frameLimitOn;
                        clearKeyFlags();
                    }
                    break;

                default:
                    break;
                }
            }
        }
    }

    public void clearKeyFlags() {
        keySelect = false;
        keyLeftSoft = false;
        keyRightSoft = false;
        keyUp = false;
        keyDown = false;
        keyLeft = false;
        keyRight = false;
        keyFire = false;
        keyOtherHeld = false;
    }

    /**
     * Loader thread body. The first time it loads shared assets (HUD images, digits, frames,
     * particles, stars, sine table); every time it loads the level map, spawn tables and images,
     * then resets the player, and sets loadingDone last so paintPlay acts only on a complete
     * level.
     */
    public void run() {
        if (!loaded) {
            mapRenderer = new MapRenderer(this);
            hudImage = loadImageFromDat("/misc.dat", 2);
            readyImage = loadImageFromDat("/misc.dat", 3);
            gameOverImage = loadImageFromDat("/misc.dat", 4);
            // Digits are read in one pass: one skip to entry 5, then the ten entries follow back
            // to back.
            openDataFile("/misc.dat", true);
            skipToFile(5);
            for (int i = 0; i < 10; i++) {
                byte[] data = readBytes(fileSizes[5 + i], true);
                digits[i] = Image.createImage(data, 0, data.length);
            }

            closeDataFile();
            initFrames();
            initParticles();
            setScrollLimit();
            initStars();
            loadSineTable();
            loaded = true;
        }
        System.out.print("Begin Map_init()...");
        // loadLevel builds spawnTypes, which loadLevelImages needs to mark the images to load.
        loadLevel();
        System.out.print("Begin SpriteManager_init()...");
        loadLevelImages();
        clearParticles();
        System.out.print("Begin mapRenderer.loadLevel()...");
        mapRenderer.loadLevel();
        System.out.print("Begin misc tasks...");
        mapComplete = false;
        chainCopiesLeft = 10;
        chainOriginX = 0;
        chainOriginY = 0;
        if (newGame) {
            initLevelState(0);
            newGame = false;
        } else {
            initLevelState(2);
        }
        hudDirty = true;
        clearKeyFlags();
        loadingDone = true;
        System.out.println("Success");
    }
}
