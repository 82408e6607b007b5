import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/** rappresenta un'animazione
 * 
 */

public final class SpriteAnimation {
    /** modalità: 0 = foglio a celle uguali, 1 = frame con rettangoli e spostamenti propri
     */ 
    public int mode = 0;

    // - lo sheet/i
    public Image image = null;

    // - l'ordine in cui eseguire i frame
    public int frameOrder[] = null;

    /** numero di colonne e di righe del foglio */
    public int columns=0, rows=0;
    
    public int totalFrames=0;
 
    /** larghezza e altezza della cella (o del frame corrente) */
    private int cellWidth = 10;
    private int cellHeight = 10;

    //- posizione sullo schermo
    public int posX, posY;

    //- indice del frame corrente
    public int frameIndex = 0;
    
    //- variabili temporanee
    private int column, row;

    //- numero di frame della sequenza
    public int frameCount = 0;

    //- matrici per la modalità STRIP sheet
    //- SPOSTAMENTI del punto di disegno
    private int offsetX[];
    private int offsetY[];
    //- COORDINATE DEI FRAME
    private int anchorX[];
    private int anchorY[];
    //- DIM DEI SINGLE frame
    private int frameWidths[];
    private int frameHeights[];
    
    //- costruttore 
    public SpriteAnimation(Image image, int cellWidth, int cellHeight)  {
        this.cellWidth=cellWidth;
        this.cellHeight=cellHeight;

        setSheet( image, cellWidth, cellHeight);
    }

  /**
   * All per-frame arrays are kept by reference, not copied, and are read through frameOrder
   * indices.
   */
  public SpriteAnimation(Image image, int totalFrames, int[] offsetX, int[] offsetY, int[] anchorX, int[] anchorY, int[] frameWidth, int[] frameHeight) {
      this.image = image;
      this.totalFrames = totalFrames;

      this.offsetX = offsetX;
      this.offsetY = offsetY;

      this.anchorX = anchorX;
      this.anchorY = anchorY;

      this.frameWidths = frameWidth;
      this.frameHeights = frameHeight;

      mode = 1;

      layoutFrames();
      setFrame(0);
  }
    //- posiziona lo sprite
    public final void setPosition(int x, int y)    {
        posX = x;
        posY = y;
    }
    
    //- calcola il numero di frame in base al layout matriciale
    public final void layoutFrames()    {
        switch (mode)        {
        // Only mode 0 derives the count from the grid, e.g. a 64x32 sheet with 16x16 cells gives 4
        // columns x 2 rows = 8 frames; mode 1 keeps the count passed to its constructor.
        case 0: totalFrames = columns * rows;
        break;
        }

        // An existing order array is reused only when it holds at least totalFrames entries.
        if (frameOrder == null || frameOrder.length < totalFrames) frameOrder = new int[totalFrames];
        for (int i=0;  i < totalFrames;i++) frameOrder[i] = i;
        frameIndex = 0;
        frameCount = totalFrames;
    }

    /** imposta l'animazione con una serie di celle identiche  */
    public final void setSheet(Image image, int cellWidth, int cellHeight) throws NullPointerException, IllegalArgumentException
    {
        if ( image == null)
            throw new NullPointerException();

        // Accepts the sheet only when both cell sizes are at least 1 and divide the image size
        // exactly, so every cell lies inside the image; otherwise no field changes and
        // IllegalArgumentException is thrown.
        if(!( cellWidth<1 || cellHeight<1  || image.getWidth() % cellWidth != 0
                || image.getHeight() % cellHeight != 0))
        {
            // imposta il nuovo sheet
            this.image=image;

            this.cellWidth = cellWidth;
            this.cellHeight = cellHeight;

            columns = image.getWidth() / cellWidth;
            rows = image.getHeight() / cellHeight;

            //ricalcola il numero di frame
            layoutFrames();
        }
        else{
            System.out.print("il arg: "+image+" ");
            throw new IllegalArgumentException();
        }
    }

