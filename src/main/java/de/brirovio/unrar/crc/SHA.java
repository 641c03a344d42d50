/*
 * Computes a SHA-1 digest over a byte stream fed in pieces. The constructor loads the initial
 * state, and hash_process may be called any number of times: it keeps a partial 64-byte block in
 * buffer, adds to the bit count in count, and runs SHA1Transform on each full block. hash_final
 * pads the message, appends the bit length, copies the five state words out and then nulls the
 * fields, so it must come last. HandsOffHash decides whether a transform works on its own copy of
 * a block or writes the transformed words back into the caller's array.
 */
package de.brirovio.unrar.crc;

/**
 * converted into java to handle unrar crc checks
 */
public class SHA implements Cloneable{

	/**
	 * Scratch 16-word view of the block being transformed; each transform refills it from the
	 * input bytes.
	 */
	private CHAR64LONG16 block = new CHAR64LONG16();

	/**
	 * Working registers a..e of one transform, copied from state at its start and added back at
	 * its end.
	 */
	private long[] stateTmp = new long[5];
	private long[] state; /* SHA-1 state */

	/**
	 * Only elements 0 and 1 are used, holding the low and high 32 bits.
	 */
	private long[] count;/* 64-bit bit count */

	private byte[] buffer;/* SHA data buffer */

	/**
	 * When false, SHA1Transform writes the transformed words back into the array passed to it.
	 */
	private boolean HandsOffHash = false;

	public SHA(boolean HandsOffHash) {
		this.HandsOffHash = HandsOffHash;
		state = new long[5];
		count = new long[16];
		buffer = new byte[64];
		
		this.hash_initial();
	}

	/**
	 * Rotates a value held in the low 32 bits and masks back to 32 bits, e.g. rol(0x80000001, 1)
	 * gives 0x00000003.
	 */
	private long rol(long val, int count) {
		return ((val << count | val >>> 32 - count) & 0xffffffffl);
	}

	/* blk0,blk used for extracting sub-blocks from input block */
	private long blk0(int i) {
		// Turns a little-endian word into a big-endian one, e.g. 0x04030201 becomes 0x01020304,
		// and stores it back so that blk later reads big-endian words.
		block.l[i] = ((rol(block.l[i], 24) & 0xff00ff00) | (rol(
						block.l[i], 8) & 0x00ff00ff));
		return block.l[i] & 0xffffffffl;
	}

	private long blk(int i) {
		// Message schedule kept as a ring of 16 words: (i+13)&15, (i+8)&15 and (i+2)&15 are words
		// i-3, i-8 and i-14, and slot i&15 still holds word i-16 before it is overwritten.
		block.l[i & 15] = rol(block.l[i + 13 & 15] ^ block.l[i + 8
						& 15] ^ block.l[i + 2 & 15] ^ block.l[i & 15], 1);
		return block.l[i & 15];
	}

	/* SHA-1 round operations, each result kept to 32 bits */
	private void R0(int a, int b, int c, int d, int e, int i) {
		// The 32-bit mask is needed because the sum of five 32-bit terms in a long can exceed 32
		// bits.
		stateTmp[e] += ((stateTmp[b] & (stateTmp[c] ^ stateTmp[d])) ^ stateTmp[d])
						+ blk0(i) + 0x5a827999 + rol(stateTmp[a], 5);
		stateTmp[e] &= 0xffffffffl;
		stateTmp[b] = rol(stateTmp[b], 30);
	}

	private void R1(int a, int b, int c, int d, int e, int i) {
		stateTmp[e] += ((stateTmp[b] & (stateTmp[c] ^ stateTmp[d])) ^ stateTmp[d])
						+ blk(i) + 0x5a827999 + rol(stateTmp[a], 5);
		stateTmp[e] &= 0xffffffffl;
		stateTmp[b] = rol(stateTmp[b], 30);
	}

	private void R2(int a, int b, int c, int d, int e, int i) {
		stateTmp[e] += (stateTmp[b] ^ stateTmp[c] ^ stateTmp[d]) + blk(i)
						+ 0x6ed9eba1 + rol(stateTmp[a], 5);
		stateTmp[e] &= 0xffffffffl;
		stateTmp[b] = rol(stateTmp[b], 30);
	}

