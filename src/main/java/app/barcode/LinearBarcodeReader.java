/*
 * Decodes an EAN-8 symbol from alternating bar and space widths by matching groups of runs against
 * tables of width patterns. The static block builds one shared map from pattern to value and
 * passes it to the superclass. computeRun slides a seven-run window along a scan line to find
 * where a code may begin or end, and records each hit with findOrAddBlob. decodeLine reads a
 * 43-run line into digits and hands them to findOrAddLink. transformKey then keeps the digit
 * string only if its check digit is valid.
 */
package app.barcode;

import java.util.ArrayList;
import java.util.HashMap;

class LinearBarcodeReader extends ValueMapDecoder
{
	private static final boolean debugEnabled = false;

	private final static int STOP_PATTERN = 11111;
	
	private final static int [] PATTERNS_A = 
	{
		3211,
		2221,
		2122,
		1411,
		1132,
		1231,
		1114,
		1312,
		1213,
		3112
	};

	/**
	 * Each entry is the PATTERNS_A entry for the same digit with 111 in front, so the digits of
	 * each entry add up to 10.
	 */
	private final static int [] PATTERNS_B = 
	{
		1113211,
		1112221,
		1112122,
		1111411,
		1111132,
		1111231,
		1111114,
		1111312,
		1111213,
		1113112
	};

	/**
	 * Each entry is the PATTERNS_A entry for the same digit followed by 111, so the digits of each
	 * entry also add up to 10.
	 */
	private final static int [] PATTERNS_C = 
	{
		3211111,
		2221111,
		2122111,
		1411111,
		1132111,
		1231111,
		1114111,
		1312111,
		1213111,
		3112111
	};

	/**
	 * Values are 0–9 for PATTERNS_A, 10–19 for PATTERNS_B, 20–29 for PATTERNS_C and 30 for
	 * STOP_PATTERN.
	 */
	private static HashMap PATTERN_VALUES = null;

	/**
	 * Holds the digits of the line being decoded. decodeLine clears it when a leading symbol
	 * matches, so it holds only the latest line.
	 */
	private ArrayList digits = new ArrayList();

	/**
	 * divisor applied to the bar width limit when looking at neighbouring runs
	 */
	private int ratio;

	static
	{
		PATTERN_VALUES  = new HashMap();
		
		for ( int l = 0; l < 10; l++ )
		{
			PATTERN_VALUES.put
						(
							new Integer( PATTERNS_A[l] ), 
							new Integer( l )
						);
		}

		for ( int l = 0; l < 10; l++ )
		{
			PATTERN_VALUES.put
						(
							new Integer( PATTERNS_B[l] ), 
							new Integer( l + 10 )
						);
		}
		
		for ( int l = 0; l < 10; l++ )
		{
			PATTERN_VALUES.put
						(
							new Integer( PATTERNS_C[l] ), 
							new Integer( l + 20 )
						);
		}

		PATTERN_VALUES.put( 
			new Integer( STOP_PATTERN ), 
			new Integer( 30 ) 
			);
	}

    /**
	 * @param debug an overlay to provide feedback when debugging.
	 * @param ratio divisor applied to the bar width limit
     */
	LinearBarcodeReader( DebugOverlay debug, int ratio )
	{
		super( PATTERN_VALUES, debug );
		this.ratio = ratio;
	}

    @Override
	int getMode()
	{
		return BarCode.EAN8;
	}
    
	@Override
	int symbolLength( int runCount )
	{
		// 43 runs is 7 + 3×4 + 5 + 3×4 + 7, the number of runs decodeLine consumes for eight
		// digits.
		if ( runCount ==  43 )
			return ( 8 );
		else
			return ( -1 );
	}
	@Override
	boolean isComplete()
	{
		return ( true );
	}
	@Override
	double getThreshold()
	{
		return (6.7);
	}
    @Override
	double getRatio()
	{
		return (6.7);
	}
	
