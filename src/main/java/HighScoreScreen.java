/*
 * Drives the high-score screen: keeps two ten-entry tables (local, and one filled from a server
 * reply), draws one of them beside a column of buttons, and moves a numeric selection through key
 * and touch input that activate() turns into actions. Sending runs on a background thread through
 * run(), which posts the local table as a form field and refills the global table from the reply.
 * Progress is reported through the static status strings and the failed and sending flags that
 * paint reads. A clear-confirmation prompt and a failure prompt reuse buttons 0 and 1 with their
 * own selection codes. paint also steps the slide-in and slide-out animation once per frame.
 */
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.InputStream;
import java.io.OutputStream;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

public class HighScoreScreen implements Runnable {

    private MarbleShooter canvas = null;
    /**
     * Ten entries kept ordered by score from highest down by insertScore; every slot holds an
     * entry from construction on, empty ones as "EMPTY" with score 0.
     */
    Checksum[] localScores = null;
    /**
     * Filled in reply order by parseResponse and shown when scope is 1.
     */
    Checksum[] globalScores = null;

    private Thread syncThread = null;
    /**
     * Codes 2 GLOBAL, 3 LOCAL, 4 CLEAR, 5 SEND and 6 BACK match the buttons indices; 10/11 are
     * YES/NO of the clear prompt and 12/13 are YES/NO of the failure prompt.
     */
    private int selection = 6; // menu option highlighted

    private int scope = 0; //0 = local, 1 = global
    MenuButton[] buttons = null;
    /**
     * Shared by all buttons: 1 raises the highlighted button's pulse and 0 lowers it, flipping at
     * +3 and -3.
     */
    int blinkDirection = 0;
    static final int panelWidth = 270;
    static final int panelHeight = 70;
    /**
     * failed and clearConfirm each switch paint, handleKey and handleTouch from the main buttons
     * to the two-button prompt.
     */
    boolean failed = false;
    boolean clearConfirm = false;
    boolean sending = false;
    /**
     * Static, so the sync thread can write them while paint reads them.
     */
    static String statusTop = null, statusBottom = null,
            statusExtra = null;  //messages shown in the prompt
    /**
     * Recomputed by paint from selection; nothing in this class draws them.
     */
    public int cursorX = 0, cursorY = 0;
    /**
     * Zero when still; a positive value slides the screen out and a negative one slides it in, by
     * 15 units per paint.
     */
    public int slideOffset = 0;

    public HighScoreScreen( MarbleShooter canvas )
    {        
        this.canvas = canvas;
        localScores = new Checksum[ 10 ];
        globalScores = new Checksum[ 10 ];

        // Indices 0 and 1 are the YES/NO prompt buttons and 2 to 6 the main menu; paint and
        // handleTouch rely on this layout.
        buttons = new MenuButton[7];
        buttons[0] = new MenuButton(305, 120, "YES");
        buttons[1] = new MenuButton(345, 120, "NO");

        buttons[5] = new MenuButton(420, 100, "SEND");

        buttons[4] = new MenuButton(420, 130, "CLEAR");
        buttons[3] =  new MenuButton(420, 40, "LOCAL");
        buttons[2] =  new MenuButton(420, 70, "GLOBAL");
        buttons[6] =  new MenuButton(MarbleShooter.LOGICAL_WIDTH/2, 175, "BACK");
        blinkDirection = 0;
        // Every slot starts as an "EMPTY" entry with score 0, so insertScore and encodeScores
        // never meet a null.
        for( int i = 0; i < 10; i ++ )
        {
            localScores[ i ] = new Checksum( "EMPTY", 0, 0 );
            globalScores[ i ] = new Checksum( "EMPTY", 0, 0 );
        }
    }

    public static void placeholder( Graphics g )
    {
    }

    /**
     * Joins all ten local entries as text|score|level|value with no trailing separator, 39
     * separators in all; run posts the result as the hsdata form value.
     */
    public String encodeScores()
    {
        StringBuffer tempBuf = new StringBuffer();

        for( int i = 0; i < 10; i ++ )
        {
            tempBuf.append( localScores[ i ].text );
            tempBuf.append( '|' );
            tempBuf.append( localScores[ i ].score );
            tempBuf.append( '|');
            tempBuf.append( localScores[ i ].level );
            tempBuf.append( '|');
            tempBuf.append( localScores[ i ].value );
            if( i != 9 )
                tempBuf.append( '|' );
        }
        return tempBuf.toString();
    }

