public class MersenneRandom {
    // Period parameters
    private static final int N = 624;
    private static final int M = 397;
    /**
     * mag01 holds 0 and this value, and the low bit of y picks between them.
     */
    private static final long MATRIX_A = -1727483681L; // constant vector a
    private static final long UPPER_MASK = ~0x7fffffff; // most significant w-r
    private static final long LOWER_MASK = 0x7fffffff; // least significant r
    // bits

    // Tempering parameters
    private static final long TEMPERING_MASK_B = 0x9d2c5680;
    private static final long TEMPERING_MASK_C = 0xefc60000;

    private long mt[] = new long[N]; // the array for the state vector
    private long mag01[] = new long[2];
    /**
     * N + 1 marks an unseeded state; the first nextInt then seeds with 4357.
     */
    private int mti = N + 1; // mti==N+1 means mt[N] is not initialized

    public MersenneRandom() {
	mag01[0] = 0x0L;
	mag01[1] = MATRIX_A;
    }

    /**
         * Initializes mt[N] with a seed.
         */
    public void seed(long x) {
	mt[0] = x & ~0L;

	for (mti = 1; mti < N; mti++) {
	    // Each word is 69069 times the previous one.
	    mt[mti] = (69069L * mt[mti - 1]) & ~0L;
	}
    }

    public long nextInt(long maxExclusive) {
	long range = 0;
	long y;
	int MAX_VAL = 4357;

	// Once all 624 words have been used, the whole block is regenerated.
	if (mti >= N) // generate N words at one time
	{
	    int kk;

	    // seed with a default value if none was set
	    if (mti == N + 1)
		seed(MAX_VAL);

	    for (kk = 0; kk < N - M; kk++) {
		y = (mt[kk] & UPPER_MASK) | (mt[kk + 1] & LOWER_MASK);
		mt[kk] = mt[kk + M] ^ (y >> 1) ^ mag01[(int) (y & 0x1L)];
	    }
	    for (; kk < N - 1; kk++) {
		y = (mt[kk] & UPPER_MASK) | (mt[kk + 1] & LOWER_MASK);
		mt[kk] = mt[kk + (M - N)] ^ (y >> 1) ^ mag01[(int) (y & 0x1L)];
	    }
	    y = (mt[N - 1] & UPPER_MASK) | (mt[0] & LOWER_MASK);
	    mt[N - 1] = mt[M - 1] ^ (y >> 1) ^ mag01[(int) (y & 0x1L)];

	    mti = 0;
	}

	y = mt[mti++];
	y ^= shiftRight11(y);
	y ^= shiftLeft7(y) & TEMPERING_MASK_B;
	y ^= shiftLeft15(y) & TEMPERING_MASK_C;
	y ^= shiftRight18(y);

	// maxExclusive must be above 0, since long % 0 throws ArithmeticException.
	range = y % maxExclusive;

	return range;
    }

    private static long shiftRight11(long x) {
	return x >> 11L;
    }

    private static long shiftLeft7(long x) {
	return x << 7L;
    }

    private static long shiftLeft15(long x) {
	return x << 15L;
    }

    private static long shiftRight18(long x) {
	return x >> 18L;
    }

}
