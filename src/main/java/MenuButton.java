class MenuButton
{
    int x = 0, y = 0, fontHeight = 0;

    int pulse = 0;
    String label = null;
    int width = 0;
    public MenuButton( int x, int y, String label )
    {
        this.x = x;
        this.y = y;
        fontHeight = 15;
        pulse = 0;
        this.label = label;
    }
}
