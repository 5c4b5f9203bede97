import java.io.InputStream;
import java.io.InputStreamReader;

/**
 * Reads the game's texts from the language file "/lang.txt": UTF-8, one text a line, in the order
 * of MenuScreen.str.
 */
public class LanguageLoader
{
    /** Returns the first count texts of the file, or null when it is missing or holds fewer
    */
    public String[] ReadLangFile( int count )
    {
        String[] texts = new String[count];
        int found = 0;

        try
        {
            InputStream in = getClass().getResourceAsStream( "/lang.txt" );

            if( in == null )
                return null;

            InputStreamReader reader = new InputStreamReader( in, "UTF-8" );
            StringBuffer line = new StringBuffer();
            int c;

            while( found < count && ( c = reader.read() ) != -1 )
            {
                if( c == '\n' )
                {
                    texts[found++] = line.toString();
                    line.delete( 0, line.length() );
                }
                else if( c != '\r' )
                {
                    line.append( (char) c );
                }
            }

            // The last text may end without a line break.
            if( found < count && line.length() > 0 )
                texts[found++] = line.toString();

            reader.close();
        }
        catch( Exception e )
        {
            return null;
        }

        if( found < count )
            return null;

        return texts;
    }
}
