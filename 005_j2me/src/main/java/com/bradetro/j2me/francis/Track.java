package com.bradetro.j2me.francis;

import com.bradetro.j2me.io.BlockReader;
import com.bradetro.j2me.util.Vec3;

/**
 * Contains data relevant to tracks.
 *
 */
public final class Track
{

    /**
     * Each tile has a position byte (high nibble x, low nibble y, in grid cells) and a type byte.
     * In the type byte, bits 4-7 pick the row in the speed and offset tables, bit 3 is the variant
     * and bits 0-2 the heading z.
     */
    public short[] tilePositions;
    public short[] tileTypes;

    public int lastAngle;
    public int lastScale;

    /*
     * Lookup tables
     */
    public static int[] forwardSpeeds;
    public static int[] reverseSpeeds;
    /**
     * Offset tables are indexed [type][z] and hold 16.16 fixed-point distances from the tile's
     * grid position.
     */
    public static int[][] forwardOffsetX;
    public static int[][] forwardOffsetY;
    public static int[][] reverseOffsetX;
    public static int[][] reverseOffsetY;


    public Track(byte[] data,boolean flip)
    { 	 	
    	loadLevel(data,flip); 
    }
	public static final int offsetX(int x,int angle,int scale)
	{
		// Angle and scale are 16.16 fixed point, and the product is widened to long before the
		// shift. With scale 65536 and a cosine of 65536, x grows by exactly 65536.
		return x+(int)((((long)Vec3.cos(angle))*scale)>>16);
	}
	
	/**
	*Takes an angle and offset, and returns the position
	*that point would be when that offset is rotated around the angle.
	*/
	public static final int offsetY(int y,int angle,int scale)
	{
		// Y is subtracted, so a positive sine moves the point toward smaller y.
		return y-(int)(((long)Vec3.sin(angle)*scale)>>16);
	}

	public static final int toUnits(int n)
	{
		// There are 80 units per 1.0 in 16.16: toUnits(65536) is 80 and toFixed(80) is 65536.
		// toFixed overflows int once n reaches 32768.
		return (n*80)>>16;
	}
	
	public static final int toFixed(int n)
	{
		return (n<<16)/80;
	}

	public final int getTileSpeed(int index,boolean forward)
	{
		// Wraps indices past the end; a negative index stays negative.
		index%=tileTypes.length;

		int type=(tileTypes[index]&0xf0)>>4;

		if(forward)
			return forwardSpeeds[type];
		return reverseSpeeds[type];
	}

	public final boolean isValidTransition(int type1,int type2,int variant1,int variant2)
	{
		// Returns false when going from type1 to type2 reverses the direction of travel. The rule
		// is symmetric: listed pairs always reverse, and the variant pairs reverse only when
		// variants differ. Two type-5 tiles always reverse; two type-3 tiles reverse only with
		// differing variants.
		if(type1!=type2)
		{
			if(
			type1==3&&type2==2||
			type1==2&&type2==3||
			type1==3&&type2==1||
			type1==1&&type2==3||
			type1==3&&type2==4||
			type1==4&&type2==3||
			type1==3&&type2==0||
			type1==0&&type2==3||
			type1==3&&type2==7&&variant2!=variant1||
			type1==7&&type2==3&&variant2!=variant1||
			type1==3&&type2==5&&variant2!=variant1||
			type1==5&&type2==3&&variant2!=variant1||
			type1==2&&type2==5&&variant2!=variant1||
			type1==5&&type2==2&&variant2!=variant1||
			type1==1&&type2==5&&variant2!=variant1||
			type1==5&&type2==1&&variant2!=variant1||
			type1==5&&type2==6&&variant2!=variant1||
			type1==6&&type2==5&&variant2!=variant1)
				return false;
		}
		else if(type2==type1&&(type2==5||type2==3&&variant1!=variant2))
			return false;
		
		return true;
	}
	
	/**
	*Puts a racer at the start of the first tile, on the lane it
	*holds, with its position and spawn heading worked out there.
	*/
	public final void addKart(RacerState state)
	{
		state.segIndex=0;
		state.position=0;
		state.laps=0;
		advance(state);
	}