	private void R3(int a, int b, int c, int d, int e, int i) {
		// Majority function of b, c and d, written as (b|c)&d | b&c.
		stateTmp[e] += (((stateTmp[b] | stateTmp[c]) & stateTmp[d]) | (stateTmp[b] & stateTmp[c]))
						+ blk(i) + 0x8f1bbcdc + rol(stateTmp[a], 5);
		stateTmp[e] &= 0xffffffffl;
		stateTmp[b] = rol(stateTmp[b], 30);
	}

	private void R4(int a, int b, int c, int d, int e, int i) {
		stateTmp[e] += (stateTmp[b] ^ stateTmp[c] ^ stateTmp[d]) + blk(i)
						+ 0xca62c1d6 + rol(stateTmp[a], 5);
		stateTmp[e] &= 0xffffffffl;
		stateTmp[b] = rol(stateTmp[b], 30);
	}

	private void SHA1Transform(byte[] buffer) {
		// Works on a copy so that state still holds the previous value for the final addition.
		System.arraycopy(state, 0, stateTmp, 0, 5);

		if (HandsOffHash) {
			block.c = new byte[64];
			System.arraycopy(buffer, 0, block.c, 0, 64);
		} else {
			block.c = buffer;
		}

		// Input bytes are read as little-endian words; blk0 reorders them during the first 16
		// rounds.
		block.getLongFromByte();

		/* 4 rounds of 20 operations each. Loop unrolled. */
		R0(0, 1, 2, 3, 4, 0);
		// Instead of shifting values between registers, each call names the registers in a rotated
		// order, repeating every five calls.
		R0(4, 0, 1, 2, 3, 1);
		R0(3, 4, 0, 1, 2, 2);
		R0(2, 3, 4, 0, 1, 3);
		R0(1, 2, 3, 4, 0, 4);
		R0(0, 1, 2, 3, 4, 5);
		R0(4, 0, 1, 2, 3, 6);
		R0(3, 4, 0, 1, 2, 7);
		R0(2, 3, 4, 0, 1, 8);
		R0(1, 2, 3, 4, 0, 9);
		R0(0, 1, 2, 3, 4, 10);
		R0(4, 0, 1, 2, 3, 11);
		R0(3, 4, 0, 1, 2, 12);
		R0(2, 3, 4, 0, 1, 13);
		R0(1, 2, 3, 4, 0, 14);
		R0(0, 1, 2, 3, 4, 15);
		// From round 16 on, words come from the schedule rather than straight from the input.
		R1(4, 0, 1, 2, 3, 16);
		R1(3, 4, 0, 1, 2, 17);
		R1(2, 3, 4, 0, 1, 18);
		R1(1, 2, 3, 4, 0, 19);
		R2(0, 1, 2, 3, 4, 20);
		R2(4, 0, 1, 2, 3, 21);
		R2(3, 4, 0, 1, 2, 22);
		R2(2, 3, 4, 0, 1, 23);
		R2(1, 2, 3, 4, 0, 24);
		R2(0, 1, 2, 3, 4, 25);
		R2(4, 0, 1, 2, 3, 26);
		R2(3, 4, 0, 1, 2, 27);
		R2(2, 3, 4, 0, 1, 28);
		R2(1, 2, 3, 4, 0, 29);
		R2(0, 1, 2, 3, 4, 30);
		R2(4, 0, 1, 2, 3, 31);
		R2(3, 4, 0, 1, 2, 32);
		R2(2, 3, 4, 0, 1, 33);
		R2(1, 2, 3, 4, 0, 34);
		R2(0, 1, 2, 3, 4, 35);
		R2(4, 0, 1, 2, 3, 36);
		R2(3, 4, 0, 1, 2, 37);
		R2(2, 3, 4, 0, 1, 38);
		R2(1, 2, 3, 4, 0, 39);
		R3(0, 1, 2, 3, 4, 40);
		R3(4, 0, 1, 2, 3, 41);
		R3(3, 4, 0, 1, 2, 42);
		R3(2, 3, 4, 0, 1, 43);
		R3(1, 2, 3, 4, 0, 44);
		R3(0, 1, 2, 3, 4, 45);
		R3(4, 0, 1, 2, 3, 46);
		R3(3, 4, 0, 1, 2, 47);
		R3(2, 3, 4, 0, 1, 48);
		R3(1, 2, 3, 4, 0, 49);
		R3(0, 1, 2, 3, 4, 50);
		R3(4, 0, 1, 2, 3, 51);
		R3(3, 4, 0, 1, 2, 52);
		R3(2, 3, 4, 0, 1, 53);
		R3(1, 2, 3, 4, 0, 54);
		R3(0, 1, 2, 3, 4, 55);
		R3(4, 0, 1, 2, 3, 56);
		R3(3, 4, 0, 1, 2, 57);
		R3(2, 3, 4, 0, 1, 58);
		R3(1, 2, 3, 4, 0, 59);
		R4(0, 1, 2, 3, 4, 60);
		R4(4, 0, 1, 2, 3, 61);
		R4(3, 4, 0, 1, 2, 62);
		R4(2, 3, 4, 0, 1, 63);
		R4(1, 2, 3, 4, 0, 64);
		R4(0, 1, 2, 3, 4, 65);
		R4(4, 0, 1, 2, 3, 66);
		R4(3, 4, 0, 1, 2, 67);
		R4(2, 3, 4, 0, 1, 68);
		R4(1, 2, 3, 4, 0, 69);
		R4(0, 1, 2, 3, 4, 70);
		R4(4, 0, 1, 2, 3, 71);
		R4(3, 4, 0, 1, 2, 72);
		R4(2, 3, 4, 0, 1, 73);
		R4(1, 2, 3, 4, 0, 74);
		R4(0, 1, 2, 3, 4, 75);
		R4(4, 0, 1, 2, 3, 76);
		R4(3, 4, 0, 1, 2, 77);
		R4(2, 3, 4, 0, 1, 78);
		R4(1, 2, 3, 4, 0, 79);

		// Writes the schedule-modified words back to block.c, which without HandsOffHash is the
		// caller's array.
		block.getByteFromLong();

		/* Add the working vars back into context.state[] */
		state[0] += stateTmp[0];
		state[1] += stateTmp[1];
		state[2] += stateTmp[2];
		state[3] += stateTmp[3];
		state[4] += stateTmp[4];
		// Keeps each state word within 32 bits after the addition.
		state[0] &= 0xffffffffl;
		state[1] &= 0xffffffffl;
		state[2] &= 0xffffffffl;
		state[3] &= 0xffffffffl;
		state[4] &= 0xffffffffl;
		/* Wipe variables */
		block.c = null;
	}