    @Override
    final int computeRun( 
		int x, 
		int y, 
		int runCount, 
		int [] runs, 
		int direction, 
		int bwBound
		)
	{
		int smallestWidth = Integer.MAX_VALUE;
		/* 
		 * Start at the second run, or at the fourth one
		 * when the first run is empty.
		 */
		int offset;
		// Both start indexes are odd, and the loop steps by two, so every window begins at an odd
		// index.
		if ( runs[0] == 0 )
			offset = 3;
		else
			offset = 1;
		/* 
		 * Sum of the seven runs in the current window.
		 */
		int windowSum = 0;
		for ( int l = 0; l < 7; l++ )
		{
			windowSum += runs[l + offset];
		}
		for ( 
			int l = offset; 
			l + 7 < runCount; 
			l += 2
			)
		{
			// The limits use integer arithmetic: with windowSum 20 and ratio 2, 70% is 14 and the
			// scaled limit is 7. The window is tried as an end symbol (values 20–29) when the run
			// before it is at most the scaled limit (not checked for the window at index 1) or the
			// run after it is at least 70% of the window. Otherwise it is tried as a start symbol
			// (values 10–19).
			if (
				(
					(l != 1) &&
					( runs[l - 1] <= ( windowSum * 7 / 10  ) / ratio )
				) 
				 || ( runs[l + 7] >= ( windowSum * 7 / 10  ) ) 
			)
			{
				// The end symbol is decoded only when the run before is under 70% of the window
				// and the window either ends at the last run or is followed by a run wider than
				// the scaled limit.
				if ( 
					(
						( runs[l - 1] < ( windowSum * 7 / 10 ) ) 
						&&
						(
							(l + 7 == runCount - 1) ||
							( runs[l + 7   ] > ( windowSum * 7 / 10 )/ ratio )
						)
					)
				)
				{
					// The fourth argument equals the digit sum of the patterns in the value range:
					// 10 here and for PATTERNS_B, 7 for PATTERNS_A and 5 for STOP_PATTERN.
					int symbol = decodeSymbol( runs, l, 7, 10, 20, 29);
					if ( symbol >= 0 )	
					{
						findOrAddBlob
						(
							x, 
							y, 
							runs, 
							l, 
							7, 
							direction, 
							symbol,
							false,
							bwBound
						);
						if ( windowSum < smallestWidth )
							smallestWidth = windowSum;
					}
				}
			}
			else
			{
				int symbol = decodeSymbol( runs, l, 7, 10, 10, 19	);
				{
					if ( symbol >= 0 )
					{
						findOrAddBlob
						( 
							x, 
							y, 
							runs, 
							l, 
							7, 
							direction, 
							symbol,
							true,
							bwBound
						);
						if ( windowSum < smallestWidth )
							smallestWidth = windowSum;
					}
				}
			}
			// slide the window forward by two runs
			windowSum = windowSum - ( runs[l] + runs[l + 1] ) + ( runs[l + 7] + runs[l + 8] );
		}
		// This is the narrowest window that decoded, or Integer.MAX_VALUE when none did.
		return smallestWidth;
	}
	