	/**
	*Moves the car on to the next tile once its offset has passed
	*the current one, recalculating all the tile data and whatnot.
	*Also calculates position, since it happens to be handy.
	*
	*Returns true if the track was wrapped when advancing, or false otherwise
	*/
	public final boolean advance(RacerState state)
	{
		//Check if advance is beyond the current tile
		int offset=state.position;
		int tile=state.segIndex;

		boolean tileWrapped=false;
		boolean movedup=false;

		boolean forward=state.side;

		//Get current tile's speed
		int length;
		int speed=(tileTypes[tile]&0xf0)>>4;
		if(forward)
			length=forwardSpeeds[speed];
		else
			length=reverseSpeeds[speed];

		// Moves at most one tile per call; any excess beyond the next tile's length stays in
		// position for later calls.
		if(offset< length )
		{
			//We're still inside the tile, all is good
		}
		else
		{
			//We are beyond a tile.  Reset
			offset-=length;
			state.lastTile=tile;
			
			// distance grows by the full length of the tile left, not by the offset.
			state.distance+=length;

			//Increment tile position
			tile++;

			if(tile>=tileTypes.length)
			{
				tile=0;
				tileWrapped=true;
			}
			movedup=true;
		}

		// Tile and offset are stored before the position is worked out, so the early stop on a
		// type-0 tile still records the new tile.
		state.position=offset;
		state.segIndex=tile;

		//Get information about current tile
		int z,variant;

		speed=(tileTypes[tile]&0xf0)>>4;
		variant=(tileTypes[tile]&8)>>3;
		z=tileTypes[tile]&0x7;
		
		
		if(movedup)
		{
			//Did we move up a tile,did the speed change,
			//or did the model change?

			int oldSpeed=(tileTypes[state.lastTile]&0xf0)>>4;
			int oldVariant=(tileTypes[state.lastTile]&8)>>3;

			
			// Entering a type-0 tile halts the racer at its start. The offset is zeroed and the
			// direction normalized. Position is not updated this call.
			if(speed==0)
			{
				//We're going nowhere.
				state.stopValue=16384;
				state.thrust.normalize();
				state.position=0;
				state.startFall();
				return tileWrapped;
			}
			
			//Is forward still valid?
			else if(!isValidTransition(oldSpeed,speed,oldVariant,variant))
			{
				// A reversing transition flips travel, which also switches to the reverse tables
				// below.
				forward=!forward;
				state.side=forward;
			}
			//Did speed change?
			if(oldSpeed!=speed&&state.recording)
			{
				state.recordEvent(0);
			}
		}

		int px,py;
		//Get current position of tile
		px=(tilePositions[tile]&0xf0)>>4;
		py=(tilePositions[tile]&0xf);

		// Grid cells become 16.16 fixed point: cell 3 becomes 196608.
		px<<=16;
		py<<=16;



		int off_x,off_y;

		int x=0,y=0;

		//Based on azimuth,change position

		if(forward)
		{
			off_x=forwardOffsetX[speed][z];
			off_y=forwardOffsetY[speed][z];
		}
		else
		{
			off_x=reverseOffsetX[speed][z];
			off_y=reverseOffsetY[speed][z];
		}

		//get direction of the turn, if applicable.
		int turndir=z<4?1:-1;
		int turnlength;
		int off;

		Vec3 p=state.spareVec;

		/*
		 * Now we must figure out the offset based on the type of
		 * the turn.
		 */

		switch(speed)
		{
			// Curved track
			case 2:
			case 3:

				int turnScale=30199;
				if(speed==3)
				{
					off=0;
					if(forward)
						turnScale=84482;
					else
						turnScale=99999;
				}
				else
				{
					/*
					Scales are stored as 16 bit fixed point.
					*/
					if(forward)
						turnScale=30199;
					else
						turnScale=46583;
				}
				// Arc angle is offset divided by radius in 16.16. With offset and turnScale both
				// 30199 the quotient is 66076, close to 1.0. offset must stay below 2^23 or the
				// shift overflows.
				int trackAngle=Vec3.toDegrees(((offset<<8)/(turnScale>>8)));

				int baseAngle;

				/*
				The track turns some angle based on speed and offset.
				The offset provides an angle starting from the beginning
				of the tile, and continuing to the end of the tile.
				*/
				baseAngle=11796480-2949120 * z;
				if(variant!=0)
					baseAngle-=speed==3?2949120:5898240;
				if(variant==0)
					baseAngle-=trackAngle;
				else
					baseAngle+=trackAngle;

				/*
				The circle's center is some offset away from the tile
				center, based on the offsets that we fetched earlier.
				*/
				int cx,cy;
				cx=px+off_x;
				cy=py+off_y;

				this.lastAngle=baseAngle;
				lastScale=turnScale;

				/*
				Plug the value into the same offset macro.
				*/

				x=offsetX(cx,baseAngle,turnScale);
				y=offsetY(cy,baseAngle,turnScale);
				
				// The tangent starts as the vector from the point to the circle centre. It is then
				// rotated by 90<<16 or 270<<16, chosen by variant, and written into thrust.
				p.xComp=cx-x;
				p.yComp=cy-y;
				
				p.normalize();
				if(variant!=0)
					Vec3.rotate(p,17694720,state.thrust);
				else
					Vec3.rotate(p,5898240,state.thrust);
				break;

			//Straight pieces running along one axis
			case 0:
			case 4:

				// Straight length along an axis comes from the type-1 entry, whatever this tile's
				// type.
				turnlength=forward?forwardSpeeds[1]:reverseSpeeds[1];

				//Headings 2, 3, 6 and 7 run the other way
				switch(z)
				{
					case 0:
					case 4:
						break;

					case 1:
					case 5:
						break;

					case 2:
					case 6:
						turndir=-turndir;
						break;

					case 3:
					case 7:
						turndir=-turndir;
						break;
					
					default:
						break;
				}
				switch(z)
				{
					case 0:
					case 4:
						x=px+off_x;

						// Variant 0 measures from the tile's start; a nonzero variant measures
						// back from its far end, turnlength - offset.
						off=(variant==0?-offset:offset-turnlength)*turndir;
						y=py+off_y+off;
						p.xComp=turndir*65536;
						p.yComp=0;
						break;

					case 1:
					case 5:
						off=(variant==0?offset:turnlength-offset)*turndir;
						x=px+off_x+off;
						y=py+off_y;
						p.xComp=0;
						p.yComp=turndir*65536;
						break;

					case 2:
					case 6:
						x=px+off_x;

						off=(variant==0?-offset:offset-turnlength)*turndir;
						y=py+off_y+off;
						p.xComp=turndir*65536;
						p.yComp=0;
						break;

					case 3:
					case 7:
						off=(variant==0?offset:turnlength-offset)*turndir;
						x=px+off_x+off;
						y=py+off_y;
						p.xComp=0;
						p.yComp=turndir*65536;
						break;
				}
				if(variant!=0)
					Vec3.rotate(p,17694720,state.thrust);
				else
					Vec3.rotate(p,5898240,state.thrust);
				break;
			//Straight and diagonal pieces
			case 1:
			case 6:
			case 7:
				switch(z)
				{
					case 0:
						turnlength=forward?forwardSpeeds[1]:reverseSpeeds[1];
						x=px+off_x;

						off=variant==0?-offset:offset-turnlength;
						y=py+off_y+off;
						p.xComp=65536;
						p.yComp=0;
						break;

					case 1:
						turnlength=forward?forwardSpeeds[7]:reverseSpeeds[7];
						int np;

						// 181/256 is about 1/sqrt(2), so each axis moves offset/sqrt(2): offset
						// 65536 gives 46336 on both x and y. The diagonal length comes from the
						// type-7 entry.
						np=(offset>>8)*181;

						off=((turnlength>>8)*181)-np;

						if(variant==0)
						{
							x=px+off_x+np;
							y=py+off_y-np;
						}
						else
						{
							np=off;
							x=px+off_x+np;
							y=py+off_y-np;
						}

						p.xComp=65536;
						p.yComp=65536;
						p.normalize();
						break;

					case 2:
						turnlength=forward?forwardSpeeds[1]:reverseSpeeds[1];

						off=variant==0?offset:turnlength-offset;
						x=px+off_x+off;
						y=py+off_y;
						p.xComp=0;
						p.yComp=65536;
						break;

					case 3:
						turnlength=forward?forwardSpeeds[7]:reverseSpeeds[7];
						int np1;

						np1=(offset>>8)*181;

						off=((turnlength>>8)*181)-np1;

						if(variant==0)
						{
							x=px+off_x+np1;
							y=py+off_y+np1;
						}
						else
						{
							np1=off;
							x=px+off_x+np1;
							y=py+off_y+np1;
						}
						p.xComp=-65536;
						p.yComp=65536;
						p.normalize();
						break;

					case 4:
						turnlength=forward?forwardSpeeds[1]:reverseSpeeds[1];

						x=px+off_x;

						off=variant==0?offset:turnlength-offset;
						y=py+off_y+off;
						p.xComp=-65536;
						p.yComp=0;
						break;

					case 5:
						turnlength=forward?forwardSpeeds[7]:reverseSpeeds[7];
						int np2;

						np2=(offset>>8)*181;

						off=((turnlength>>8)*181)-np2;

						if(variant==0)
						{
							x=px+off_x-np2;
							y=py+off_y+np2;
						}
						else
						{
							np2=off;
							x=px+off_x-np2;
							y=py+off_y+np2;
						}
						p.xComp=-65536;
						p.yComp=-65536;
						p.normalize();
						break;

					case 6:
						turnlength=forward?forwardSpeeds[1]:reverseSpeeds[1];
						off=variant==0?-offset:offset-turnlength;
						x=px+off_x+off;
						y=py+off_y;
						p.xComp=0;
						p.yComp=-65536;
						break;

					case 7:
						turnlength=forward?forwardSpeeds[7]:reverseSpeeds[7];
						int np3;

						np3=(offset>>8)*181;

						off=((turnlength>>8)*181)-np3;

						if(variant==0)
						{
							x=px+off_x-np3;
							y=py+off_y-np3;
						}
						else
						{
							np3=off;
							x=px+off_x-np3;
							y=py+off_y-np3;
						}
						p.xComp=65536;
						p.yComp=-65536;
						p.normalize();
						break;
				}

				if(variant!=0)
					Vec3.rotate(p,17694720,state.thrust);
				else
					Vec3.rotate(p,5898240,state.thrust);
				break;

			//Circular pieces

			case 5:
				int aff,myZ;
				int turnDelta=0;
				int x_aff=0;
				int y_aff=0;

				int backToZ=0;

				int angle=0;

				//Measure the turn from the start of whichever half of the tile we are in
				if(offset> forwardSpeeds[speed]/2)
				{
					turnlength=forwardSpeeds[speed];
					myZ=(((offset-turnlength/2)<<8)/1028);
				}
				else
				{
					turnlength=forwardSpeeds[speed];
					myZ=((offset<<8)/1028);
				}

				backToZ=Vec3.toDegrees(myZ);

				// turnScale is reused as a flag: 1 when variant 0 travels forward or a nonzero
				// variant travels backward.
				if( variant==0?forward:!forward )
					turnScale=1;
				else
					turnScale=0;
				/*
				First, find out where we're starting, based on z.
				*/
				switch(z)
				{
					// Even headings place the circle centre along x, odd ones along y, on the side
					// set by heading and direction.
					case 0:
					case 2:
					case 4:
					case 6:
						if(z==0&&forward||z==4&&forward||z==2&&!forward||z==6&&!forward)
							aff=267264;
						else
							aff=-267264;
						x_aff=px+off_x+aff;
						y_aff=py+off_y;
						break;

					case 1:
					case 3:
					case 5:
					case 7:
						if(z==1&&forward||z==5&&forward||z==3&&!forward||z==7&&!forward)
							aff=267264;
						else
							aff=-267264;
						x_aff=px+off_x;
						y_aff=py+off_y+aff;		
						break;
				}

				switch(z%4)
				{
					case 0:
						if(forward)
							turnDelta=12265237;
						else
							turnDelta=0;
						y_aff-=65536;
						break;

					case 1:
						if(forward)
							turnDelta=6366997;
						else
							turnDelta=17694720;
						x_aff+=65536;
						break;
					case 2:
						if(forward)
							turnDelta=468757;
						else
							turnDelta=11796480;
						y_aff+=65536;
						break;
					case 3:
						if(forward)
							turnDelta=18163477;
						else
							turnDelta=5898240;
						x_aff-=65536;
						break;
				}
				
				if(turnScale==0)
					turnDelta-=468757;
				angle=(turnScale!=0?-backToZ:backToZ)+ turnDelta ;
				
				//True turn value fetched, make position and put variable in state
				this.lastAngle=angle;
				// Every loop tile uses the fixed radius 263168.
				x=offsetX(x_aff,angle,263168);
				y=offsetY(y_aff,angle,263168);
				p.xComp=x_aff-x;
				p.yComp=y_aff-y;
				
				p.normalize();

				// thrust is cleared before the tangent rotation writes into it.
				state.thrust.clear();
				if(turnScale!=0)
					Vec3.rotate(p,5898240,state.thrust);
				else
					Vec3.rotate(p,17694720,state.thrust);
				break;
		}

		state.posX=x;
		state.posY=y;

		// Only the sign of x matters: angleOf's result is offset by 17694720 for negative x and by
		// 5898240 otherwise.
		int res=state.thrust.xComp;
		int ies=state.thrust.yComp;

		//Get angle of the direction vector
		int newAngle=Vec3.arcTangent(res,ies);
		if(res<0)
		{
			if(ies<0)
			{
				state.startHeading=17694720+newAngle;
			}
			else
			{
				state.startHeading=17694720+newAngle;
			}			
		}	
		else//x>0
		{
			if(ies<0)
				state.startHeading=5898240+newAngle;
			else
				state.startHeading=5898240+newAngle;
		}	
		
		return tileWrapped;
	}

