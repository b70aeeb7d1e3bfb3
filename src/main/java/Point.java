/**
 * Class to represent point of 2D space.
 */
public class Point {
  /**
   * Integer coordinates. The fields are public and mutable.
   */
  public int x, y;

  public Point(int x, int y) { this.x=x; this.y=y; }

}
