/*
 * Plays an intro animation into an off-screen buffer and a given Graphics, keeping all its state
 * in static fields. initScreen must run first, because it resets the triangles, loads both logo
 * images and lays out the buffer. Each render call copies the buffer to the screen and reveals the
 * logo strip by strip under a sweeping overlay image. It also projects four coloured triangles
 * that fade in while shrinking toward a centre point, and draws each one into the buffer when it
 * finishes. update returns true and restarts everything shortly after the last triangle is done.
 */
import java.io.IOException;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class LogoAnimation
{
    private static int frameCounter = 0;

    static int screenWidth, screenHeight;

    static int delayFrames, logoRevealX, logoWidth, logoHeight;
    /**
     * Saved vertices of finished triangles, six ints (x1, y1, x2, y2, x3, y3) for each of the four
     * triangles. A value of -100 in a triangle's first slot means its vertices are not recorded
     * yet.
     */
    static int[] trails = new int[3*2*4];
  
    private static int doneCount;

    static int[][] conicPoints2Dx, conicPoints2Dy;
    
    static int[] conicPosZ, conicDelay, proj_x, proj_y;
    static int logoLeftX, logoBaseY, focusL, logoScrollX, logoX, step;
    static int[][] conicPointsColor;
    static int[] conicShade;

    static int centerX, centerY;

    static Image bufferImage, logoImage, logoWithTransparency;

    private static Graphics bufferGraphics;
    
    private static final void layoutLogo()
    {
        // calcola la posizione dei loghi
        logoWidth = logoImage.getWidth();
        logoHeight = logoImage.getHeight();
        logoLeftX = ( screenWidth - logoWidth) / 2 ;
        logoBaseY = screenHeight * 55/100;
        logoScrollX = logoLeftX ;
        // The overlay starts just left of the logo, with its right edge on the logo's left edge.
        // The reveal ends once logoX reaches logoRevealX, the logo's right edge.
        logoX = logoLeftX - logoWithTransparency.getWidth();
        logoRevealX = logoLeftX + logoWidth;
        
        centerX = screenWidth>>1;
        centerY = (screenHeight * 44 / 100);

        //disegna il primo sfondo
        bufferGraphics = bufferImage.getGraphics();
        // Filling the buffer with the background colour also wipes any logo strips and triangles
        // left from a previous run.
        bufferGraphics.setColor(0x2B2A3C);
        bufferGraphics.fillRect(0,0,screenWidth, screenHeight);
    }


    public static final void reset()    {
        // azzera le scie
        for (int i=0;i<24;i++)trails[i] = -100;
       
        doneCount =0;
        
        delayFrames = 40;
        step = 10;
        frameCounter = 0;
        
        // inizializza le variabili dei solidi
        conicPoints2Dx = new int[][]{
            new int[]{-1248, 128, -1344},
            new int[]{1696, 1216, 288},
            new int[]{1376, -320, 1216},
            new int[]{-2240, -1344, -448}
            };
        
        conicPoints2Dy = new int[][]{ 
            new int[]{-1920, -1408, -896},
            new int[]{-1184, -224, -1248},
            new int[]{1312, 576, -96},
            new int[]{384, -736, 544}
            };
       
        conicPosZ = new int[]{2500,2500,2500,2500};

        conicPointsColor = new int[][]{
            new int[]{0x4, 0x96, 0xD1},
            new int[]{0xDC, 0x33, 0x45},
            new int[]{0xF2, 0xCF, 0x3F},
            new int[]{0x42, 0x9F, 0x5B}
            }; 
        
        // Negative delays stagger the starts. render increments each entry every frame and skips
        // the triangle while it is below zero, so the triangles begin 10 frames apart.
        conicDelay = new int[]{0,-10,-20,-30};

        conicShade = new int[]{100,100,100,100};
    }

    public static final boolean initScreen(int w, int h) {
        // initializza posizioni
        reset();
        
        proj_x = new int[conicPoints2Dx[0].length];
        proj_y = new int[conicPoints2Dx[0].length];

        screenWidth=w;
        screenHeight=h;

        // Screens wider than 150 pixels use the longer focal length, which scales each projected
        // offset from the centre by 1200 instead of 860.
        if (w>150) 
            focusL = 1200;
        else focusL = 860;

        bufferImage = Image.createImage(screenWidth, screenHeight);

        try {
            logoImage = Image.createImage("/mlogol.png");
            logoWithTransparency = Image.createImage("/mlogoFg.png"); 
            layoutLogo();
        } catch (IOException e1) {return false;}
        
        return true;
    }
    
    public static final boolean update()    {
        frameCounter++;
        //conta i frame dopo che l'ultimo pezzo è stato completato
        if (conicPosZ[3] > 9200)     {
            doneCount++;
            if (doneCount > 10)            {          
                reset();
                
                layoutLogo();
                
                return true;
            }
        }
        return false;
    }

    public static final void render(Graphics g)   {
        int maxX=0, animWidth=0, minX=0;
        int animX=maxX;
        boolean animate=false;
        // frameCounter is advanced both here and in update, so if both are called once per frame
        // the 40-frame delay ends after 20 frames.
        frameCounter++;
        //------------------------- animazione logo
    if (frameCounter >= delayFrames)
    {
        // Each pass copies the next step-wide column of the logo into the buffer, where it stays.
        // The passes stop after about (logo width + overlay width) / step.
        if(logoX < logoRevealX){
            //------------------------- disegna nel buffer la striscia successiva del logo
            bufferGraphics.setClip(logoScrollX, logoBaseY, step, logoHeight);
            bufferGraphics.drawImage(logoImage,logoLeftX,logoBaseY, Graphics.TOP | Graphics.LEFT);
            logoX+=step;
            logoScrollX+=step;

            //----- conta la quota animata (inizio e larghezza del clip)
            maxX = Math.max(logoX, logoLeftX);
            // The overlay is clipped to its overlap with the logo. With logoLeftX 10 and a
            // 40-pixel overlay, logoX starts at -30 and the first pass sets it to -20, so the clip
            // runs from x 10 to 20.
            minX = Math.min(logoX + logoWithTransparency.getWidth(), logoRevealX);
            animX=maxX;
            animWidth=minX - maxX;
            animate = true;
        }

    }

    // The whole buffer is drawn every frame, so revealed strips and finished triangles persist
    // while the moving triangles are drawn on top.
    g.setClip(0,0,screenWidth, screenHeight);

        g.drawImage(bufferImage,0,0,Graphics.TOP | Graphics.LEFT);
        if (animate) { 
            g.setClip(animX,logoBaseY,animWidth,logoHeight);
            g.drawImage(logoWithTransparency,logoX,logoBaseY, Graphics.TOP | Graphics.LEFT);
            g.setClip(0,0,screenWidth, screenHeight);
        }
//------------------------ anima le forme coniche
        int tmpAx=0, tmpAy=0;
        int[] ax, ay;
        int conicPosZ_square=0;
        for (int i = 0, points = conicDelay.length; i < points; i++)
        {
            // The post-increment advances each delay once per frame. Finished triangles hold 1000
            // or more and are skipped.
            if ((conicDelay[i]++) <0) continue;
            if (conicDelay[i] >= 1000) continue;

            ax = conicPoints2Dx[i];
            ay = conicPoints2Dy[i];
            // proiettate 2d dei pezzi delle tre dimensioni (x, y, e z)
            conicPosZ_square = ((conicPosZ[i] * conicPosZ[i])>>10);
            for (int l = ax.length - 1; l >= 0; l--)
            {
            	tmpAx=((ax[l] * ax[l])>>10);
            	tmpAy=((ay[l] * ay[l])>>10);

            	proj_x[l] = centerX + focusL * ax[l] / (conicPosZ_square + tmpAx + tmpAy);
            	proj_y[l] = centerY + focusL * ay[l] / (conicPosZ_square + tmpAx + tmpAy);
            } // end for l loop
            int shade = conicShade[i];
            // The colour is scaled by shade/1024, so it fades in from about 10% brightness,
            // with 50 added per frame until it reaches 1024, which is full colour.
            g.setColor(
            		(conicPointsColor[i][0]*(shade)>>10),
            		((conicPointsColor[i][1]*(shade))>>10),
            		((conicPointsColor[i][2]*(shade))>>10));
            // chiama procedura di triangolazione/rendering
            drawTriangle(g, proj_x[1], proj_y[1], proj_x[2], proj_y[2], proj_x[0], proj_y[0]);
            shade += 50;
            if(shade> 1024) shade = 1024;
            conicShade[i] = shade;
            // Depth grows by 200 per frame, so from 2500 it passes 9200 after 34 frames. The
            // growing divisor shrinks the triangle toward the centre, and shade has already
            // reached 1024 by then.
            conicPosZ[i] += 200;
            // controlla se il pezzo è stato completato e lo fissa nel buffer
            if (conicPosZ[i] > 9200)
            {
                conicDelay[i] = 1000;

                // Vertices are saved only on the first finishing frame and then drawn into the
                // buffer, where the triangle remains as background.
                if(trails[i*6]== -100) {
                    trails[i*6]=proj_x[1];
                    trails[i*6+1]=proj_y[1];
                    trails[i*6+2]=proj_x[2];
                    trails[i*6+3]=proj_y[2];
                    trails[i*6+4]=proj_x[0];
                    trails[i*6+5]=proj_y[0];
                }
                bufferGraphics.setClip(0,0,screenWidth,screenHeight);
                bufferGraphics.setColor(
                		(conicPointsColor[i][0]*(shade)>>10),
                		((conicPointsColor[i][1]*(shade))>>10),
                		((conicPointsColor[i][2]*(shade))>>10));
                drawTriangle(bufferGraphics, trails[i*6], trails[i*6+1], trails[i*6+2], trails[i*6+3], trails[i*6+4], trails[i*6+5]);
            }
        }


    } // <-- end of animation method
    
    
    /** riempie il triangolo con linee dal primo vertice verso il lato opposto */
    public static final void drawTriangle(Graphics g,int x1, int y1, int x2, int y2, int x3, int y3)
    {
        int originy = y2, originx = x2;
        // The edge from (x2, y2) to (x3, y3) is walked one pixel at a time along its longer axis.
        // Each step draws a line from (x1, y1) to the edge point, which fills the triangle.
        if (Math.abs(x3 - x2) > Math.abs(y3 - y2))
        {
            if (x2 > x3)
            {
                // An XOR swap puts the endpoints in order so the walk runs from the smaller x
                // upward, and the origin moves with the new start.
                x2 ^= x3;
                x3 ^= x2;
                x2 ^= x3;
                y2 ^= y3;
                y3 ^= y2;
                y2 ^= y3;
                originx = x2;
                originy = y2;
            }
            for (int j = x2; j <= x3; j++)
            {
                // Linear interpolation of the edge point for this column; with the loop
                // starting at the smaller end, the divisor is never zero inside the loop.
                y2 = y3 - ((y3 - originy) * (x3 - j)) / (x3 - originx);
                g.drawLine(x1, y1, j, y2);
            }
            return;
        }
        if (y2 > y3)
        {
            x2 ^= x3;
            x3 ^= x2;
            x2 ^= x3;
            y2 ^= y3;
            y3 ^= y2;
            y2 ^= y3;
            originx = x2;
            originy = y2;
        }
        for (int j = y2; j <= y3; j++)
        {
            x2 = x3 - ((x3 - originx) * (y3 - j)) / (y3 - originy);
            g.drawLine(x1, y1, x2, j);
        }
    }

    //-----------------
    public final static void release()    {
        // Drops the references so the images and the trail array can be collected, then asks for
        // garbage collection.
        logoWithTransparency=null;
        logoImage=null;
        bufferImage=null;
        trails=null;
        
        System.gc();
    }

}