	private void hash_initial() {
		state[0] = 0x67452301l;
		state[1] = 0xefcdab89l;
		state[2] = 0x98badcfel;
		state[3] = 0x10325476l;
		state[4] = 0xc3d2e1f0l;
		count[1] = 0;
		count[0] = 0l;
	}

	/* Run your data through this. */
	public void hash_process( byte[] data, int len ) {
	    	int patchlength;
	    	int offset;

	    	/* Update bitcount  */
	    	long t = (len << 3) & 0xffffffffl;
	    	// Bytes already waiting in buffer before this call; e.g. after 70 bytes count[0] is
	    	// 560 and this gives 6.
	    	patchlength = (int)((count[0] >> 3) & 0x3f);

	    	count[0] = (count[0] + t) & 0xffffffffl; /* kept to 32 bits, so it wraps */
	    	if ( count[0] < t )     /* if exceed 32-bit, add one to MSB */
	    	   count[1]++;
	    	// Adds the bits of len that the shift by 3 moved past 32 bits.
	    	count[1] += (len >> 29) & 0xffffffffl;

	    	// Example: 6 bytes waiting and len 100: 58 bytes complete the block, no further whole
	    	// block fits since 58+63 is not below 100, and the last 42 bytes go to buffer at 0.
	    	if ((patchlength + len) > 63) {
	    		/* finish last patch and process*/
	    		System.arraycopy(data, 0, buffer, patchlength, 64 - patchlength);
	    		SHA1Transform( buffer );

	    		offset = 64 - patchlength;
	    		// Runs while at least 64 bytes remain at offset.
	    		while (offset + 63 < len) {
	    			byte[] tmp1 = new byte[64];
	    			System.arraycopy( data, offset, tmp1, 0, tmp1.length);
	    			SHA1Transform( tmp1 );
	    			// With HandsOffHash the transform used its own copy, so data gets its old
	    			// bytes back; otherwise it receives the transformed words, which the loop
	    			// below turns to big-endian order.
	    			System.arraycopy( tmp1, 0, data, offset, tmp1.length );
	    			if (!HandsOffHash) {
	    				/* reverse the byte order of each 4-byte word */
	    				for (int l = 0; l < 64; l += 4 ) {
	    					byte tmp = data[l+offset];
	    					byte tmp2 = data[l+offset+1];
	    					data[l+offset] = data[l+offset+3];
	    					data[l+offset+1] = data[l+offset+2];
	    					data[l+offset+2] = tmp2;
	    					data[l+offset+3] = tmp;
	    				}
	    			}
	    			offset += 64;
	    		}
	    		// The buffered block was consumed, so leftover bytes start at the front of buffer.
	    		patchlength = 0;
	    	}

	    	else{
	    		// Everything fits into buffer after the waiting bytes, so no transform runs.
	    		offset = 0;
	    	}
	    	/* Buffer remaining data */
	    	if ( len > offset)
	    	   System.arraycopy( data, offset, buffer, patchlength, len - offset );
	    }