    /**
     * Writes local then global entries as text, score and level; value is not written, so
     * readScores rebuilds each entry through the three-argument constructor.
     */
    public void writeScores(DataOutputStream out) throws Exception
    {
        for (int i = 0; i < 10; i++) {
            // Null slots are skipped, while readScores always reads exactly ten records per table.
            if (localScores[i] != null)
            {
                out.writeUTF( localScores[ i ].text );
                out.writeInt( localScores[ i ].score );
                out.writeInt( localScores[ i ].level );
            }
        }

        for (int i = 0; i < 10; i++) {
            if (globalScores[i] != null)
            {
                out.writeUTF( globalScores[ i ].text );
                out.writeInt( globalScores[ i ].score );
                out.writeInt( globalScores[ i ].level );
            }
        }
    }

    /**
     * Must read in the order writeScores wrote: ten local records, then ten global; a short stream
     * throws from the DataInputStream reads.
     */
    public void readScores(DataInputStream in) throws Exception
    {
        for (int i = 0; i < 10; i++) {
            String txt = in.readUTF();
            int a = in.readInt();
            int b = in.readInt();
            localScores[ i ] = new Checksum( txt, a, b );
        }

        for (int i = 0; i < 10; i++) {
            String txt = in.readUTF();
            int a = in.readInt();
            int b = in.readInt();
            globalScores[ i ] = new Checksum( txt, a, b );
        }
    }

    // Fills the global table from an "OK|..." reply of four fields per entry;
    // returns -1 if no field was found
    public int parseResponse( String resp ) throws Exception
    {
        if( resp.length() <= 0)
        {
            throw new InterruptedException( "Invalid response" );
        }

        if( !resp.startsWith( "OK" ))
            throw new InterruptedException( "Invalid response" );
        // fields is reused as a ring of four; start 3 skips the "OK" prefix and the separator
        // after it.
        String[] fields = new String[ 4 ];
        int fieldCount = 0;
        int start = 3;
        int end = 0;
        int entry = 0;
        boolean found = false;

        do
        {
            // indexOf from index 3 or later yields -1 or at least 3, so end > 0 just means another
            // separator was found; text after the last separator is never read.
            end = resp.indexOf( "|", start );
            if( end > 0)
            {
                found = true;
                fields[ fieldCount % 4 ] = resp.substring( start, end );
                fieldCount += 1;
                // fieldCount reaches 3, 7, 11 right after text, score and level are stored, so an
                // entry is built then and the fourth field is passed over; e.g. "OK|AMY|500|3|77|"
                // yields AMY, 500, 3. A non-numeric score or level throws NumberFormatException,
                // which run catches as a failure; entries past ten are dropped and slots not
                // reached keep their old entries.
                if( fieldCount % 4 == 3 && entry < globalScores.length )
                {
                    globalScores[ entry++ ] = new Checksum( fields[ 0 ], Integer.parseInt( fields[ 1 ] ),
                            Integer.parseInt( fields[ 2 ] ) );
                }
                start = end + 1;
            }
        }
        while( end > 0);

        // found only means some field was read, even if no full entry was; run does not use the
        // return value.
        if( found )
            return 0;
        else
            return -1;
    }

