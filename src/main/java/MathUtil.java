/**
 * Provides inverse trigonometry, exp, natural and base-10 logs and powers using arithmetic,
 * Math.PI, Math.sqrt and Math.floor. atan is the core: asin, and through it acos, and atan2 all
 * reduce to it. exp sums a Taylor series, ln rewrites its argument into (0, 1] for a series
 * helper, and log10 and pow build on ln and exp. asin out of range, ln of a non-positive value and
 * a non-integer power of a negative base return NaN.
 */
public class MathUtil {
  public static final double SQRT3 = 1.7320508075688772;
  public static final double LN10 = 2.302585092994046;
  public static final double NEG_LN2 = -0.6931471805599453;

  public static double acos(double value) {
    double temp = asin(value);
    return ((temp == Double.NaN) ? temp : (Math.PI / 2 - temp));
  }

  public static double asin(double value) {
    if (value < -1 || value > 1)
      return Double.NaN;
    else if (value == -1)
      return -Math.PI / 2;
    else if (value == 1)
      return Math.PI / 2;
    else
      return atan(value / Math.sqrt(1 - value * value));
  }

  public static double atan(double value) {
    double j = value, b;
    boolean complement = false;
    boolean negative = false;
    int reductions = 0;
    if (j < 0) { 
	j = -j;
	negative = true;
    }
    if (j > 1.0) {
    		j = 1 / j;
    		complement = true;
    	}
    // reduce the argument below pi/12, adding pi/6 back per step afterwards
    while (j > Math.PI / 12) {
    		reductions++;
    		// Each step applies tan(a - pi/6) = (sqrt3*t - 1)/(t + sqrt3); j = 1 needs two steps,
    		// ending near -0.268, the rational approximation gives about -0.262, and adding 2*pi/6
    		// yields about 0.785, which is pi/4.
    		j = (j * SQRT3 - 1) * (1 / (j + SQRT3));
    	}
    b = j * j;
    j = ((0.55913709 / (b + 1.4087812) + 0.60310579 - b * 0.05160454) * j);
    for (; reductions > 0; reductions--) j += Math.PI / 6;
    if (complement) j = Math.PI / 2 - j;
    return (negative) ? -j : j;
  }

  public static double atan2(double y, double x) {
    if (y == 0 && x == 0) return 0;
    if (x > 0) return atan(y / x);
    else if (x < 0) {
	if (y < 0) 
	  return -(Math.PI - atan(y / x));
	else
	    return (Math.PI - atan(-y / x));
    } else {
	if (y < 0) return -Math.PI / 2;
	else return (Math.PI / 2);
    }
  }

  public static double exp(double x) {
    if (x == 0) return 1;
    double t = 0, s = 1;
    boolean lessZero = (x < 0);
    if (lessZero) x = -x;
    t = x;
    // Runs at least 48 terms and continues while a term still exceeds 1e-17 of the sum; negative x
    // is handled as 1/exp(-x).
    for (long n = 2; n < 50 || t > s * 1e-17; n++) {
        s += t;
        t = t * x / n;
    }
    if (lessZero) return 1 / s;
    else return s;
  }

  private static double lnSeries(double x) {
    if (x > 0) {
      double eps = 0, ar = 0, series = 0;
      int k = 0;
      // Doubles x into (1, 2] and then halves once, so the input equals ar / 2^k with ar in (0.5,
      // 1]; the 25-term odd series is 2*atanh((ar-1)/(ar+1)), which is ln ar, and k copies of -ln2
      // are then added. For x = 0.25, ar = 1 and k = 2, giving -2 ln2.
      while ((x > 0) && (x <= 1)) {
	  k++;
	  x = 2 * x;
      }
      ar = x / 2; k--;
      x = (ar - 1) / (ar + 1);
      ar = x;
      eps = ar * x;
      for (long n = 1; n < 50; n+=2) {
	 series += (ar / n);
	 ar *= eps;
      }
      series = 2 * series;
      for (int j = 0; j < k; j++) { 
	  series += NEG_LN2;
      }
      return series;
    }
    return Double.NaN;
  }

  public static double ln(double x) {
    if (x > 0) {
      if (x == 1) return 0;
      else if (x > 1)
        return -lnSeries(1 / x);
      else 
        return lnSeries(x);
    } 
    return Double.NaN;
  }

  public static double log10(double x) {
    return (ln(x) / LN10);
  }

  public static double pow(double a, double b) {
    if (a == 0) return (b < 0) ? Double.POSITIVE_INFINITY : (b == 0) ? 1 : 0;
    if (a == 1) return 1;
    if (b == 0) return 1;
    if (b == 1) return a;
    // Integer exponents use repeated multiplication, and negative ones a reciprocal, so pow(2, -3)
    // multiplies up to 8 and returns 0.125; other exponents go through exp(b*ln a).
    long nb = (long)Math.floor(b);
    boolean complement = false;
    double m = a;
    if (b == nb) {
      if (b < 0) complement = true;
      for (long cur = 1; cur < (complement ? (-nb) : nb); cur++)
        m *= a;
      if (complement) return (1 / m);
      else return m;
    } else if (a > 0)
      return exp(b * ln(a));
    return Double.NaN;
  }

}
