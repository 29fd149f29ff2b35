/*
 * Maps a module position in a square grid of 17 + 4 × version modules per side to the bit offset
 * of the data it carries, or to -1 where it carries none. getModuleIndex splits the grid into
 * vertical bands by distance from the right edge, and each band has its own arithmetic. Byte
 * indexes grow as y moves up from the bottom row, the byte counts of bands further right are added
 * as a base offset, and bitPos picks the bit inside the byte.
 */
package app.barcode;

class ModuleLocator
{
	private int version;
	
	private int moduleCount;
	
	ModuleLocator(int ver)
	{
		version = ver;
		// Version 1 gives 21 modules per side, and version 2 gives 25.
		moduleCount = 17 + 4 * version;
	}
	
	// Returns the bit position of the module at (x, y), or -1 where no data bit is placed.
	int getModuleIndex(int x, int y)
	{
	    if (x >= moduleCount - 2)
	    {
	        if (y < 9)
	        {
	            return -1;
	        }
	        if (y >= moduleCount - 2)
	        {
	            return -1;
	        }
	        // Two columns by four rows fill one byte; e.g. version 1 at (20, 18) gives bitPos 1 +
	        // 2 × 1 = 3, and since y ≥ 17 the result is 8 + 3 = 11.
	        int bitPos = x - (moduleCount - 2) + 2 * ((y - 1) % 4);
	        if (y >= moduleCount - 4) 
	        {
	            return 8 + bitPos;
	        }
	        else if (y >= moduleCount - 8)
	        {
	            return 16 + bitPos;
	        }
	        else
	        {
	            // Counts blocks upward from the bottom; even-numbered blocks hold data only when
	            // the version equals block - 1.
	            int block = (moduleCount - y - 1) / 4;
	            // E.g. version 1 at y = 10: block = (21 - 10 - 1) / 4 = 2, which is even and
	            // equals version + 1, so the result is 8 × 3 + bitPos.
	            if (block % 2 == 0)
	            {
	                if (version == block - 1)
	                {
	                    return 8 * (block / 2 + 2) + bitPos;
	                }
	                else
	                {
	                    return -1;
	                }
	            }
	            else
	            {
	                return 8 * (block / 2 + 2) + bitPos;
	            }
	        }
	    }
	    else if (x >= moduleCount - 4)
	    {
	        if (y < 9)
	        {
	            return -1;
	        }
	        int bitPos = x - (moduleCount - 4) + 2 * ((y - 1) % 4);
	        // Base offset past the rightmost band; for version 1 it is 3, so (17, 20) gives
	        // byteIndex 3 and 8 × 4 + 6 = 38.
	        int index = (version - 1) / 2 + 3;
	        int byteIndex = (moduleCount - y - 1) / 4 + index;
	        return 8 * (byteIndex + 1) + bitPos;
	    }
	    else if (x >= moduleCount - 8)
	    {
	        if (y < 9)
	        {
	            return -1;
	        }
	        // Bytes here span two rows of four columns, so even rows take the upper four bits.
	        int bitPos = x - (moduleCount - 8) + (y % 2 == 0 ? 4 : 0);
	        int index = (version - 1) / 2 + 3 + (version + 2);
	        int byteIndex = (moduleCount - y - 1) / 2 + index;
	        return 8 * (byteIndex + 1) + bitPos;
	    }
	    else if (x >= 9)
	    {
	        // Row 6 carries no data, and rows above it swap which half of the byte a row fills.
	        if (y == 6)
	        {
	            return -1;
	        }
	        else
	        {
	            int bitPos = 0;
	            if (y < 6)
	            {
	                bitPos = (x - 9) % 4 + (y % 2 == 0 ? 0 : 4);
	            }
	            else
	            {
	                bitPos = (x - 9) % 4 + (y % 2 == 0 ? 4 : 0);
	            }
	            int index = (version - 1) / 2 + 3 + (version + 2) + (version * 2 + 4);
	            // columnGroup counts four-column groups leftward; in even groups past column 12
	            // the byte index shifts down one and the bottom two rows carry nothing.
	            int columnGroup = (version - 1 - (x - 9) / 4);
	            index += columnGroup / 2 * (15 + 4 * version) + columnGroup % 2 * (7 + 2 * version);
	            int byteIndex = (moduleCount - y - (y < 6 ? 2 : 1)) / 2 + index;
	            if (x > 12 && columnGroup % 2 == 0)
	            {
	                if (y >= moduleCount - 2)
	                {
	                    return -1;
	                }
	                byteIndex--;
	            }
	            return 8 * (byteIndex + 1) + bitPos;
	        }
	    }
	    else if (x >= 7)
	    {
	        // Columns 7 and 8, like columns 0 to 5 below, carry data only from row 9 up to
	        // moduleCount - 9, and column 6 never does.
	        if (y < 9)
	        {
	            return -1;
	        }
	        if (y >= moduleCount - 8)
	        {
	            return -1;
	        }
	        int bitPos = (x + 1) % 2 + 2 * ((y - 1) % 4);
	        int index = (version - 1) / 2 + 3 + (version + 2) + (version * 2 + 4);
	        int byteIndex = index + (version / 2 * (15 + 4 * version) 
	        	+ version % 2 * (7 + 2 * version + 1)) + (moduleCount - y - 9) / 4 + 1;
	        return 8 * byteIndex + bitPos;
	    }
	    else
	    {
	        if (x == 6)
	        {
	            return -1;
	        }
	        if (y < 9)
	        {
	            return -1;
	        }
	        if (y >= moduleCount - 8)
	        {
	            return -1;
	        }
	        int bitPos = x % 2 + 2 * ((y - 1) % 4);
	        int index = (version - 1) / 2 + 3 + (version + 2) + (version * 2 + 4);
	        int byteIndex = index + (version / 2 * (15 + 4 * version) 
	        	+ version % 2 * (7 + 2 * version + 1)) + version * ((5 - x) / 2) + version 
	        	+ (moduleCount - y - 9) / 4 + 1;
	        return 8 * byteIndex + bitPos;
	    }
	}
}
