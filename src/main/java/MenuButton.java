/**
 * Holds a label, centre position, per-frame pulse offset and drawn width for one touchable button.
 */
class MenuButton
{
    int x = 0, y = 0, speed = 0;

    int pulse = 0;
    String label = null;
    int width = 0;
    public MenuButton( int x, int y, String label )
    {
        this.x = x;
        this.y = y;
        speed = 15;
        pulse = 0;
        this.label = label;
    }
}