    /**
     * Runs on syncThread, started by activate: posts lc, pf and hsdata as a form body, reads the
     * whole reply as text and hands it to parseResponse. Any exception, including the "Invalid
     * response" ones from parseResponse, opens the failure prompt.
     */
    public void run()
    {
        HttpConnection conn = null;
        InputStream iStr = null;
        OutputStream ostr = null;
        String locale = System.getProperty( "microedition.locale" );
        String enc = encodeScores();
        // A null locale property is concatenated as the text "null".
        String request = "lc=" + locale + "&pf=CMMC&hsdata=" + enc;
        try
        {
            conn = (HttpConnection)Connector.open(
                "http://scores.example/checkmm.php" );

            conn.setRequestMethod( HttpConnection.POST );
            conn.setRequestProperty( "Content-Length", "" + request.length() );
            conn.setRequestProperty( "Content-Type", "application/x-www-form-urlencoded" );
            conn.setRequestProperty( "Content-Language", "en-US" );
            conn.setRequestProperty( "Accept", "text/html" );
            conn.setRequestProperty( "Connection", "close");

            ostr = conn.openOutputStream();
            statusTop = "SENDING HIGHSCORES..";
            ostr.write( request.getBytes() );
            statusTop = "RECEIVING HIGHSCORES..";

            // Sends the request and waits for the status; the code is not compared, so any body
            // reaches parseResponse, which rejects bodies not starting with "OK".
            conn.getResponseCode();

            iStr =  conn.openInputStream();

            conn.getType();
            int len = (int)conn.getLength();
            // read a body of known length, otherwise read until end of stream
            if( len > 0)
            {
                int actual = 0;
                byte[] data = new byte[ len ];

                // read may return fewer bytes than asked, so actual advances by each count until
                // len bytes arrive or read returns -1; a short body leaves zero bytes at the end
                // of data.
                for( int read = 0; (actual != len) &&
                    (read != -1); actual += read )
                {
                    read = iStr.read( data, actual, len - actual );
                }

                // Each byte is cast straight to a char with no charset decoding.
                StringBuffer buffer = new StringBuffer();
                for( int a = 0; a < data.length; a ++ )
                    buffer.append( (char)data[ a ] );

                parseResponse( buffer.toString() );
            }
            else {
                StringBuffer buffer = new StringBuffer();
                int ch;
                while( (ch = iStr.read()) != -1)
                    buffer.append( (char)ch );
                parseResponse( buffer.toString() );
            }
            // sending is cleared again in finally, so the SENDING label stops whichever way the
            // thread ends.
            sending = true;
            failed = false;
        }
        catch( Exception e )
        {
            sending = false;
            statusTop = "SYNCHRONIZATION FAILED";
            statusBottom = "TRY AGAIN";
            failed = true;
            // 12 highlights YES of the failure prompt, which retries through activate.
            selection = 12;
        }
        finally
        {
            // The streams and the connection are closed separately, each close failure ignored so
            // the remaining closes still run.
            sending = false;
            if( ostr != null )
            {
                try
                {
                    ostr.close();
                }
                catch (Exception e)
                {
                    ;
                }
            }
            if( iStr != null )
            {
                try
                {
                    iStr.close();
                }
                catch (Exception e)
                {
                    ;
                }
            }
            if( conn != null )
            {
                try
                {
                    conn.close();
                }
                catch (Exception e)
                {
                    ;
                }
            }
        }
    }

    /**
     * Relies on localScores being ordered high to low: the first slot whose score is not above the
     * new one takes it, so a tie lands above the older equal score. Entries below shift down one
     * and the tenth is dropped; e.g. scores 900, 500, 500 and a new 500 puts it at index 1.
     * Returns the slot index, and also 0 when the score is below all ten, leaving the table
     * unchanged.
     */
    public int insertScore( String name, int score, int level )
    {
        for( int i = 0; i < 10; i ++ )
        {
            if( score >= localScores[ i ].score )
            {
                // Shifting from the bottom up copies each entry before its slot is overwritten.
                for( int k = 9; k > i; k -- )
                    localScores[ k ] = localScores[ k - 1 ];

                localScores[ i ] = new Checksum( name, score, level );
                return i;
            }
        }

        return 0;
    }

    public void handleKey( int key )
    {
        // The prompts accept only LEFT/RIGHT between their YES and NO codes and FIRE; the return
        // swallows every other key.
        if( clearConfirm )
        {
            switch( key )
            {
                case Canvas.LEFT:
                    if( selection > 10 )
                        selection = 10;
                    break;
                case Canvas.RIGHT:
                    if( selection < 11 )
                        selection = 11;
                    break;
                case Canvas.FIRE:
                    activate();
                    break;
            }
            return;
        }
        if( failed )
        {
            switch( key )
            {
                case Canvas.LEFT:
                    if( selection > 12 )
                        selection = 12;
                    break;
                case Canvas.RIGHT:
                    if( selection < 13 )
                        selection = 13;
                    break;
                case Canvas.FIRE:
                    activate();
                    break;
            }
            return;
        }
        switch( key )
        {
            case Canvas.FIRE:
                activate();
                break;
            // UP and DOWN cycle the main buttons in screen order LOCAL, GLOBAL, SEND, CLEAR, BACK
            // and wrap around, so UP from LOCAL goes to BACK.
            case Canvas.UP:
                if( selection == 3 )
                    selection = 6;
                else if( selection == 2 )
                    selection = 3;
                else if( selection == 5 )
                    selection = 2;
                else if( selection == 4 )
                    selection = 5;
                else if( selection == 6 )
                    selection = 4;
                break;
            case Canvas.DOWN:
                if( selection == 3 )
                    selection = 2;
                else if( selection == 2 )
                    selection = 5;
                else if( selection == 5 )
                    selection = 4;
                else if( selection == 4 )
                    selection = 6;
                else if( selection == 6 )
                    selection = 3;
                break;
        }
    }

