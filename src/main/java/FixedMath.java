public abstract class FixedMath {

    /**
     * Values are 20.12 fixed point: 1.0 is 4096, so toFixed(5) is 20480.
     */
    private static int fracBits = 12;
    private static int decimalDigits = 4;
    private static int one = 1 << fracBits;
    private static int mask = one - 1;    
    private static int decimalScale = 10000; 
    private static int piFixed = 12868;
    private static int[] powerTable = { 4096, 11134, 30266, 82270, 223636 };
    
    public final static int TEN = toFixed(10);

    public final static int FIVE = toFixed(5);

    public final static int TWO = toFixed(2);

    public final static int FOURTEEN = toFixed(14);
    
    // uno in fixed point
    public final static int ONE = toFixed(1);

    public final static int POINT_ONE = parse("0.1");
    public final static int POINT_FIVE = parse("0.5");

    public final static int SIX = toFixed(6);
    
    /** arrotonda un valore fisso all'intero più vicino */
    public final static int roundToInt(int value)    {
        int rounded = roundAdd(value, 0);
       
        // Negative values are negated around the shift, because the arithmetic shift rounds toward
        // minus infinity.
        if( rounded > 0 )
            return rounded >> fracBits;
        
        return -(-rounded >> fracBits);
    }

    /** restitusce il valore trasformato a un'accuratezza associata al parametro */
    public final static int roundAdd(int value, int decimal){  // il parametro è la cifra decimale
        int roundingOffset = 10;
        
        for(int i = 0; i < decimal; i++)
            roundingOffset *= 10;

        // With decimal 0 this is 5/10 = 0.5 in fixed point, so adding it before truncating rounds
        // to the nearest integer.
        roundingOffset = divide(toFixed(5), toFixed(roundingOffset));
        if( value < 0 )
            roundingOffset = -roundingOffset;
        
        return value + roundingOffset;
    }

    /** int shift 12 volte a sinistra  */
    public final static int toFixed( int i ) { return i << fracBits;  }
    
    /** divide due valori a virgola fissa */
    public final static int divide(int n, int d){

        if(d == one)
            return n;

        // A divisor with no fraction bits is a plain integer, so dividing by it directly keeps
        // full precision.
        if( (d & mask) == 0)
            return n / (d >> fracBits);
        
        boolean negative = (n < 0 && d > 0) || ( n > 0 && d < 0);

        if(n < 0)
            n = -n;

        if(d < 0)
            d = -d;       

        int bits = fracBits;

        int result;
        // riduce la precisione finché lo shift del dividendo non rischia l'overflow
        while(max(n, d) >= 1 << 31 - bits)    {
            n >>= 1;
            d >>= 1;
            bits--;
        }

        result = ((n << bits) / d) << (fracBits - bits);        
        
        if(negative)
            return -result;
        else       
            return result;
    }


    /** parserizza un valore numerico per una stringa */
    public final static int parse(String val) {
    	
        int signLength = 0;
        signLength = val.charAt(0) == '-' ? 1 : 0;
        int whole = 0;
        int dot = 0;
        String decimal = "-1";
        
        // trova il punto
        if((dot = val.indexOf('.')) >= 0)    {
            decimal = val.substring(dot + 1, val.length());
            // The fraction is padded or cut to four digits, so "0.5" becomes 5000 and is scaled by
            // 10000.
            for(; decimal.length() < decimalDigits; decimal += "0");
            if(decimal.length() > decimalDigits)
                decimal = decimal.substring(0, decimalDigits);
        } else{
            dot = val.length();
        }
        if(signLength == dot) //pure solo decimale
            whole = 0;
        else // parse il numero di intero di val
            whole = Integer.parseInt(val.substring(signLength, dot));
        
        // The added 1 makes a missing fraction ("-1") come out as 0; values with a fraction are
        // raised by 1/10000 before scaling, e.g. "0.5" gives (5001<<12)/10000 = 2048.
        int fraction = Integer.parseInt(decimal) + 1;
        int result = (whole << fracBits) + (fraction << fracBits) / decimalScale;
        
        if(signLength == 1)
            result = -result;
        
        return result;
    }
   
    public final static int abs(int i)  { return i < 0 ? -i : i; }

    public final static int max(int i, int j){ return i >= j ? i : j; }
}
