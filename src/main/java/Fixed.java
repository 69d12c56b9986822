/**
 * 16.16 fixed point held in a long: toFixed(3) = 196608.
 */
public class Fixed
{
	public final static long toFixed(long a)
    {
  		return a << 16;
    }
    public final static int toInt(long a)
    {
  		return (int)(a >> 16);
    }
	public final static long mul(long a, long b) //long works better than int due to multiplication overflow
    {
  		// mul(toFixed(2), toFixed(3)) = toFixed(6); the shift removes the doubled scale.
  		return (a * b) >> 16;
    }
	public final static long div(long a, long b)
    {
  		return (a << 16) / b;
    }
	/**
	 * Without this return, x = 0 makes the estimate halve down to 0 and div then divides by zero.
	 */
	public final static long sqrt(long x)
    {
        if(x==0) return 0;
        long nr = (x + toFixed(1)) >> 1;
        long lnr = nr + 1;

        // Newton steps from above while the estimate falls; the last one that fell is the root rounded down
        while (nr < lnr) {
            lnr = nr;
            nr = (nr + div(x, nr)) >> 1;
        }
        return lnr;
    }

}
