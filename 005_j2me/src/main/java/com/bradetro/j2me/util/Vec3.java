/*
 * Fixed-point 3D vector math with 16 fractional bits, so 65536 stands for 1.0, plus integer
 * trigonometry whose angles are degrees in the same format. The mutating instance methods change
 * the receiver and return it so calls can be chained, while static methods write into a
 * caller-supplied result vector instead of allocating. Products first shift each operand right by
 * 8, so a product of two 16.16 values stays in 16.16 but loses each operand's low 8 bits. sin, cos
 * and arcTangent read lookup tables, so loadTables must run before any of them.
 */
package com.bradetro.j2me.util;

import com.bradetro.j2me.io.BlockReader;

public final class Vec3
{
    private static short[] sineTable;
    private static int[] arcTable;
    /**
     * Two vectors created once when the class loads and shared by every caller through this public
     * array.
     */
    public static Vec3[] pool = new Vec3[2];

    public int xComp;
    public int yComp;
    public int zComp;

    
    static
    {
        //create temporary resuable Objects at start of the game
        for(int i = 0; i < pool.length; i++)
        {
            pool[i] = new Vec3();
        }
    }

    public Vec3()
    {
    }
    
    public Vec3(int x, int y, int z)
    {
        xComp = x;
        yComp = y;
        zComp = z;
    }

    public final void clear()
    {
        xComp = yComp = zComp = 0;
    }


    /**
     * Returns the magnitude in the component scale: each component drops 8 bits so its square
     * carries 16 fractional bits, and the root is shifted back up by 8. For (3<<16, 4<<16, 0) the
     * sum is 768*768+1024*1024 = 1638400, the root is 1280, and the result is 327680, which is
     * 5.0.
     */
    public final int length()
    {
        return (sqrt((xComp >> 8) * (xComp >> 8) +
               (yComp >> 8) * (yComp >> 8) +
               (zComp >> 8) * (zComp >> 8))) << 8;
    }

    /**
     * Scales the vector to length 65536 by shifting each component up 16 bits in a long before
     * dividing by the length; continuing the example above, x becomes (3<<32)/327680 = 39321,
     * about 0.6. A zero-length vector is left unchanged.
     */
    public final Vec3 normalize()
    {
	      long   length   = length();
	      long	xTemp   = xComp;
	      long	yTemp   = yComp;
	      long	zTemp   = zComp;
	      if ( length != 0 )
	      {
	        xComp = (int)(( xTemp << 16 ) / length);
	        yComp = (int)(( yTemp << 16 ) / length);
	        zComp = (int)(( zTemp << 16 ) / length);
	      }
	
	      return this;
    }

    public final Vec3 add(Vec3 vector)
    {
        xComp += vector.xComp;
        yComp += vector.yComp;
        zComp += vector.zComp;

        return this;
    }

    /**
     * Adds vector times a 16.16 scale; with scale 2.0 (131072) and vector.xComp 1.0 (65536),
     * 256*512 adds 131072.
     */
    public final Vec3 addScaled(Vec3 vector, int scale)
    {
        xComp += (vector.xComp >> 8) * (scale >> 8);
        yComp += (vector.yComp >> 8) * (scale >> 8);
        zComp += (vector.zComp >> 8) * (scale >> 8);

        return this;
    }
    
    /**
     * Divides each component by n taken as 16.16, so n = 2<<16 halves them; the shift is done in
     * long to avoid overflow, and n == 0 throws ArithmeticException.
     */
    public final Vec3 divideBy(int n)
    {
        xComp = (int)(((long)xComp << 16) / (long)n);
        yComp = (int)(((long)yComp << 16) / (long)n);
        zComp = (int)(((long)zComp << 16) / (long)n);
        
        return this;
    }
    
    public final static Vec3 scaleInto(Vec3 vector, int scale, Vec3 result)
    {
        result.xComp = (vector.xComp >> 8) * (scale >> 8);
        result.yComp = (vector.yComp >> 8) * (scale >> 8);
        result.zComp = (vector.zComp >> 8) * (scale >> 8);

        return result;
    }

    /**
     * Rotates v's x and y by angle a (16.16 degrees) into u, leaving u.zComp untouched. Exact 90,
     * 180 and 270 degrees skip the table lookup; other angles multiply by sin and cos in long so
     * the products fit, then shift by 16 to return to the component scale.
     */
    public final static Vec3 rotate(Vec3 v, int a, Vec3 u)
    {
    	if( a == (90 << 16) )
    	{
	    	u.xComp = v.yComp;
	    	u.yComp = -v.xComp;
    	}
    	else if( a == (180 << 16) )
    	{
    		u.xComp = -v.xComp;
	    	u.yComp = -v.yComp;
    	}
    	else if( a == (270 << 16) )
    	{
    		u.xComp = -v.yComp;
	    	u.yComp = v.xComp;
    	}
    	else
    	{
	        long cosineTheta = cos( a );
	        long sineTheta   = sin( a );
	        // v's components are copied before u is written, so this branch gives the same result
	        // when u and v are the same object.
	        long x = v.xComp;
	        long y = v.yComp;
	    
	        u.xComp = (int)(( sineTheta * y - cosineTheta * x ) >> 16);
	        u.yComp = (int)(( sineTheta * x + cosineTheta * y ) >> 16);
    	}
    	
    	return u;
    }
    
    

