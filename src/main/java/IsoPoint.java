/**
 * Holds a mutable integer point and converts it between grid and isometric screen coordinates.
 * toIso maps (x, y) in place to (x - y, (x + y) / 2) and fromIso maps it back. setIsoPointAt and
 * setIsoOffset convert first and then shift the result. setFromFixed and setToFixed move values
 * from and to FixedMath's 12-fraction-bit form.
 */
public final class IsoPoint {
	
	 private int x = 0; 
	 private int y = 0;
	 
	 public final int getX() { return x; }
	 public final int getY() { return y; }

	 public final void setY(int y) { this.y = y; }
	
	 public final void set(int x, int y) {  this.x = x; this.y = y;  }
	 
	 public final void copyFrom(IsoPoint isopoint) { x = isopoint.x; y = isopoint.y; }

	 public final void setIsoPoint(IsoPoint point, IsoPoint offset) {  setIsoPointAt(point.x, point.y, offset);}
	 
	 /** imposta il punto isometrico+ un offset diverso dal centro della vista */
	 public final void setIsoPointAt(int x, int y, IsoPoint offset)    {
	        this.x = x;
	        this.y = y;
	        
	        toIso();
	        
	        //e poi centra il punto al centro del display iniziale (verso il basso invece che verso l'alto
	        this.y = -this.y;

	        // After y is flipped, x is moved left by the offset's x, and y is moved down by the
	        // offset's y plus a fixed 176.
	        this.x += -offset.getX();
	        this.y += offset.getY() + 176;
	 }
	 
	 public final void setOffset(IsoPoint from, int offsetX, int offsetY) { x = from.x + offsetX; y = from.y + offsetY;  }
	 
	 public final void setIsoOffset(IsoPoint from, int offsetX, int offsetY) {
	        x = from.x;
	        y = from.y;
	        toIso();
	        x += offsetX;
	     y += offsetY;
	 }
	 
	 /**
	  * Example: (3, 1) becomes (2, 2). The halving truncates, so fromIso gives back the starting
	  * point only when x + y is even.
	  */
	 public final void toIso() {
	        int tempX = x - y;
	        y = (x + y) / 2;
	        x = tempX;
	 }
	 public final void fromIso() {
	        int tempX = (x + 2 * y)/ 2 ;
	        int tempY = (2 * y - x) / 2;

	        x = tempX;
	        y = tempY;
	 }
	 
	 public final void translate(int dx, int dy) {    x += dx;     y += dy;  }
	 
	 public final void setFromFixed(IsoPoint p) {    x = FixedMath.roundToInt(p.x);  y = FixedMath.roundToInt(p.y);  }    
	 
	 public final void setToFixed(IsoPoint p)  {    x = FixedMath.toFixed(p.x);  y = FixedMath.toFixed(p.y);  }
	 
	 public final String toString() {  return "(" + x + ", " + y + ")";  }
}
