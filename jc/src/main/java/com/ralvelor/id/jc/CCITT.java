package com.ralvelor.id.jc;

public class CCITT
{

    private static final long	WIDTH			= ( long ) 16;
    private static final long	POLYNOMIAL		= ( long ) 0x1021;
    private static final long	INITIAL_VALUE	= ( long ) 0xffff;
    private static final long	ZERO			= ( long ) 0;



    public CCITT() {}

    public short generateCRC(byte[] data) {

	short crcBuffer = 0;

	// Null gives 0. An empty array still runs the initial value through the final zero-bit pass.
	if ( data == null )
	    return crcBuffer;

	// The start value is shifted backwards because updateCrc feeds 16 zero bits at the end. The
	// net effect is a CRC started from 0xFFFF.
	long crcInit = convertInitialValue( INITIAL_VALUE, WIDTH, POLYNOMIAL );
	crcBuffer = updateCrc( data, 0, data.length, crcInit );

	return crcBuffer;
    }

    private long mask(long WIDTH)
    {
	// Yields ones in the low WIDTH bits, 0xFFFF for 16, built so that a WIDTH of 64 never shifts
	// by 64.
	return ( ( 1L << ( int ) ( WIDTH - 1 ) ) - 1L ) << 1 | 1L;
    }

    private long top_bit(long WIDTH)
    {
	return 1L << ( int ) ( WIDTH - 1 );
    }

    /**
     * Shifts the initial value backwards through the polynomial so that it
     * can be used with the augmented algorithm in updateCrc.
     */
    private long convertInitialValue(long crc, long WIDTH, long POLYNOMIAL)
    {
	for ( int i = 0; i < WIDTH; i++ ) {
	    long bit = crc & 1L;
	    if ( bit != 0L ) {
		crc ^= POLYNOMIAL;
	    }
	    crc >>= 1;
	    if ( bit != 0L ) {
		crc |= top_bit( WIDTH );
	    }
	}

	return crc & mask( WIDTH );
    }

    private long reflect(long crc, long WIDTH)
    {
	long i;
	long j = 1L;
	long crcout = 0L;

	// Reverses the low WIDTH bits; for example, reflect(0x01, 8) is 0x80.
	for ( i = 0x1L << ( WIDTH - 1 ); i != 0L; i >>= 1 ) {
	    if ( ( crc & i ) == i ) {
		crcout |= j;
	    }
	    j <<= 1;
	}

	return crcout & mask( WIDTH );
    }

    /**
     * Update the crc value
     * 
     * @param input bytes to augment CRC
     * @param inOffset Starting point in the input (not applied; bytes are read from index 0)
     * @param inLength Number of bytes in the input to add to the CRC
     * @param crcValue crcValue to be used
     * @return the CRC
     */
    private short updateCrc(byte[] input, int inOffset, int inLength, long crcValue)
    {
	short ret = 0;

	long c1;
	long c2;

	short data = 0;
	long i1;

	for ( int ii = 0; ii < inLength; ii++ ) {

	    data = ( short ) ( ( ( short ) input[ii] ) & 0x00FF );
	    // Reflecting each byte and then reading its bits from the top feeds the input least
	    // significant bit first.
	    c1 = reflect( data, 8 );
	    c2 = top_bit( 8 );
	    i1 = c2;

	    for ( ; i1 > 0; i1 >>= 1 ) {

		long bit = crcValue & top_bit( WIDTH );
		// Bits above 15 are not cleared here. Only bit 15 is tested, and the final mask drops the
		// rest.
		crcValue <<= 1;
		c2 = i1;
		if ( ( c1 & c2 ) == c2 ) {
		    crcValue |= 0x0001;
		}
		if ( bit != 0 ) {
		    crcValue ^= POLYNOMIAL;
		}
	    }
	}

	i1 = WIDTH;

	while ( i1 > 0 ) {
	    long bit = crcValue & top_bit( WIDTH );
	    crcValue <<= 1;
	    if ( bit != 0 ) {
		crcValue ^= POLYNOMIAL;
	    }
	    i1--;
	}

	long res = reflect( crcValue, WIDTH ) ^ ZERO;
	long msk = mask( WIDTH );
	// The cast gives a signed short, so 0xFFFF comes back as -1.
	ret = ( short ) ( res & msk & 0xFFFF );

	return ret;
    }

}