    /**
     * The hit box is width wide centred on x and 24 units tall from y; width comes from the last
     * paint, so a button not yet drawn has width 0 and cannot be hit.
     */
    public void handleTouch( int x, int y) {
        for( int i = 0; i < buttons.length; i ++ )
        {
            if( x > buttons[ i ].x - buttons[ i ].width / 2 && x <
                buttons[ i ].x + buttons[ i ].width / 2
                && y > buttons[ i ].y && y < buttons[ i ].y + 24 )
            {
                // In a prompt only buttons 0 and 1 respond, otherwise only buttons 2 to 6.
                if( ( ( !clearConfirm && !failed) || i == 0 || i == 1)
                     && ( clearConfirm || failed || ( i != 0 && i != 1 ) ) )
                {
                    selection = i;
                    // Maps button 0/1 to the prompt's YES/NO code, e.g. NO in the failure prompt
                    // gives 1 + 12 = 13; when both prompts are set the failed mapping wins.
                    if( clearConfirm )
                        selection = i + 10;
                    if( failed )
                        selection = i + 12;

                    activate();
                }     //takes care of invisible buttons
            }
        }

    }

    /**
     * Draws one frame and also advances animation state, so each call moves button pulses and the
     * slide offset one step.
     */
    void paint(Graphics g) {
        g.setClip( 0, 0, MarbleShooter.LOGICAL_WIDTH, MarbleShooter.LOGICAL_HEIGHT );

        // Shifts drawing diagonally during the slide; the shift is undone before the slide step
        // and the title.
        if( slideOffset != 0)
            g.translate( slideOffset, slideOffset );
        g.setFont( Font.getFont( Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL ) );
        if( !failed && !clearConfirm )
            for( int i = 0; i < 10; i ++ )
            {
                if( scope == 0 )
                {
                    if( localScores[ i ] != null )
                    {
                        // Rows are 13 units apart from y 37, so row 9 lands at 154.
                        MarbleShooter.drawText( g, localScores[ i ].text, 175, 37 + i * 13, 1, 2 );
                        MarbleShooter.drawText( g, "" + localScores[ i ].score + " " + localScores[ i ].level, 350, 37 + i * 13, 1, 1 );
                    }
                }
                else
                {
                    if( globalScores[ i ] != null )
                    {
                        MarbleShooter.drawText( g, globalScores[ i ].text, 175, 37 + i * 13, 1, 2 );
                        MarbleShooter.drawText( g, "" + globalScores[ i ].score + " " + globalScores[ i ].level, 350, 37 + i * 13, 1, 1 );
                    }
                }
            }

        if( !failed && !clearConfirm )
        {
            if( selection == 6 )
            {
                cursorX = 102;
                cursorY = 219;
            }
            else if( selection == 5 )
            {
                cursorX = 126;
                cursorY = 196;
            }
            else if( selection == 4 )
            {
                cursorX = 76;
                cursorY = 196;
            }
            else if( selection == 3 )
            {
                cursorX = 76;
                cursorY = 180;
            }
            else if( selection == 2 )
            {
                cursorX = 126;
                cursorY = 180;
            }


            // Only the highlighted button pulses, one unit per frame between -3 and +3, while the
            // others rest at 0; drawText's return value becomes the button's width for
            // handleTouch's hit box.
            for( int i = 2; i < 7; i ++ )
            {
                if( this.buttons[ i ] == null )
                    continue;
                if( selection == i )
                {
                    if( blinkDirection == 1 )
                    {
                        this.buttons[ i ].pulse += 1;
                        if( this.buttons[ i ].pulse >= 3 )
                            blinkDirection = 0;
                    }
                    else
                    {
                        this.buttons[ i ].pulse -= 1;
                        if( this.buttons[ i ].pulse <= -3 )
                            blinkDirection = 1;
                    }
                }
                else
                    this.buttons[ i ].pulse = 0;
                this.buttons[ i ].width = MarbleShooter.drawText( g, this.buttons[ i ].label,
                    this.buttons[ i ].x,
                    this.buttons[ i ].y + this.buttons[ i ].pulse, 0, 0 );
            }
        }
        else
        {

            //draw the confirmation prompt
            if( statusTop != null )
                MarbleShooter.drawText( g, statusTop, MarbleShooter.LOGICAL_WIDTH / 2, 79, 1, 0 );
            if( statusBottom != null )
                MarbleShooter.drawText( g, statusBottom, MarbleShooter.LOGICAL_WIDTH / 2, 94, 1, 0 );
            // butIndex stays 0 when selection matches neither code, so YES pulses by default.
            int butIndex = 0;
            if( clearConfirm )
            {
                if( selection == 10)
                {
                    cursorX = 72;
                    cursorY = 125;
                    butIndex = 0;
                }
                else if( selection == 11)
                {
                    cursorX = 103;
                    cursorY = 125;
                    butIndex = 1;
                }
            }
            else if( failed )
            {
                if( selection == 12)
                {
                    cursorX = 72;
                    cursorY = 125;
                    butIndex = 0;
                }
                else if( selection == 13)
                {
                    cursorX = 103;
                    cursorY = 125;
                    butIndex = 1;
                }
            }
            for( int i = 0; i < 2; i ++ )
            {
                if( this.buttons[ i ] == null )
                    continue;
                if( butIndex == i )
                {
                    if( blinkDirection == 1 )
                    {
                        this.buttons[ i ].pulse += 1;
                        if( this.buttons[ i ].pulse >= 3 )
                            blinkDirection = 0;
                    }
                    else
                    {
                        this.buttons[ i ].pulse -= 1;
                        if( this.buttons[ i ].pulse <= -3 )
                            blinkDirection = 1;
                    }
                }
                else
                    this.buttons[ i ].pulse = 0;

                this.buttons[ i ].width = MarbleShooter.drawText( g, this.buttons[ i ].label,
                    this.buttons[ i ].x, this.buttons[ i ].y + this.buttons[ i ].pulse, 0, 0 );
            }

        }

        if( slideOffset != 0)
            g.translate( -slideOffset, -slideOffset );

        // Slide-out: activate starts it at 1, so on the tenth paint the offset reaches 151 and
        // inHighScores is cleared.
        if( slideOffset > 0 )
        {
            slideOffset += 15;
            if( slideOffset >= 150 )
            {
                MarbleShooter.inHighScores = false;
            }
        }
        // Slide-in rises by 15 per frame and is clamped so it stops exactly at 0.
        if( slideOffset < 0 )
        {
            slideOffset += 15;
            if( slideOffset > 0 )
                slideOffset = 0;
        }
        // The title is drawn only while the screen is still.
        if( slideOffset == 0 )
            MarbleShooter.drawText( g, "HIGH SCORES", MarbleShooter.LOGICAL_WIDTH / 2, 11, 0, 0);

        if( sending )
            MarbleShooter.drawText( g, "SENDING", 150, 165, 1,1 );
    }