	/**
	*Scales the car's offset in its tile by the ratio of the
	*other direction's tile length to the current one.
	*/
	public final int getOffset(RacerState state)
	{
		int tile=state.segIndex;

		int speed=(tileTypes[tile]&0xf0)>>4;

		long oldZ;

		boolean forward=state.side;

		long myOld,oldOld;

		if(forward)
		{
			myOld=forwardSpeeds[speed];
			oldOld=reverseSpeeds[speed];
		}
		else
		{
			myOld=reverseSpeeds[speed];
			oldOld=forwardSpeeds[speed];
		}

		//See how far we are into the tile
		int z,off;

		// The ratio is the other direction's length over this one, in 16.16. Lengths 131072 and
		// 65536 give 32768, so an offset of 65536 maps to 256*128 = 32768.
		z=state.position;

		//Take ratio as fixed point 16 bit integer
		oldZ=(oldOld<<16)/myOld;

		//Convert the ratio to 8 bit fixed point and
		//multiply the offset (in 256ths of a unit) by it
		off=(z>>8)*((int)oldZ>>8);

		//Return
		return off;
	}

	/**
	*Retreat the car a specified number of units, recalculating
	*the tile and direction as it falls back into previous tiles.
	*/

	public final void retreat(RacerState state,int retreat)
	{
		int offset=state.position;
		int tile=state.segIndex;

		// A negative offset walks back one tile at a time, adding the previous tile's length in
		// the current direction. Passing tile 0 decrements lap. An offset of exactly 0 stays on
		// this tile.
		offset-=retreat;

		int prev_z,prev_variant;
		int type;

		//For every tile we had fallen back, take their
		//time length from the offset and deposit it back onto the pile.
		//If we fell back past the first tile, decrement the lap count.
		//Repeat or stop, as necessary.
		while(offset<0)
		{
			type=(tileTypes[tile]&0xf0)>>4;
			prev_variant=(tileTypes[tile]&8)>>3;

			tile--;
			if(tile<0)
			{
				tile+=tileTypes.length;
				state.laps--;
			}

			// prev_z holds the previous tile's type, not its heading.
			prev_z=(tileTypes[tile]&0xf0)>>4;

			if(!isValidTransition(type,prev_z,prev_variant,(tileTypes[tile]&8)>>3))
				state.side=!state.side;

			if(state.side)
				offset+=forwardSpeeds[prev_z];
			else
				offset+=reverseSpeeds[prev_z];
		}

		state.position=offset;
		state.segIndex=tile;
	}

