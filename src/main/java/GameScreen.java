/*
 * Runs a vertically scrolling game on a full-screen canvas. One background thread loads images and
 * sounds, builds a grid of 12-pixel tiles, then loops at about one frame per 60 ms: it reads
 * input, moves the player, scrolls the rows upward, updates sprites and draws into a ring-buffered
 * back image that is flushed to the screen. Key and visibility callbacks only set flags such as
 * lastKey, keyDown, pendingCommand and paused, which the loop reads on its next frame. The player
 * position and velocities are kept in 1/36-pixel units, while sprites and tiles use whole pixels
 * and grid indexes. saveState and loadState carry a game across sessions as a byte blob whose
 * field order must match exactly.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;

public final class GameScreen extends GameCanvas
 {
     /**
      * Height in pixels of the scrolling area: the screen height minus 30 pixels kept for the
      * status bar drawn below it.
      */
     int playHeight;
     int viewWidth;
     /**
      * Per-frame drawing data indexed by the value nextPlayerFrame returns: entry 0 is the
      * tileImages index, 1 and 2 the source offset, 3 and 4 the width and height, and 5 the
      * horizontal anchor drawFrame subtracts.
      */
     public static byte[][] playerFrames;
     // points of the player's box that are tested against solid tiles
     public static int[][] COLLISION_POINTS = { { 4, 0 }, { 11, 0 }, { 0, 7 }, { 15, 7 }, { 4, 15 }, { 11, 15 } };
     /**
      * Indexes into strings for the pause menu entries; drawMenu adds 1 - effectsOn to entry 1, so
      * that entry shows one of two labels.
      */
     public int[] menuItems;
     // each entry: x, y, sprite type (-1 when the slot is free)
     int[][] sprites;
     /**
      * Sprite types picked at random as decoration in generateRow; types that repeat here are
      * picked more often.
      */
     public static int[] DECORATION_TYPES = { 22, 22, 22, 29, 22, 22, 22, 29, 22, 22, 22, 29, 22, 22, 22, 29, 29, 29, 17, 35, 0, 1, 19 };
     /**
      * Per-sprite-type data: 0 image index, 1 and 2 source offset, 3 width, 4 height, 5 animation
      * step to the next type (0 means none), 6 type to become when hit (negative keeps it), 7
      * equal to -1 removes the sprite after a hit, and 8 the hit result checkSpriteHit returns (-1
      * means the sprite is ignored).
      */
     public static byte[][] spriteTable = null;
     /**
      * Grid of tile ids indexed [row][column], with row 0 at the top of the view; each id indexes
      * tileTypes, whose entry 5 is the kind that collision code tests (0 passable, 1 or more
      * solid, 2 bounces, 3 changed by 4).
      */
     byte[][] tiles;
     /**
      * One counter value per row; tileAt uses it to choose the pattern for that row, and
      * scrollRows shifts it along with the tiles.
      */
     long[] rowSeeds;
     /**
      * Holds the real level while the intro shows filler tiles; the intro copies cells back from
      * here diagonally.
      */
     byte[][] savedTiles;
     /**
      * Scroll speed. distance grows by speed each frame and each 12 units of distance scroll one
      * pixel line, so speed 12 moves one line per frame and speed 25 about two.
      */
     int speed;
     private int maxSpeed;
     private int minSpeed;
     /**
      * Upper bound that restartLevel and a kind 2 sprite hit put on speed; set by initSpeeds to 90
      * percent of maxSpeed.
      */
     private int speedThreshold;
     /**
      * Width in columns of the pattern span generateRow places at gap in generated rows: 4 in mode
      * 0 and 3 otherwise.
      */
     private int blockWidth;
     /**
      * Per-tile-id data: 0 image index, 1 and 2 source offset, 3 and 4 size, 5 kind, 6 overlay
      * image index (negative for none), and 7 to 12 the overlay's source offset, size and position
      * used by drawTile.
      */
     public static byte[][] tileTypes = null;
     /**
      * Sequences of tile ids that tileAt repeats across a row, indexed by a seed value modulo
      * 1000.
      */
     public static byte[][] rowPatterns;
     /**
      * Signed values picked per row: a non-negative one makes generateRow copy a pattern row, a
      * negative one makes it build a row with a span; the absolute value modulo 1000 picks the
      * pattern, and an absolute value divided by 1000 equal to 1 allows a second span.
      */
     public static int[] seeds;
     /**
      * Score of the last finished game when insertScore returned a non-negative slot, otherwise
      * -1; set in handleInput at game over.
      */
     public static int lastScore = -1;
     /**
      * Grid size. For a 176 x 220 screen the thread sets columns to 176 / 12 + 1 = 15 and rows to
      * 190 / 12 + 6 = 21, so rows extend below the visible area.
      */
     int columns;
     int rows;
     /**
      * Counter handed out to rowSeeds, one value per generated row; it is saved so a restored game
      * continues the same sequence.
      */
     long randomSeed;
     /**
      * Bit set of requested sounds, where bit n asks for sound n; applyEffects plays one of them
      * in the order of sounds and clears the set once per frame.
      */
     int soundFlags;
     /**
      * Amount velocity loses each frame in movePlayer when no held key pushes along the current
      * direction; initSpeeds sets it only for level 0.
      */
     int accelRate;
     /**
      * Ring buffer playHeight lines tall: buffer line scrollRow is shown at the top of the view
      * and the lines before it wrap to the bottom.
      */
     public Image backBuffer;
     Graphics backGraphics;
     /**
      * Tile row currently rendered into rowBuffer, or -1 when that image must be rebuilt;
      * drawColumnCell and scrolling reset it when the row changes.
      */
     int cachedRow;
     public Image rowBuffer;
     Graphics rowGraphics;
     /**
      * Command queued by keyPressed or handleMenuSelect and consumed on the game thread by
      * handlePendingCommand; -1 means none.
      */
     int pendingCommand;
     int frameCounter;
     /**
      * Frames left before resetEffects ends a wide-jump or power-up effect; the loop resets only
      * on the frame it passes zero, then the value keeps falling.
      */
     int timer;
     /**
      * Frames since the current key was first handled; reset on a new key or release, and used by
      * movePlayer to ramp up acceleration and to give a boost on the first frame.
      */
     int keyHeldFrames;
     int idleFrames;
     int moveFrames;
     /**
      * When set, a second span in generateRow also sets safeColumn and starts invulnTimer.
      */
     boolean fastMode;
     boolean bridgesEnabled;
     /**
      * While set, each pickup scores double and spawns a rising sprite; cleared by resetEffects.
      */
     boolean powerUp;
     boolean holesEnabled;
     Display display;
     /**
      * Generated rows left before another bridge may be placed; a bridge sets it back to 5.
      */
     int cooldown;
     /**
      * Start column of the span in the previous generated row, used to keep the next span 6 to 9
      * columns away when blockWidth is 4.
      */
     int lastGap;
     /**
      * Set for a frame when the loop had to push the player out of a solid tile; nextPlayerFrame
      * uses it to pick the pushed pose.
      */
     boolean moving;
     boolean facingLeft;
     Font font;
     Graphics screenGraphics = null;
     /**
      * Set while a sound thread runs, so playSoundAsync drops new requests until it ends.
      */
     boolean soundPlaying;
     int screenHeight;
     int playerX;
     int playerY;
     /**
      * Last mapped key action from mapKeyToAction; keyReleased sets it to 99999 so the next press
      * always counts as a new key.
      */
     int lastKey;
     boolean holdingLeft;
     boolean holdingRight;
     boolean fireHeld;
     boolean keyDown;
     /**
      * Sound ids in priority order for applyEffects; with the bits set in the loop this plays
      * life-lost (7), then game-over (8), then extra life (1), before the pickup sounds.
      */
     public static final int[] sounds;
     public int hitCol;
     public int hitRow;
     boolean finished = false;
     private static Random rng = new Random();
     int stepCount;
     /**
      * Count of sprites with hit result 0 or 3 that scrolled off the top; the per-50-frame speed
      * rise is capped at maxSpeed + missed / 8.
      */
     private int missed;
     Image digitsImage;
     Image lifeIcon;
     int lives;
     /**
      * Selected pause menu entry. After the loop ends, run reads it again: 4 saves and leaves the
      * application, 2 sets MenuCanvas.phase, and the others return to screen 1.
      */
     public int menuIndex;
     Image[] tileImages;
     /**
      * Pixel offset, 0 to 11, of row 0 above the view top; tile row r is drawn at r * 12 -
      * rowOffset.
      */
     int rowOffset;
     int titleWidth;
     /**
      * Scroll progress in twelfths of a pixel; only the difference of distance / 12 between frames
      * matters.
      */
     int distance;
     midlet mainMidlet;
     boolean paused;
     boolean introDone;
     /**
      * Diagonal being revealed by the intro; cells with row + column equal to it are copied from
      * savedTiles.
      */
     int introRow;
     public Player[] players;
     /**
      * Buffer line of backBuffer shown at the top of the view; it advances one per scrolled line
      * and wraps at playHeight.
      */
     int scrollRow;
     /**
      * Column that pattern rows force to tile 22 and that generated rows keep the span away from;
      * -1 when none is active.
      */
     int safeColumn;
     int loadProgress;
     int loadTotal;
     /**
      * Score of the current game; each addScore adds 10 and drawFrame shows it as six digits.
      */
     int levelScore;
     /**
      * Animation counter 0 to 7; nextPlayerFrame repeats each pose on odd values, so a pose lasts
      * two frames.
      */
     int frameIndex;
     int playerFrame;
     /**
      * Asks drawFrame to repaint the status bar; it is cleared after each repaint.
      */
     boolean needRedraw;
     boolean soundOff = false;
     /**
      * Upward push in 1/36-pixel units, set to 670 + speed on a jump or bounce and decayed by 30
      * per frame in movePlayer.
      */
     int jumpImpulse;
     /**
      * Horizontal speed in 1/36-pixel units per frame, negative to the left, kept within plus or
      * minus 2 * maxVelocity.
      */
     int velocity;
     int maxVelocity;
     /**
      * Downward step per frame in 1/36-pixel units when no jump is active: 179 normally and 358
      * during the wide-jump effect.
      */
     int targetVelocity;
     /**
      * Bottom y in pixels of the sprite last hit by the player, used for the spawned score sprite
      * and for the row test of hit result 1.
      */
     public int pickupY;
     /**
      * Frames until the tile hit by a bounce turns into tile 4 and its bounce sprite is removed;
      * -1 when idle.
      */
     int hitTimer;
     int hitSprite;
     int hitX;
     int hitY;
     /**
      * -1 before loading and after the loop, 0 while loading, 1 while playing, 2 after game over;
      * drawFrame and the input handlers branch on it.
      */
     int gameState;
     Image statusImage;
     public static String[] strings;
     Thread gameThread;
     /**
      * While zero or more, drawFrame blinks tileImages[9] at the top of the view; counted down
      * each frame.
      */
     int invulnTimer;
     public int hitType;
     boolean vibrateRequested;
     /**
      * Loop condition of the game thread; handleInput and handleMenuSelect clear it to end the
      * game.
      */
     boolean running;
     int screenWidth;
     boolean needMusic;
     /**
      * Frames the scroll stays frozen; drawFrame also shows it as a bar whose full width matches
      * the value 120.
      */
     int fuel;

     /**
      * Fields are cleared here as well as in releaseResources, so static tables must be loaded by
      * other code before the game thread draws.
      */
     static
     {
        seeds = null;
        rowPatterns = null;
        playerFrames = null;
        sounds = new int[] { 7, 8, 1, 2, 3, 4, 5, 6 };
     }

     public GameScreen(final midlet owner)
     {
        // Passing false keeps ordinary key events coming to keyPressed and keyReleased.
        super(false);
        needRedraw = true;
        titleWidth = -1;
        font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
        font.getHeight();
        loadProgress = 0;
        loadTotal = 14;
        hitX = 0;
        hitY = 0;
        hitTimer = -1;
        hitSprite = -1;
        cooldown = 5;
        columns = -1;
        rows = -1;
        playerX = 0;
        playerY = 0;
        maxVelocity = 256;
        targetVelocity = 128;
        lives = 3;
        levelScore = 0;
        timer = 0;
        powerUp = false;
        invulnTimer = -1;
        jumpImpulse = 0;
        randomSeed = 0L;
        running = true;
        backGraphics = null;
        rowGraphics = null;
        scrollRow = 0;
        rowOffset = 0;
        keyDown = false;
        lastKey = 0;
        keyHeldFrames = 0;
        sprites = null;
        fuel = 40;
        minSpeed = 12;
        missed = 0;
        maxSpeed = 70;
        speedThreshold = 20;
        speed = 12;
        blockWidth = 4;
        accelRate = 120;
        holesEnabled = false;
        bridgesEnabled = false;
        fastMode = false;
        stepCount = 0;
        distance = 0;
        frameCounter = 0;
        facingLeft = false;
        moving = false;
        frameIndex = 0;
        playerFrame = 0;
        moveFrames = 0;
        idleFrames = 0;
        safeColumn = -1;
        lastGap = -1;
        pickupY = 0;
        cachedRow = -1;
        hitType = -1;
        hitCol = -1;
        hitRow = -1;
        velocity = 0;
        introDone = false;
        introRow = 0;
        gameState = -1;
        fireHeld = false;
        holdingLeft = false;
        holdingRight = false;
        paused = false;
        needMusic = true;
        pendingCommand = -1;
        menuItems = new int[] { 0, 3, 9, 1, 2 };
        menuIndex = 0;
        soundFlags = 0;
        vibrateRequested = false;
        players = null;
        soundPlaying = false;
        MenuCanvas.cache = null;
        if (midlet.soundLevel == 0)
        {
           soundOff = true;
        }
        mainMidlet = owner;
        display = Display.getDisplay(owner);
        setFullScreenMode(true);
        midlet.clearData();
        // Every slot starts free; spawnSprite finds free slots by a negative type.
        sprites = new int[16][3];
        for (int i = 0; i < 16; i++)
        {
           sprites[i][2] = -1;
        }

        // All loading, game logic and drawing run on this single thread, so no game state is
        // touched by two frames at once; only the key callbacks write from outside it.
        gameThread = new Thread()
        {
           public final void run()
           {
              screenGraphics = getGraphics();
              // About one second of black frames, because gameState is still -1, before the real
              // screen size is read.
              for (int i = 0; i < 20; i++)
              {
                 drawFrame(screenGraphics);
                 flushGraphics(0, 0, 176, 220);
                 try
                 {
                    Thread.sleep(50L);
                 }
                 catch (Exception exception) {}
              }
              screenWidth = getWidth();
              screenHeight = getHeight();
              viewWidth = screenWidth;
              playHeight = screenHeight - 30;
              gameState = 0;
              // One column more than the view width so partial tiles at the right edge are
              // covered, and six rows more than the view height so rows below the view exist
              // before they scroll in.
              columns = viewWidth / 12 + 1;
              rows = playHeight / 12 + 6;
              if (midlet.soundLevel > 0)
              {
                 loadSounds();
              }
              // loadTotal becomes 20 so the loading bar fills as each numbered image loads; an
              // image that fails to load stays null.
              tileImages = new Image[20];
              loadTotal = tileImages.length;
              try
              {
                 statusImage = Image.createImage("/status.png");
                 lifeIcon = Image.createImage("/life.png");
                 digitsImage = Image.createImage("/liczby.png");
              }
              catch (Exception exception) {}
              for (int i = 0; i < tileImages.length; i++)
              {
                 try
                 {
                    tileImages[i] = Image.createImage("/" + Integer.toString(i) + ".png");
                 }
                 catch (Exception exception) {}
                 loadProgress = i + 1;
                 drawFrame(screenGraphics);
                 flushGraphics(0, 0, 176, 220);
                 try
                 {
                    Thread.sleep(40L);
                 }
                 catch (Exception exception) {}
              }
              tiles = new byte[rows][columns];
              savedTiles = new byte[rows][columns];
              rowSeeds = new long[rows];
              // initSpeeds sets blockWidth, holesEnabled and bridgesEnabled, which fillRows reads,
              // so it must run first; loadState replaces the generated grid afterwards when a save
              // exists.
              initSpeeds();
              fillRows();
              if (midlet.slot != 0)
              {
                 loadState();
              }
              // keep the real level aside and show random filler tiles until the intro reveals it
              for (int row = 0; row < rows; row++)
              {
                 for (int column = 0; column < columns; column++)
                 {
                    savedTiles[row][column] = tiles[row][column];
                    // Roughly one cell in ten gets the third-to-last tile id, one in ten the last,
                    // and the rest the second-to-last.
                    switch (randomInt(10))
                    {
                       case 0:
                          tiles[row][column] = (byte)(tileTypes.length - 3);
                          break;

                       case 1:
                          tiles[row][column] = (byte)(tileTypes.length - 1);
                          break;

                       default:
                          tiles[row][column] = (byte)(tileTypes.length - 2);
                          break;
                    }
                 }
              }
              backBuffer = Image.createImage(viewWidth, playHeight);
              backGraphics = backBuffer.getGraphics();
              rowBuffer = Image.createImage(viewWidth, 12);
              rowGraphics = rowBuffer.getGraphics();
              // The whole grid is drawn once into the back buffer; afterwards only changed cells
              // and newly scrolled lines are drawn.
              drawAllTiles(backGraphics);
              long lastTime = System.currentTimeMillis();
              // A new game places the player and fills fuel; a restored game keeps the position
              // read by loadState.
              if (midlet.slot == 0)
              {
                 restartLevel();
              }
              gameState = 1;
              while (running)
              {
                 if (needMusic)
                 {
                    if (midlet.soundLevel > 0 && midlet.effectsOn == 0)
                    {
                       playMusic();
                    }
                    needMusic = false;
                 }
                 // one frame every 60 ms at most
                 try
                 {
                    // For example, if the previous frame's work took 25 ms, the thread sleeps 35
                    // ms; work longer than 60 ms gives no sleep.
                    Thread.sleep(Math.max(0L, Math.min(60L, 60L - System.currentTimeMillis() + lastTime)));
                 }
                 catch (Exception exception) {}
                 lastTime = System.currentTimeMillis();
                 // Sound and vibration requests set during the previous frame are played here,
                 // before new ones are collected.
                 applyEffects();
                 if (pendingCommand >= 0)
                 {
                    handlePendingCommand();
                 }
                 // With 15 columns and 21 rows the reveal ends after 37 frames; until then no
                 // input, movement or scrolling happens.
                 if (!introDone)
                 {
                    int column = 0;
                    for (int row = introRow; row >= 0; row--)
                    {
                       if (column >= 0 && column < columns && row < rows)
                       {
                          tiles[row][column] = savedTiles[row][column];
                          drawColumnCell(row, column, backGraphics);
                       }
                       column++;
                    }
                    introRow++;
                    if (introRow > columns + rows)
                    {
                       introDone = true;
                    }
                 }
                 else
                 {
                    // keyDown stays true while a key is held, so movement keys are applied every
                    // frame; the pause menu clears it so each press moves the menu one step.
                    if (keyDown)
                    {
                       handleInput();
                    }
                    if (!paused)
                    {
                       frameCounter++;
                       if (invulnTimer >= 0)
                       {
                          invulnTimer--;
                       }
                       if (timer-- == 0)
                       {
                          resetEffects();
                       }
                       // The tile is changed only if its row is still in the grid; scrollRows
                       // lowers hitY as rows move up, so it is negative once the row has gone.
                       if (hitTimer >= 0)
                       {
                          hitTimer--;
                          if (hitTimer < 0)
                          {
                             if (hitY >= 0)
                             {
                                tiles[hitY][hitX] = 4;
                                drawColumnCell(hitY, hitX, backGraphics);
                             }
                             if (hitSprite >= 0 && sprites[hitSprite][2] == 28)
                             {
                                sprites[hitSprite][2] = -1;
                             }
                          }
                       }
                       keyHeldFrames++;
                       // Example: maxSpeed 51 with 16 missed sprites gives a cap of 53.
                       if (frameCounter % 50 == 0)
                       {
                          speed++;
                          speed = Math.min(speed, maxSpeed + missed / 8);
                       }
                       int previousDistance = distance;
                       distance += speed;
                       movePlayer();
                       // Counts the pixel lines to scroll this frame. Example: speed 25 from
                       // distance 0 gives 25 / 12 - 0 = 2 lines.
                       int rowsToScroll = distance / 12 - previousDistance / 12;
                       // While fuel lasts the scroll is frozen and the status bar is redrawn each
                       // frame. The player can still move, because movePlayer has already run.
                       // After a restart that is 121 frames.
                       if (fuel >= 0)
                       {
                          needRedraw = true;
                          fuel--;
                          rowsToScroll = 0;
                          distance -= speed;
                       }
                       int drawCount = 0;
                       // Lines are collected in drawCount and copied in one batch when the last
                       // line of the frame is reached, when the ring buffer is about to wrap, or
                       // when the bottom line reaches the last line of a tile row, so a batch
                       // never spans two tile rows or the wrap.
                       for (int step = 0; step < rowsToScroll; step++)
                       {
                          if (step == rowsToScroll - 1 || scrollRow == playHeight - 1 || (playHeight + rowOffset) % 12 == 11)
                          {
                             drawRows(backGraphics, drawCount);
                             drawCount = -1;
                          }
                          scrollRow++;
                          if (scrollRow >= playHeight)
                          {
                             scrollRow = 0;
                          }
                          rowOffset++;
                          if (rowOffset == 12)
                          {
                             rowOffset = 0;
                             cachedRow = -1;
                             // step tells generateRow how many lines of this frame's scroll came
                             // before the shift; it is added to the y of sprites spawned for the
                             // new row, because updateSprites then subtracts the frame's whole
                             // line count.
                             scrollRows(step);
                          }
                          drawCount++;
                       }
                       updateSprites(rowsToScroll);
                       moving = false;
                       // Each pass raises the player 1 pixel and shifts it 1 pixel toward the open
                       // side until no sample point is inside a solid tile; if this lifts the
                       // player above the top, playerY goes negative and a life is lost below.
                       while (findCollision() >= 0)
                       {
                          moving = true;
                          // A kind 2 tile bounces the player, turns into tile 22, spawns bounce
                          // sprite 28 over it and is restored to tile 4 ten frames later.
                          if (hitType == 2)
                          {
                             jumpImpulse = 670 + speed;
                             tiles[hitRow][hitCol] = 22;
                             drawColumnCell(hitRow, hitCol, backGraphics);
                             hitX = hitCol;
                             hitY = hitRow;
                             hitTimer = 10;
                             hitSprite = spawnSprite(hitCol * 12, hitRow * 12 - spriteTable[28][4] + 6 - rowOffset, 28);
                          }
                          playerY -= 36;
                          int slope = getSlopeDirection();
                          playerX += 36 * slope;
                          if (fireHeld)
                          {
                             jumpImpulse = 670 + speed;
                          }
                       }
                       int hit;
                       // Hit results: 0 and 3 score, 1 changes kind 3 tiles in the sprite's row, 2
                       // slows the scroll and freezes it for 41 frames, 4 speeds it up, 5 starts a
                       // 100-frame wide jump, and 6 a 500-frame power-up.
                       switch (hit = checkSpriteHit())
                       {
                          case 3:
                             // Without a power-up result 3 scores 20 and result 0 scores 10; with
                             // one they score 40 and 20, and result 3 spawns sprite 21 instead of
                             // 20.
                             addScore();
                             if (powerUp)
                             {
                                addScore();
                                spawnSprite(playerX / 36, pickupY, 21);
                             }
                             // falls through to the plain pickup
                          case 0:
                             addScore();
                             if (powerUp)
                             {
                                addScore();
                                if (hit == 0)
                                {
                                   spawnSprite(playerX / 36, pickupY, 20);
                                }
                             }
                             // Every fourth pickup lowers speed by one, not below minSpeed.
                             stepCount++;
                             if (stepCount > 3)
                             {
                                speed = Math.max(speed - 1, minSpeed);
                                stepCount = 0;
                             }
                             break;

                          case 1:
                          {
                             // pickupY is the bottom of the sprite that was hit; this finds the
                             // tile row at its middle.
                             int rowIndex = (pickupY + 6 + rowOffset) / 12;
                             for (int colIndex = 0; colIndex < columns; colIndex++)
                             {
                                if (tileTypes[tiles[rowIndex][colIndex]][5] == 3)
                                {
                                   soundFlags |= 4;
                                   // Adding 4 turns each kind 3 tile into another tile id, the
                                   // same change restartLevel makes, and requests sound 2.
                                   tiles[rowIndex][colIndex] += 4;
                                   drawColumnCell(rowIndex, colIndex, backGraphics);
                                }
                             }
                             break;
                          }

                          case 2:
                             // Example: speedThreshold 45, minSpeed 10 and speed 30 give 27; speed
                             // 60 gives 45.
                             speed = Math.min(speedThreshold, speed - 3);
                             speed = Math.max(speed, minSpeed);
                             fuel = 40;
                             vibrateRequested = true;
                             soundFlags |= 0x10;
                             break;

                          case 4:
                             // The cap is one above maxSpeed, while the per-50-frame rise allows
                             // up to maxSpeed + missed / 8.
                             speed = Math.min(maxSpeed + 1, speed + 5);
                             vibrateRequested = true;
                             soundFlags |= 0x10;
                             break;

                          case 5:
                             resetEffects();
                             timer = 100;
                             enableWideJump();
                             vibrateRequested = true;
                             soundFlags |= 0x40;
                             break;

                          case 6:
                             resetEffects();
                             timer = 500;
                             enablePowerUp();
                             vibrateRequested = true;
                             soundFlags |= 0x20;
                             break;

                          default:
                             break;
                       }
                       // A negative playerY means the scroll has pushed the player off the top
                       // edge.
                       if (playerY < 0)
                       {
                          if (lives > 0)
                          {
                             // The level is reset before the life is taken; at game over the frame
                             // logic stops because paused is set, and the next key press reaches
                             // handleInput, which records the score and ends the loop.
                             restartLevel();
                             lives--;
                             soundFlags |= 0x80;
                          }
                          else
                          {
                             keyDown = false;
                             gameState = 2;
                             finished = true;
                             paused = true;
                             soundFlags |= 0x100;
                          }
                       }
                    }
                 }
                 drawFrame(screenGraphics);
                 flushGraphics(0, 0, 176, 220);
              }
              // After the loop the screen is blanked and sounds are released before the save, so
              // players are freed on every exit path.
              gameState = -1;
              drawFrame(screenGraphics);
              flushGraphics(0, 0, 176, 220);
              releasePlayers();
              // Entry 4 writes the save and settings, then closes the application without
              // returning to a menu.
              if (menuIndex == 4)
              {
                 midlet.slot = 1;
                 saveState();
                 midlet.saveSettings();
                 releaseResources();
                 try
                 {
                    owner.destroyApp(true);
                    return;
                 }
                 catch (Exception exception)
                 {
                    return;
                 }
              }
              // A finished game clears the save slot so the next start is a new game; an
              // unfinished one is saved and marked for loading.
              midlet.slot = 0;
              if (!finished)
              {
                 if (menuIndex == 2)
                 {
                    MenuCanvas.phase = 1;
                 }
                 midlet.slot = 1;
                 saveState();
              }
              midlet.saveSettings();
              releaseResources();
              owner.showScreen(1);
           }
        };
        gameThread.start();
    }

 /**
  * Maps a key to keypad-style action numbers: 2, 4, 6, 8 and 5 for the directions and fire, 1 to 9
  * for the digit keys, 10 for star and 11 for pound. Other keys return getGameAction's own value,
  * and -99999 means getGameAction threw for this code.
  */
 public static int mapKeyToAction(int key, Canvas canvas)
 {
    int result;
    try
    {
       result = canvas.getGameAction(key);
    }
    catch (Exception e)
    {
       return -99999;
    }
    switch (result)
    {
       case Canvas.UP:
          result = 2;
          break;
       case Canvas.LEFT:
          result = 4;
          break;
       case Canvas.RIGHT:
          result = 6;
          break;
       case Canvas.DOWN:
          result = 8;
          break;
       case Canvas.FIRE:
          result = 5;
          break;
       default:
          switch (key)
          {
             case Canvas.KEY_POUND:
                result = 11;
                break;
             case Canvas.KEY_STAR:
                result = 10;
                break;
             case Canvas.KEY_NUM1:
                result = 1;
                break;
             case Canvas.KEY_NUM2:
                result = 2;
                break;
             case Canvas.KEY_NUM3:
                result = 3;
                break;
             case Canvas.KEY_NUM4:
                result = 4;
                break;
             case Canvas.KEY_NUM5:
                result = 5;
                break;
             case Canvas.KEY_NUM6:
                result = 6;
                break;
             case Canvas.KEY_NUM7:
                result = 7;
                break;
             case Canvas.KEY_NUM8:
                result = 8;
                break;
             case Canvas.KEY_NUM9:
                result = 9;
                break;
             default:
                break;
          }
          break;
    }
    return result;
 }

 /**
  * Applies horizontal movement first, then vertical, both in 1/36-pixel units and in steps of at
  * most one pixel, testing collisions with findCollision. Horizontal steps test only when the
  * columns under the box change, and rising steps only when the top row changes.
  */
 public final void movePlayer()
 {
    int lastX = playerX;
    int lastY = playerY;
    int direction = 0;
    if (holdingLeft)
    {
       direction = -1;
       facingLeft = true;
    }
    if (holdingRight)
    {
       direction = 1;
       facingLeft = false;
    }
    // slow down when no key pushes along the current direction
    if ((!holdingLeft || velocity >= 0) && (!holdingRight || velocity <= 0))
    {
       // Example: velocity 300 with accelRate 100 becomes 200; velocity -50 becomes 0.
       int max = Math.max(0, Math.abs(velocity) - accelRate);
       if (velocity < 0)
       {
          velocity = -max;
       }
       else
       {
          velocity = max;
       }
    }
    int boost = 0;
    // On the first frame of a new key a boost of maxVelocity is added. Example with maxVelocity
    // 256: the first frame adds 14 + 256 = 270, the second 28 more, until the clamp at 512.
    if (keyHeldFrames == 1)
    {
       boost = maxVelocity;
    }
    velocity += direction * (Math.min(keyHeldFrames * 14, 2 * maxVelocity) + boost);
    if (velocity > 2 * maxVelocity)
    {
       velocity = 2 * maxVelocity;
    }
    if (velocity < -2 * maxVelocity)
    {
       velocity = -2 * maxVelocity;
    }
    int remaining = Math.abs(velocity);
    // One step per whole pixel. Example: velocity 270 gives 7 steps of 36 units.
    int steps = remaining / 36;
    int lastLeftColumn = -1;
    int lastRightColumn = -1;
    while (steps > 0)
    {
       if (velocity < 0)
       {
          playerX -= Math.min(remaining, 36);
       }
       if (velocity > 0)
       {
          playerX += Math.min(remaining, 36);
       }
       remaining -= 36;
       // The right limit keeps the 16-pixel box, 540 units wide from its origin, inside the view.
       int limit = viewWidth * 36;
       if (playerX < 0)
       {
          playerX = 0;
          velocity = 0;
       }
       if (playerX + 540 > limit)
       {
          playerX = limit - 540;
          velocity = 0;
       }
       int leftColumn = playerX / 36 / 12;
       int rightColumn = (playerX / 36 + 15) / 12;
       // The box still covers the same columns as after the last tested step, so no new tile can
       // be touched and the collision test is skipped.
       if (leftColumn == lastLeftColumn && rightColumn == lastRightColumn)
       {
          lastX = playerX;
          steps--;
          continue;
       }
       lastLeftColumn = leftColumn;
       lastRightColumn = rightColumn;
       if (findCollision() >= 0)
       {
          // Without a held direction, or while a jump is active, a wall simply stops the player at
          // the last free position.
          if (!holdingLeft && !holdingRight || jumpImpulse != 0)
          {
             velocity = 0;
             playerX = lastX;
             break;
          }
          // try to climb over the obstacle
          playerY -= 540 + speed;
          if (playerY < 0)
          {
             playerY = 0;
          }
          // If the raised position is also blocked, the player returns to the last free position
          // and both axes stop.
          if (findCollision() >= 0)
          {
             playerY = lastY;
             velocity = 0;
             playerX = lastX;
          }
       }
       else
       {
          lastX = playerX;
       }
       steps--;
    }
    if (jumpImpulse > 0)
    {
       jumpImpulse = Math.max(0, jumpImpulse - 30);
    }
    // jumpImpulse is the upward push: the vertical step is targetVelocity minus the impulse,
    // decayed by 30 per frame. Example: targetVelocity 179 and an impulse of 700 (after decay)
    // give -521, which rises about 14 px. Walking with a key held halves the step during the first
    // four idle frames.
    int fall = targetVelocity - jumpImpulse;
    if (jumpImpulse == 0 && (holdingLeft || holdingRight) && idleFrames < 4)
    {
       fall /= 2;
    }
    // A rise that would go above the top of the view is cancelled, and the player falls by
    // targetVelocity instead.
    if (playerY + fall < 0)
    {
       jumpImpulse = 0;
       fall = targetVelocity;
    }
    boolean rising = fall < 0;
    int remainingFall = Math.abs(fall);
    int fallSteps = remainingFall / 36;
    int lastRow = -1;
    // The loop runs fallSteps + 1 times, so the last pass applies the remainder under 36. Example:
    // a rise of 521 is 14 steps of 36 plus one of 17.
    while (fallSteps >= 0)
    {
       if (!rising)
       {
          playerY += Math.min(remainingFall, 36);
          remainingFall -= 36;
          fallSteps--;
          playerY = Math.min(playerY, playHeight * 36 - 540 - 36);
          continue;
       }
       playerY -= Math.min(remainingFall, 36);
       remainingFall -= 36;
       fallSteps--;
       // Tile row of the box's top edge; a rise is checked only when this row changes, and a
       // blocked rise ends the jump.
       int row = (playerY / 36 + rowOffset) / 12;
       if (lastRow == row)
       {
          lastY = playerY;
          continue;
       }
       lastRow = row;
       if (findCollision() >= 0)
       {
          playerY = lastY;
          jumpImpulse = 0;
          break;
       }
       lastY = playerY;
    }
    // Holding up while resting at the bottom limit starts a jump.
    if (fireHeld && playerY >= playHeight * 36 - 540 - 36)
    {
       jumpImpulse = 670 + speed;
    }
 }

 /**
  * Moves every active sprite up by the lines scrolled this frame, removes those that leave the
  * top, and animates the rest. Animation and the player-facing frames change every second frame;
  * rising, idle and sideways motions run every frame.
  */
 public final void updateSprites(int shift)
 {
    for (int slot = 0; slot < 16; slot++)
    {
       if (sprites[slot][2] >= 0)
       {
          sprites[slot][1] -= shift;
          if (sprites[slot][1] + spriteTable[sprites[slot][2]][4] < 0)
          {
             byte kind;
             // Only sprites with hit result 0 or 3 count as missed, which raises the speed cap.
             if ((kind = spriteTable[sprites[slot][2]][8]) == 0 || kind == 3)
             {
                missed++;
             }
             sprites[slot][2] = -1;
          }
          else
          {
             if (frameCounter % 2 == 0)
             {
                byte next;
                if ((next = spriteTable[sprites[slot][2]][5]) != 0)
                {
                   // Keeps the sprite's bottom edge fixed when the next frame has a different
                   // height. Example: height 10 changing to 14 moves y up by 4.
                   sprites[slot][1] += spriteTable[sprites[slot][2]][4] - spriteTable[sprites[slot][2] + next][4];
                   sprites[slot][2] += next;
                }
                // sprites 8..16 look towards the player
                if (sprites[slot][2] >= 8 && sprites[slot][2] <= 16)
                {
                   // Chooses one of nine frames from the player's offset: 0, 3 or 6 for left,
                   // level or right of the sprite, plus 0, 1 or 2 for above, level or below.
                   // Example: player far left and far below gives type 8 + 2 = 10. With a 176 x
                   // 190 view the level band is 11 pixels each way.
                   int dy = playerY / 36 - sprites[slot][1];
                   int dx;
                   int frame;
                   if ((dx = playerX / 36 - sprites[slot][0]) < -viewWidth / 16)
                   {
                      frame = 0;
                   }
                   else if (dx > viewWidth / 16)
                   {
                      frame = 6;
                   }
                   else
                   {
                      frame = 3;
                   }
                   if (dy < -playHeight / 16)
                   {
                      frame += 0;
                   }
                   else if (dy > playHeight / 16)
                   {
                      frame += 2;
                   }
                   else
                   {
                      frame++;
                   }
                   sprites[slot][2] = frame + 8;
                }
             }
             switch (sprites[slot][2])
             {
                // Types 20 and 21, the score sprites, rise 4 pixels per frame until they scroll
                // off.
                case 20:
                case 21:
                   sprites[slot][1] -= 4;
                   break;
                // Types 22 and 29 switch to their next type with a 1 in 30 chance per frame.
                case 22:
                   if (randomInt(30) == 0)
                   {
                      sprites[slot][2] = 23;
                   }
                   break;
                case 29:
                   if (randomInt(30) == 0)
                   {
                      sprites[slot][2] = 30;
                   }
                   break;
                // Types 33 and 34 drift sideways by 0 or 2 pixels per frame and are removed once
                // fully outside the view.
                case 33:
                   sprites[slot][0] += 2 * randomInt(2);
                   if (sprites[slot][0] >= viewWidth)
                   {
                      sprites[slot][2] = -1;
                   }
                   break;
                case 34:
                   sprites[slot][0] -= 2 * randomInt(2);
                   if (sprites[slot][0] < -spriteTable[34][3])
                   {
                      sprites[slot][2] = -1;
                   }
                   break;
                default:
                   break;
             }
          }
       }
    }
 }

 /**
  * Raises the horizontal limit and doubles the normal downward step of 179; resetEffects restores
  * both when timer runs out or on restart.
  */
 public final void enableWideJump()
 {
    maxVelocity = 300;
    targetVelocity = 358;
 }

 public final void enablePowerUp()
 {
    powerUp = true;
 }

 /**
  * Only for use once the game loop has stopped; every frame method reads the arrays cleared here.
  */
 public final void releaseResources()
 {
    strings = null;
    tiles = null;
    savedTiles = null;
    sprites = null;
    tileImages = null;
    statusImage = null;
    digitsImage = null;
    rowSeeds = null;
    backBuffer = null;
    rowBuffer = null;
    System.gc();
 }

 /**
  * Stops, frees and closes all nine players from the last one down to the music player; errors
  * from one player do not stop the others.
  */
 public final void releasePlayers()
 {
    if (midlet.soundLevel > 0)
    {
       int i = 9;
       while (--i >= 0)
       {
          try
          {
             if (players[i] != null)
             {
                if (players[i].getState() == Player.STARTED)
                {
                   players[i].stop();
                }
                if (players[i].getState() == Player.PREFETCHED)
                {
                   players[i].deallocate();
                }
                players[i].close();
                players[i] = null;
             }
          }
          catch (Exception exception) {}
       }
    }
    players = null;
 }

 /**
  * Game over ends the loop. Command 2 toggles music and effects (not with sound off). Any other
  * command pauses, or resumes when already paused.
  */
 public final void handlePendingCommand()
 {
    if (!running)
    {
       return;
    }
    if (gameState == 2)
    {
       handleInput();
       return;
    }
    if (pendingCommand == 2 && !soundOff)
    {
       soundFlags = 0;
       if (midlet.effectsOn == 0)
       {
          midlet.effectsOn = 1;
       }
       else
       {
          midlet.effectsOn = 0;
       }
       stopAllPlayers();
       if (midlet.effectsOn == 0)
       {
          playMusic();
       }
       pendingCommand = -1;
       return;
    }
    if (!paused)
    {
       pauseGame();
    }
    else
    {
       menuIndex = 0;
       handleMenuSelect();
    }
    pendingCommand = -1;
 }

 /**
  * Moves every row one up, dropping row 0, then builds a new bottom row. hitY follows its row so
  * the pending bounce still finds its tile.
  */
 public final void scrollRows(int offset)
 {
    for (int row = 0; row < rows - 1; row++)
    {
       for (int column = 0; column < columns; column++)
       {
          tiles[row][column] = tiles[row + 1][column];
          rowSeeds[row] = rowSeeds[row + 1];
       }
    }
    hitY--;
    generateRow(rows - 1, offset);
 }

 /**
  * Must run after midlet.mode and midlet.level are known, and before speed is restored from a save.
  * Example for level 0, mode 0, blockWidth 4: maxSpeed = 52 * 104 / 100 = 54, then min 10, max 51,
  * start speed 25, threshold 45.
  */
 public final void initSpeeds()
 {
    if (midlet.mode == 0)
    {
       blockWidth = 4;
    }
    else
    {
       blockWidth = 3;
    }
    maxSpeed = computeMaxSpeed() * 104 / 100;
    // Levels other than 0 leave accelRate unchanged. Example for level 0, mode 1 with blockWidth
    // 3: base 57 * 104 / 100 = 59, min 17, max 59, accelRate 70, start speed 29, threshold 53.
    switch (midlet.level)
    {
       case 0:
          switch (midlet.mode)
          {
             case 0:
                minSpeed = maxSpeed * 20 / 100;
                maxSpeed = maxSpeed * 95 / 100;
                accelRate = 100;
                break;

             case 1:
                minSpeed = maxSpeed * 30 / 100;
                accelRate = 70;
                break;

             default:
                minSpeed = maxSpeed * 40 / 100;
                maxSpeed = maxSpeed * 104 / 100;
                accelRate = 40;
                break;
          }
          break;

       case 1:
          fastMode = true;
          holesEnabled = true;
          switch (midlet.mode)
          {
             case 0:
                minSpeed = maxSpeed * 20 / 100;
                maxSpeed = maxSpeed * 95 / 100;
                break;

             case 1:
                minSpeed = maxSpeed * 30 / 100;
                maxSpeed = maxSpeed * 100 / 100;
                break;

             default:
                minSpeed = maxSpeed * 40 / 100;
                maxSpeed = maxSpeed * 102 / 100;
                break;
          }
          break;

       default:
          bridgesEnabled = true;
          fastMode = true;
          holesEnabled = true;
          switch (midlet.mode)
          {
             case 0:
                minSpeed = maxSpeed * 20 / 100;
                maxSpeed = maxSpeed * 92 / 100;
                break;

             case 1:
                minSpeed = maxSpeed * 30 / 100;
                maxSpeed = maxSpeed * 95 / 100;
                break;

             default:
                minSpeed = maxSpeed * 40 / 100;
                maxSpeed = maxSpeed * 102 / 100;
                break;
          }
          break;
    }
    speed = maxSpeed * 5 / 10;
    speedThreshold = maxSpeed * 9 / 10;
 }

 /**
  * Copies count + 1 pixel lines of the tile row entering at the bottom of the view into the back
  * buffer, ending at buffer line scrollRow. run calls it with batches that never cross a tile row
  * or the wrap of the buffer.
  */
 public final void drawRows(Graphics g, int count)
 {
    // row is the tile row under the bottom edge of the view, and rowY is the line within it. The
    // whole row is drawn once into rowBuffer, and each batch of lines is copied from that image.
    int row = (playHeight + rowOffset - count) / 12;
    int rowY = (playHeight + rowOffset - count) % 12;
    int y = scrollRow - count;
    // A different row makes the cached image stale, so the row is rendered again before copying.
    if (cachedRow != row)
    {
       cachedRow = -1;
    }
    if (cachedRow == -1)
    {
       cachedRow = row;
       for (int column = 0; column < columns; column++)
       {
          rowGraphics.setClip(0, 0, viewWidth, 12);
          drawTile(column * 12, 0, tiles[row][column], rowGraphics);
       }
    }
    if (cachedRow == row)
    {
       g.setClip(0, y, viewWidth, 1 + count);
       g.drawImage(rowBuffer, 0, y - rowY, Graphics.TOP | Graphics.LEFT);
       return;
    }
    for (int column = 0; column < columns; column++)
    {
       g.setClip(0, y, viewWidth, 1 + count);
       drawTile(column * 12, y - rowY, tiles[row][column], g);
    }
 }

 /**
  * Chooses the tile for a cell of a pattern row. If the tile above has id 21 to 25 it returns 26
  * to 30 (23 gives 28); if the tile above is 4 it returns 27 or 28 by column parity. Otherwise it
  * repeats the row's pattern across the columns; for example, column 17 with a pattern of length 5
  * takes entry 2.
  */
 private byte tileAt(int column, int row)
 {
    if (row > 0)
    {
       int above;
       if ((above = tiles[row - 1][column] - 21) >= 0 && above <= 4)
       {
          return (byte)(26 + above);
       }
       if (above + 21 == 4)
       {
          return (byte)(27 + column % 2);
       }
    }
    int pattern = Math.abs(seeds[(int)(rowSeeds[row] % seeds.length)]) % 1000;
    return rowPatterns[pattern][column % rowPatterns[pattern].length];
 }

 /**
  * Picks the player's pose and updates moveFrames and idleFrames. Facing left uses frames 0 to 3,
  * facing right 4 to 7, 8 and 9 while jumping, and 10 and 11 during the first six frames of being
  * pushed. Example: facing right, idle, frameIndex 4 gives frame 6.
  */
 private int nextPlayerFrame()
 {
    if (moving)
    {
       moveFrames++;
       idleFrames = 0;
    }
    else
    {
       moveFrames = 0;
       idleFrames++;
    }
    int frame;
    if (frameIndex % 2 != 0)
    {
       frame = playerFrame;
    }
    else if (facingLeft)
    {
       if (jumpImpulse > 0)
       {
          frame = 8;
       }
       else if (moving && moveFrames < 6)
       {
          frame = 10;
       }
       else
       {
          frame = 0 + frameIndex / 2;
       }
    }
    else if (jumpImpulse > 0)
    {
       frame = 9;
    }
    else if (moving && moveFrames < 6)
    {
       frame = 11;
    }
    else
    {
       frame = 4 + frameIndex / 2;
    }
    playerFrame = frame;
    // The counter advances when a pose is half shown, or while moving or pressing a direction, so
    // a standing player keeps one pose.
    if (frameIndex % 2 != 0 || velocity != 0 || holdingLeft || holdingRight)
    {
       frameIndex++;
    }
    if (frameIndex > 7)
    {
       frameIndex = 0;
    }
    return frame;
 }

 /**
  * Plays one sound on a low-priority thread so the game loop does not wait for the player calls; a
  * request made while another sound thread runs is dropped.
  */
 private void playSoundAsync(final int id)
 {
    if (soundPlaying)
    {
       return;
    }
    Thread thread = new Thread()
    {
       public final void run()
       {
          playSound(id);
          soundPlaying = false;
       }
    };
    thread.setPriority(Thread.MIN_PRIORITY);
    soundPlaying = true;
    thread.start();
 }

 /**
  * Sound 0 is the music track; playSound sets it to loop without end.
  */
 public final void playMusic()
 {
    playSound(0);
 }

 /**
  * Stops players 1..8, leaving 0 (the music), and frees every prefetched one except the requested
  * id.
  */
 public final void playSound(int id)
 {
    int i = 9;
    while (--i >= 1)
    {
       if (players[i] == null)
       {
          continue;
       }
       if (players[i].getState() == Player.STARTED)
       {
          try
          {
             players[i].stop();
          }
          catch (Exception exception) {}
       }
       if (id == i || players[i].getState() != Player.PREFETCHED)
       {
          continue;
       }
       try
       {
          players[i].deallocate();
       }
       catch (Exception exception) {}
    }
    if (id >= 0)
    {
       // Sound 3 is a short tone at the menu volume rather than a loaded player; it needs
       // soundLevel of at least 1 to index volumeLevels.
       if (id == 3)
       {
          try
          {
             Manager.playTone(72, 110, MenuCanvas.volumeLevels[midlet.soundLevel - 1]);
             return;
          }
          catch (Exception exception)
          {
             return;
          }
       }
       // A player left realized after stopping is prefetched again before it can start; errors
       // leave it silent.
       if (players[id].getState() == Player.REALIZED)
       {
          try
          {
             players[id].prefetch();
          }
          catch (Exception exception) {}
       }
       if (players[id].getState() == Player.PREFETCHED)
       {
          if (id == 0)
          {
             try
             {
                players[0].setLoopCount(-1);
             }
             catch (Exception exception) {}
          }
          try
          {
             players[id].start();
             return;
          }
          catch (Exception exception)
          {
             return;
          }
       }
    }
 }

 /**
  * Losing the screen pauses the game and stops started players while keeping them loaded;
  * showNotify asks for the music to restart.
  */
 public final void hideNotify()
 {
    pauseGame();
    stopPlayersOnHide();
 }

 public final void keyPressed(int key)
 {
    // Key code -7 queues command 1 and key '1' queues command 2 (nothing with sound off); neither
    // reaches movement handling.
    if (key == -7)
    {
       pendingCommand = 1;
       return;
    }
    if (key == KEY_NUM1)
    {
       if (!soundOff)
       {
          pendingCommand = 2;
       }
       return;
    }
    int code;
    if ((code = mapKeyToAction(key, this)) == -99999)
    {
       keyDown = false;
       return;
    }
    keyDown = true;
    // The same key pressed again keeps its held count, so acceleration continues; a different key
    // restarts it.
    if (code != lastKey)
    {
       keyHeldFrames = 0;
    }
    lastKey = code;
 }

 /**
  * Any release clears every held direction and fire, even if another key is still down.
  */
 public final void keyReleased(int key)
 {
    keyHeldFrames = 0;
    lastKey = 99999;
    holdingLeft = false;
    holdingRight = false;
    fireHeld = false;
    int i = -99999;
    try
    {
       i = getGameAction(key);
    }
    catch (Exception exception) {}
    if (i == -99999)
    {
       keyDown = false;
       return;
    }
    keyDown = false;
 }

 /**
  * Runs on the game thread whenever keyDown is set. At game over it records the score and ends the
  * loop, in the pause menu it moves or selects, and in play it sets the held flags that movePlayer
  * reads.
  */
 public final void handleInput()
 {
    if (!running)
    {
       return;
    }
    if (gameState == 2)
    {
       SlotEditForm.slotIndex = mainMidlet.insertScore(levelScore);
       if (SlotEditForm.slotIndex >= 0)
       {
          lastScore = levelScore;
       }
       else
       {
          lastScore = -1;
       }
       menuIndex = 0;
       running = false;
       return;
    }
    // Menu navigation with sound off skips item 1.
    if (paused)
    {
       switch (lastKey)
       {
          case 2:
             menuIndex = Math.max(0, --menuIndex);
             if (menuIndex == 1 && soundOff)
             {
                menuIndex = 0;
             }
             break;

          case 5:
             handleMenuSelect();
             break;

          case 8:
             menuIndex = Math.min(menuItems.length - 1, ++menuIndex);
             if (menuIndex == 1 && soundOff)
             {
                menuIndex = 2;
             }
             break;

          default:
             break;
       }
       keyDown = false;
       return;
    }
    // Up sets fireHeld and left or right set the held flags; they stay set until keyReleased.
    switch (lastKey)
    {
       case 2:
          fireHeld = true;
          break;

       case 4:
          holdingLeft = true;
          return;

       case 6:
          holdingRight = true;
          return;

       default:
          break;
    }
 }

 /**
  * Draws count digits right to left, 9 pixels apart, zero-padded, cutting each 7-pixel glyph from
  * digitsImage at 7 times the digit. Example: 120 with count 6 shows 000120.
  */
 private void drawDigits(int x, int y, int value, int count, Graphics g)
 {
    int i = count;
    while (--i >= 0)
    {
       g.setClip(x + i * 9, y, 7, 11);
       g.drawImage(digitsImage, x + i * 9 - 7 * (value % 10), y, Graphics.TOP | Graphics.LEFT);
       value /= 10;
    }
 }

 /**
  * Loads the music, picked at random from two tracks, into slot 0 and eight effects into slots 1
  * to 8, then sets each player's volume from the menu level.
  */
 public final void loadSounds()
 {
    if (players == null)
    {
       players = new Player[9];
    }
    if (players[0] == null)
    {
       loadPlayer("/m" + Integer.toString(randomInt(2)), 0);
    }
    if (players[1] == null)
    {
       loadPlayer("/f1", 1);
    }
    if (players[2] == null)
    {
       loadPlayer("/f2", 2);
    }
    if (players[3] == null)
    {
       loadPlayer("/f3", 3);
    }
    if (players[4] == null)
    {
       loadPlayer("/f4", 4);
    }
    if (players[5] == null)
    {
       loadPlayer("/f5", 5);
    }
    if (players[6] == null)
    {
       loadPlayer("/f6", 6);
    }
    if (players[7] == null)
    {
       loadPlayer("/f7", 7);
    }
    if (players[8] == null)
    {
       loadPlayer("/f8", 8);
    }
    for (int i = 0; i < 9; i++)
    {
       if (players != null && players[i] != null)
       {
          try
          {
             VolumeControl volumecontrol;
             if ((volumecontrol = (VolumeControl)players[i].getControl("VolumeControl")) != null)
             {
                // soundLevel must be at least 1 here, since it indexes volumeLevels.
                volumecontrol.setLevel(MenuCanvas.volumeLevels[midlet.soundLevel - 1]);
             }
          }
          catch (Exception exception) {}
       }
    }
 }

 /**
  * Fills one row of the grid. A row whose seed is not negative copies its pattern with safeColumn
  * forced to tile 22. Otherwise it builds a floor with a span of pattern tiles at a random gap,
  * and may add holes, a bridge, a second span, pickups and decorations. The spans and sprites
  * depend on lastGap, safeColumn and cooldown left by earlier rows. offset is added to spawned
  * sprites' y.
  */
 private void generateRow(int row, int offset)
 {
    // The row's counter value picks its seed; the cast comes before the remainder, so the index is
    // taken from the low 32 bits.
    rowSeeds[row] = randomSeed++;
    int seed;
    if ((seed = seeds[(int)rowSeeds[row] % seeds.length]) >= 0)
    {
       for (int column = 0; column < columns; column++)
       {
          tiles[row][column] = tileAt(column, row);
          if (column == safeColumn)
          {
             tiles[row][column] = 22;
          }
       }
    }
    else
    {
       // The floor alternates tiles 22 and 23 and ends with 24 in the last column.
       for (int column = 0; column < columns; column++)
       {
          tiles[row][column] = (byte)(22 + column % 2);
       }
       tiles[row][columns - 1] = 24;
       // With holes enabled, one row in four may get tile 4 in a column from 0 to columns - 3, but
       // not within two columns of safeColumn.
       if (holesEnabled)
       {
          int hole = randomInt(columns - 2);
          if (randomInt(4) == 0 && Math.abs(safeColumn - hole) > 2)
          {
             tiles[row][hole] = 4;
          }
       }
       // pick a gap not too close to and not too far from the previous one
       int gap = randomInt(columns - blockWidth - 1);
       int tries = 10;
       int distanceToLast;
       for (; tries > 0 && ((distanceToLast = Math.abs(gap - lastGap)) <= blockWidth + 1 || distanceToLast > 2 * blockWidth + 1); gap = randomInt(columns - blockWidth - 1), tries--) {}
       // A gap within blockWidth + 1 of safeColumn is moved to its left side when there is room,
       // otherwise to its right.
       if (safeColumn >= 0)
       {
          if (Math.abs(gap - safeColumn) <= blockWidth + 1)
          {
             if (safeColumn - blockWidth - 1 > 0)
             {
                gap = randomInt(safeColumn - blockWidth - 1);
             }
             else
             {
                gap = randomInt(columns - safeColumn - blockWidth) + safeColumn + 1;
             }
             if (gap < 0)
             {
                gap = 0;
             }
          }
          // One time in three, sprite 1 goes on the far side of safeColumn from the gap and sprite
          // 29 on the gap side.
          if (randomInt(3) == 0)
          {
             if (gap < safeColumn)
             {
                if (columns - safeColumn - 2 > 0)
                {
                   spawnSprite(12 * (safeColumn + 1 + randomInt(columns - safeColumn - 2)), row * 12 - spriteTable[1][4] + offset, 1);
                }
                if (safeColumn - 1 > 0)
                {
                   spawnSprite(12 * randomInt(safeColumn - 1), row * 12 - spriteTable[29][4] + offset, 29);
                }
             }
             if (gap > safeColumn)
             {
                if (safeColumn - 1 > 0)
                {
                   spawnSprite(12 * randomInt(safeColumn - 1), row * 12 - spriteTable[1][4] + offset, 1);
                }
                if (columns - safeColumn - 2 > 0)
                {
                   spawnSprite(12 * (safeColumn + 1 + randomInt(columns - safeColumn - 2)), row * 12 - spriteTable[29][4] + offset, 29);
                }
             }
          }
       }
       boolean bridge = false;
       if (cooldown >= 0)
       {
          cooldown--;
       }
       // Bridges need bridgesEnabled, a row in the lower half, no active safeColumn, and at
       // least five rows since the previous bridge.
       if (bridgesEnabled && randomInt(4) == 0 && row > rows / 2 && safeColumn == -1 && cooldown < 0)
       {
          bridge = true;
          // A bridge uses tiles 43 to 46 across four columns from gap, with sprite 3 at the right
          // edge and sprite 37 at the left.
          spawnSprite(viewWidth - spriteTable[3][3], row * 12 - spriteTable[3][4], 3);
          spawnSprite(0, row * 12 - spriteTable[37][4], 37);
          cooldown = 5;
          for (int column = gap; column < gap + 4; column++)
          {
             tiles[row][column] = (byte)(43 + (column - gap));
          }
       }
       else
       {
          // Column gap is overwritten with tile 25 after the pattern fill, with tile 24 before the
          // span and 21 after it when they fit in the row.
          for (int column = gap; column < gap + blockWidth; column++)
          {
             tiles[row][column] = tileAt(column, row);
          }
          if (gap - 1 >= 0)
          {
             tiles[row][gap - 1] = 24;
          }
          tiles[row][gap] = 25;
          if (gap + blockWidth < columns)
          {
             tiles[row][gap + blockWidth] = 21;
          }
       }
       int previousSafeColumn = safeColumn;
       if (safeColumn == -1 && !bridge)
       {
          // A second span is added one time in two when the seed's absolute value divided by 1000
          // is 1. It must end before the first span starts, or it is dropped. In fast mode
          // safeColumn goes between them. Example: gap 9, blockWidth 4, second span at 2 gives
          // column (13 + 2) / 2 = 7 and 20 frames of invulnTimer.
          if (Math.abs(seed) / 1000 == 1 && randomInt(2) == 0 && gap > blockWidth)
          {
             int secondGap;
             if ((secondGap = randomInt(gap - 1)) + blockWidth < gap)
             {
                if (fastMode)
                {
                   safeColumn = (gap + blockWidth + secondGap) / 2;
                   invulnTimer = 20;
                }
                // gap now names the second span, so lastGap and the later sprite placement use it.
                gap = secondGap;
                for (int column = secondGap; column < gap + blockWidth; column++)
                {
                   tiles[row][column] = tileAt(column, row);
                }
                if (gap - 1 >= 0)
                {
                   tiles[row][gap - 1] = 24;
                }
                tiles[row][gap] = 25;
                if (gap + blockWidth < columns)
                {
                   tiles[row][gap + blockWidth] = 21;
                }
             }
          }
          else
          {
             // Without a second span, one row in ten gets sprite 33 just right of the span and one
             // in ten gets sprite 34 just left of it.
             int roll;
             if ((roll = randomInt(10)) == 0)
             {
                spawnSprite((gap + blockWidth) * 12, row * 12 + offset - spriteTable[33][4], 33);
             }
             if (roll == 1)
             {
                spawnSprite((gap - 1) * 12, row * 12 + offset - spriteTable[34][4], 34);
             }
          }
       }
       else
       {
          // safeColumn stays set through the pattern rows that follow, and is cleared by the next
          // generated row after that row has used it.
          safeColumn = -1;
       }
       // Pickups and decorations appear only when no safeColumn was active at the start of this
       // row: one time in three a pickup over the span (type 18 one time in six, else type 39),
       // then up to two tries to place a decoration.
       if (previousSafeColumn < 0)
       {
          if (randomInt(3) == 0 && !bridge)
          {
             switch (randomInt(6))
             {
                case 0:
                   spawnSprite(gap * 12 + 6 + randomInt((blockWidth - 2) * 12), row * 12 - 6 + offset, 18);
                   break;

                default:
                   spawnSprite(gap * 12 + 6 + randomInt((blockWidth - 1) * 12 - spriteTable[39][3]), row * 12 + 12 + offset, 39);
                   break;
             }
          }
          int index = randomInt(DECORATION_TYPES.length);
          int type = DECORATION_TYPES[index];
          for (int attempt = 0; attempt < 2; attempt++)
          {
             int x;
             int left = (x = randomInt(viewWidth - spriteTable[type][3])) / 12;
             int right = (x + spriteTable[type][3]) / 12;
             // The last four DECORATION_TYPES entries may not sit over the current or previous gap.
             // Both tiles under the sprite's ends must be of kind 1; there are two tries and no
             // spawn if both fail.
             if ((index < DECORATION_TYPES.length - 4 || (gap > lastGap ? left > gap + blockWidth || left < lastGap : left > lastGap + blockWidth || left < gap))
                   && tileTypes[tiles[row][left]][5] == 1 && tileTypes[tiles[row][right]][5] == 1)
             {
                spawnSprite(x, row * 12 - spriteTable[type][4] + offset, type);
                break;
             }
          }
       }
       lastGap = gap;
    }
    // One time in three, when the cell above column 0 is tile 27, a 3 x 2 block of tiles 37 to 42
    // replaces the first three columns of the row above and of this one.
    if (row > 0 && randomInt(3) == 0 && tiles[row - 1][0] == 27)
    {
       for (int k = 0; k < 3; k++)
       {
          tiles[row - 1][0 + k] = (byte)(37 + k);
          tiles[row][0 + k] = (byte)(40 + k);
       }
    }
    // Some tile ids bring their own sprite. Tile 17 becomes 35 and 36 with sprite 8 two times in
    // three, tile 31 gets one of sprites 4 to 6, and tile 51 gets sprite 38. The loop stops one
    // column early so column + 1 exists.
    for (int column = 0; column < columns - 1; column++)
    {
       switch (tiles[row][column])
       {
          case 17:
             if (randomInt(3) >= 1)
             {
                tiles[row][column] = 35;
                tiles[row][column + 1] = 36;
                spawnSprite(column * 12 + 7, row * 12 + 5 + offset, 8);
             }
             break;

          case 31:
             spawnSprite(column * 12 + 12 - spriteTable[4][3] / 2, row * 12 + 6 + offset, 4 + randomInt(3));
             break;

          case 51:
             spawnSprite(column * 12 + 6 - spriteTable[38][3] / 2, row * 12 + offset, 38);
             break;

          default:
             break;
       }
    }
 }

 /**
  * Reads fields in exactly the order saveState writes them; the layout depends on rows and
  * columns, so a blob reads correctly only with the grid size it was written with. Any read error
  * stops loading and keeps the values read so far.
  */
 public final void loadState()
 {
    try
    {
       byte abyte0[] = midlet.loadBlob();
       ByteArrayInputStream bytearrayinputstream = new ByteArrayInputStream(abyte0);
       DataInputStream datainputstream = new DataInputStream(bytearrayinputstream);
       for (int i = 0; i < rows; i++)
       {
          for (int j = 0; j < columns; j++)
          {
             tiles[i][j] = datainputstream.readByte();
          }
       }
       for (int i = 0; i < rowSeeds.length; i++)
       {
          rowSeeds[i] = datainputstream.readLong();
       }
       midlet.mode = datainputstream.readByte();
       midlet.level = datainputstream.readByte();
       // initSpeeds needs the restored mode and level and resets speed, so it must run here,
       // before speed and the other saved values are read.
       initSpeeds();
       randomSeed = datainputstream.readLong();
       frameCounter = datainputstream.readInt();
       playerX = datainputstream.readInt();
       playerY = datainputstream.readInt();
       stepCount = datainputstream.readInt();
       rowOffset = datainputstream.readInt();
       scrollRow = datainputstream.readInt();
       lives = datainputstream.readInt();
       speed = datainputstream.readInt();
       invulnTimer = datainputstream.readInt();
       safeColumn = datainputstream.readInt();
       jumpImpulse = datainputstream.readInt();
       maxVelocity = datainputstream.readInt();
       targetVelocity = datainputstream.readInt();
       hitX = datainputstream.readInt();
       hitY = datainputstream.readInt();
       hitTimer = datainputstream.readInt();
       hitSprite = datainputstream.readInt();
       levelScore = datainputstream.readInt();
       timer = datainputstream.readInt();
       fuel = datainputstream.readInt();
       missed = datainputstream.readInt();
       accelRate = datainputstream.readInt();
       distance = datainputstream.readInt();
       frameIndex = datainputstream.readInt();
       playerFrame = datainputstream.readInt();
       moveFrames = datainputstream.readInt();
       idleFrames = datainputstream.readInt();
       lastGap = datainputstream.readInt();
       pickupY = datainputstream.readInt();
       hitType = datainputstream.readInt();
       hitCol = datainputstream.readInt();
       hitRow = datainputstream.readInt();
       velocity = datainputstream.readInt();
       powerUp = datainputstream.readBoolean();
       for (int i = 0; i < sprites.length; i++)
       {
          for (int j = 0; j < sprites[0].length; j++)
          {
             sprites[i][j] = datainputstream.readInt();
          }
       }
       datainputstream.close();
       return;
    }
    catch (Exception exception)
    {
       return;
    }
 }

 /**
  * Drawing is done by the game thread through flushGraphics; the host's repaint shows the
  * off-screen buffer through here.
  */
 public final void paint(Graphics g)
 {
    super.paint(g);
 }

 /**
  * Draws the pause menu over the view: black stripes on two of every three lines, then one text
  * line per entry, 16 pixels apart, with a star beside the selected one.
  */
 private void drawMenu(Graphics g, int menuItemIndexes[], int selected)
 {
    g.setFont(font);
    int skipped = 0;
    if (soundOff)
    {
       skipped = 1;
    }
    g.setClip(0, 0, screenWidth, screenHeight);
    g.setColor(0, 0, 0);
    for (int y = 50; y < 52 + (menuItemIndexes.length - skipped) * 16; y += 3)
    {
       g.fillRect(0, y, screenWidth, 2);
    }
    // Sound off hides item 1 but keeps the later items' indexes.
    for (int i = 0; i < menuItemIndexes.length - skipped; i++)
    {
       g.setColor(0, 255, 0);
       int item = i;
       if (i > 0)
       {
          item += skipped;
       }
       if (item == selected)
       {
          g.setColor(0, 150, 0);
          MenuCanvas.drawText("*", 15, 52 + i * 16, g, true);
       }
       int text = menuItemIndexes[item];
       // Item 1 shows strings[4] with effectsOn 0 and strings[3] with effectsOn 1.
       if (item == 1)
       {
          text += 1 - midlet.effectsOn;
       }
       MenuCanvas.drawText(strings[text], 30, 52 + i * 16, g, true);
    }
 }

 /**
  * Draws one frame for the current gameState. The loading state draws a progress bar, play and
  * game over draw the view, sprites, player, menu or game-over text and, when asked, the status
  * bar. Any other state draws black.
  */
 public final void drawFrame(Graphics g)
 {
    // Clears any translation left by an earlier call, since the status bar code translates the
    // context.
    g.translate(-g.getTranslateX(), -g.getTranslateY());
    switch (gameState)
    {
       case 0:
       {
          g.setClip(0, 0, screenWidth, screenHeight + 1);
          g.setColor(0, 0, 0);
          g.fillRect(0, 0, screenWidth, screenHeight + 1);
          // Example with a 176-pixel screen: 39 bars 4 pixels apart starting at x 10, lit up to
          // bar progress * 39 / 20.
          int barCount = screenWidth / 4 - 5;
          int left = (screenWidth - barCount * 4) / 2;
          int filled = Math.min(loadProgress, loadTotal) * barCount / loadTotal;
          for (int i = 0; i < barCount; i++)
          {
             if (i > filled)
             {
                g.setColor(40, 40, 0);
             }
             else
             {
                g.setColor(100, 100, 0);
             }
             g.fillRect(left + i * 4, screenHeight - 20, 3, 2);
          }
          return;
       }

       case 1:
       case 2:
          if (backBuffer == null)
          {
             return;
          }
          // The ring buffer is shown in two parts: buffer lines from scrollRow to the end fill the
          // top of the view, and lines before scrollRow fill the rest below.
          if (scrollRow < playHeight)
          {
             g.setClip(0, 0, viewWidth, playHeight - scrollRow);
             g.drawImage(backBuffer, 0, -scrollRow, Graphics.TOP | Graphics.LEFT);
          }
          if (scrollRow > 0)
          {
             g.setClip(0, playHeight - scrollRow, viewWidth, scrollRow);
             g.drawImage(backBuffer, 0, playHeight - scrollRow, Graphics.TOP | Graphics.LEFT);
          }
          g.setClip(0, 0, viewWidth, playHeight);
          if (introDone)
          {
             for (int i = 0; i < 16; i++)
             {
                if (sprites[i][2] >= 0)
                {
                   int type = sprites[i][2];
                   if (sprites[i][1] < playHeight)
                   {
                      g.setClip(sprites[i][0], sprites[i][1], spriteTable[type][3], spriteTable[type][4]);
                      g.clipRect(0, 0, viewWidth, playHeight);
                      g.drawImage(tileImages[spriteTable[type][0]], sprites[i][0] - spriteTable[type][1], sprites[i][1] - spriteTable[type][2], Graphics.TOP | Graphics.LEFT);
                   }
                }
             }
             g.setClip(0, 0, viewWidth, playHeight);
             g.setColor(255, 0, 0);
             int frame = nextPlayerFrame();
             // The frame is placed by its anchor, with its bottom on the box's bottom line, which
             // is 15 pixels below playerY / 36.
             int x = playerX / 36 + 7 - playerFrames[frame][5];
             int y = playerY / 36 + 15 - playerFrames[frame][4];
             g.setClip(x, y, playerFrames[frame][3], playerFrames[frame][4]);
             g.clipRect(0, 0, viewWidth, playHeight);
             g.drawImage(tileImages[playerFrames[frame][0]], x - playerFrames[frame][1], y - playerFrames[frame][2], Graphics.TOP | Graphics.LEFT);
             g.setClip(0, 0, viewWidth, playHeight);
             if (invulnTimer >= 0 && invulnTimer % 3 != 0)
             {
                g.drawImage(tileImages[9], viewWidth / 2, 2, Graphics.TOP | Graphics.HCENTER);
             }
          }
          if (paused && gameState == 1)
          {
             drawMenu(g, menuItems, menuIndex);
          }
          if (gameState == 2)
          {
             if (titleWidth != -1)
             {
                g.setClip(0, 0, screenWidth, screenHeight);
                g.setColor(0, 0, 0);
                for (int y = screenHeight / 2 - 2; y < screenHeight / 2 + 16; y += 3)
                {
                   g.fillRect(0, y, screenWidth, 2);
                }
                MenuCanvas.drawText(strings[5], (screenWidth - titleWidth) / 2, screenHeight / 2, g, true);
             }
             else
             {
                // first pass only measures the text width
                titleWidth = MenuCanvas.drawText(strings[5], 0, screenHeight / 2, g, false);
             }
          }
          // The status bar is drawn below the view only when requested, and drawFrame returns
          // right after it. Example: fuel 60 on a 176-pixel view gives a bar 60 * 152 / 120 = 76
          // pixels wide.
          if (needRedraw)
          {
             g.setClip(0, 0, screenWidth, screenHeight);
             g.translate(0, playHeight);
             g.drawImage(statusImage, 0, 0, Graphics.TOP | Graphics.LEFT);
             g.setColor(89, 42, 5);
             g.fillRect(12, 4, fuel * (viewWidth - 24) / 120, 2);
             for (int i = 0; i < lives; i++)
             {
                g.drawImage(lifeIcon, 22 + 6 * i, 7, Graphics.TOP | Graphics.LEFT);
             }
             drawDigits(100, 7, levelScore, 6, g);
             g.translate(0, -playHeight);
             needRedraw = false;
             return;
          }
          break;

       default:
          g.setColor(0, 0, 0);
          g.setClip(0, 0, getWidth(), getHeight() + 1);
          g.fillRect(0, 0, getWidth(), getHeight() + 1);
          break;
    }
 }

 /**
  * Builds every row from the top with offset 0; it runs before the first frame, when nothing has
  * scrolled yet.
  */
 public final void fillRows()
 {
    for (int row = 0; row < rows; row++)
    {
       generateRow(row, 0);
    }
 }

 /**
  * Draws two values and returns the second as a number from 0 to range - 1; range must be positive
  * or the remainder throws.
  */
 static int randomInt(int range)
 {
    Math.abs(rng.nextInt() % range);
    return Math.abs(rng.nextInt() % range);
 }

 /**
  * Normal values for the effects that wide jump and power-up change.
  */
 public final void resetEffects()
 {
    powerUp = false;
    maxVelocity = 256;
    targetVelocity = 179;
 }

 /**
  * Puts the player back for a new start or after losing a life. It caps speed, fills fuel so the
  * scroll freezes for 121 frames, and places the player centred at the bottom of the view: on a
  * 176 x 190 view at pixel 80, 175. Kind 3 tiles are also changed and redrawn.
  */
 public final void restartLevel()
 {
    needRedraw = true;
    resetEffects();
    missed = 0;
    jumpImpulse = 0;
    speed = Math.min(speed, speedThreshold);
    fuel = 120;
    playerX = (viewWidth - 15) * 36 / 2;
    playerY = (playHeight - 15) * 36;
    for (int i = 0; i < rows; i++)
    {
       for (int j = 0; j < columns; j++)
       {
          if (tileTypes[tiles[i][j]][5] == 3)
          {
             tiles[i][j] += 4;
             drawColumnCell(i, j, backGraphics);
          }
       }
    }
 }

 public final void drawAllTiles(Graphics g)
 {
    for (int row = 0; row < rows; row++)
    {
       for (int column = 0; column < columns; column++)
       {
          drawColumnCell(row, column, g);
       }
    }
 }

 /**
  * Draws one tile at x, y within the caller's clip, which clipRect only narrows: first its base
  * image region, then its overlay when entry 6 is not negative.
  */
 private void drawTile(int x, int y, int tileType, Graphics g)
 {
    g.clipRect(x, y, tileTypes[tileType][3], tileTypes[tileType][4]);
    g.drawImage(tileImages[tileTypes[tileType][0]], x - tileTypes[tileType][1], y - tileTypes[tileType][2], Graphics.TOP | Graphics.LEFT);
    if (tileTypes[tileType][6] >= 0)
    {
       g.clipRect(x + tileTypes[tileType][11], y + tileTypes[tileType][12], tileTypes[tileType][9], tileTypes[tileType][10]);
       g.drawImage(tileImages[tileTypes[tileType][6]], x + tileTypes[tileType][11] - tileTypes[tileType][7], y + tileTypes[tileType][12] - tileTypes[tileType][8], Graphics.TOP | Graphics.LEFT);
    }
 }

 /**
  * Vibration depends on midlet.vibration. Effects play only with sound on and effectsOn 1;
  * effectsOn 0 is the music mode.
  */
 private void applyEffects()
 {
    if (midlet.vibration != 0 && vibrateRequested)
    {
       try
       {
          display.vibrate(500);
       }
       catch (Exception exception) {}
       vibrateRequested = false;
    }
    if (midlet.soundLevel == 0)
    {
       return;
    }
    if (midlet.effectsOn != 1)
    {
       return;
    }
    // play only the highest-priority requested effect
    for (int i = 0; i < sounds.length; i++)
    {
       if ((soundFlags & 1 << sounds[i]) != 0)
       {
          try
          {
             playSoundAsync(sounds[i]);
          }
          catch (Exception exception) {}
          break;
       }
    }
    // All requests are cleared after one sound plays, so lower-priority requests from the same
    // frame are not kept.
    soundFlags = 0;
 }

 /**
  * Runs when the canvas is shown again: the status bar is redrawn and the game loop restarts the
  * music on its next frame.
  */
 public final void showNotify()
 {
    needRedraw = true;
    needMusic = true;
 }

 /**
  * Samples the six COLLISION_POINTS points of the 16 x 16 box. Any tile whose kind (column 5) is 1 or more
  * blocks. Returns the point index, and records the tile's kind and position.
  */
 public final int findCollision()
 {
    int x = playerX / 36;
    int y = playerY / 36;
    for (int i = 0; i < COLLISION_POINTS.length; i++)
    {
       int column = (x + COLLISION_POINTS[i][0]) / 12;
       int row = (y + COLLISION_POINTS[i][1] + rowOffset) / 12;
       if (tileTypes[tiles[row][column]][5] >= 1)
       {
          hitType = tileTypes[tiles[row][column]][5];
          hitCol = column;
          hitRow = row;
          return i;
       }
    }
    return -1;
 }

 /**
  * Tests the player's 16 x 16 box against each active sprite whose hit result is not -1. It
  * returns the first result found, or -1, and changes or frees that sprite as its table entry
  * says.
  */
 public final int checkSpriteHit()
 {
    byte result = -1;
    int x = playerX / 36;
    int y = playerY / 36;
    for (int slot = 0; slot < 16; slot++)
    {
       if (sprites[slot][2] >= 0 && spriteTable[sprites[slot][2]][8] != -1)
       {
          int type = sprites[slot][2];
          // Two ranges overlap when the span from the lower start to the higher end is no longer
          // than their summed widths. Example: a sprite at x 10, 8 wide, and the player at x 14
          // give 29 - 10 = 19, at most 23, so they touch; the player at x 20 gives 25 and does
          // not.
          if (Math.max(sprites[slot][0] + spriteTable[type][3], x + 15) - Math.min(sprites[slot][0], x) <= 15 + spriteTable[type][3]
                && Math.max(sprites[slot][1] + spriteTable[type][4], y + 15) - Math.min(sprites[slot][1], y) <= 15 + spriteTable[type][4])
          {
             result = spriteTable[sprites[slot][2]][8];
             pickupY = sprites[slot][1] + spriteTable[sprites[slot][2]][4];
             if (spriteTable[sprites[slot][2]][6] >= 0)
             {
                sprites[slot][2] = spriteTable[sprites[slot][2]][6];
             }
             // Entry 7 is read from the type after the change from entry 6, so a replacement type
             // decides whether the sprite stays.
             if (spriteTable[sprites[slot][2]][7] == -1)
             {
                sprites[slot][2] = -1;
             }
             if (result != -1)
             {
                return result;
             }
          }
       }
    }
    return result;
 }

 /**
  * Stops and frees every loaded player including the music; a later playSound prefetches again
  * before starting.
  */
 private void stopAllPlayers()
 {
    int i = 9;
    while (--i >= 0)
    {
       if (players[i] == null)
       {
          continue;
       }
       if (players[i].getState() == Player.STARTED)
       {
          try
          {
             players[i].stop();
          }
          catch (Exception exception) {}
       }
       if (players[i].getState() == Player.PREFETCHED)
       {
          try
          {
             players[i].deallocate();
          }
          catch (Exception exception) {}
       }
    }
 }

 /**
  * Stops started players but keeps them prefetched, unlike stopAllPlayers.
  */
 private void stopPlayersOnHide()
 {
    if (players == null)
    {
       return;
    }
    if (midlet.soundLevel == 0)
    {
       return;
    }
    int i = 9;
    while (--i >= 0)
    {
       if (players[i] == null || players[i].getState() != Player.STARTED)
       {
          continue;
       }
       try
       {
          players[i].stop();
       }
       catch (Exception exception) {}
    }
 }

 /**
  * Takes the first free slot of the 16. When all are in use the spawn is dropped and -1 is
  * returned, which callers such as the bounce code store and test before use.
  */
 public final int spawnSprite(int x, int y, int type)
 {
    for (int j = 0; j < 16; j++)
    {
       if (sprites[j][2] < 0)
       {
          sprites[j][0] = x;
          sprites[j][1] = y;
          sprites[j][2] = type;
          return j;
       }
    }
    return -1;
 }

 public final void drawColumnCell(int row, int column, Graphics g)
 {
    // The cell changes the row, so the cached image of that row is marked stale.
    if (cachedRow == row)
    {
       cachedRow = -1;
    }
    if (row * 12 - rowOffset >= playHeight)
    {
       return;
    }
    // the back buffer is a ring buffer starting at scrollRow
    int y = scrollRow + row * 12 - rowOffset;
    if (y >= playHeight)
    {
       y -= playHeight;
    }
    int overflow = 0;
    if (y < playHeight && y + 12 >= playHeight)
    {
       overflow = 12 - (playHeight - y);
    }
    if (overflow < 12)
    {
       g.setClip(column * 12, y, 12, 12 - overflow);
       // Row 0 is kept to its lines still in view, from scrollRow down 12 - rowOffset lines. Other
       // rows that land at or before scrollRow have wrapped, so they are limited to the lines
       // before scrollRow, keeping the top of the view intact.
       if (row == 0)
       {
          if (y < scrollRow)
          {
             g.clipRect(column * 12, scrollRow, 12, 12 - rowOffset);
          }
       }
       else if (y <= scrollRow)
       {
          g.clipRect(column * 12, 0, 12, scrollRow);
       }
       drawTile(column * 12, y, tiles[row][column], g);
    }
    if (overflow > 0 && overflow < 12)
    {
       g.setClip(column * 12, 0, 12, overflow);
       g.clipRect(column * 12, 0, 12, scrollRow);
       drawTile(column * 12, 0 - (12 - overflow), tiles[row][column], g);
    }
 }

 /**
  * Creates a MIDI player from a resource with the given name plus .mid and realizes it; on failure
  * the slot stays null and the index and error are printed.
  */
 private void loadPlayer(String fileName, int i)
 {
    try
    {
       players[i] = Manager.createPlayer(getClass().getResourceAsStream(fileName + ".mid"), "audio/midi");
       players[i].realize();
       return;
    }
    catch (Exception exception)
    {
       System.out.println(i);
       System.out.println(exception);
       return;
    }
 }

 private void pauseGame()
 {
    paused = true;
 }

 /**
  * Looks at the two tiles under the bottom corners of the box. It returns 1 when the left one is
  * kind 1 and the right one is passable, -1 for the reverse, and 0 otherwise; run uses this to
  * push the player sideways toward the open side.
  */
 public final int getSlopeDirection()
 {
    int x = playerX / 36;
    int y = playerY / 36;
    int left = x / 12;
    int right = (x + 15) / 12;
    int row = (y + 15 + rowOffset) / 12;
    if (tileTypes[tiles[row][left]][5] == 1 && tileTypes[tiles[row][right]][5] == 0)
    {
       return 1;
    }
    if (tileTypes[tiles[row][left]][5] == 0 && tileTypes[tiles[row][right]][5] == 1)
    {
       return -1;
    }
    return 0;
 }

 /**
  * Entry 0 resumes, entry 1 resumes and queues the music and effects toggle for
  * handlePendingCommand, and entries 2 to 4 stop the loop so that run acts on menuIndex.
  */
 private void handleMenuSelect()
 {
    switch (menuIndex)
    {
       case 1:
          pendingCommand = 2;
          paused = false;
          return;

       case 2:
       case 3:
       case 4:
          running = false;
          return;

       default:
          paused = false;
          return;
    }
 }

 /**
  * Works out the base scroll speed by simulating the horizontal acceleration of movePlayer
  * (without the first-frame boost). It counts the frames needed to travel 1.5 times (3 *
  * blockWidth + 1) tiles and turns that count into a speed. Example with maxVelocity 256: for
  * blockWidth 4 the target is 78 px, reached after 11 frames, so the result is 576 / 11 = 52. For
  * blockWidth 3 the target is 60 px, reached after 10 frames, so the result is 57.
  */
 private int computeMaxSpeed()
 {
    int target = 12 * (2 * blockWidth + 1 + blockWidth) / 2;
    int frames = 0;
    int currentVelocity = 0;
    // travelled is advanced after the velocity update and uses whole pixels (velocity / 36),
    // matching how movePlayer moves in 1/36-pixel units.
    for (int travelled = 0; travelled < target; travelled += currentVelocity / 36)
    {
       frames++;
       if ((currentVelocity += Math.min(frames * 14, 2 * maxVelocity)) > 2 * maxVelocity)
       {
          currentVelocity = 2 * maxVelocity;
       }
    }
    return 576 / frames;
 }

 /**
  * Writes the whole game in a fixed order that loadState reads back field by field; any change
  * here must be made there in the same place. A failure clears the slot so no broken save is
  * loaded later.
  */
 public final void saveState()
 {
    try
    {
       ByteArrayOutputStream bytearrayoutputstream = new ByteArrayOutputStream();
       DataOutputStream dataoutputstream = new DataOutputStream(bytearrayoutputstream);
       for (int i = 0; i < rows; i++)
       {
          for (int j = 0; j < columns; j++)
          {
             dataoutputstream.writeByte(tiles[i][j]);
          }
       }
       for (int i = 0; i < rowSeeds.length; i++)
       {
          dataoutputstream.writeLong(rowSeeds[i]);
       }
       dataoutputstream.writeByte(midlet.mode);
       dataoutputstream.writeByte(midlet.level);
       dataoutputstream.writeLong(randomSeed);
       dataoutputstream.writeInt(frameCounter);
       dataoutputstream.writeInt(playerX);
       dataoutputstream.writeInt(playerY);
       dataoutputstream.writeInt(stepCount);
       dataoutputstream.writeInt(rowOffset);
       dataoutputstream.writeInt(scrollRow);
       dataoutputstream.writeInt(lives);
       dataoutputstream.writeInt(speed);
       dataoutputstream.writeInt(invulnTimer);
       dataoutputstream.writeInt(safeColumn);
       dataoutputstream.writeInt(jumpImpulse);
       dataoutputstream.writeInt(maxVelocity);
       dataoutputstream.writeInt(targetVelocity);
       dataoutputstream.writeInt(hitX);
       dataoutputstream.writeInt(hitY);
       dataoutputstream.writeInt(hitTimer);
       dataoutputstream.writeInt(hitSprite);
       dataoutputstream.writeInt(levelScore);
       dataoutputstream.writeInt(timer);
       dataoutputstream.writeInt(fuel);
       dataoutputstream.writeInt(missed);
       dataoutputstream.writeInt(accelRate);
       dataoutputstream.writeInt(distance);
       dataoutputstream.writeInt(frameIndex);
       dataoutputstream.writeInt(playerFrame);
       dataoutputstream.writeInt(moveFrames);
       dataoutputstream.writeInt(idleFrames);
       dataoutputstream.writeInt(lastGap);
       dataoutputstream.writeInt(pickupY);
       dataoutputstream.writeInt(hitType);
       dataoutputstream.writeInt(hitCol);
       dataoutputstream.writeInt(hitRow);
       dataoutputstream.writeInt(velocity);
       dataoutputstream.writeBoolean(powerUp);
       for (int i = 0; i < sprites.length; i++)
       {
          for (int j = 0; j < sprites[0].length; j++)
          {
             dataoutputstream.writeInt(sprites[i][j]);
          }
       }
       dataoutputstream.flush();
       midlet.saveBlob(bytearrayoutputstream.toByteArray());
       bytearrayoutputstream.close();
       return;
    }
    catch (Exception exception)
    {
       midlet.slot = 0;
       return;
    }
 }

 /**
  * Adds 10 points and requests sound 3. At every multiple of 2000 points a life is added while
  * there are fewer than 8.
  */
 public final void addScore()
 {
    needRedraw = true;
    levelScore += 10;
    soundFlags |= 8;
    if (levelScore % 2000 == 0 && lives < 8)
    {
       lives++;
       // Assigning rather than or-ing drops the other requests of this frame, so only the
       // extra-life sound 1 plays.
       soundFlags = 2;
    }
 }
}