    @Override
	boolean decodeLine
	(
		int runCount, 
		int [] runs, 
		ScanEdge startEdge, 
		ScanEdge endEdge
	)
	{
		// The states run in order: 0 reads the 7-run leading symbol, 1–3 and 5–7 read 4-run
		// digits, 4 reads the 5-run separator, and 8 reads the 7-run trailing symbol. Any failed
		// match returns false at once and leaves digits partly filled.
		int state = 0;
		int position = 0;
		boolean finished = false;
	
		while ( !finished )  switch ( state )
			{
				case 0:
					{
						/* the leading digit: seven runs
						   matched against the second pattern set
						*/
						int symbol = 
							decodeSymbol( 
								runs, 
								position, 
								7, 
								10, 
								10, 
								19
								);
						if ( ( symbol >= 10 ) && ( symbol < 20 ) )
						{
							position += 7;
							state = 1;
							digits.clear();
							// Subtracting 10 turns the leading symbol's value back into its digit,
							// as subtracting 20 does for the trailing symbol.
							digits.add( new Integer ( symbol - 10 ) );
						}
						else
							return false;
						break;					
					}
				case 1:
				case 2:
				case 3:
					{
						int symbol = decodeSymbol( 
							runs, 
							position, 
							4, 
							7, 					
							0,
							9
							
							);
						if ( ( symbol >= 0 ) && ( symbol < 10 ) )
						{
							position += 4;
							state++;
							digits.add( new Integer ( symbol ) );
						}
						else
							return false;
						break;
					}
				case 4:
					{
						// the middle separator maps to the value 30
						int symbol = decodeSymbol
									( 
										runs, 
										position, 
										5, 
										5, 
										30, 
										30
									);
						if ( symbol == 30 )
						{
							position += 5;
							state++;
						}
						else
							return false;
						break;
					}
				case 5:
				case 6:
				case 7:
					{
						int symbol = decodeSymbol( 
							runs, 
							position, 
							4, 
							7, 
							0,
							9
							);
						if ( ( symbol >= 0 ) && ( symbol < 10 ) )
						{
							position += 4;
							state++;
							digits.add( new Integer ( symbol ) );
						}
						else
							return false;
						break;
					}
				case 8:
					{
						int symbol = decodeSymbol( 
							runs, 
							position, 
							7, 
							10, 
							20,
							29
							);
						if ( symbol >= 20 )
						{
							finished = true;
							digits.add( new Integer ( symbol - 20) );
						}
						else
							return false;
						break;
					}
				default:
					{
						return false;
					}
			}

		{
			findOrAddLink
			(
				digits, 
				7, 
				-1,
				startEdge,
				endEdge
			);
		}

		return true;
	}

    /**
     * Verify the trailing check digit, weighting the other digits
     * alternately by 3 and 1 starting next to the check digit.
     */
    private boolean checksumValid( String key )
    {
		boolean isChecksumValid = false;
		
		final int checkIndex = key.length() - 1;
		
		final char check = key.charAt( checkIndex );
			
		// Key chars hold digit values rather than '0'-based characters. For 9638507 with check 4
		// the sum is 7·3 + 0 + 5·3 + 8 + 3·3 + 6 + 9·3 = 86, and 10 − 6 = 4 matches.
		int sum = 0;

		{
			// start from the end of the string one before the check byte
			for ( int l = checkIndex - 1; l >= 0; l-= 2 )
			{
				int value = key.charAt(l);
				// Values 10–19 are reduced to their digit before weighting.
				if ( value >= 10 )
					value -= 10;
				sum += (value) * 3;
			}
		}
		{
			// start from the end of the string two before the check byte
			for ( int l = checkIndex - 2; l >= 0; l -= 2 )
			{
				int value = key.charAt(l);
				if ( value >= 10 )
					value -= 10;
				
				sum += ( value) ;
			}
		}
		
		// The second test covers sums ending in 0, where 10 − 0 gives 10, which can never equal a
		// check value of 0.
		if ( ( (10 - (sum) % 10) == (check ) ) || ( ( check == 0 ) && ( sum % 10 == 0 ) ) )
			isChecksumValid = true;
		
		return isChecksumValid;
    }
    
	/**
	 * Return the digits as text if the check digit is valid,
	 * otherwise null.
	 */
	
	String transformKey( final String key )
	{
		String checksummedResult = null;
		
		if ( checksumValid( key ) )
		{
			StringBuffer result = new StringBuffer();
			
			// Adding '0' turns each digit value into its printable character, so 4 becomes '4'.
			for ( int l = 0; l < key.length(); l++ )
				result.append( (char)(key.charAt(l) + '0') );
		
			checksummedResult = new String( result );
		}

		return checksummedResult;
	}
}
