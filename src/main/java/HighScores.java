import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

/**
 * Fixed top-ten table, highest score first, kept as one record under the key "HighScores".
 */
public class HighScores
{
    public static final int NUM_SCORES = 10;

    public static MenuScreen menuScreen;

    private int[] scores;
    private String[] names;

    /**
     * Always builds full arrays of NUM_SCORES entries. Missing or short inputs are padded with
     * score 0 and name "-", and extra entries are dropped.
     */
    private HighScores( int[] scores, String[] names )
    {
        this.scores = new int[NUM_SCORES];
        this.names = new String[NUM_SCORES];

        for( int i = 0; i < NUM_SCORES; ++i )
        {
            if( scores == null || names == null || i >= scores.length || i >= names.length )
            {
                this.scores[i] = 0;
                this.names[i] = "-";
            }
            else
            {
                this.scores[i] = scores[i];
                this.names[i] = names[i];
            }
        }
    }

    /** Parses byte[] array into HighScores, returns null on failure
    */
    private static HighScores parse( byte[] bytes )
    {
        // Any exception, including a null array or a record ending before the last ';', makes this
        // return null.
        try
        {
            // Layout is ten 4-byte ints, then each name as 2-byte chars ending with ';'. Example:
            // one name "Ann" and nine "-" take 40 + 8 + 9*4 = 84 bytes.
            ByteArrayInputStream bin = new ByteArrayInputStream( bytes );
            DataInputStream in = new DataInputStream( bin );

            int[] scores = new int[NUM_SCORES];
            String[] names = new String[NUM_SCORES];

            StringBuffer nameBuffer = new StringBuffer();

            for( int i = 0; i < NUM_SCORES; ++i )
            {
              scores[i] = in.readInt();
            }

            for( int i = 0; i < NUM_SCORES; ++i )
            {
                nameBuffer.delete( 0, nameBuffer.length() );

                char c;
                while( ( c = in.readChar() ) != ';' )
                {
                    nameBuffer.append( c );
                }

                names[i] = nameBuffer.toString();

                //Names are limited to 10 chars
                if( names[i].length() > 10 )
                {
                    // Keeps stored names within the 10-character limit of the name entry field.
                    names[i] = names[i].substring( 0, 10 );
                }
            }

            in.close();
            bin.close();

            return new HighScores( scores, names );
        }
        catch( Exception e )
        {
        }

        return null;
    }

    /** Converts HighScores to byte[] array
    */
    private byte[] toBytes()
    {
        try
        {
            ByteArrayOutputStream bout = new ByteArrayOutputStream();
            DataOutputStream out = new DataOutputStream( bout );

            //Must write to DataOuputStream in the same order which is used in parse( byte[] bytes )
            for( int i = 0; i < NUM_SCORES; ++i )
            {
                out.writeInt( scores[i] );
            }

            for( int i = 0; i < NUM_SCORES; ++i )
            {
                // The ';' is the terminator parse() reads up to, so a ';' typed in a name is written
                // as ',' and cannot end the name early.
                out.writeChars( names[i].replace( ';', ',' ) + ';' );
            }

            out.close();

            byte[] bytes = bout.toByteArray();

            bout.close();

            return bytes;
        }
        catch( IOException e )
        {
        }

        return null;
    }

    public int getScore( int index )
    {
        if( index >= 0 && index < NUM_SCORES )
            return scores[index];

        return -1;
    }

    public String getName( int index )
    {
        if( index >= 0 && index < NUM_SCORES )
            return names[index];

        return "";
    }

    /** Returns true if the score gives a new high score
    **/
    public boolean isHighScore( int score )
    {
        System.out.println("New score:" + Integer.toString(score));
        System.out.println("Previous score:" + Integer.toString(scores[NUM_SCORES-1]));
        // Only a score strictly above the tenth entry qualifies; equalling it is not enough.
        return score > scores[NUM_SCORES - 1];
    }

    /** Saves a new high score if the score is high enough
    *
    */
    public boolean setHighScore( int score, String name )
    {
        if( !isHighScore( score ) )
            return false;

        //Find the position for the new high score
        int newHighScorePos = NUM_SCORES - 1;

        // Walks up while the entry above is not greater, so a new score lands above existing equal
        // scores. Example: with scores 10, 8, 8, 5 and a new 8, the position is 1.
        for( ; newHighScorePos > 0; --newHighScorePos )
        {
            if( scores[newHighScorePos - 1] > score )
                break;
        }

        //Move the lower scores down, so that the new high score fits in the chart
        for( int i = NUM_SCORES - 1; i > newHighScorePos; --i )
        {
            // Shifting from the bottom up drops the old tenth entry.
            scores[i] = scores[i - 1];
            names[i] = names[i - 1];
        }

        scores[newHighScorePos] = score;
        names[newHighScorePos] = name;

        //Save the scores to persistent storage
        if( saveHighScores( this ) )
        {
        }

        // True means the table changed in memory, even if saving failed.
        return true;
    }

    public static void resetHighScores()
    {
        SingleItemDB.delete( "HighScores" );
    }

    /** Loads high scores from the persistent storage
    */
    public static HighScores loadHighScores()
    {
        byte[] bytes = SingleItemDB.load( "HighScores" );

        HighScores hs = parse( bytes );

        //If parse() fails, then set highScores to default values
        if( hs == null )
            hs = new HighScores( null, null );

        return hs;
    }

    /** Saves given HighScores to persistent storage
    */
    public static boolean saveHighScores( HighScores scores )
    {
        // toBytes() returns null on an IOException, which is reported here as false.
        byte[] bytes = scores.toBytes();

        if( bytes == null )
            return false;

        return SingleItemDB.save( "HighScores", bytes );
    }
}