    public final static Vec3 subtract(Vec3 a, Vec3 b, Vec3 result)
    {
        result.xComp = a.xComp - b.xComp;
        result.yComp = a.yComp - b.yComp;
        result.zComp = a.zComp - b.zComp;

        return result;
    }

    public final static Vec3 cross(Vec3 a, Vec3 b, Vec3 result)
    {
        // Components are cut to 8 fractional bits so each product has 16, keeping the result in
        // the input scale.
        int xTemp  = a.xComp >> 8;
        int x2Temp = b.xComp >> 8;
        int yTemp  = a.yComp >> 8;
        int y2Temp = b.yComp >> 8;
        int zTemp  = a.zComp >> 8;
        int z2Temp = b.zComp >> 8;

        result.xComp = (int)(yTemp * z2Temp - zTemp * y2Temp);
        result.yComp = (int)(zTemp * x2Temp - xTemp * z2Temp);
        result.zComp = (int)(xTemp * y2Temp - yTemp * x2Temp);

        return result;
    }
    
    /**
     * Folds the angle into 0..90 degrees, then interpolates linearly between the table entry for
     * the whole degree and the next one. Example: 30.5 degrees is (30<<16)+32768, giving index 30
     * and remainder 32768, so the result is entry 30 plus half the gap to entry 31.
     */
    public static final int sin( int angle )
    {
        int reflect = 0;

        angle %= (360 << 16);//normalize
        // The remainder keeps the dividend's sign, so negative angles are moved up by one full
        // turn.
        if( angle < 0 )
        	angle += (360 << 16);

        // sin(a) = -sin(a - 180) covers the second half-turn; exactly 180 is not reflected and
        // folds to 0 on the next step.
        if( angle > (180 << 16) )
        {
        	angle -= (180 << 16);
        	reflect = 1; 
        }
        if( angle > (90 << 16) )
        {
        	angle = (180 << 16) - angle;
        }

        int index =  angle >> 16;
        int remainder = (angle - (index << 16));
        int result = sineTable[index]; 
        // loadTables casts unsigned shorts to short, so negative entries are restored to 0..65535
        // here.
        if( result < 0 )
        	result += 65536;
        int interp;
        // Index 90 has no next entry, but it is reached only at exactly 90 degrees, where the
        // remainder is 0 and the lower neighbour adds nothing.
        if( index == sineTable.length - 1 )
        {
        	int nextResult = sineTable[index - 1];
        	if( nextResult < 0 )
        		nextResult += 65536;
        	interp = ( nextResult - result ) * remainder >> 16;
        }
        else
        {
        	int nextResult = sineTable[index + 1];
        	if( nextResult < 0 )
        		nextResult += 65536;
        	interp = ( nextResult - result ) * remainder >> 16;
        }

        result += interp;
        
        if( reflect != 0 )
        	result = -result;
        return result;
    }

    public static final int cos( int angle )
    {
        return sin( angle + (90 << 16) );
    }

    /**
     * Returns atan(|y|/|x|) as 16.16 degrees from 0 to 90, negated when x and y have opposite
     * signs, so results lie within -90..90 and the quadrant is not recovered. x == 0 with y != 0
     * gives 90 degrees; both zero give 0.
     */
    public static final int arcTangent( int x, int y)
    {
    	int result;
    	if( x != 0 )
    	{
    		if( y == 0 )
    			result = 0;
    		else
    		{
    			// The ratio is 16.16 in a long; a ratio above the int range is treated as 90
    			// degrees.
    			long ratio = ((long)abs(y) << 16) / abs(x);
    			if( ratio <= (long)0x7fffffff )
    			{
    				// binary search of the tangent table
    				int target = (int) ratio;
    				int firstIndex = 0;
    				int lastIndex = arcTable.length;
    				int ratioIndex = arcTable.length >> 1;
    				boolean inexact = true;
    				int span;
    				// Each pass halves the span between firstIndex and lastIndex and stops early
    				// on an exact table match; the index found is read as whole degrees.
    				do
    				{
    					if( target < arcTable[ratioIndex] )
    					{
    						span = ratioIndex - firstIndex;
    						lastIndex = ratioIndex;
    						ratioIndex = firstIndex + (span >> 1);
    					}
    					else
    					{
    						if( target <= arcTable[ratioIndex] )
    						{
    							inexact = false;
    							break;
    						}
    						span = lastIndex - ratioIndex;
    						firstIndex = ratioIndex;
    						ratioIndex += span >> 1;
    					}
    				}
    				while( span > 1 );

    				// Between entries, the fractional degree is the target's share of the gap to
    				// the next entry, in 16 bits; an exact match or the last index gives the whole
    				// degree.
    				if( inexact && ratioIndex != ( arcTable.length - 1) )
    					result = ( ratioIndex << 16 ) + (int) (( ( (long) (target - arcTable[ratioIndex]) << 16 ) ) / ( arcTable[ratioIndex+1] - arcTable[ratioIndex])) ;
    				else
    					result = ratioIndex << 16;
    			}
    			else
    				result = 90 << 16;
    		}
    	}
    	else if( y == 0 )
    		result = 0;
    	else
    		result = 90 << 16;

        // For example x = -2, y = 3 gives a negative angle, while x = -2, y = -3 gives a positive
        // one.
        if( ( x < 0 ) != ( y < 0 ) )
            result = -result;

        return result;	
    }

