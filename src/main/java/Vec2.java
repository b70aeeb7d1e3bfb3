/**
 * A two-dimensional vector.
 */
public class Vec2 {
  public double x, y;

  /**
   * Instances are created only through fromPolar.
   */
  private Vec2() { }

  /**
   * Creates a two-dimensional vector from polar coordinates.
   */
  public static Vec2 fromPolar(double r, double degree) {
    Vec2 vec = new Vec2();
    // Degrees are converted to radians. 0° points along +x and 90° along +y.
    double newX = r * Math.cos( (degree*Math.PI)/180 );
    double newY = r * Math.sin( (degree*Math.PI)/180 );
    vec.x = newX;
    vec.y = newY;
    return vec;
  }

}
