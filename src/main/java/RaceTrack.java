/*
 * Runs one race on an isometric tile track built from 20x20 blocks. The constructor reads a level
 * file and map templates into tiles, loads the sprite sheets and creates four Witch racers
 * (cars[0] is the player), then renders the view into trackImage. update advances the start
 * countdown, input, AI, collisions, clock and ranking. updateScroll moves the camera and repaints
 * only the strips of the cached track image that scrolling exposed, using cameraSnap as the
 * previous camera. paint layers that image, checkpoint lines, depth-sorted cars and the HUD.
 * Public queries such as heightAtPoint, findTrackY and buildViewGrid read the same tiles array.
 */
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class RaceTrack {
  
  /**
   * Checkpoint x positions in pixels: 64, 3840, 6400 and 9440. resetRace places cars just behind
   * index 0, index 3 is the distance reference for the bonus score, and in mode 2 the last entry
   * shows finishText instead of checkpointText.
   */
  public static final int[] checkpoints = new int[]{ 64, 240 * 16, 400 * 16, 590 * 16 };
  /**
   * Static, so Witch.setupParams and every RaceTrack read the mode of the race built most
   * recently; the constructor sets it after loadMap, which therefore must not depend on it.
   */
  public static int gameMode = 0;
  
  /**
   * Pairs indexed by mode: entry mode*2 is the base name of the .lev resource and entry mode*2+1
   * is the texture set passed to the image loaders. Mode 3, for example, reads "/track1.lev" with
   * the "sand" textures.
   */
  private static final String[] levelSpecs = new String[]{
    "track0", "mudd",
    "track1", "sand",
    "track0", "snow",
    "track1", "sand",
    "track2", "mudd",
    "track2", "sand",
    "track1", "snow",
    "track0", "mudd",
    "track2", "sand",
    "track0", "mudd"
  };
  
  private final GameView game;
  
  /**
   * Indexed as objectHeights[objectCode][tileStep], so each row needs one entry per tileStep result
   * (0..4) and there must be a row for every object code that can sit on a tile.
   */
  public int[][] objectHeights = new int[][]{
    { 2, 7, 11, 15, 19  },
    { 2, 7, 11, 15, 19  },
    { 0, 2,  8, 15, 19  },
    { 19, 19, 19, 19, 19 },
    { 19, 17, 14, 10, 5 },
    { 22, 26, 30, 34, 38 },
    { 0, 2, 4, 2, 0 },
    { 0, 2, 4, 6, 0 },
    { 0, 2, 4, 4, 0 }
  };
  
  /**
   * Per ramp frame, paintCar redraws a ramp over a car only while the car's getHeight() is below
   * this limit.
   */
  public int[] frameLimits = new int[]{ 19, 19, 19, 19, 19, 19, 38 };
  
  /**
   * Indexed [block][cross index][along index], where along index = column % 20 and block = column
   * / 20. A cell holds a map code from readMapFile, or 50 + object id when setTile placed an
   * object there.
   */
  public int[][][] tiles;
  public Witch focusCar;
  
  /**
   * Pixel y range of the line drawn for each checkpoint; both ends are projected with the
   * checkpoint x through setIsoPointAt.
   */
  int markerFromY = 168, markerToY = 104;
  IsoPoint markerStart = new IsoPoint();
  IsoPoint markerEnd = new IsoPoint();
  
  private Image trackImage;
  private Graphics trackGraphics;
  
  private SpriteAnimation[] roadLayers;
  private SpriteAnimation[] sceneryLayers;
  
  private Image guiUp;
  private Image guiDown;
  private Image guiRight;
  
  private SpriteAnimation fontSprite;
  private SpriteAnimation arrowSprite;
  
  private int focusIndex;
  private Witch player;
  private IsoPoint cameraPos;
  /**
   * Camera position before the last updateCamera call; updateScroll subtracts it from cameraPos to
   * find how far the view moved.
   */
  private IsoPoint cameraSnap;
  private Witch[] cars;
  
  private IsoPoint viewPos = new IsoPoint();
  private IsoPoint tilePos = new IsoPoint();
  
  private int minutes = 0;
  private int seconds = 0;
  /**
   * Frames since the last whole second; eight frames advance seconds by one.
   */
  private int ticks;
  /**
   * Frames since the race began, counted up to 45. The cars only get update() below 30; the HUD
   * lights show while it is below 45.
   */
  private int countdown = 0;
  
  /**
   * One template index per block, read from the .lev file. loadMap copies a map template by it,
   * and paintHud and findTrackY read it per block.
   */
  private int[] trackTypes;
  private int[] objectIds;
  private int[] objectRows;
  private int[] objectCols;
  /**
   * Set by updateCarResult, so finishCar gives the end-of-race score only to cars that have not
   * already been scored.
   */
  private boolean[] carDone = new boolean[4];
  
  private boolean showMarkers;
  
  /**
   * Off-screen buffer the size of the screen, used by drawBackground to shift the track image and
   * by updateScroll to paint its right-hand strip.
   */
  private Image backImage = Image.createImage( 132, 176 );
  private Graphics backGraphics = backImage.getGraphics();
  
  /**
   * The call order matters: tiles must exist before paintArea, Witch.resetCounts runs before the
   * four Witch objects are made, resetRace sets focusCar before updateCamera uses it, and
   * paintArea needs the camera and the loaded layers.
   */
  public RaceTrack( final GameView game, final int playerCount, final int quadColor, final int mode ) {
    this.game = game;
    GameView.collectGarbage();
    loadMap( mode );
    trackImage = Image.createImage( 132, 176 );
    trackGraphics = trackImage.getGraphics();
    gameMode = mode;
    GameView.collectGarbage();
    loadAssets( playerCount, quadColor, mode );
    Witch.resetCounts();
    cameraPos = new IsoPoint();
    cameraSnap = new IsoPoint();
    cars = new Witch[ 4 ];
    player = new Witch( this );
    cars[ 0 ] = player;
    for( int carIndex = 1; carIndex < 4; carIndex++ ) {
      cars[ carIndex ] = new Witch( this );
    }
    Witch.setupParams( gameMode );
    resetRace();
    showMarkers = false;
    // Modes 2, 5 and 8 show the middle checkpoint lines; mode 6 gives one randomly chosen car its
    // bonus at the start.
    switch( gameMode ) {
      case 2:
      case 5:
      case 8:
        showMarkers = true;
        break;
      case 6:
        giveRandomBonus();
        break;
      default:
        break;
    }
    updateCamera();
    paintArea( trackGraphics, 0, 0, 132, 176 );
  }
  
  /**
   * Drops the images, sprite layers and level arrays and releases the shared Witch assets; the
   * object cannot be painted afterwards.
   */
  public final void dispose() {
    trackGraphics = null;
    trackImage = null;
    countdown = 0;
    for( int layer = 0; layer < roadLayers.length; layer++ ) {
      roadLayers[ layer ].release();
      roadLayers[ layer ] = null;
    }
    roadLayers = null;
    for( int layer = 0; layer < sceneryLayers.length; layer++ ) {
      sceneryLayers[ layer ].release();
      sceneryLayers[ layer ] = null;
    }
    sceneryLayers = null;
    Witch.releaseAssets();
    guiUp = null;
    guiDown = null;
    guiRight = null;
    fontSprite = null;
    arrowSprite = null;
    trackTypes = null;
    objectIds = null;
    objectRows = null;
    objectCols = null;
    backGraphics = null;
    backImage = null;
  }
  
  /**
   * Puts the four cars on the start line one behind another in y: car i starts at x 56 and y 160,
   * 144, 128 or 112 for i = 0..3. The clock and countdown start again from zero.
   */
  public final void resetRace() {
    countdown = 0;
    focusIndex = 0;
    focusCar = cars[ focusIndex ];
    for( int i = 0; i < 4; i++ ) {
      cars[ i ].setPosition( RaceTrack.checkpoints[ 0 ] - 8, 16 * ( 10 - i ) );
      cars[ i ].reset();
      carDone[ i ] = false;
    }
    Witch.setRacerCount( 4 );
    minutes = 0;
    seconds = 0;
  }
  
  /**
   * Builds two road layers (32x16 road cells and tall environment slices) and two scenery layers
   * (ramps and hills) from texture-set images. paintTile and paintCar pick the layer with code / 6
   * and the frame with code % 6.
   */
  private final void loadAssets( final int playerCount, final int quadColor, final int mode ) {
    GameView.collectGarbage();
    final String textureSet;
    // The track file was already chosen in loadMap; this is the texture set.
    Witch.loadAssets( textureSet = levelSpecs[ mode * 2 + 1 ], quadColor, playerCount );
    GameView.collectGarbage();
    roadLayers = new SpriteAnimation[ 2 ];
    final Image tileImage = GameView.loadQuadImage( "road", textureSet );
    roadLayers[ 0 ] = new SpriteAnimation( tileImage, 32, 16 );
    final Image envImage;
    // Environment frames are 32 px wide slices at x 0, 32, 64 and 96 that use the full image
    // height. The y offset -height+16 lifts each sprite so its bottom 16 px sit on the tile.
    final int imageHeight = ( envImage = GameView.loadQuadImage( "enviroment", textureSet ) ).getHeight();
    final int[] envFrames      = new int[]{ 0, 32, 64, 96 };
    final int[] envAnchorY     = new int[]{ 0, 0, 0, 0, 0 };
    final int[] envWidths      = new int[]{ 32, 32, 32, 32 };
    final int[] envHeights     = new int[]{ imageHeight, imageHeight, imageHeight, imageHeight };
    final int[] envOffsetX     = new int[]{ 0, 0, 0, 0 };
    final int[] envOffsetY     = new int[ 4 ];
    for( int idx = 0; idx < envOffsetY.length; idx++ ) {
      envOffsetY[ idx ] = -envHeights[ idx ] + 16;
    }
    roadLayers[ 1 ] = new SpriteAnimation( envImage, envFrames.length, envOffsetX, envOffsetY, envFrames, envAnchorY, envWidths, envHeights );
    sceneryLayers = new SpriteAnimation[ 2 ];
    final Image rampImage;
    final int rampHeight = ( rampImage = GameView.loadQuadImage( "ramps", textureSet ) ).getHeight();
    // Frames 3 and 4 share the x=96 slice. Frame 3 is its top 16 px with a fixed y offset of -10;
    // frame 4 is the rest, from y 16. This lets the part of the ramp in front of a car be drawn
    // separately.
    final int[] rampFrames      = new int[]{ 0, 32, 64, 96, 96, 128 };
    final int[] rampAnchorY     = new int[]{ 0, 0, 0, 0, 16, 0 };
    final int[] rampWidths      = new int[]{ 32, 32, 32, 32, 32, 32 };
    final int[] rampHeights     = new int[]{ rampHeight, rampHeight, rampHeight, 16, rampHeight - 16, rampHeight };
    final int[] rampOffsetX     = new int[]{ 0, 0, 0, 0, 0, 0 };
    final int[] rampOffsetY     = new int[]{ -rampHeights[ 0 ] + 16, -rampHeights[ 1 ] + 16, -rampHeights[ 2 ] + 16, -10, -rampHeights[ 4 ] + 16, -rampHeights[ 5 ] + 16 };
    sceneryLayers[ 0 ] = new SpriteAnimation( rampImage, rampFrames.length, rampOffsetX, rampOffsetY, rampFrames, rampAnchorY, rampWidths, rampHeights );
    final Image hillImage;
    final int hillHeight = ( hillImage = GameView.loadQuadImage( "hills", textureSet ) ).getHeight();
    final int[] hillFrames      = new int[]{ 0, 32, 64 };
    final int[] hillAnchorY     = new int[]{ 0, 0, 0 };
    final int[] hillWidths      = new int[]{ 32, 32, 32 };
    final int[] hillHeights     = new int[]{ hillHeight, hillHeight, hillHeight };
    final int[] hillOffsetX     = new int[]{ 0, 0, 0 };
    final int[] hillOffsetY     = new int[]{ -hillHeights[ 0 ] + 16, -hillHeights[ 1 ] + 16, -hillHeights[ 2 ] + 16 };
    sceneryLayers[ 1 ] = new SpriteAnimation( hillImage, hillFrames.length, hillOffsetX, hillOffsetY, hillFrames, hillAnchorY, hillWidths, hillHeights );
    guiUp = GameView.loadImage( "gui_up" );
    guiDown = GameView.loadImage( "gui_down" );
    guiRight = GameView.loadImage( "gui_right" );
    final Image arrowImage = GameView.loadImage( "arrows" );
    // The arrow image is split into two equal-width frames, 0 and 1, chosen in paintHud by the
    // kind of the next block.
    arrowSprite = new SpriteAnimation( arrowImage, arrowImage.getWidth() / 2, arrowImage.getHeight() );
    final Image fontImage = GameView.loadImage( "gui_font" );
    // The font image holds 12 equal cells: frames 0..9 draw digits, and paintHud uses frames 10
    // and 11 as separators.
    fontSprite = new SpriteAnimation( fontImage, fontImage.getWidth() / 12, fontImage.getHeight() );
    GameView.collectGarbage();
  }
  
  /**
   * Keep the old position before the camera follows the focus car, so updateScroll can measure the
   * move.
   */
  public final void updateCamera() {
    cameraSnap.copyFrom( cameraPos );
    cameraPos.setIsoOffset( focusCar.getOrigin(), -33, -44 );
  }
  
  /**
   * Reads all ten map templates first, then the level file, and builds one 20x20 block per
   * trackTypes entry from the template it names. Objects are then stamped in, and the object
   * arrays are freed because only tiles is kept.
   */
  public final void loadMap( final int levelId ) {
    final int[][][] maps = new int[][][]{
      readMapFile( "map-drept-atv.map" ),
      readMapFile( "map-furk-1-atv.map" ),
      readMapFile( "map-furk-2-atv.map" ),
      readMapFile( "map-furk-3-atv.map" ),
      readMapFile( "map-furk-left-1-atv.map" ),
      readMapFile( "map-furk-left-2-atv.map" ),
      readMapFile( "map-furk-left-3-atv.map" ),
      readMapFile( "map-furk-right-1-atv.map" ),
      readMapFile( "map-furk-right-2-atv.map" ),
      readMapFile( "map-furk-right-3-atv.map" )
    };
    readLevelFile( levelId );
    final int[] types = trackTypes;
    tiles = new int[ types.length ][ 20 ][ 20 ];
    for( int t = 0; t < types.length; t++ ) {
      final int rowCount = maps[ types[ t ] ].length;
      for( int r = 0; r < rowCount; r++ ) {
        // Each template is 20x20, so rowCount (20) also serves as the row length.
        System.arraycopy( maps[ types[ t ] ][ r ], 0, tiles[ t ][ r ], 0, rowCount );
      }
    }
    for( int o = 0; o < objectIds.length; o++ ) {
      setTile( objectCols[ o ], objectRows[ o ], objectIds[ o ] );
    }
    objectRows = null;
    objectCols = null;
    objectIds = null;
    System.gc();
  }
  
  /**
   * Reads big-endian shorts: a block count and that many template indices, then an object count
   * and three arrays of that length, holding ids, then rows, then columns. An IOException is
   * ignored, leaving any arrays filled so far.
   */
  private final void readLevelFile( final int levelId ) {
    try {
      final InputStream resourceAsStream = ( levelSpecs[ levelId * 2 ].getClass() )
              .getResourceAsStream( "/" + levelSpecs[ levelId * 2 ] + ".lev" );
      final DataInputStream stream = new DataInputStream( resourceAsStream );
      final short typeCount = stream.readShort();
      trackTypes = new int[ typeCount ];
      for( int i = 0; i < typeCount; i++ ) {
        trackTypes[ i ] = stream.readShort();
      }
      final short objectCount = stream.readShort();
      objectIds = new int[ objectCount ];
      for( int i = 0; i < objectCount; i++ ) {
        objectIds[ i ] = stream.readShort();
      }
      objectRows = new int[ objectCount ];
      for( int i = 0; i < objectCount; i++ ) {
        objectRows[ i ] = stream.readShort();
      }
      objectCols = new int[ objectCount ];
      for( int i = 0; i < objectCount; i++ ) {
        objectCols[ i ] = stream.readShort();
      }
      resourceAsStream.close();
      System.gc();
    } catch( IOException ex ) {}
  }
  
  /**
   * Reads the resource with one read call of at most 10000 bytes and uses only what that call
   * returns. The first 400 bytes, in row-major order, become the 20x20 grid, each minus 1, so byte
   * 4 becomes code 3, the track code. If fewer bytes arrive, the exception is printed and the
   * remaining cells stay 0.
   */
  private final int[][] readMapFile( final String mapName ) {
    final int mapSize = 20;
    final int[][] map = new int[ mapSize ][ mapSize ];
    try {
      final InputStream input = this.getClass().getResourceAsStream( "/" + mapName );
      final byte[] rawBuffer = new byte[ 10000 ];
      final byte[] mapData = new byte[ input.read( rawBuffer ) ];
      System.arraycopy( rawBuffer, 0, mapData, 0, mapData.length );
      input.close();
      int pos = 0;
      for( int row = 0; row < mapSize; row++ ) {
        for( int col = 0; col < mapSize; col++ ) {
          final int code = mapData[ pos ];
          map[ row ][ col ] = code - 1;
          pos++;
        }
      }
    } catch( Exception ex ) {
      ex.printStackTrace();
    }
    return map;
  }
  
  /**
   * The second argument picks the block and the along index; the first picks the cross index.
   * setTile(5, 47, 2) writes tiles[2][5][7] = 52. An entry outside the array throws, and the
   * exception is swallowed, so that object is dropped.
   */
  private final void setTile( final int col, final int row, final int id ) {
    try {
      tiles[ row / 20 ][ col ][ row % 20 ] = 50 + id;
    } catch( Exception ex ) {}
  }
  
  /**
   * Redraws every tile that can show inside the given screen rectangle, clipped to it. The
   * rectangle's corner is shifted from the camera and mapped back with fromIso to a starting tile,
   * one column to the left for margin.
   */
  private final void paintArea( final Graphics graphics,
          final int xOffset, final int yOffset, final int width, final int height ) {
    graphics.setClip( xOffset, yOffset, width, height );
    viewPos.copyFrom( cameraPos );
    viewPos.translate( xOffset, 176 - yOffset - height );
    viewPos.fromIso();
    final int startCol = viewPos.getX() / 16 - 1;
    final int startRow = viewPos.getY() / 16;
    // Tiles are 32 px wide and 16 px high on screen; two extra of each cover partly visible tiles.
    // A full 132x176 area gives 6 columns and 13 rows, so the outer loop runs from 19 down to 0.
    final int cols = width / 32 + 2;
    final int rows = height / 16 + 2;
    // walk the diagonals back to front so nearer tiles overdraw farther ones
    for( int diag = cols + rows; diag >= 0; diag-- ) {
      // The row window for each column index slides so the band follows the isometric slant of the
      // screen. For a full screen, index 0 covers startRow+1..startRow+2, index 18 covers
      // startRow+8..startRow+9, and at index 19 minRow exceeds maxRow, so nothing is drawn.
      final int maxRow = ( diag < rows ) ? startRow + diag + 2 : startRow - diag + 2 * rows + 1;
      final int minRow = ( diag < cols ) ? startRow - diag + 1 : startRow + diag - 2 * cols + 2;
      for( int r = maxRow; r >= minRow; r-- ) {
        paintTile( graphics, r, diag + startCol );
      }
    }
  }
  
  private final void paintTile( final Graphics graphics, final int row, final int col ) {
    final int x = col * 16;
    final int y = row * 16;
    final int code = tileCodeAt( row, col );
    tilePos.setIsoPointAt( x, y, cameraPos );
    final int screenX = tilePos.getX();
    final int screenY = tilePos.getY();
    // Object cells report code 3, so a road frame is drawn under every ramp or hill before the
    // object goes on top.
    roadLayers[ code / 6 ].drawFrame( graphics, screenX, screenY, code % 6 );
    final int objectCode;
    if( ( objectCode = tileObjectAt( row, col ) ) > -1 ) {
      // Object codes 0..5 are ramp frames and 6..8 are hill frames 0..2.
      sceneryLayers[ objectCode / 6 ].drawFrame( graphics, screenX, screenY, objectCode % 6 );
    }
  }
  
  /**
   * Returns 3 for any object cell, the raw map code for other cells and 0 outside the map.
   */
  private final int tileCodeAt( final int row, final int col ) {
    final int block = col / 20;
    final int localCol = col % 20;
    if( inBounds( row, localCol, block ) ) {
      final int value;
      if( ( value = tiles[ block ][ row ][ localCol ] ) >= 50 ) {
        return 3;
      }
      return value;
    }
    return 0;
  }
  
  /**
   * The checks run in this order so that each array access happens only after the index before it
   * passed. A negative column such as -5 gives block 0 and local column -5, which the col < 0 test
   * rejects.
   */
  private final boolean inBounds( final int row, final int col, final int block ) {
    if( block >= tiles.length
            || block < 0
            || row >= tiles[ block ].length
            || row < 0
            || col >= tiles[ block ][ row ].length
            || col < 0 ) {
      return false;
    }
    return true;
  }
  
  /**
   * Returns the object id stored as 50 + id, or -1 for a plain cell or one outside the map.
   */
  private final int tileObjectAt( final int row, final int col ) {
    final int block = col / 20;
    final int localCol = col % 20;
    if( inBounds( row, localCol, block ) ) {
      final int value;
      if( ( value = tiles[ block ][ row ][ localCol ] ) >= 50 ) {
        return value - 50;
      }
      return -1;
    }
    return -1;
  }
  
  /**
   * The car index comes from GameView.randomInt(4).
   */
  public final void giveRandomBonus() {
    cars[ GameView.randomInt( 4 ) ].triggerBonus();
  }
  
  /**
   * Builds a 10-row by 8-column snapshot of raw tile values starting at baseCol, with rows
   * baseRow-5 .. baseRow+4, so baseRow is grid row 5. Every other car is then written in as 100,
   * or 101 when boosting in mode 6.
   */
  public final int[][] buildViewGrid( final int baseCol, final int baseRow, final Witch excluded ) {
    final int gridWidth = 8;
    final int gridHeight = 10;
    final int[][] grid = new int[ gridHeight ][ gridWidth ];
    for( int c = 0; c < gridWidth; c++ ) {
      for( int r = 0; r < gridHeight; r++ ) {
        grid[ r ][ c ] = tileValueAt( c + baseCol, r + baseRow - ( gridHeight / 2 ) );
      }
    }
    for( int i = 0; i < 4; i++ ) {
      if( cars[ i ] != excluded ) {
        final int dc = toColumn( cars[ i ].getOrigin().getX() ) - baseCol;
        final int dr = toRow( cars[ i ].getOrigin().getY() ) - baseRow;
        // Only |dr| up to 4 is accepted, so grid rows 1..9 can receive a car. Row 0 never does.
        if( dc >= 0 && dc < gridWidth && Math.abs( dr ) < ( gridHeight / 2 ) ) {
          if( gameMode == 6 && cars[ i ].isBoosting() ) {
            grid[ dr + gridHeight / 2 ][ dc ] = 101;
            // A car marks its own column and the next two, unless that would pass the right edge;
            // at dc 6 or 7 only one cell is marked.
            if( dc < gridWidth - 2 ) {
              grid[ dr + gridHeight / 2 ][ dc + 1 ] = 101;
              grid[ dr + gridHeight / 2 ][ dc + 2 ] = 101;
            }
          } else {
            grid[ dr + gridHeight / 2 ][ dc ] = 100;
            if( dc < gridWidth - 2 ) {
              grid[ dr + gridHeight / 2 ][ dc + 1 ] = 100;
              grid[ dr + gridHeight / 2 ][ dc + 2 ] = 100;
            }
          }
        }
      }
    }
    return grid;
  }
  
  /**
   * Unlike tileCodeAt, this returns the stored value unchanged, object cells as 50 + id included,
   * and -1 outside the map.
   */
  public final int tileValueAt( final int col, final int row ) {
    final int block = col / 20;
    final int localCol = col % 20;
    if( inBounds( row, localCol, block ) ) {
      return tiles[ block ][ row ][ localCol ];
    }
    return -1;
  }
  
  public final int toColumn( final int px ) {
    return px / 16;
  }
  
  /**
   * Rows are offset by one: py 40 gives row 3, matching the row used by tileCodeAtPixel and
   * paintCar.
   */
  public final int toRow( final int py ) {
    return py / 16 + 1;
  }
  
  /**
   * Finds the run of track rows in the column under x and returns a y near its middle. startRow is
   * y/16 + 1, like toRow.
   */
  public final int findTrackY( final int x, final int y ) {
    final int col = x / 16;
    final int startRow;
    int r = startRow = y / 16 + 1;
    int code = tileCodeAt( r, col );
    // search nearby rows until a track tile is found
    while( code != 3 && code < 50 ) {
      // The probes visit startRow-1, +1, +2 and -2, and each pass starts again from -2, so the
      // search drifts upward two rows per pass until any probe hits track. tileCodeAt turns object
      // cells into 3, so code 3 is the only track value seen here.
      r--;
      code = tileCodeAt( r, col );
      if( code == 3 || code >= 50 ) {
        continue;
      }
      r += 2;
      code = tileCodeAt( r, col );
      if( code == 3 || code >= 50 ) {
        continue;
      }
      r += 1;
      code = tileCodeAt( r, col );
      if( code == 3 || code >= 50 ) {
        continue;
      }
      r -= 4;
      code = tileCodeAt( r, col );
    }
    // From the hit, r walks up to the first non-track row above and bottom walks down to the first
    // non-track row below; both bounds lie outside the run.
    final int top = r;
    while( code == 3 || code >= 50 ) {
      r--;
      code = tileCodeAt( r, col );
    }
    int probe = tileCodeAt( top, col );
    int bottom = top;
    while( probe == 3 || probe >= 50 ) {
      bottom++;
      probe = tileCodeAt( bottom, col );
    }
    // With r 3 and bottom 8 the midpoint is row 5, giving 75, since rows are scaled by 15 here.
    int mid = ( r + bottom ) / 2;
    final int abs;
    // On blocks of template type 1, a run wider than 9 rows is split: the result is a quarter of
    // the way into the run when the plain midpoint is below startRow, and three quarters
    // otherwise. For r 2 and bottom 14 (abs 12), that is row 5 or row 11.
    if( trackTypes[ col / 20 ] == 1 && ( abs = Math.abs( r - bottom ) ) > 9 ) {
      if( mid > startRow ) {
        mid = r + abs / 4;
      } else {
        mid = r + 3 * abs / 4;
      }
    }
    return mid * 15;
  }
  
  public final int tileCodeAtPixel( final int x, final int y ) {
    return tileCodeAt(
            toRow( y ),
            toColumn( x ) );
  }
  
  public final int tileObjectAtPixel( final int x, final int y ) {
    return tileObjectAt(
            toRow( y ),
            toColumn( x ) );
  }
  
  /**
   * Maps the x within a 16 px tile to a step from 0 to 4 for objectHeights. For x ≥ 0, offsetX
   * runs from -16 to -1 and division truncates toward zero: x % 16 of 0 gives 0, 1..4 give 1, 5..8
   * give 2, 9..12 give 3 and 13..15 give 4.
   */
  public final int tileStep( final int x ) {
    final int offsetX = x - 16 - toColumn( x ) * 16;
    return 4 + offsetX / 4;
  }
  
  /**
   * The red fill shows only where trackImage does not cover the screen.
   */
  public final void paint( final Graphics graphics ) {
    graphics.setColor( 255, 0, 0 );
    graphics.fillRect( 0, 0, 132, 176 );
    graphics.drawImage( trackImage, 0, 0, 0 );
    final int carCount = 4;
    // The swap sort orders car indices by descending origin y, so the car with the smallest y is
    // painted last, on top.
    final int[] order = new int[ carCount ];
    for( int i = 0; i < carCount; i++ ) {
      order[ i ] = i;
    }
    for( int i = 0; i < carCount - 1; i++ ) {
      for( int j = i + 1; j < carCount; j++ ) {
        if( cars[ order[ i ] ].getOrigin().getY() < cars[ order[ j ] ].getOrigin().getY() ) {
          final int tmp = order[ i ];
          order[ i ] = order[ j ];
          order[ j ] = tmp;
        }
      }
    }
    final int focusX = focusCar.getOrigin().getX();
    // Markers are drawn only within 308 px of the focus car in x. Checkpoints 1 and 2 also need
    // showMarkers; 0 and 3 are always eligible.
    final int windowWidth = 22 * 14;
    for( int i = 0; i < checkpoints.length; i++ ) {
      if( ( ( i < 1 || i > 2 ) || showMarkers )
              && checkpoints[ i ] > focusX - windowWidth
              && checkpoints[ i ] < focusX + windowWidth ) {
        graphics.setColor( 16777215 );
        markerStart.setIsoPointAt( checkpoints[ i ], markerFromY, cameraPos );
        markerEnd.setIsoPointAt( checkpoints[ i ], markerToY, cameraPos );
        // Three lines offset diagonally by one pixel make each checkpoint line three pixels thick.
        graphics.drawLine( markerStart.getX(), markerStart.getY(), markerEnd.getX(), markerEnd.getY() );
        graphics.drawLine( markerStart.getX() - 1, markerStart.getY() - 1, markerEnd.getX() - 1, markerEnd.getY() - 1 );
        graphics.drawLine( markerStart.getX() + 1, markerStart.getY() + 1, markerEnd.getX() + 1, markerEnd.getY() + 1 );
      }
    }
    // Each car is drawn, then paintCar draws the scenery in front of it over it.
    for( int i = 0; i < carCount; i++ ) {
      cars[ order[ i ] ].paint( graphics );
      paintCar( graphics, cars[ order[ i ] ] );
    }
    paintHud( graphics );
  }
  
  /**
   * Uses the tile under the car's left point and redraws ramp frames of nearby cells that should
   * hide part of the car, clipped to the car by clipTo. The clip is reset to the full screen at
   * the end.
   */
  private final void paintCar( final Graphics graphics, final Witch car ) {
    final int col = toColumn( car.getLeftPoint().getX() );
    final int row = toRow( car.getLeftPoint().getY() );
    tilePos.setIsoPointAt( col * 16, row * 16, cameraPos );
    final int screenX = tilePos.getX();
    final int screenY = tilePos.getY();
    final int ground = car.getHeight();
    car.clipTo( graphics );
    // redraw scenery in front of the car so it is occluded correctly
    for( int i = 0; i >= -1; i-- ) {
      // The loops visit five neighbours: (0,-1), (0,-2), (-1,0), (-1,-1) and (-1,-2). Each is
      // drawn at its own isometric offset; (-1,-2), for example, lands 16 px left and 24 px down.
      for( int j = -1 - i; j >= -2; j-- ) {
        final int frame;
        if( ( frame = tileObjectAt( row + i, col + j ) ) > -1 && frame < 6 && ground < frameLimits[ frame ] ) {
          sceneryLayers[ frame / 6 ].drawFrame( graphics, screenX - 16 * ( i - j ), screenY - 8 * ( i + j ), frame % 6 );
        }
      }
    }
    final int frame;
    if( ( frame = tileObjectAt( row - 3, col - 3 ) ) > -1 && frame < 6 && ground < frameLimits[ frame ] && frameLimits[ frame ] >= 2 * frameLimits[ 0 ] - 1 ) {
      sceneryLayers[ frame / 6 ].drawFrame( graphics, screenX, screenY + 48, frame % 6 );
    }
    graphics.setClip( 0, 0, 132, 176 );
  }
  
  /**
   * Draws three HUD panels and on them speed, stat 2, place out of racer count, race time, a
   * height bar, a direction arrow, the start lights and, in mode 2, checkpoint text.
   */
  private final void paintHud( final Graphics graphics ) {
    final int digitW = fontSprite.getCellWidth();
    final int digitH = fontSprite.getCellHeight();
    final int guiX = ( 132 - guiUp.getWidth() ) / 2;
    final int rightX = 132 - ( guiDown.getWidth() + guiRight.getWidth() );
    final int rightY = 176 - guiDown.getHeight();
    graphics.drawImage( guiUp, guiX, 0, 0 );
    graphics.drawImage( guiDown, rightX, rightY, 0 );
    graphics.drawImage( guiRight, rightX + guiDown.getWidth(), 176 - guiRight.getHeight(), 0 );
    int speed = focusCar.getSpeed();
    int digitIndex = 0;
    // Digits are drawn from the rightmost leftward, one cell apart; the digitIndex test still
    // draws a single 0 when speed is 0. Speed 135 draws 5, 3 and 1 at x0, x0-w and x0-2w.
    while( speed > 0 || digitIndex == 0 ) {
      fontSprite.drawFrame( graphics, guiX + guiUp.getWidth() / 4 - digitW * digitIndex, 3, speed % 10 );
      speed /= 10;
      digitIndex++;
    }
    int score = focusCar.getStat( 2 );
    int scoreIndex = 0;
    while( score > 0 || scoreIndex == 0 ) {
      fontSprite.drawFrame( graphics, guiX + guiUp.getWidth() * 4 / 5 - digitW * scoreIndex, 3, score % 10 );
      score /= 10;
      scoreIndex++;
    }
    final int place = focusCar.getPlace();
    fontSprite.drawFrame( graphics, rightX + guiDown.getWidth() * 2 / 3, rightY + ( guiDown.getHeight() - digitH ) / 2, place );
    fontSprite.drawFrame( graphics, rightX + guiDown.getWidth() * 2 / 3 + digitW, rightY + ( guiDown.getHeight() - digitH ) / 2, 10 );
    fontSprite.drawFrame( graphics, rightX + guiDown.getWidth() * 2 / 3 + digitW * 2, rightY + ( guiDown.getHeight() - digitH ) / 2, Witch.getRacerCount() );
    // The time reads left to right as minute tens, minute ones, frame 11, second tens, second
    // ones; the calls are in a different order, but the x offsets fix the layout.
    fontSprite.drawFrame( graphics, rightX + guiDown.getWidth() / 4 - digitW, rightY + ( guiDown.getHeight() - digitH ) / 2, minutes % 10 );
    fontSprite.drawFrame( graphics, rightX + guiDown.getWidth() / 4 - 2 * digitW, rightY + ( guiDown.getHeight() - digitH ) / 2, minutes / 10 % 10 );
    fontSprite.drawFrame( graphics, rightX + guiDown.getWidth() / 4, rightY + ( guiDown.getHeight() - digitH ) / 2, 11 );
    fontSprite.drawFrame( graphics, rightX + guiDown.getWidth() / 4 + 2 * digitW, rightY + ( guiDown.getHeight() - digitH ) / 2, seconds % 10 );
    fontSprite.drawFrame( graphics, rightX + guiDown.getWidth() / 4 + digitW, rightY + ( guiDown.getHeight() - digitH ) / 2, seconds / 10 % 10 );
    final int height = guiRight.getHeight();
    final int width = guiRight.getWidth();
    int barHeight;
    // The bar is the focus car's height scaled so 30 fills the panel, capped at 90% of it: with a
    // panel 40 high, height 15 gives 20 rows and anything over 27 gives 36.
    if( ( barHeight = focusCar.getHeight() * height / 30 ) > height - height / 10 ) {
      barHeight = height - height / 10;
    }
    // Starts at pure red; each row takes 4 from the red byte and adds 4 to the green byte, so the
    // bar shades toward green as it rises.
    int barColor = 16711680;
    for( int row = 0; row < barHeight; row++ ) {
      // The left edge moves right by up to half the panel width as the bar rises, giving a slanted
      // top-left side.
      final int barOffset = width * row / ( 2 * height );
      barColor -= 262144;
      barColor += 1024;
      graphics.setColor( barColor );
      graphics.drawLine( 132 - width + barOffset, 176 - row, 132, 176 - row );
    }
    // Blocks are 320 px wide (20 tiles of 16), so this is the block after the focus car's; on the
    // last block it uses that block. At x 700 with three blocks, stage 3 falls back to index 2.
    final int stage = focusCar.getOrigin().getX() / 320 + 1;
    final int kind = trackTypes[ stage < trackTypes.length ? stage : stage - 1 ];
    final int arrowX = 132 - arrowSprite.getFrameWidth( 1 ) * 2;
    final int arrowY = guiUp.getHeight() + arrowSprite.getFrameWidth( 1 ) / 4;
    // Template kinds 1 and 3 show both or one arrow (kind 3 picks by whether the car is in tile
    // row 10 or later), 4 and 9 show frame 1, 6 and 7 show frame 0, and other kinds show none.
    switch( kind ) {
      case 1:
        arrowSprite.drawFrame( graphics, arrowX + arrowSprite.getFrameWidth( 1 ) / 4, arrowY + arrowSprite.getFrameWidth( 1 ) / 4, 1 );
        arrowSprite.drawFrame( graphics, arrowX - arrowSprite.getFrameWidth( 0 ) / 4, arrowY - arrowSprite.getFrameWidth( 0 ) / 4, 0 );
        break;
      case 3:
        if( focusCar.getOrigin().getY() / 16 >= 10 ) {
          arrowSprite.drawFrame( graphics, arrowX - arrowSprite.getFrameWidth( 1 ) / 4, arrowY - arrowSprite.getFrameWidth( 1 ) / 4, 1 );
        } else {
          arrowSprite.drawFrame( graphics, arrowX + arrowSprite.getFrameWidth( 0 ) / 4, arrowY + arrowSprite.getFrameWidth( 0 ) / 4, 0 );
        }
        break;
      case 4:
      case 9:
        arrowSprite.drawFrame( graphics, arrowX, arrowY, 1 );
        break;
      case 6:
      case 7:
        arrowSprite.drawFrame( graphics, arrowX, arrowY, 0 );
        break;
    }
    // countdown * 3 / 45 lights lamp 0 for counts 0..14, lamp 1 for 15..29 and lamp 2 for 30..44.
    if( countdown < 45 ) {
      paintCountdown( graphics, 61, 73, countdown * 3 / 45 );
    }
    if( gameMode == 2 ) {
      char[] message;
      for( int k = 1; k < checkpoints.length; k++ ) {
        final int originX = focusCar.getOrigin().getX();
        message = ( k < checkpoints.length - 1 )
                ? game.checkpointText : game.finishText;
        // The text stays for the first 160 px past each checkpoint; the last one uses finishText.
        if( originX > checkpoints[ k ] && checkpoints[ k ] + 160 > originX ) {
          TextRenderer.drawText( graphics, message,
                  GameView.centerX( TextRenderer.textWidth( message, 0 ) ), 88, 0 );
        }
      }
    }
    focusCar.paintMark( graphics );
  }
  
  private final void paintCountdown( final Graphics graphics,
          final int x, final int y, final int digit ) {
    final int[] colors = new int[]{ 8847414, 16711680, 15446016, 16776960, 4367616, 3997500 };
    graphics.setColor( 255, 255, 255 );
    graphics.drawRect( x - 2, y - 2, 14, 34 );
    graphics.setColor( 0 );
    graphics.fillRect( x - 1, y - 1, 12, 32 );
    for( int lamp = 0; lamp < 3; lamp++ ) {
      // Each lamp has a pair of colours: entry lamp*2 when off and lamp*2+1 when it is the lit
      // one.
      graphics.setColor( colors[ ( digit == lamp ) ? lamp * 2 + 1 : lamp * 2 ] );
      graphics.fillArc( x, y + lamp * 10, 10, 10, 0, 360 );
    }
  }
  
  /**
   * The place is the race position: 1 for the largest x, i.e. the car furthest along.
   */
  public final void rankCars() {
    // The same swap sort as in paint, but on x in descending order.
    final int carCount = 4;
    final int[] order = new int[ carCount ];
    for( int i = 0; i < carCount; i++ ) {
      order[ i ] = i;
    }
    for( int i = 0; i < carCount - 1; i++ ) {
      for( int j = i + 1; j < carCount; j++ ) {
        if( cars[ order[ i ] ].getOrigin().getX() < cars[ order[ j ] ].getOrigin().getX() ) {
          final int tmp = order[ i ];
          order[ i ] = order[ j ];
          order[ j ] = tmp;
        }
      }
    }
    for( int i = 0; i < carCount; i++ ) {
      cars[ order[ i ] ].setPlace( i + 1 );
    }
  }
  
  /**
   * Copies the focus car's stats 0..4 into the game's values 0..4.
   */
  public final void reportStats() {
    for( int i = 0; i < 5; i++ ) {
      game.setValue( i, focusCar.getStat( i ) );
    }
  }
  
  /**
   * Scores the finishing car. When it is the focus car, every car not yet scored gets the
   * distance-scaled bonus score, and the results screen is shown.
   */
  public final void finishCar( final int carIndex ) {
    updateCarResult( carIndex, false );
    if( carIndex == focusIndex ) {
      for( int i = 0; i < 4; i++ ) {
        if( !carDone[ i ] ) {
          updateCarResult( i, true );
        }
      }
      game.showResults();
    }
  }
  
  private final void updateCarResult( final int carIndex, final boolean bonus ) {
    carDone[ carIndex ] = true;
    int points;
    if( bonus ) {
      // Time points are scaled by how far the car got relative to checkpoint 3, then times 10. At
      // 1:20 with the car at x 4720: (180-60+20) = 140, times 9440 / 4720 gives 280, then 2800.
      points = ( 180 - minutes * 60 + seconds ) * checkpoints[ 3 ] / cars[ carIndex ].getOrigin().getX() * 10;
    } else {
      // At 1:20 this gives 180 - 60 + 200 = 320.
      points = 180 - minutes * 60 + seconds * 10;
    }
    final boolean outcome;
    // The mode decides whether stat 0 is set to 1: usually not winning, or, in some modes, not
    // leading on stat 2, a place worse than 2, having no lives or being dead. In mode 6 it is not
    // boosting; unknown modes always give 1.
    switch( gameMode ) {
      case 0:
        outcome = cars[ carIndex ].getPlace() != 1;
        break;
      case 1:
        outcome = !isLeading( carIndex ) || points < 0;
        break;
      case 2:
        outcome = cars[ carIndex ].getPlace() != 1;
        break;
      case 3:
        outcome = !isLeading( carIndex ) || cars[ carIndex ].getPlace() > 2;
        break;
      case 4:
        outcome = cars[ carIndex ].isDead();
        break;
      case 5:
        outcome = cars[ carIndex ].getLives() <= 0;
        break;
      case 6:
        outcome = !cars[ carIndex ].isBoosting();
        break;
      case 7:
        outcome = cars[ carIndex ].getPlace() != 1;
        break;
      case 8:
        outcome = cars[ carIndex ].getLives() > 0
                ? ( !isLeading( carIndex ) || cars[ carIndex ].getPlace() > 2 ) : true;
        break;
      default:
        outcome = true;
        break;
    }
    // Negative points are stored as 0.
    cars[ carIndex ].setStat( 1, points > 0 ? points : 0 );
    cars[ carIndex ].setStat( 0, outcome ? 1 : 0 );
    // Place 1 gives 200, place 2 gives 100, place 3 gives 0 and place 4 gives -100.
    cars[ carIndex ].setStat( 3, ( 4 - cars[ carIndex ].getPlace() - 1 ) * 100 );
    cars[ carIndex ].accumulate();
  }
  
  /**
   * True when no other car has a greater getStat(2). Setting i=5 ends the loop at the first car
   * that beats this one.
   */
  public final boolean isLeading( final int carIndex ) {
    boolean found = false;
    final int score = cars[ carIndex ].getStat( 2 );
    for( int i = 0; i < 4; i++ ) {
      if( i != carIndex ) {
        if( score < cars[ i ].getStat( 2 ) ) {
          found = false;
          i = 5;
        } else {
          found = true;
        }
      }
    }
    return found;
  }
  
  /**
   * For the first 30 frames only the cars' own update runs, with no input, AI or clock. After that
   * the countdown runs on to 45 for the lights, the player takes the key, cars 1..3 think, each of
   * the six car pairs is checked for collision, and the clock runs. Places are recomputed every
   * frame.
   */
  public final void update( final int keyAction ) {
    if( countdown < 30 ) {
      countdown++;
      for( int i = 0; i < 4; i++ ) {
        cars[ i ].update();
      }
    } else {
      if( countdown < 45 ) {
        countdown++;
      }
      player.applyInput( keyAction );
      for( int i = 1; i < 4; i++ ) {
        cars[ i ].think();
      }
      for( int i = 0; i < 3; i++ ) {
        for( int j = i + 1; j < 4; j++ ) {
          cars[ i ].resolveCollision( cars[ j ] );
        }
      }
      ticks++;
      // Eight frames make one game second; 60 seconds carry into minutes.
      if( ticks == 8 ) {
        seconds++;
        if( seconds == 60 ) {
          seconds = 0;
          minutes++;
        }
        ticks = 0;
      }
    }
    rankCars();
  }
  
  // shifts the already rendered track by copying it through the back buffer
  private final void drawBackground( final int srcX, final int srcY,
          final int width, final int height,
          final int destX, final int destY ) {
    // With one column and one row the loops run once: trackImage is copied into backImage at the
    // origin, then drawn back onto trackImage shifted by (destX - srcX, destY - srcY).
    final int numCols = 1;
    final int numRows = 1;
    for( int tileCol = 0; tileCol < numCols; tileCol++ ) {
      final int tileOffsetX = tileCol * 132 / numCols;
      for( int tileRow = 0; tileRow >= 0; tileRow-- ) {
        final int tileOffsetY = tileRow * 176 / numRows;
        backGraphics.drawImage( trackImage, -tileOffsetX, -tileOffsetY, 0 );
        trackGraphics.drawImage( backImage, tileOffsetX + destX - srcX, tileOffsetY + destY - srcY, 0 );
      }
    }
  }
  
  /**
   * Follows the focus car and updates trackImage incrementally instead of repainting the whole
   * screen each frame.
   */
  public final void updateScroll() {
    updateCamera();
    Witch.setCameraPos( cameraPos );
    int dx = cameraPos.getX() - cameraSnap.getX();
    int dy = cameraPos.getY() - cameraSnap.getY();
    // A negative move, or one larger than 88 px across or 117 px down, repaints the whole image.
    if( dx < 0 || dy < 0 || dx > 88 || dy > 117 ) {
      paintArea( trackGraphics, 0, 0, 132, 176 );
    } else if( dx != 0 || dy != 0 ) {
      // Moves the old picture dx left and dy down, leaving a new strip at the top and one at the
      // right.
      drawBackground( dx, 0, 132 - dx, 176 - dy, 0, dy );
      // Nonzero strips are widened to at least 10 px; a 3 px move still repaints 10 px. A zero
      // axis stays 0, so no strip is painted for it.
      if( dx < 10 && dx > 0 ) {
        dx = 10;
      }
      if( dy < 10 && dy > 0 ) {
        dy = 10;
      }
      paintArea( trackGraphics, 0, 0, 132, dy );
      // The right strip is painted 5 px wider into backImage so that tiles crossing its left edge
      // are complete. The clip then copies only the exact strip back, so the shifted pixels left
      // of it are kept.
      paintArea( backGraphics, 132 - dx - 5, dy, dx + 5, 176 - dy );
      trackGraphics.setClip( 132 - dx, dy, dx, 176 - dy );
      trackGraphics.drawImage( backImage, 0, 0, 0 );
      backGraphics.setClip( 0, 0, 132, 176 );
      trackGraphics.setClip( 0, 0, 132, 176 );
    }
    // Each car gets the new camera position after the track image has been updated.
    for( int i = 0; i < 4; i++ ) {
      cars[ i ].updateAnimation( cameraPos );
    }
  }
  
  /**
   * On an object cell, returns the objectHeights value for that object at the car's position within the
   * tile. Otherwise it returns 0 on plain road and 100 anywhere else.
   */
  public final int heightAtPoint( final IsoPoint p ) {
    final int objectCode;
    // An object 4 at an x with x % 16 of 10 gives step 3, so the height is objectHeights[4][3] =
    // 10.
    if( ( objectCode = tileObjectAtPixel( p.getX(), p.getY() ) ) > -1 ) {
      return objectHeights[ objectCode ][ tileStep( p.getX() ) ];
    }
    final int code;
    if( ( code = tileCodeAtPixel( p.getX(), p.getY() ) ) == 3 ) {
      return 0;
    }
    return 100;
  }
  
}