	/**
	*Sums the tile lengths from the car's tile up to the target tile,
	*or up to the next change of tile type when the target is -1.
	*The tile reached is stored in the state.
	*/
	public final long distanceTo(RacerState state,int target)
	{
		int tile=state.segIndex;
		// target must be a tile index the walk reaches, or -1 with some type change ahead;
		// otherwise the loop does not end.
		if(tile==target)
			return 0L;

		long distance=0L;
		int count=tileTypes.length;
		boolean forward=state.side;

		short current=tileTypes[tile];
		int type=(current&0xf0)>>4;
		int variant=(current&8)>>3;
		int next=tile+1;

		while(true)
		{
			if(next>=count)
				next-=count;

			// The starting tile's whole length is counted, whatever the racer's offset in it.
			distance+=(long)(forward?forwardSpeeds[type]:reverseSpeeds[type]);
			// Type-4 tiles count 98304 beyond their table length.
			if(type==4)
				distance+=98304L;

			short nextTile=tileTypes[next];
			int nextType=(nextTile&0xf0)>>4;
			int nextVariant=(nextTile&8)>>3;

			if(next==target||target==-1&&nextType!=type)
			{
				// For -1 the tile reached is recorded, so callers can continue from it.
				state.targetTile=next;
				return distance;
			}

			if(!isValidTransition(type,nextType,variant,nextVariant))
				forward=!forward;

			type=nextType;
			variant=nextVariant;
			next++;
		}
	}

	
	/**
	 * Builds the tile data from a byte array.
	 * @param data byte[] array of raw track data
	 * @param flip whether or not to load in reversed mode.
	 */
	public final void loadLevel(byte[] data, boolean flip)
	{
	    /* Convert the file's bytes into shorts (two bytes in one entry) */
	    tilePositions=new short[data.length/2];
	    // Each tile takes two bytes, position then type; an odd trailing byte is ignored.
	    tileTypes=new short[data.length/2];
	    
	    System.out.println("LOADING LEVEL DATA POSSIBLY");
	    System.out.println("data length = "+tilePositions.length);

	    int dataf;
	    
	    // Any exception is printed and swallowed, leaving unfilled tiles zero.
	    try{
	    	if(flip)
	    	{
			    // Flipped tracks are stored back to front, with types 0 and 4 swapped and the
			    // variant bit inverted; heading bits are kept.
			    dataf = tilePositions.length-1;
	    		for(int index=0;index<data.length-1;index+=2,dataf--)
	    		{
	    			tilePositions[dataf]=toUnsigned(data[index]);
	    			int _sa=toUnsigned(data[index+1]);
	    			int vwas=_sa&8;
	    			int sa=(_sa&0xf0)>>4;
	    			int am=_sa&0x7;
	    			if(sa==4)
	    				sa=0;
	    			else if(sa==0)
	    				sa=4;
	    			tileTypes[dataf] = (short) (sa<<4|(~vwas&8)|am);
	    		}
	    	}
	    	else
	    	{
	    		dataf=0;
	    		
	    		for(int index=0;index<data.length-1;index+=2,dataf++)
	    		{
	    			tilePositions[dataf]=toUnsigned(data[index]);
	    			tileTypes[dataf]=toUnsigned(data[index+1]);
	    		}
	    	}
	    }
	    catch(Exception e){System.out.println("error in loaddata() ="+e);}
	}