    // integer square root, one result bit per step
    public static final int sqrt(int x)
    {
    	// Quarters x until it fits in 16 bits, finds the floor root of what remains one bit at a
    	// time, then doubles the root once per quartering. sqrt(1000000) quarters twice to 62500,
    	// finds 250 and returns 1000; the dropped low bits make large results approximate.
    	// Negative input returns 0.
    	int shift = 0;
    	while( x >= 65536 )
    	{
    		x >>= 2;
    		shift++;
    	}

    	int root = 0;
    	int bit = 32768;
    	int count = 15;
    	do
    	{
    		int trial = ((root << 1) + bit) << count;
    		count--;
    		if( x >= trial )
    		{
    			root += bit;
    			x -= trial;
    		}
    	}
    	while( (bit >>= 1) != 0 );

    	return (1 << shift) * root;
    }

    public static final int toDegrees( int angle )
    {
    	// The product is taken in long because angle * 46080 overflows int for angles above 46603;
    	// toDegrees(65536) returns 3756093.
    	return (int) (angle * 46080L / 804L);
    }
    
    public static final int toFixedAngle( int degrees )
    {
    	// toFixedAngle(180<<16) returns 205887, since 180<<16 is half of 23592960.
    	return (int) (degrees * 411774L / 23592960L);
    }

    public static final int divRound(int x, int y)
    {
        // Rounds x/y to nearest, halves up, for positive operands: (7,2) gives 16/4 = 4 and (4,3)
        // gives 11/6 = 1.
        return ((x << 1) + y) / (y << 1);
    }

    public static final int sign(int a)
    {
        // Zero yields -1, the same as negative values.
        return a > 0 ? 1 : -1;
    }

    public static final int abs(int a)
    {
        return a > 0 ? a : -a;
    }

    public static final int tripleProduct(Vec3 u, Vec3 v, Vec3 w)
    {
        // Computes u dot (v cross w); the cross terms are shifted back to 8 fractional bits before
        // being multiplied by u's, so the sum is 16.16.
        int uXTemp = u.xComp >> 8;
        int vXTemp = v.xComp >> 8;
        int wXTemp = w.xComp >> 8;
        int uYTemp = u.yComp >> 8;
        int vYTemp = v.yComp >> 8;
        int wYTemp = w.yComp >> 8;
        int uZTemp = u.zComp >> 8;
        int vZTemp = v.zComp >> 8;
        int wZTemp = w.zComp >> 8;

        return uXTemp * ((vYTemp * wZTemp) - (vZTemp * wYTemp) >> 8) +
               uYTemp * ((vZTemp * wXTemp) - (vXTemp * wZTemp) >> 8) +
               uZTemp * ((vXTemp * wYTemp) - (vYTemp * wXTemp) >> 8);
    }

    public static final int dot(Vec3 u, Vec3 v)
    {
        // Each product of shifted components has 16 fractional bits; a product of two shifted
        // components above 46340 in magnitude overflows int.
        return ((u.xComp >> 8) * (v.xComp >> 8)) + ((u.yComp >> 8) * (v.yComp >> 8)) + ((u.zComp >> 8) * (v.zComp >> 8));
    }
    
    public static final void loadTables(BlockReader resourceFile)
    {
        // Must run before sin, cos or arcTangent, which index these arrays. The first block gives
        // 91 sine entries, one per whole degree from 0 to 90, read as unsigned shorts at offsets
        // i*2; the second gives 91 ints at offsets i*4 for arcTangent's search.
        sineTable = new short[91];
	    arcTable  = new int[91];
        resourceFile.readBlock();

        for(int i = 0; i < sineTable.length; i++)
        {
            sineTable[i] = (short) resourceFile.readUnsignedShort(i * 2);
        }

        resourceFile.readBlock();
        for(int i = 0; i < arcTable.length; i++)
        {
            arcTable[i] = resourceFile.readInt(i * 4);
        }
    }
}