    public final void nextFrame()
    {
        // Wraps back to the first frame after the last one, so the sequence loops forever.
        frameIndex++;
        if (frameIndex >= frameCount)
            frameIndex = 0;
        setFrame(frameIndex);
    }

    public final int getCellWidth(){   return cellWidth; }
    public final int getFrameWidth(int idx)    {
        switch (mode)        {
            case 1: return frameWidths[idx];
            default: return cellWidth;
        }
    }

    public final int getCellHeight(){   return cellHeight; }
    public final int getFrameHeight(int idx)    {
        switch (mode)        {
            case 1: return frameHeights[idx];
            default: return cellHeight;
        }
    }

    public final void draw(Graphics g)    {   drawFrame(g, posX, posY, frameIndex);  }

    public final void drawFrame(Graphics g, int x, int y, int fi) {
        int anchorX = 1000;
        int anchorY = 1000;

    switch (this.mode)    {
        case 0:
            // Converts the sequence entry into a grid cell: with 4 columns, frame 6 is row 1,
            // column 2, so the sheet is shifted left by 2 cell widths and up by 1 cell height.
            row = frameOrder[fi] / columns;
            column = frameOrder[fi] - columns * row;
            anchorX = column * cellWidth;
            anchorY = row * cellHeight;
        break;
        case 1:
            // In mode 1 every array is indexed by the frame number taken from frameOrder, not by
            // the sequence position, so all six arrays need one entry per frame.
            x+=offsetX[frameOrder[fi]];
            y+=offsetY[frameOrder[fi]];
            anchorX = this.anchorX[frameOrder[fi]];
            anchorY = this.anchorY[frameOrder[fi]];
            break;
    }

    int oldClipX = g.getClipX();
    int oldClipY = g.getClipY(); 
    int oldClipWidth = g.getClipWidth();
    int oldClipHeight = g.getClipHeight();
        // Draws only when the top-left corner starts before the right and bottom edges of the
        // current clip; frames wholly to the left or above are still drawn and clipped away.
        if (x < oldClipX + oldClipWidth && y < oldClipY + oldClipHeight) {
            switch (mode){
                // Narrowing the clip to one cell lets the whole sheet be drawn offset by the
                // anchor while only the wanted frame shows.
                case 0: g.clipRect(x, y, cellWidth, cellHeight); break;
                case 1: g.clipRect(x, y, frameWidths[frameOrder[fi]], frameHeights[frameOrder[fi]]); break;
            }
            g.drawImage(image, x-anchorX, y-anchorY, Graphics.TOP | Graphics.LEFT);
            // The caller's clip is restored so later drawing is not confined to this frame.
            g.setClip(oldClipX, oldClipY, oldClipWidth, oldClipHeight);
        }
    }

    public final void setFrame(int frameIndex) throws IndexOutOfBoundsException {
        // Valid indices are 0 to frameCount-1; an empty sequence makes every call throw, including
        // the one made by the mode 1 constructor.
        if (frameIndex < 0 || frameIndex >= frameCount)
            throw new IndexOutOfBoundsException();
        this.frameIndex = frameIndex;

        switch (mode )  {
            case (0):        break;
            case (1):
                // In mode 1 the cell size follows the current frame, so getCellWidth and
                // getCellHeight report the size of the frame just selected.
                this.cellWidth = frameWidths[frameOrder[this.frameIndex]];
                this.cellHeight = frameHeights[frameOrder[this.frameIndex]];
            break;
        }
    }
  
    //- libera risorse
    public final void release()    {
        // After release the object cannot draw or change frame; every array access would fail on
        // null.
        this.image = null;

        this.frameOrder = null;
        
        this.offsetX = null;
        this.offsetY = null;
        this.anchorX = null;
        this.anchorY = null;
        this.frameWidths = null;
        this.frameHeights = null;
    }
}
