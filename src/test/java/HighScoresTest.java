/*
 * Fills a freshly reset table with ten scores and checks the insertion rules: ranking order,
 * refusal of a score only equal to the tenth, names cut to ten characters, and persistence to a
 * fresh load.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class HighScoresTest
{
    @Test
    public void theTableKeepsTheTenBestInOrderAndAScoreMustBeatTheTenth() throws Exception
    {
        // The MIDlet is started first so HighScores runs inside the emulator.
        Emulator.menu();
        HighScores.resetHighScores();
        HighScores table = HighScores.loadHighScores();
        for( int i = 10; i >= 1; i-- )
            table.setHighScore( i * 10, "p" + i );

        assertTrue( table.setHighScore( 50, "new" ) );
        // After 50 enters, the tenth entry is 20 (p2), so a second 20 is refused.
        assertFalse( "equalling the tenth is not enough", table.setHighScore( 20, "low" ) );
        assertTrue( table.setHighScore( 200, "abcdefghijkl" ) );

        HighScores stored = HighScores.loadHighScores();
        assertEquals( "abcdefghij", stored.getName( 0 ) );
        assertEquals( 100, stored.getScore( 1 ) );
        // A new score goes ahead of an equal older one: "new" at 50 sits at index 6, just before
        // p5.
        assertEquals( "new", stored.getName( 6 ) );
        assertEquals( "p5", stored.getName( 7 ) );
        assertEquals( 30, stored.getScore( 9 ) );
    }
}