	/* Add padding and return the message digest. */
	public void hash_final( Long[] digest ) {
		// Big-endian 64-bit bit length, taken before padding changes count: bytes 0 to 3 from
		// count[1], 4 to 7 from count[0].
		byte[] finalcount = new byte[8];
		for (int i = 0; i < 8; i++) {
			finalcount[i] = (byte) ((count[(i >= 4 ? 0 : 1)] >> ((3 - (i & 3)) * 8)) & 255);
			/* Endian independent */
		}
		byte[] ch = new byte[1];
		ch[0] = (byte) 0x80;
		/* fill patch */
		hash_process( ch, 1 );

		// Bit counts are multiples of 8, so masking with 504 tests bytes mod 64 == 56; e.g. 3
		// bytes plus 0x80 make 4, and 52 zero bytes follow before the length fills the block at
		// 64.
		while ( (count[0] & 504) != 448) {
			ch[0] = 0x00;
			hash_process( ch, 1 );
		}
		hash_process( finalcount, 8 ); /* Should cause a SHA1Transform() */
		for (int i = 0; i < 5; i++) {
			// digest must hold at least five elements; each receives one state word, already
			// within 32 bits.
			digest[i] = state[i] & 0xffffffffffl;
		}

		/* Wipe variables */
		// The transform's own working words are overwritten while state and buffer still exist.
		if (this.HandsOffHash) {
			SHA1Transform( buffer );
		}
		// After this the object can't be fed, finalized or cloned again; clone earlier to get a
		// digest of a prefix.
		buffer = null;
		state = null;
		count = null;
		finalcount = null;
	}
	
	public SHA clone() {
		SHA sha;
		try {
			// block and stateTmp are shared with the copy, while count, state and buffer are
			// copied below so the two hashes go on separately.
			sha = (SHA)super.clone();
			sha.count = this.count.clone();
			sha.state = this.state.clone();
			sha.buffer = this.buffer.clone();
		} catch (CloneNotSupportedException e) {
			sha = null;
		}
		return sha;
	}

	/**
	 * Two views of one 64-byte block: c holds the bytes and l the sixteen 32-bit words.
	 */
	public static class CHAR64LONG16 {
		public byte[] c;
		public Long[] l = new Long[16];

		public CHAR64LONG16() {
			for (int i = 0; i < 16; i++)
				l[i] = 0l;
		}

		public void getLongFromByte() {
			for (int i = 0; i < 16; i++)
				l[i] = getLong(c, i);
		}

		public void getByteFromLong() {
			for (int i = 0; i < 16; i++)
				putLong(l[i], c, i);
		}

		/**
		 * Word i spans bytes 4i to 4i+3 in little-endian order, e.g. 01 02 03 04 gives 0x04030201.
		 */
		private long getLong(byte[] arr, int i) {
			i *= 4;
			long ret = 0;
			// A byte widens to int with its sign, so the 0xff mask is needed before shifting.
			ret = ((0xff & arr[i + 3]) << 24)
					| ((0xff & arr[i + 2]) << 16)
					| ((0xff & arr[i + 1]) << 8) | (0xff & arr[i]);
			// The int result can be negative when the top byte is 0x80 or more; masking removes
			// the sign extension.
			return ret & 0xffffffffl;
		}

		/**
		 * Reverse of getLong, storing the low 32 bits of x as four little-endian bytes.
		 */
		private void putLong(Long x, byte[] arr, int i) {
			i *= 4;
			arr[i + 0] = (byte) (x & 0xFF);
			arr[i + 1] = (byte) ((x >> 8) & 0xFF);
			arr[i + 2] = (byte) ((x >> 16) & 0xFF);
			arr[i + 3] = (byte) ((x >> 24) & 0xFF);
		}
	}

}
