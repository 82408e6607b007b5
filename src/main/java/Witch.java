/*
 * Simulates and draws one racer, a quad with a rider, on a RaceTrack; static members hold the
 * sprites, frame tables, AI cost parameters and race counters shared by all cars. loadAssets must
 * run before any car is built, since the constructor reads humanSprites, and setupParams must run
 * before think, which reads params. Each tick a player car gets applyInput and an AI car gets
 * think; both issue applyAction calls and then update, which moves the fixed-point moveVec,
 * resamples corner heights, and applies ramps, crashes and mode rules. updateAnimation then sets
 * the screen position and frame that paint and clipTo use.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class Witch
{

    /**
     * Frame sequence for trick 0, which is stateAnims[0]; updateAnimation pauses every other trick
     * at its midpoint but not this one, so it plays straight through its 13 steps.
     */
    public static int[] indexTable          = new int[] { 0,0,1,2,3,4,5,6,7,8,9,10,11 };
    /**
     * This and the ease tables are the frameRow sequences of tricks 1 to 7, in the order listed in
     * stateAnims; each value is an entry index in that trick's spriteFrames column, so the largest
     * value must stay below that column's length.
     */
    public static int[] bounceSteps     = new int[] { 0,1,1,2,1,1,0 };
    public static int[] ease9        = new int[] { 0,1,2,3,4,3,2,1,0 };
    public static int[] ease7         = new int[] { 0,1,2,3,2,1,0 };
    public static int[] ease9b      = new int[] { 0,1,2,3,4,3,2,1,0 };
    public static int[] ease7b       = new int[] { 0,1,2,3,2,1,0 };
    public static int[] ease11     = new int[] { 0,1,2,3,4,5,4,3,2,1,0 };
    public static int[] ease11b      = new int[] { 0,1,2,3,4,5,4,3,2,1,0 };
    /**
     * Per-frame x shift of the rider relative to the quad, indexed [column][entry] like the
     * spriteFrames row pairs; initTables halves every value and releaseAssets nulls the table
     * again.
     */
    public static int[][] offsetX;
    /**
     * Two-cell sprite drawn above a car by paintMark; it is built by loadAssets and released by
     * releaseAssets.
     */
    public static SpriteAnimation markSprite;

    /**
     * Set from outside through setRacerCount, lowered by kill, compared against place in update,
     * and zeroed by resetCounts.
     */
    private static int racerCount = 0;
    // frame sequences per trick, indexed by the pending move
    static final int[][] stateAnims = new int[][] {
        indexTable,
        ease9b,
        ease11,
        ease11b,
        ease7b,
        bounceSteps,
        ease9,
        ease7,
    };

    private static IsoPoint cameraPos = new IsoPoint();

    /**
     * AI tile costs copied into params by setupParams: entry 0 for tile code 3 and codes 56 to 58,
     * entry 1 for other codes of 50 and up, entry 2 for code 100, entry 3 for every other code,
     * entry 4 for code 101. think prefers the lowest summed cost.
     */
    private static final int[] defaultParams = new int[] { 0, 5, 10, 1000, -100 };
    private static final int defaultParamCount = defaultParams.length;
    /**
     * Null until setupParams runs; think indexes it directly.
     */
    private static int[] params;

    /**
     * Gives each new car its index in the constructor; resetCounts sets it back to 0 before a new
     * set of cars is built.
     */
    private static int instanceCount;
    /**
     * Set by setupParams for selections 1, 3, 5, 6, 8 and 9; it lets think start random tricks and
     * raises the straight-ahead cruise target to 95 percent of maxPower.
     */
    private static boolean bonusMode;

    private static SpriteAnimation umbraSprite;
    private static SpriteAnimation dustSprite;
    private static SpriteAnimation sparkSprite;
    private static Image witchImage;

    private static SpriteAnimation[] humanSprites;
    private static SpriteAnimation quadSprite;

    private static final String[] humanColors = new String[] { "yellow", "white", "blue", "red" };
    private static final String[] quadColors  = new String[] {"blue", "red"};

    /**
     * Score moved on contact, with its sign choosing which car is charged (see resolveCollision).
     * hitPenalty is added to the score on each first crash in game mode 8 and is assigned only by
     * selection 8.
     */
    private static int contactScore;
    private static int hitPenalty;

    /**
     * Pairs of rows per animation column c: row 2c holds quad frame numbers and row 2c+1 the
     * matching rider frame numbers; frameCol picks c and frameRow the entry. The 22 rows give
     * columns 0 to 10, matching the 11 rows of offsetX and offsetY.
     */
    private static byte[][] spriteFrames;
    private static int[][] offsetY;

    /**
     * Zero means no car is boosting; setupParams clears it and update sets it in game mode 6.
     */
    private static int boosterX = 0;
    /**
     * Acceleration only adds speed while below this value, and every AI target speed is a fraction
     * of it.
     */
    private static final int maxPower = FixedMath.FOURTEEN;
    // score multiplier per trick, indexed by the pending move
    private static final int[] chargeBonus = new int[] {
        200,
        120,
        180,
        150,
        189,
        173,
        121,
        150,
    };

    /**
     * Shared checkpoint index, set to 1 by loadAssets and raised to at most 3 by update;
     * RaceTrack.checkpoints[stage] is the next line the last-place car must pass.
     */
    private static int stage = 1;

    private final RaceTrack host;
    /**
     * Written by resolveCollision to whichever car it does not treat as the faster one; the rest
     * of the collision math reaches that car through this field.
     */
    private Witch partner = null;
    private int place;

    private int lives;
    private boolean canMove = true;

    /**
     * Sequence chosen from stateAnims when a trick starts; frameRow reads it at seqIndex.
     */
    private int[] currentSeq;

    /**
     * Height the car is drawn at; it equals groundLevel except while rising, when it is rounded
     * from heightFixed.
     */
    private int height;
    /**
     * groundLevel from two ticks ago and from the last tick; update compares them with the new
     * groundLevel to detect leaving a ramp top or dropping off an edge.
     */
    private int prevLevel;
    private int nextLevel;
    private int toggle = 1;       
    /**
     * -1 while no trick runs; otherwise the trick number 0 to 7, used as the index into stateAnims
     * and chargeBonus and as the animation column.
     */
    private int pendingMove = -1;
    /**
     * Integer track position, rebuilt from the fixed-point moveVec in updatePoints; moveVec is the
     * accumulator that every move translates.
     */
    private IsoPoint origin;
    private IsoPoint moveVec;
    /**
     * Rounded copy of speed, refreshed in update and used to drift the floating score text.
     */
    private int intSpeed = 0;
    private int speed = FixedMath.toFixed(intSpeed);
    /**
     * Fixed-point sideways step for this tick; update copies it to prevTilt and clears it at the
     * end, so steering has to be applied again every tick.
     */
    private int tilt;

    /**
     * Track heights under the four corners, sampled in updatePoints at x offsets of plus or minus
     * 4 and y offsets of plus or minus 2 from position; obstacleResponse, updateAnimation and
     * paint read them.
     */
    private int upperRightHeight;

    private int upperLeftHeight;
    private int lowerRightHeight;
    private int lowerLeftHeight;
    private IsoPoint upperRightPos = new IsoPoint();
    private IsoPoint upperLeftPos = new IsoPoint();
    private IsoPoint lowerRightPos = new IsoPoint();
    private IsoPoint lowerLeftPos = new IsoPoint();
    private IsoPoint position = new IsoPoint();

    /**
     * Entry 2 is the score used by showScore, collisions and mode rules; accumulate adds entries 0
     * to 3 into entry 4, and reset zeroes all five.
     */
    private int[] stats = new int[5];
    
    private IsoPoint screenPos = new IsoPoint();

    /**
     * Car number from instanceCount, passed to host.finishCar and host.isLeading.
     */
    private int index;
    /**
     * -1 means the current trick sequence has not started; updateAnimation then loads currentSeq
     * before stepping.
     */
    private int seqIndex = -1;
    private boolean startDust;
    private boolean showSpark = false;
    private boolean dustStarted = false;
    /**
     * Track height under position, sampled by updatePoints; the car counts as grounded when height
     * equals it.
     */
    private int groundLevel;
    private boolean knockedOut = false;
    private boolean facingLeft;
    private int deadTimer;
    /**
     * origin at the moment of a crash; updateAnimation projects it into hitPos, where paint draws
     * the rider thrown off the quad.
     */
    private IsoPoint crashPos = new IsoPoint();
    /**
     * Whether the trick sequence steps forward this frame; updateAnimation clears it at the
     * midpoint, and pressing the same trick again sets it so the second half plays.
     */
    private boolean advanceStep = false;
    private boolean crashedAgain = false;
    private boolean blink = false;
    private IsoPoint hitPos = new IsoPoint();
    /**
     * Speed the AI steers toward with one accelerate or brake per think call; it starts at three
     * quarters of maxPower.
     */
    private int targetSpeed = maxPower * 3 / 4;
    /**
     * Makes sure host.finishCar is called once for a car that passes the last checkpoint.
     */
    private boolean scored = false;
    private boolean finished = false;
    /**
     * frameCol picks the spriteFrames column pair and frameRow the entry inside it, for both quad
     * and rider.
     */
    private int frameCol;
    private int frameRow;

    private boolean bonusActive = false;

    private int drawX;
    private int drawY;
    private int dustFrame;
    private int humanIndex;

    /**
     * Set to 50 by triggerBonus; in game mode 6 update counts it down, and paint shows witchImage
     * only on ticks where it is 0 or even, so it flickers during the countdown.
     */
    private int bonusTimer;
    private int scoreX;
    private int scoreY;
    private int scoreTimer;
    /**
     * Four right-aligned characters of the last shown score, filled by showScore.
     */
    private char[] scoreChars = new char[4];
    /**
     * Ticks spent in the current trick; when the trick ends the award is chargeTicks times
     * chargeBonus[pendingMove] divided by 10.
     */
    private int chargeTicks;

    private int heightFixed;
    
    /**
     * True while the car is airborne after a ramp top or a drop; update then integrates
     * heightFixed instead of snapping height to the ground.
     */
    private boolean rising;
    /**
     * Fixed-point vertical velocity while rising, reduced by FixedMath.POINT_FIVE each tick so the
     * jump arcs back down.
     */
    private int riseStep;
    private int blinkTimer = 0;
    /**
     * moveVec as it was before the last step in update; resolveCollision copies it back to undo
     * that step.
     */
    private IsoPoint prevPos = new IsoPoint();
    private int prevTilt;
    /**
     * Speed before the last accelerate or brake; resolveCollision uses it to compare the two cars.
     */
    private int prevSpeed;


    public final static int getRacerCount()
    {
        return racerCount;
    }

    public final static void setRacerCount(int value)
    {
        racerCount = value;
    }


    /**
     * Loads every shared sheet and builds the tables; mark and umbra sheets are split into two
     * cells across, dust into eight, sparks into four by two. It must run before a car is
     * constructed or painted, and it resets stage to 1.
     */
    public static final void loadAssets(final String typeName, int colorIndex, int playerCount)
    {            
        Image sheet;

        sheet = GameView.loadImage("player_mark");
        markSprite = new SpriteAnimation(sheet, sheet.getWidth() / 2, sheet.getHeight());

        sheet = GameView.loadImage("umbra");
        umbraSprite = new SpriteAnimation(sheet, sheet.getWidth() / 2, sheet.getHeight());

        sheet = GameView.loadQuadImage("dust", typeName);
        dustSprite = new SpriteAnimation(sheet, sheet.getWidth() / 8, sheet.getHeight());

        sheet = GameView.loadImage("sparks");
        sparkSprite = new SpriteAnimation(sheet, sheet.getWidth() / 4, sheet.getHeight() / 2);

        witchImage = GameView.loadImage("witch");
        GameView.collectGarbage();
        initTables();
        loadHumans(playerCount);
        loadSpriteQuad(colorIndex);
        stage = 1;
    }

    /**
     * Releases and nulls every shared sprite and table; after this, paint, the static size getters
     * and the constructor cannot be used until loadAssets runs again.
     */
    public static final void releaseAssets()
    {
        markSprite.release();
        markSprite = null;
        dustSprite.release();
        dustSprite = null;
        umbraSprite.release();
        umbraSprite = null;
        sparkSprite.release();
        sparkSprite = null;
        for (int i = 0; i < humanSprites.length; i++)
        {
            humanSprites[i].release();
            humanSprites[i] = null;
        }
        humanSprites = null;
        witchImage = null;
        quadSprite.release();
        quadSprite = null;
        spriteFrames = null;
        offsetX = null;
        offsetY = null;
    }

    /**
     * Builds spriteFrames and the rider offset tables anew on every call, so the halving below is
     * applied once to fresh arrays even if loadAssets is called repeatedly.
     */
    private final static void initTables()
    {
        spriteFrames = new byte[][] { {0,1,2,3,4,5,6,7,8,9,10,11}
                                      ,
                                      {23,24,25,26,27,28,29,30,31,32,33,34}
                                      , {0, 0, 0, 0, 0}
                                      ,
                                      {0,1,2,3,4}
                                      , {0, 0, 0, 0, 0, 0}
                                      ,
                                      {5,6,7,8,9,10}
                                      , {0, 0, 0, 0, 0, 0}
                                      ,
                                      {5,6,7,8,11,12}
                                      , {0, 0, 0, 0}
                                      ,
                                      {13,14,15,16}
                                      , {0, 0, 0}
                                      ,
                                      {17,18,19}
                                      , {0, 0, 0, 0, 0}
                                      ,
                                      {17,18,19,20,21}
                                      , {0, 0, 0, 0, 0}
                                      ,
                                      {17,18,19,22}
                                      , {12,13}
                                      ,
                                      {36,38}
                                      , {0, 0}
                                      ,
                                      {34,34}
                                      , {14,15,16,17,18,19}
                                      ,
                                      {43,44,45,46,47,48}
                                      };

        offsetX = new int[][] {{10, 8, 6, 7, 0, 0, 6, 15, 12, 19, 12, 6}, {8, 8, 3, -3, -5}
                                     , {8, 9, 7, 8, 12, 12}, {8, 9, 7, 8, 9, 4}
                                     , {6, 0, -1, -1}, {7, 1, 1}
                                     , {7, 1, -3, 6, 16}, {7, 1, -3, -7}
                                     , {8, 7, 9, 11}, {8, 8}
                                     , {0, 0, 0, 0, 0, 0}
                                     };

        offsetY = new int[][] {  { -7, -7, -3, -1, 7, 12, 8, 10, 8, 1, -13, -8}, { -7, -9, -8, -10, -12}
                                     ,  { -8, -10, -10, -9, -9, -11}, { -8, -10, -10, -9, -12, -19}
                                     ,  { -7, -7, -8, -9}, { -7, -3, -3}
                                     ,  { -7, -3, -7, -16, -31}, { -7, -3, -7, -10}
                                     ,  { -7, -7, -7, -6}, { -7, -7}
                                     ,  {0, 0, 0, 0, 0, 0}
                                     };

        // Integer halving truncates toward zero, for example -7 becomes -3 and 15 becomes 7;
        // offsetY is walked with offsetX's row lengths, so the two tables must keep the same
        // shape.
        for (int i = 0; i < offsetX.length; i++)
        {
            for (int j = 0; j < offsetX[i].length; j++)
            {
                offsetX[i][j] /= 2;
                offsetY[i][j] /= 2;
            }
        }
    }

    /**
     * Describes the 21 quad frames as rectangles in the sheet, all with zero shift; colorIndex
     * must be 0 or 1 to pick an entry of quadColors.
     */
    private final static void loadSpriteQuad(int colorIndex)
    {
        int[] anchorX = new int[] { 0, 18, 37, 91, 27, 55, 103, 105, 55, 0, 88, 0, 18, 73, 36, 106, 42, 60, 13, 72, 76 };
        int[] anchorY = new int[] { 0, 0, 0, 0, 28, 16, 32, 14, 0, 29, 19, 14, 14, 0, 15, 0, 28, 30, 29, 14, 31 };
        int[] fw = new int[] { 18, 19, 18, 15, 15, 17, 18, 16, 18, 13, 17, 18, 18, 18, 19, 18, 18, 16, 14, 16, 16 };
        int[] fh = new int[] { 14, 14, 15, 19, 17, 12, 14, 18, 16, 18, 13, 15, 14, 14, 13, 14, 16, 16, 16, 17, 15 };
        int[] shiftY = new int[anchorX.length];
        int[] shiftX = new int[anchorX.length];


        Image sheet = GameView.loadQuadImage("gquad", quadColors[colorIndex]);
        quadSprite = new SpriteAnimation(sheet, shiftX.length, shiftX, shiftY, anchorX, anchorY, fw, fh);
    }

    /**
     * One set of 49 frame rectangles is shared by every rider colour, which is why the size
     * getters can read humanSprites[0]; playerCount can be at most the four entries of
     * humanColors.
     */
    private final static void loadHumans(int playerCount)
    {
        int[] anchorX = new int[] { 63, 62, 32, 16, 49, 40, 33, 0, 23, 63, 30, 74, 12, 64, 49, 15, 61, 74, 35, 0, 23, 0, 0, 68, 74, 76, 7, 49, 36, 46, 56, 70, 46, 5, 81, 18, 27, 53, 60, 0, 37, 16, 28, 41, 9, 14, 47, 24, 5 };
        int[] anchorY = new int[] { 17, 38, 43, 40, 18, 14, 0, 40, 11, 0, 11, 11, 0, 27, 0, 19, 9, 23, 51, 20, 0, 0, 27, 49, 0, 51, 40, 10, 33, 27, 27, 38, 38, 0, 35, 28, 28, 38, 51, 50, 24, 49, 20, 0, 51, 13, 49, 51, 14 };
        int[] fw = new int[] { 10, 9, 12, 17, 15, 10, 9, 8, 8, 10, 11, 9, 12, 11, 15, 14, 14, 10, 13, 16, 11, 6, 19, 9, 9, 9, 10, 13, 11, 11, 9, 12, 8, 8, 8, 10, 10, 10, 9, 10, 10, 9, 10, 9, 8, 10, 14, 12, 10 };
        int[] fh = new int[] { 11, 11, 8, 10, 9, 11, 12, 11, 9, 8, 9, 11, 13, 11, 10, 8, 8, 11, 10, 7, 12, 19, 13, 13, 11, 11, 11, 9, 10, 11, 12, 10, 11, 14, 13, 12, 12, 12, 11, 12, 10, 10, 8, 14, 11, 7, 13, 10, 6 };
        int[] shiftY = new int[anchorX.length];
        int[] shiftX = new int[anchorX.length];

        humanSprites = new SpriteAnimation[playerCount];
        final String[] colors = new String[playerCount];
        for (int i = 0; i < playerCount; i++)
        {
            colors[i] = humanColors[i];
        }
        Image[] sheets = GameView.loadImages("humman", colors);
        for (int i = 0; i < playerCount; i++)
        {
            humanSprites[i] = new SpriteAnimation(sheets[i], shiftX.length, shiftX, shiftY, anchorX, anchorY, fw, fh);
        }
    }

    /**
     * Run before building a new set of cars so indexes start again at 0.
     */
    public final static void resetCounts()
    {
        instanceCount = 0;
        racerCount = 0;
    }


    /**
     * Starts from defaultParams and adjusts by selection; unlisted selections keep the defaults.
     * For example selection 9 sets params[2] to 100 and contactScore to -500, then falls into case
     * 1 and negates params[1], giving {0, -5, 100, 1000, -100} with bonusMode on.
     */
    public final static void setupParams(int selection)
    {
        params = new int[defaultParamCount];
        boosterX = 0;
        System.arraycopy(defaultParams, 0, params, 0, defaultParamCount);
        bonusMode = false;
        contactScore = 0;

        switch (selection)
        {
            case 9:
                params[2] = 100;
                contactScore = -500;
                // falls through
            case 1:
            case 3:
            case 6:
                params[1] *= -1;
                bonusMode = true;
                break;
            case 4:
                params[1] = 2000;
                // falls through
            case 0:
            case 2:
            case 7:
                break;
            case 8:
                contactScore = 50;
                hitPenalty = -300;
                // falls through
            case 5:
                params[2] = -200;
                params[1] = -100;
                bonusMode = true;
                break;
        }
    }

    /**
     * Copies the point into the shared cameraPos instead of keeping the caller's object.
     */
    public static final void setCameraPos(final IsoPoint point)
    {
        cameraPos.copyFrom(point);
    }



    /**
     * Needs humanSprites loaded; cars beyond the loaded rider sprites reuse the last one, so with
     * two players cars 2 and 3 both draw rider sprite 1.
     */
    public Witch(RaceTrack track)
    {
        host = track;
        origin = new IsoPoint();
        moveVec = new IsoPoint();
        index = instanceCount;
        bonusActive = false;
        if (index > humanSprites.length - 1)
        {
            humanIndex = (humanSprites.length - 1);
        }
        else
        {
            humanIndex = index;
        }
        incrementCount();
    }

    private final void incrementCount()
    {
        instanceCount++;
    }

    public final IsoPoint getPosition()
    {
        return position;
    }

    public final int getLives()
    {
        return lives;
    }

    public final int getHeight()
    {
        return height;
    }

    public final IsoPoint getOrigin()
    {
        return origin;
    }

    public final int getPlace()
    {
        return place;
    }

    public final void setPlace(int place)
    {
        this.place = place;
    }

    /**
     * Adds entries 0 to 3 onto whatever entry 4 already holds, so each call adds again until reset
     * clears the stats.
     */
    public final void accumulate()
    {
        for (int i = 0; i < 4; i++)
        {
            stats[4] += stats[i];
        }
    }

    /**
     * Lifts the mark above the car by one and a half quad heights of the current frame plus the
     * car's height.
     */
    public final void paintMark(Graphics g)
    {
        markSprite.nextFrame();
        markSprite.setPosition(drawX, drawY - getQuadHeight(frameCol, frameRow) * 3 / 2 - height);
        markSprite.draw(g);
    }

    /**
     * pos is the animation column and i the entry; the quad frame number comes from the even row 2
     * * pos.
     */
    public final static int getQuadHeight(int pos, int i)
    {
        return quadSprite.getFrameHeight(spriteFrames[pos * 2][i]);
    }
    
    /**
     * Returns the corner sampled at x + 4, y - 2 from position, the same point whose height is
     * upperRightHeight.
     */
    public final IsoPoint getLeftPoint()
    {
        return upperRightPos;
    }

    public final int getStat(int index)
    {
        return stats[index];
    }

    /**
     * Multiplies the fixed-point speed by 10 before rounding, so a speed of one unit reads as 10.
     */
    public final int getSpeed()
    {
        return FixedMath.roundToInt(10 * speed);
    }

    /**
     * Resamples terrain at the current moveVec, puts the car on the ground with zero speed and
     * tilt, and restores five lives and an empty score; no trick or crash state survives it.
     */
    public final void reset()
    {
        updatePoints();
        setGroundLevel(groundLevel);
        prevLevel = groundLevel;
        nextLevel = groundLevel;
        riseStep = 0;
        for (int i = 0; i < 5; i++)
        {
            stats[i] = 0;
        }
        intSpeed = 0;
        speed = intSpeed;
        canMove = true;
        pendingMove = -1;
        chargeTicks = 0;
        crashedAgain = false;
        knockedOut = false;
        lives = 5;
        finished = false;
        setTilt(0);
    }

    /**
     * Every change to moveVec must be followed by this call so origin, position, the corner points
     * and their heights describe the same spot; position sits at (4, 5) from origin.
     */
    private final void updatePoints()
    {
        origin.setFromFixed(moveVec);
        position.setOffset(origin, 4, 5);
        upperLeftPos.setOffset(position, 4, 2);
        upperRightPos.setOffset(position, 4, -2);
        lowerLeftPos.setOffset(position, -4, 2);
        lowerRightPos.setOffset(position, -4, -2);
        groundLevel = host.heightAtPoint(position);
        upperLeftHeight = host.heightAtPoint(upperLeftPos);
        upperRightHeight = host.heightAtPoint(upperRightPos);
        lowerLeftHeight = host.heightAtPoint(lowerLeftPos);
        lowerRightHeight = host.heightAtPoint(lowerRightPos);
    }

    /**
     * Keeps the old value in prevTilt, which updateAnimation uses to choose the steering frame.
     */
    private final void setTilt(int dir)
    {
        prevTilt = tilt;
        tilt = dir;
    }

    /**
     * Keeps the integer and fixed-point heights in step, which the rising code in update relies
     * on.
     */
    private final void setGroundLevel(int level)
    {
        height = level;
        heightFixed = FixedMath.toFixed(level);
    }

    /**
     * Places the car at integer (x, y) and stops it; moveVec is rebuilt from origin so later
     * fixed-point moves start from this point.
     */
    public final void setPosition(int x, int y)
    {
        origin.set(x, y);
        intSpeed = 0;
        tilt = 0;
        moveVec.setToFixed(origin);
        speed = FixedMath.toFixed(intSpeed);
        updatePoints();
    }

    public final boolean isDead()
    {
        return finished;
    }

    public final boolean isBoosting()
    {
        return bonusActive;
    }

    /**
     * Draws nothing once finished or on blink ticks. Heights above 50 are treated as 0 for the
     * drawing offset, and the car is lifted by half of its height.
     */
    public final void paint(Graphics g)
    {
        if (finished || blink)
        {
            return;
        }

        int safeHeight = (height > 50 ? 0 : height);

        int jumpOffset = safeHeight / 2;

        if (groundLevel < 10)
        {
            umbraSprite.setFrame(0);
        }
        else
        {
            umbraSprite.setFrame(1);
        }

        // On the ground the shadow rises with the car; in the air it stays at track level while
        // the car is drawn higher.
        if (groundLevel == height)
        {
            umbraSprite.setPosition(drawX - (umbraSprite.getCellWidth() / 2), drawY - ((umbraSprite.getCellHeight() / 4)) - jumpOffset);
            umbraSprite.draw(g);
        }
        else
        {
            umbraSprite.setPosition(drawX - (umbraSprite.getCellWidth() / 2), drawY - ((umbraSprite.getCellHeight() / 4)));
            umbraSprite.draw(g);
        }

        // A crashed car draws column 10: entries 0 to 2 by deadTimer (0-2, 3-5, then 6 and up),
        // moved to entries 3 to 5 when not facing left. The rider is drawn apart at hitPos unless
        // the car crashed again.
        if (knockedOut)
        {
            int frame;

            if (deadTimer < 3)
            {
                frame = 0;
            }
            else if (deadTimer < 6)
            {
                frame = 1;
            }
            else
            {
                frame = 2;
            }
            if (!facingLeft)
            {
                frame += 3;
            }
            paintQuad(g, 10, frame, drawX - getQuadWidth(10, frame) / 2, drawY - getQuadHeight(10, frame) / 2 - jumpOffset);
            if (!crashedAgain)
            {
                paintHuman(g, 10, frame, hitPos.getX() - getHumanWidth(10, frame) / 2, hitPos.getY() - getHumanHeight(10, frame) / 2 - jumpOffset);
            }

        }
        else
        {
            // Dust only shows while moving at ground level 0; dustFrame wraps back to 3, so frames
            // 0 to 2 play once as the start-up puff and then frames 3 onward loop. Each corner
            // whose height is 0 gets its own puff.
            if (speed != 0 && groundLevel == 0 && jumpOffset == groundLevel)
            {
                dustFrame++;
                if (dustFrame == dustSprite.frameCount)
                {
                    dustFrame = 3;
                }
                if (startDust && dustFrame == 3)
                {
                    startDust = false;
                    dustStarted = false;
                }
                int dustX = drawX - getQuadWidth(9, 0) - 1;
                int dustY = drawY + (dustSprite.getCellHeight() / 4) - 1;
                if (lowerLeftHeight == 0)
                {
                    dustSprite.drawFrame(g, dustX, dustY, dustFrame);
                }
                if (lowerRightHeight == 0)
                {
                    dustSprite.drawFrame(g, dustX + (dustSprite.getCellHeight() * 3 / 4), dustY + (dustSprite.getCellHeight() * 3 / 8), dustFrame);
                }
                if (upperLeftHeight == 0)
                {
                    dustSprite.drawFrame(g, dustX + getQuadWidth(9, 0) - 8, dustY - 4, dustFrame);
                }
                if (upperRightHeight == 0)
                {
                    dustSprite.drawFrame(g, dustX + getQuadWidth(9, 0) + (dustSprite.getCellHeight() * 3 / 4) - 8, dustY + (dustSprite.getCellHeight() * 3 / 8) - 4, dustFrame);
                }
            }
            if (showSpark)
            {
                sparkSprite.draw(g);
            }
            // The quad and rider are placed using screenPos's y rather than drawY; both come from
            // the same projection in updateAnimation.
            paintFrame(g, frameCol, frameRow, drawX - getQuadWidth(frameCol, frameRow) / 2, screenPos.getY() - getQuadHeight(frameCol, frameRow) / 2 - jumpOffset);
        }

        // While bonusTimer counts down the image shows on even ticks only, and it stays on once
        // the timer reaches 0.
        if (bonusActive && (bonusTimer == 0 || bonusTimer % 2 == 0))
        {
            g.drawImage(witchImage, drawX - witchImage.getWidth() / 2, screenPos.getY() - (getQuadHeight(frameCol, frameRow) * 4 / 3) - witchImage.getHeight() / 2 - jumpOffset, 0);
        }

        if (scoreTimer > 0)
        {

            TextRenderer.drawText(g, scoreChars, scoreX, scoreY, 1);
        }
    }

    /**
     * Reads sprite 0 because every rider colour shares the same frame rectangles; the odd row 2i+1
     * holds rider frame numbers.
     */
    public final static int getHumanWidth(int i, int j)
    {
        return humanSprites[0].getFrameWidth(spriteFrames[i * 2 + 1][j]);
    }
    
    public final static int getHumanHeight(int i, int j)
    {
        return humanSprites[0].getFrameHeight(spriteFrames[i * 2 + 1][j]);
    }
    
    public final static int getQuadWidth(int i, int j)
    {
        return quadSprite.getFrameWidth(spriteFrames[i * 2][j]);
    }
    
    private final void paintFrame(Graphics g, int i, int j, int x, int y)
    {
        paintQuad(g, i, j, x, y);
        paintHuman(g, i, j, x, y);
    }

    /**
     * The even row of the column pair gives the quad frame for entry j.
     */
    private final void paintQuad(Graphics g, int i, int j, int x, int y)
    {
        byte quadIndex = spriteFrames[i * 2][j];

        quadSprite.drawFrame(g, x, y, quadIndex);
    }

    /**
     * The rider is drawn at the quad's position plus the halved offsetX and offsetY entries for
     * the same column and entry.
     */
    private final void paintHuman(Graphics g, int i, int j, int x, int y)
    {
        humanSprites[humanIndex].drawFrame(g, x + (offsetX[i][j]), y + (offsetY[i][j]), spriteFrames[i * 2 + 1][j]);
    }

    /**
     * Clips to a box around the current frame; for a frame 18 wide and 14 high it starts 20 left
     * and 16 above the draw point and spans 32 by 33.
     */
    public final void clipTo(Graphics g)
    {
        int width = getQuadWidth(frameCol, frameRow);
        int height = getQuadHeight(frameCol, frameRow);
        g.setClip(drawX - width - 2, drawY - height - 2, width * 3 / 2 + 5, height * 2 + 5);
    }

    /**
     * Ignores pairs where either car cannot move, heights differ by more than 12, or positions are
     * more than 14 apart in x or 8 in y. It then picks a faster car and a partner, undoes both
     * cars' last step from prevPos, pushes them apart, moves contact score, and may hand over an
     * expired bonus.
     */
    public final void resolveCollision(Witch other)
    {
        if (!canMove || !other.canMove)
        {
            return;
        }
        if (Math.abs(other.height - height) > 12)
        {
            return;
        }
        int dx = Math.abs(position.getX() - other.position.getX());
        int dy = Math.abs(position.getY() - other.position.getY());
        if (dx > 14 || dy > 8)
        {
            return;
        }

        boolean samePosition = true;
        Witch faster;
        int speedDiff = Math.abs(prevSpeed - other.prevSpeed);
        int diffRounded = FixedMath.roundToInt(speedDiff);

        // When the x gap plus the rounded speed difference reaches 14, the other car is treated as
        // faster; when neither car was steering, the one further along x is.
        if (dx + (diffRounded) >= 14)
        {
            faster = other;
            partner = this;

        }
        else if (dx - (diffRounded) > 14)
        {
            faster = this;
            partner = other;
        }
        else if (other.prevTilt == 0 && prevTilt == 0)
        {
            if (origin.getX() < other.origin.getX())
            {
                faster = other;
                partner = this;
            }
            else
            {
                faster = this;
                partner = other;
            }

        }
        else
        {
            // When steering was involved, the speeds are left unchanged and only the push-apart
            // below is applied.
            if (FixedMath.abs(other.prevTilt) > FixedMath.abs(prevSpeed))
            {
                faster = this;
                partner = other;
            }
            else
            {
                faster = other;
                partner = this;
            }
            samePosition = false;
        }

        // Speeds are rebuilt from the faster car's prevSpeed: with prevSpeed 6 and a difference of
        // 2, the partner gets 4 and the faster car 8; the partner's value is clamped at 0.
        if (samePosition)
        {
            int newFast = faster.prevSpeed;
            newFast -= speedDiff;
            if (newFast < 0)
            {
                newFast = 0;
            }
            int newFaster = faster.prevSpeed;
            newFaster += speedDiff;
            partner.prevSpeed = this.speed;
            faster.prevSpeed = other.speed;
            partner.speed = newFast;
            faster.speed = newFaster;
        }
        // Both cars return to where they were before this tick, then the faster one moves by its
        // full speed and the partner by half of it, sideways in opposite directions based on the
        // partner's tilt.
        partner.moveVec.copyFrom(partner.prevPos);
        faster.moveVec.copyFrom(faster.prevPos);
        faster.moveVec.translate(faster.speed, partner.tilt);
        partner.moveVec.translate(faster.speed / 2, -partner.tilt / 2);
        // A positive contactScore shows the score over the partner but takes the points from the
        // faster car. A negative one shows the score over the faster car and takes from the
        // partner. Either way, scores are clamped at 0.
        if (contactScore > 0)
        {
            partner.showScore(contactScore);
            faster.stats[2] -= contactScore;
        }
        else if (contactScore < 0)
        {
            faster.showScore(-contactScore);
            partner.stats[2] += contactScore;
        }
        if (faster.stats[2] < 0)
        {
            faster.stats[2] = 0;
        }
        if (partner.stats[2] < 0)
        {
            partner.stats[2] = 0;
        }
        // Positions changed above, so both cars resample their corners before anything else reads
        // heights.
        updatePoints();
        other.updatePoints();

        // A car whose bonus countdown has run out passes the bonus to the car it touches, which
        // also earns 500 points; the return stops the same contact from passing it straight back.
        if (bonusActive && bonusTimer == 0)
        {
            bonusActive = false;
            other.triggerBonus();
            return;
        }
        if (other.bonusActive && other.bonusTimer == 0)
        {
            other.bonusActive = false;
            triggerBonus();
            return;
        }
    }

    /**
     * Classifies the corner heights after a move. 3 means a front corner stands above the car and
     * more than 20 above its rear corner, or a corner combination at height 100 that update treats
     * as a crash; 5 and 6 stop the car; 1 and 2 mean the side being steered toward is blocked; 0
     * means free.
     */
    private final int obstacleResponse()
    {
        if (height < upperRightHeight && upperRightHeight - lowerRightHeight > 20 || height < upperLeftHeight && upperLeftHeight - lowerLeftHeight > 20)
        {
            return 3;
        }


        if (upperLeftHeight == 100 && lowerLeftHeight == 100 && upperRightHeight == 100)
        {
            return 5;
        }
        if (upperLeftHeight == 100 && lowerRightHeight == 100 && upperRightHeight == 100)
        {
            return 6;
        }


        if (upperLeftHeight == 100 && lowerLeftHeight == 100)
        {
            return 1;
        }
        if (upperRightHeight == 100 && lowerRightHeight == 100)
        {
            return 2;
        }
        if (upperLeftHeight == 100 && upperRightHeight == 100)
        {
            return 3;
        }
        // With tilt above 0 and a left corner higher than 4 the result is 1; with tilt below 0 and
        // a right corner higher than 4 it is 2.
        if (upperLeftHeight <= 4 && lowerLeftHeight <= 4 || tilt <= 0)
        {
            if (upperRightHeight <= 4 && lowerRightHeight <= 4 || tilt >= 0)
            {
                if (upperLeftHeight == 100 || upperRightHeight == 100)
                {
                }
                else
                {
                    return 0;
                }
            }
            else
            {
                return 2;
            }
        }
        else
        {
            return 1;
        }
        return 3;
    }

    /**
     * Puts the car on row y at its current x, resamples the ground, sets height to it and ends any
     * jump.
     */
    private final void restoreAt(int y)
    {
        origin.setY(y);
        moveVec.setToFixed(origin);

        updatePoints();
        setGroundLevel(groundLevel);
        prevLevel = groundLevel;
        nextLevel = groundLevel;
        rising = false;
    }

    /**
     * Also awards 500 points through showScore; the 50-tick countdown runs in update in game mode
     * 6.
     */
    public final void triggerBonus()
    {
        bonusActive = true;
        bonusTimer = 50;
        showScore(500);
    }

    /**
     * Adds the amount to the score and writes it right-aligned into four characters, padding with
     * spaces: 500 gives " 500". The amount must fit in four digits; zero or a negative amount
     * writes no digits, so the text is all spaces while the score still changes.
     */
    private final void showScore(int amount)
    {
        stats[2] += amount;
        scoreTimer = 30;
        scoreX = drawX;
        scoreY = drawY;
        int index = scoreChars.length;
        int value = amount;
        while (value > 0)
        {
            char digit = (char) ('0' + value % 10);
            value /= 10;
            index--;
            scoreChars[index] = digit;
        }
        while (index > 0)
        {
            index--;
            scoreChars[index] = ' ';
        }
    }

    public final void setStat(int i, int j)
    {
        stats[i] = j;
    }

    /**
     * Each set bit maps to one action and several can apply in the same tick in this order: brake
     * before accelerate, then the two steering bits, then the trick bits. update runs once
     * afterwards.
     */
    public final void applyInput(int input)
    {
        if ((input & 8) != 0)
        {
            applyAction(-2);
        }
        if ((input & 4) != 0)
        {
            applyAction(-1);
        }
        if ((input & 1) != 0)
        {
            applyAction(-3);
        }
        if ((input & 2) != 0)
        {
            applyAction(-4);
        }
        if ((input & 32) != 0)
        {
            applyAction(0);
        }
        if ((input & 64) != 0)
        {
            applyAction(2);
        }
        if ((input & 128) != 0)
        {
            applyAction(5);
        }
        if ((input & 256) != 0)
        {
            applyAction(6);
        }
        if ((input & 512) != 0)
        {
            applyAction(7);
        }
        if ((input & 4096) != 0)
        {
            applyAction(1);
        }
        if ((input & 2048) != 0)
        {
            applyAction(4);
        }
        if ((input & 1024) != 0)
        {
            applyAction(3);
        }
        update();
    }

    /**
     * Negative actions drive the car and 0 to 7 are tricks. A crashed car ignores everything, and
     * driving actions are ignored while airborne.
     */
    private final void applyAction(int action)
    {
        if (knockedOut)
        {
            return;
        }
        frameRow = 0;
        if (groundLevel != height && action < 0)
        {
            return;
        }

        switch (action)
        {
            // AI lane keeping: tilts toward the lane row chosen by snapToGrid, or clears tilt when
            // already on it.
            case -5:
                int currentY = position.getY();
                int targetY = snapToGrid(currentY);
                if (targetY > currentY)
                {
                    setTilt(FixedMath.ONE);
                    return;
                }
                else if (targetY < currentY)
                {
                    setTilt(-FixedMath.ONE);
                    return;
                }
                else
                {
                    setTilt(0);
                }
                return;

            // Steering only works while moving and changes tilt by FIVE up to TEN either way, so
            // two presses from 0 reach the limit.
            case -4:
                if (speed == 0)
                {
                    break;
                }
                if (tilt > -FixedMath.TEN)
                {
                    tilt -= FixedMath.FIVE;
                    return;
                }
                else
                {
                    break;
                }

            case -3:
                if (speed == 0)
                {
                    break;
                }
                if (tilt < FixedMath.TEN)
                {
                    tilt += FixedMath.FIVE;
                    return;
                }
                else
                {
                    break;
                }

            // Below ONE speed grows by POINT_ONE per press, above it by a tenth of itself, so ONE
            // becomes 1.1 then 1.21; the last step can pass maxPower slightly. Starting from a
            // stop also requests the start-up dust.
            case -1:
                if (speed == 0)
                {
                    startDust = true;
                }
                if (speed < maxPower)
                {
                    prevSpeed = speed;
                    if (speed < FixedMath.ONE)
                    {
                        speed += FixedMath.POINT_ONE;
                        return;
                    }
                    else
                    {
                        speed += speed / 10;
                        return;
                    }

                }
                else
                {
                    break;
                }
            // Braking takes TWO off and stops at 0.
            case -2:
                prevSpeed = speed;
                speed -= FixedMath.TWO;
                if (speed <= 0)
                {
                    speed = 0;
                    return;
                }
                else
                {
                    break;
                }
            // A trick can start only in the air and when none is pending; while one is paused at
            // its midpoint, repeating the same trick sets advanceStep so the sequence continues.
            default:
                if (pendingMove == -1)
                {
                    if (height <= groundLevel)
                    {
                        break;
                    }
                    pendingMove = action;
                    chargeTicks = 0;
                    seqIndex = -1;
                    return;
                }
                if (advanceStep)
                {
                    break;
                }
                if (action == pendingMove)
                {
                    advanceStep = true;
                }
        }
    }

    /**
     * Returns the nearest y that is 16 more than a multiple of 32. For example 40 rounds down to
     * 32, which is a multiple of 32, so it moves to 48; 57 rounds up to 64 and moves back to 48;
     * 48 is kept.
     */
    private final int snapToGrid(int y)
    {
        int mod = y % 16;
        int result;
        if (mod == 0 && y % 32 != 0)
        {
            result = y;
        }
        else if (mod <= 8)
        {
            result = y - mod;
            if (result % 32 == 0)
            {
                result += 16;
            }
        }
        else
        {
            result = y - mod + 16;
            if (result % 32 == 0)
            {
                result -= 16;
            }
        }
        return result;
    }

    /**
     * AI step: gets a cost grid of 10 columns by 8 rows around the car from the host, maps tile
     * codes to params costs, sums the cheapest path row by row, then steers toward the column the
     * path enters first. Column 5 is treated as straight ahead; columns below 5 steer with action
     * -4 and above 5 with -3.
     */
    public final void think()
    {
        int px = getPosition().getX();
        int py = getPosition().getY();
        int startCol = host.toColumn(px);
        int startRow = host.toRow(py);
        int[][] grid = host.buildViewGrid(startCol, startRow, this);

        int pathCost = 0;

        for (int row = 0; row < 8; row++)
        {
            for (int col = 0; col < 10; col++)
            {
                if (grid[col][row] == 100)
                {
                    grid[col][row] = params[2];
                }
                else if (grid[col][row] == 101)
                {
                    grid[col][row] = params[4];
                }
                else if (grid[col][row] >= 50)
                {
                    if (grid[col][row] == 56 || grid[col][row] == 57 || grid[col][row] == 58)
                    {
                        grid[col][row] = params[0];
                    }
                    else
                    {
                        grid[col][row] = params[1];
                    }
                }
                else if (grid[col][row] == 3)
                {
                    grid[col][row] = params[0];
                }
                else
                {
                    grid[col][row] = params[3];
                }
            }
        }

        // Each cell adds the cheapest of the up to three neighbouring cells in the previous row,
        // with edge columns clamped, so row 7 holds the cost of the best path ending there.
        for (int row = 1; row < 8; row++)
        {
            for (int col = 0; col < 10; col++)
            {
                int left = col - 1;
                int right = col + 1;
                if (left < 0)
                {
                    left = 0;
                }
                if (right >= 10)
                {
                    right = 9;
                }
                int best = grid[left][row - 1];
                for (int i = left + 1; i <= right; i++)
                {
                    if (grid[i][row - 1] < best)
                    {
                        best = grid[i][row - 1];
                    }
                }
                grid[col][row] += best;
            }
        }

        // Among equal totals the first column found wins, except that column 5 replaces an earlier
        // column that ties with it.
        int bestValue = grid[0][7];
        int bestCol = 0;
        for (int col = 1; col < 10; col++)
        {
            if (grid[col][7] < bestValue || (grid[col][7] == bestValue && col == 5))
            {
                bestValue = grid[col][7];
                bestCol = col;
            }
        }

        // Walks back from row 7 to row 1, each time taking the cheapest neighbour and, on ties,
        // the one nearest the current column; bestCol ends as the choice made on row 1.
        int currentCol = bestCol;
        for (int row = 7; row > 0; row--)
        {
            int left = currentCol - 1;
            int right = currentCol + 1;
            if (left < 0)
            {
                left = 0;
            }
            if (right >= 10)
            {
                right = 9;
            }
            int bestHere = grid[left][row];
            bestCol = left;
            int bestDist = Math.abs(left - currentCol);
            for (int i = left + 1; i <= right; i++)
            {
                int dist = Math.abs(i - currentCol);
                if (grid[i][row] < bestHere || (grid[i][row] == bestHere && dist < bestDist))
                {
                    bestHere = grid[i][row];
                    bestCol = i;
                    bestDist = dist;
                }
            }
            currentCol = bestCol;
        }

        // forward is true when the summed step into column 5 on row 1 equals params[1], the cost
        // of tiles with code 50 and up other than 56 to 58.
        pathCost = grid[5][1] - grid[5][0];
        boolean forward = (pathCost == params[1]);

        if (bestCol == 5 || forward)
        {
            boolean jumped = false;
            // In bonus modes a fast car high in the air tries a random trick from
            // GameView.randomInt(8) instead of adjusting its lane.
            if (height > groundLevel && bonusMode && pendingMove == -1 && height > 10 && speed > maxPower * 9 / 10)
            {
                applyAction(GameView.randomInt(8));
                jumped = true;
            }
            if (!jumped)
            {
                applyAction(-5);
                // Usually the target becomes 90 percent of maxPower plus a random few percent, for
                // example maxPower * 95 / 100; on the forward case at ground height it is 95
                // percent in bonus modes or half power otherwise.
                if (!forward || height != 0)
                {
                    int factor = 90 + GameView.randomInt(10);
                    targetSpeed = maxPower * factor / 100;
                }
                else
                {
                    if (bonusMode)
                    {
                        targetSpeed = maxPower * 95 / 100;
                    }
                    else
                    {
                        targetSpeed = maxPower / 2;
                    }
                }
            }
        }
        else if (bestCol < 5)
        {
            applyAction(-4);
        }
        else
        {
            applyAction(-3);
        }

        // Repeats the pending trick so a trick paused at its midpoint is resumed.
        if (pendingMove != -1)
        {
            applyAction(pendingMove);
        }

        // In mode 6, boosterX holds the x of the boosting car. Other cars run at full power behind
        // it and half power past it.
        if (!bonusActive && boosterX != 0)
        {
            if (origin.getX() < boosterX)
            {
                targetSpeed = maxPower;
            }
            else
            {
                targetSpeed = maxPower / 2;
            }
        }

        if (speed < targetSpeed)
        {
            applyAction(-1);
        }
        else if (speed > targetSpeed)
        {
            applyAction(-2);
        }
        update();
    }

    /**
     * One simulation tick: timers, crash recovery, movement with obstacle checks, jump
     * integration, finish and stage tracking, then the per-mode rules. A finished car does
     * nothing.
     */
    public final void update()
    {
        if (finished)
        {
            return;
        }
        blink = false;
        // Any height above 0 clears steering, so a car cannot change lanes while raised or
        // airborne.
        if (height > 0)
        {
            tilt = 0;
        }

        if (blinkTimer > 0)
        {
            blinkTimer--;
            blink = (blinkTimer % 2 == 0);

            if (blinkTimer == 0)
            {
                canMove = true;
            }
        }

        if (scoreTimer > 0)
        {
            scoreTimer--;
            scoreX -= intSpeed / 2;
            scoreY -= 3;
        }

        // Landing while a trick is still pending counts as a crash.
        if (pendingMove != -1)
        {
            chargeTicks++;
            if (groundLevel == height)
            {
                crash(false);
            }
        }

        // Past the last checkpoint plus 48 the car brakes every tick.
        if (!knockedOut && origin.getX() >= RaceTrack.checkpoints[3] + 48)
        {
            applyAction(-2);
        }

        // deadTimer starts at -1 from crash, so it reads 0 on the first tick; after 30 the car
        // stops and blinks, and after 50 it respawns. Tilt and speed decay by POINT_FIVE
        // meanwhile.
        if (knockedOut)
        {
            deadTimer++;
            if (deadTimer > 30)
            {
                canMove = false;
                blink = (deadTimer % 2 == 0);
                if (deadTimer > 50)
                {
                    blink = false;
                    respawn();
                }
            }
            if (tilt > 0)
            {
                tilt -= FixedMath.POINT_FIVE;
            }
            else if (tilt < 0)
            {
                tilt += FixedMath.POINT_FIVE;
            }
            if (speed > 0)
            {
                speed -= FixedMath.POINT_FIVE;
                if (speed < 0)
                {
                    speed = 0;
                }
            }
        }
        else
        {
            // Otherwise tilt is limited to the current speed in either direction, so a stopped car
            // cannot drift sideways.
            if (tilt > speed)
            {
                setTilt(speed);
            }
            else if (tilt < -speed)
            {
                setTilt(-speed);
            }
        }

        // The step is half of speed and tilt; prevPos keeps the start point so resolveCollision
        // can undo the step.
        prevPos.copyFrom(moveVec);
        moveVec.translate(speed / 2, tilt / 2);
        intSpeed = FixedMath.roundToInt(speed);
        updatePoints();
        // Codes 1 and 2 take back the sideways part of the step, 3 backs off twice the speed and
        // crashes, 5 and 6 back off the full step and stop.
        switch (obstacleResponse())
        {
            case 1:
            case 2:
                moveVec.translate(0, -tilt);
                updatePoints();
                setTilt(0);
                break;

            case 4:
                moveVec.translate(-speed, -tilt);
                updatePoints();
                break;

            case 3:
                moveVec.translate(-(2 * speed), 0);
                speed = 0;
                updatePoints();
                crash(false);
                break;

            case 5:
            case 6:
                moveVec.translate(-speed, -tilt);
                speed = 0;

                setTilt(0);
                updatePoints();
        }

        // nextLevel is last tick's ground and prevLevel the one before. Leaving a ramp top higher
        // than 10 launches the car with riseStep of speed / 5; a drop to lower ground starts a
        // fall with riseStep 0.
        if (!rising)
        {
            if (nextLevel >= groundLevel && prevLevel < nextLevel && nextLevel > 10)
            {
                riseStep = speed / 5;
                rising = true;
                setGroundLevel(nextLevel);
            }
            else if (nextLevel > groundLevel)
            {
                rising = true;
                riseStep = 0;
                setGroundLevel(nextLevel);
            }

        }
        // With riseStep TWO the height changes by 2, 1.5, 1, 0.5, 0, -0.5 and so on until it
        // reaches the ground, where the car lands; each airborne tick also costs POINT_ONE of
        // speed.
        if (rising)
        {
            if (speed <= 0)
            {
                speed = 0;
            }
            if (height > groundLevel)
            {
                heightFixed += riseStep;
                height = FixedMath.roundToInt(heightFixed);
            }
            else
            {
                setGroundLevel(groundLevel);
                rising = false;
            }
            riseStep -= FixedMath.POINT_FIVE;
            speed -= FixedMath.POINT_ONE;
            if (speed < 0)
            {
                speed = 0;
            }
        }
        else
        {
            height = groundLevel;
        }

        if (speed > FixedMath.SIX)
        {
            toggle = 0;
        }
        else
        {
            toggle = 1 - toggle;
        }
        prevLevel = nextLevel;
        nextLevel = groundLevel;
        prevTilt = tilt;
        tilt = 0;

        if (origin.getX() >= RaceTrack.checkpoints[3])
        {
            if (!scored)
            {
                host.finishCar(index);
                scored = true;
            }
        }
        boolean advancedStage = false;
        // Only the car in last place, the static racerCount, moves the shared stage counter, which
        // stops at 3.
        if (place == racerCount)
        {
            if (stage < 3 && origin.getX() > RaceTrack.checkpoints[stage])
            {
                advancedStage = true;
                ++stage;
            }
        }


        // Mode 2 removes the car that passed the stage line, mode 4 removes any car above height
        // 10, modes 5 and 8 freeze the stage-passing car for 40 blink ticks when host.isLeading
        // reports it, and mode 6 runs the bonus.
        switch (RaceTrack.gameMode)
        {
            case 2:
                if (advancedStage)
                {
                    kill();
                    return;
                }
                break;

            case 4:
                if (height > 10)
                {
                    kill();
                    return;
                }
                break;



            case 5:
            case 8:
                if (advancedStage && host.isLeading(index))
                {
                    canMove = false;
                    blinkTimer = 40;
                    return;
                }
                break;




            // The boosting car publishes its x in boosterX; after the countdown it loses 2 points
            // per tick, and when the score runs out the bonus ends and the host hands out a new
            // one.
            case 6:
                if (bonusActive)
                {
                    boosterX = origin.getX();
                    if (bonusTimer > 0)
                    {
                        --bonusTimer;
                        return;
                    }
                    else
                    {
                        stats[2] -= 2;
                        if (stats[2] < 0)
                        {
                            stats[2] = 0;
                            bonusActive = false;
                            host.giveRandomBonus();
                        }
                    }
                }
                break;
        }

    }

    /**
     * After this paint and update return at once for the car, and the host is told it is done.
     */
    private final void kill()
    {
        finished = true;
        // Each killed car lowers the shared racer count.
        --racerCount;
        host.finishCar(index);
    }

    /**
     * Called by update 50 ticks after a crash; puts the car back on the nearest lane row at its x,
     * and ends the car in modes 4 and 7 or costs a life in modes 5 and 8, where the last life
     * clears the score and ends the car.
     */
    private final void respawn()
    {
        knockedOut = false;
        crashedAgain = false;
        canMove = true;
        advanceStep = true;
        restoreAt(snapToGrid(host.findTrackY(origin.getX(), origin.getY())));

        switch (RaceTrack.gameMode)
        {
            case 4:
                kill();
                return;
            case 5:
            case 8:
                lives--;
                if (lives == 0)
                {
                    stats[2] = 0;
                    kill();
                    return;
                }
                break;
            case 7:
                kill();
        }
    }

    /**
     * Marks the car as crashed and tilts it away from the side it was hit on. If the car was
     * already crashed, it only sets crashedAgain, so deadTimer is not restarted.
     */
    private final void crash(boolean facingLeft)
    {
        if (this == host.focusCar)
        {
            GameView.vibrate(1000);
        }
        if (knockedOut)
        {
            crashedAgain = true;
        }
        else
        {
            knockedOut = true;
        }
        crashPos.copyFrom(origin);
        this.facingLeft = facingLeft;
        if (facingLeft)
        {
            setTilt(-FixedMath.FIVE);
        }
        else
        {
            setTilt(FixedMath.FIVE);
        }
        // Only a first crash restarts deadTimer at -1, cancels any trick and, in game mode 8,
        // applies hitPenalty; crashedAgain stays set until respawn and hides the separated rider
        // in paint.
        if (!crashedAgain)
        {
            deadTimer = -1;
            pendingMove = -1;
            chargeTicks = 0;
            if (RaceTrack.gameMode == 8)
            {
                stats[2] += hitPenalty;
            }
        }

    }

    /**
     * Must run after update and before paint each frame: it projects origin through srcPoint into
     * drawX and drawY and picks frameCol and frameRow, and it can crash the car when the ground
     * tips it.
     */
    public final void updateAnimation(IsoPoint srcPoint)
    {

        screenPos.setIsoPoint(origin, srcPoint);

        drawX = screenPos.getX();
        drawY = screenPos.getY();
        // startDust is set when accelerating from a stop. Here it restarts the dust animation
        // once, and paint() clears it after the dust loops back to frame 3.
        if (startDust && !dustStarted)
        {
            dustFrame = 0;
            dustStarted = true;
        }

        if (!knockedOut)
        {
            if (pendingMove == -1)
            {
                int leftHeightDiff = upperLeftHeight - lowerLeftHeight;
                int rightHeightDiff = upperRightHeight - lowerRightHeight;

                // On level corners the car uses column 9, whose two entries alternate while moving
                // at level 0, or column 8 while steering, entry 1 for negative tilt and 0 for
                // positive.
                if (leftHeightDiff == 0 && rightHeightDiff == 0)
                {
                    if (frameRow != 0 && frameRow != 1)
                    {
                        frameRow = 0;
                    }
                    if (prevTilt == 0)
                    {
                        frameCol = 9;


                        if (groundLevel == 0)
                        {
                            if (speed > 0)
                            {
                                frameRow = (1 - frameRow);
                            }
                        }
                    }
                    else
                    {
                        frameCol = 8;
                        if (prevTilt < 0)
                        {
                            frameRow = 1;
                        }
                        else if (prevTilt > 0)
                        {
                            frameRow = 0;
                        }
                    }
                }
                else
                {
                    // On uneven ground at ground height the car uses column 0: entry 1 for a small
                    // rise of up to 2, entry 2 for more, and entry 11 when both lower corners
                    // differ from groundLevel and the smaller difference is under 8.
                    if (groundLevel == height)
                    {
                        frameCol = 0;

                        int heightDiff = leftHeightDiff;

                        if (rightHeightDiff >= 0 && leftHeightDiff >= 0)
                        {
                            if (heightDiff < rightHeightDiff)
                            {
                                heightDiff = rightHeightDiff;
                            }
                            if (heightDiff <= 2)
                            {
                                frameRow = 1;
                                if (this == host.focusCar)
                                {
                                    GameView.vibrate(100);
                                }
                            }
                            else
                            {
                                frameRow = 2;
                            }
                        }
                        else if (groundLevel != lowerLeftHeight && groundLevel != lowerRightHeight)
                        {
                            if (heightDiff > rightHeightDiff)
                            {
                                heightDiff = rightHeightDiff;
                            }
                            if (heightDiff < 8)
                            {
                                frameRow = 11;
                            }
                        }
                    }
                }

                // Sparks show when both the lower and upper corner pairs differ side to side above
                // level 0; otherwise a side more than 10 above groundLevel on one end tips the car
                // over toward the other side.
                int leftSlope = lowerLeftHeight - lowerRightHeight;
                int rightSlope = upperLeftHeight - upperRightHeight;
                if (leftSlope != 0 && rightSlope != 0 && groundLevel > 0)
                {
                    if (this == host.focusCar)
                    {
                        GameView.vibrate(100);
                    }
                    sparkSprite.setPosition(drawX - getQuadWidth(frameCol, frameRow), drawY - height);
                    sparkSprite.nextFrame();
                    showSpark = true;
                }
                else
                {
                    showSpark = false;
                    if (leftSlope > 0 && rightSlope > 0 && lowerLeftHeight - groundLevel > 10)
                    {
                        crash(false);
                    }
                    else if (leftSlope < 0 && rightSlope < 0 && lowerRightHeight - groundLevel > 10)
                    {
                        crash(true);
                    }
                }

            }
            else
            {

                // A new trick loads its sequence and frameCol; the sequence pauses at its midpoint
                // for tricks other than 0 until advanceStep is set again.
                if (seqIndex == -1)
                {
                    frameCol = pendingMove;
                    currentSeq = stateAnims[pendingMove];
                    advanceStep = true;

                }

                if (seqIndex < currentSeq.length - 1)
                {
                    if (advanceStep)
                    {
                        seqIndex++;
                    }
                    if (pendingMove != 0 && seqIndex == currentSeq.length / 2)
                    {
                        advanceStep = false;
                    }
                    frameRow = currentSeq[seqIndex];
                }
                else
                {
                    // After the last step the trick pays out; for example 20 ticks of trick 0 give
                    // 20 * 200 / 10 = 400 points.
                    seqIndex = -1;
                    showScore(chargeTicks * chargeBonus[pendingMove] / 10);
                    pendingMove = -1;
                    chargeTicks = 0;
                    seqIndex = -1;
                }
            }

        }
        else
        {
            hitPos.setIsoPoint(crashPos, srcPoint);
        }
    }
}