    /**
     * Acts on selection and, for the prompt codes, sets selection back to a main button so
     * handleKey navigation resumes.
     */
    public void activate()
    {   
        if( selection == 6 )
        {
            // BACK builds the main menu and starts the slide-out; the screen stays until paint
            // finishes the slide.
            canvas.menu = new MainMenu( 2, canvas.hasSavedGame, MarbleShooter.mode, canvas );
            MarbleShooter.inMenu = true;
            slideOffset = 1;
        }
        else if( selection == 5 || selection == 12)
        {    
            // Failure YES retries the send with selection restored to SEND.
            if( selection == 12 )
                failed = false;
            selection = 5;
            syncThread = new Thread( this );
            syncThread.start();
            statusTop = "CONNECTING TO SERVER..";
            statusBottom = null;
            statusExtra = null;

            // Set here so SENDING shows at once; run clears it when it ends.
            sending = true;
        }
        else if( selection == 13 )
        {
            // Failure NO only dismisses the prompt.
            failed = false;
            selection = 5;
        }
        else if( selection == 4 )
        {
            //asks before clearing the local table
            selection = 11;
            statusTop = "CLEAR ALL LOCAL";
            statusBottom = "HIGH SCORES";
            // selection was set to 11 above, so NO starts highlighted.
            clearConfirm = true;
        }
        else if( selection == 3 )
        {
            scope = 0;
        }
        else if( selection == 2 )
        {
            scope = 1;
        }
        else if( selection == 10 )
        {
            clearConfirm = false;
            selection = 4;
            // A confirmed clear resets every local slot to the same "EMPTY" entries the
            // constructor uses; global scores are left as they are.
            for( int i = 0; i < 10; i ++ )
                localScores[ i ] = new Checksum( "EMPTY", 0, 0 );
            System.gc();
        }
        else if( selection == 11 )
        {
            // NO returns to CLEAR with the table unchanged.
            selection = 4;
            clearConfirm = false;
        }
    }
}