	public final short toUnsigned(byte signed)
	{
	    // Maps -128..-1 to 128..255, e.g. -1 becomes 255.
	    return (short) (signed<0  ?(256+signed):(int)signed);
	}
	
	/**
	*Load the tables into memory
	*/
	
	public static final void loadTables(BlockReader br)
	{
		int i,j;
		// Six blocks must come in this order: forward speeds, reverse speeds, then forward X,
		// forward Y, reverse X and reverse Y offsets. Entries are four bytes apart, so row i
		// column j sits at (i*8+j)*4.
		br.readBlock();
		forwardSpeeds=new int[8];
		for(i=0; i < forwardSpeeds.length; i++)
		{
			forwardSpeeds[i]=br.readInt(i * 4);
		}

		br.readBlock();
		reverseSpeeds=new int[8];

		for(i=0; i < reverseSpeeds.length; i++)
		{
			reverseSpeeds[i]=br.readInt(i * 4);
		}

		br.readBlock();
		forwardOffsetX=new int[8][8];

		for(i=0; i < forwardOffsetX.length; i++)
		{
			for(j=0; j < forwardOffsetX[i].length; j++)
			{
				forwardOffsetX[i][j]=br.readInt((i * 8 + j)* 4);
			}
		}

		br.readBlock();
		forwardOffsetY=new int[8][8];

		for(i=0; i < forwardOffsetY.length; i++)
		{
			for(j=0; j < forwardOffsetY[i].length; j++)
			{
				forwardOffsetY[i][j]=br.readInt((i * 8 + j)* 4);
			}
		}

		br.readBlock();
		reverseOffsetX=new int[8][8];

		for(i=0; i < reverseOffsetX.length; i++)
		{
			for(j=0; j < reverseOffsetX[i].length; j++)
			{
				reverseOffsetX[i][j]=br.readInt((i * 8 + j)* 4);
			}
		}

		br.readBlock();
		reverseOffsetY=new int[8][8];

		for(i=0; i < reverseOffsetY.length; i++)
		{
			for(j=0; j < reverseOffsetY[i].length; j++)
			{
				reverseOffsetY[i][j]=br.readInt((i * 8 + j)* 4);
			}
		}
	}
}
