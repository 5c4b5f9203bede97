/*
 * Drives the game through Emulator the way a player would: get the live menu, which starts the
 * MIDlet when none runs, choose commands, press keys on the game screen, then check the screen
 * shown, the command labels, the QuickSave record and private GameScreen fields read by
 * reflection. The MIDlet and the in-memory record store are shared by every test in the JVM. Most
 * tests therefore build their own start state with Emulator.play or Emulator.resume. QUIT clears
 * GameMidlet.instance, and the next Emulator.menu() starts the MIDlet again through the host. The
 * rule tests place a faller just above the catch line or the sea and wait for the game loop to
 * act.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.util.Arrays;

import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.StringItem;
import javax.microedition.lcdui.TextField;

import org.junit.Test;

/**
 * One test a job of the game, driven through the running MIDlet with the player's commands and
 * keys, then the game rules those jobs rest on.
 */
public class GameMidletTest
{
    /**
     * Key code passed to keyPressed; the tests expect it to quick-save the running game and bring
     * back the menu.
     */
    private static final int SOFT_KEY = -6;

    /** The form that a menu command shows */
    private static Form open( Command command ) throws Exception
    {
        Emulator.menu().showMenu();
        Emulator.choose( command );
        return (Form) Emulator.current();
    }

    private static void assertBackReturnsToTheMenu() throws Exception
    {
        // The identity check expects the same menu object back, not a new screen.
        Emulator.choose( Emulator.menu().backComm );
        assertTrue( Emulator.current() == Emulator.menu() );
    }

    @Test
    public void startShowsTheSplashWithTheMenuCommands() throws Exception
    {
        // startLabels were read at the first start in this JVM, so this check does not depend on
        // commands, such as RESUME, that other tests make the menu show.
        MenuScreen menu = Emulator.menu();
        assertEquals( Arrays.asList( "PLAY", "INSTRUCTIONS", "HIGH SCORES", "SETTINGS", "ABOUT", "QUIT" ),
                      Emulator.startLabels );

        menu.showMenu();
        // Paints the menu off screen and samples the centre pixel; masking with 0xffffff drops the
        // alpha byte, so only a non-black colour passes.
        Image screen = Image.createImage( menu.getWidth(), menu.getHeight() );
        menu.paint( screen.getGraphics() );
        int[] centre = new int[1];
        screen.getRGB( centre, 0, 1, menu.getWidth() / 2, menu.getHeight() / 2, 1, 1 );
        assertTrue( "splash drawn", ( centre[0] & 0xffffff ) != 0 );
    }

    @Test
    public void menuTextsComeFromTheLanguageFile() throws Exception
    {
        BufferedReader file = new BufferedReader( new InputStreamReader(
            getClass().getResourceAsStream( "/lang.txt" ), "UTF-8" ) );
        // BufferedReader.readLine strips line breaks as ReadLangFile does, so the arrays compare
        // equal; 33 succeeding and 34 giving null together pin the file to exactly 33 texts.
        String[] lines = new String[33];
        for( int i = 0; i < lines.length; i++ )
            lines[i] = file.readLine();

        MenuScreen menu = Emulator.menu();
        assertArrayEquals( lines, new LanguageLoader().ReadLangFile( 33 ) );
        assertArrayEquals( lines, menu.str );
        assertEquals( lines[0], menu.newGameComm.getLabel() );
        assertNull( new LanguageLoader().ReadLangFile( 34 ) );
    }

    @Test
    public void playStartsTheChosenGameAndTheBasketMoves() throws Exception
    {
        MenuScreen menu = Emulator.menu();
        GameScreen game = menu.gameScreen;
        // The settings are chosen on the menu's own ChoiceGroups; the asserts below show
        // difficulty index 0 becoming state 2 and level index 2 becoming level 4.
        menu.difficulty.setSelectedIndex( 0, true );
        menu.level.setSelectedIndex( 2, true );

        Emulator.play();
        assertEquals( 4, Emulator.state( "level" ) );
        assertEquals( 2, Emulator.state( "difficulty" ) );
        // Fallers appear asynchronously, so keys are sent only once one exists.
        Emulator.waitFor( () -> Emulator.state( "fallingCount" ) > 0 );

        game.keyPressed( GameScreen.KEY_NUM6 );
        game.keyPressed( GameScreen.KEY_NUM6 );
        // Three moves right leave playerSlot at 2, so moves past the last of the three slots are
        // expected to do nothing.
        game.keyPressed( GameScreen.KEY_NUM6 );
        assertEquals( "three baskets on Beginner", 2, Emulator.state( "playerSlot" ) );
        game.keyPressed( GameScreen.KEY_NUM4 );
        assertEquals( 1, Emulator.state( "playerSlot" ) );

        // 0 pauses, and painting the paused screen only has to finish without throwing.
        game.keyPressed( GameScreen.KEY_NUM0 );
        game.paint( Image.createImage( game.getWidth(), game.getHeight() ).getGraphics() );
    }

    @Test
    public void zeroPausesAndTheNextKeyOnlyUnpauses() throws Exception
    {
        GameScreen game = Emulator.game();
        // One faller at x 50, y 20, no swimmers, difficulty 1; resume also unpauses it with key 5.
        Emulator.resume( 0, 0, 0, 1, 0, new int[][] { { 50, 20 } } );

        game.keyPressed( GameScreen.KEY_NUM0 );
        assertTrue( game.paused );
        // Two snapshots taken half a second apart must be byte-equal, so nothing in the saved
        // state may change while paused.
        byte[] paused = Emulator.snapshot();
        Thread.sleep( 500 );
        assertArrayEquals( "nothing moves", paused, Emulator.snapshot() );

        // The unpausing key is used up: 6 would move the basket right, yet playerSlot stays 0.
        game.keyPressed( GameScreen.KEY_NUM6 );
        assertFalse( game.paused );
        assertEquals( 0, Emulator.state( "playerSlot" ) );
        // The state has to change again, which shows the loop runs after unpausing.
        Emulator.waitFor( () -> !Arrays.equals( paused, Emulator.snapshot() ) );
    }

    @Test
    public void aSoftKeySavesTheGameAndResumeRestoresItPaused() throws Exception
    {
        MenuScreen menu = Emulator.menu();
        GameScreen game = menu.gameScreen;
        Emulator.play();
        Emulator.waitFor( () -> Emulator.state( "fallingCount" ) > 0 );

        // The save must be written before the menu appears; these bytes are what RESUME is
        // expected to restore.
        game.keyPressed( SOFT_KEY );
        assertTrue( Emulator.current() == menu );
        assertTrue( Emulator.labels( menu ).contains( "RESUME" ) );
        byte[] saved = SingleItemDB.load( "QuickSave" );

        // RESUME must restore the exact bytes, leave the game paused and delete the record, so a
        // save is used once.
        Emulator.choose( menu.continueComm );
        assertTrue( Emulator.current() == game );
        assertTrue( game.paused );
        assertArrayEquals( saved, Emulator.snapshot() );
        assertNull( "RESUME is no longer offered", SingleItemDB.load( "QuickSave" ) );

        // Leaving again writes a new save, which PLAY must delete before the fresh game starts.
        game.keyPressed( SOFT_KEY );
        Emulator.play();
        assertNull( "PLAY removes the save", SingleItemDB.load( "QuickSave" ) );
    }

    @Test
    public void theHostPausingSavesTheGameAndStartOffersResume() throws Exception
    {
        MenuScreen menu = Emulator.menu();
        Emulator.play();

        // pauseApp is called directly, as the host would call it; it must pause the game and write
        // the quick save.
        GameMidlet.instance.pauseApp();
        assertTrue( menu.gameScreen.paused );
        assertNotNull( SingleItemDB.load( "QuickSave" ) );

        // startApp after a pause must show the menu offering RESUME rather than go straight back
        // into the game.
        GameMidlet.instance.startApp();
        assertTrue( Emulator.current() == menu );
        assertTrue( Emulator.labels( menu ).contains( "RESUME" ) );
    }

    @Test
    public void theThirdMissEndsTheGameAndAHighScoreAsksForAName() throws Exception
    {
        MenuScreen menu = Emulator.menu();
        // Two misses, no fallers and one swimmer at x -7: that swimmer is expected to bring the
        // third miss, so the game ends by itself.
        Emulator.resume( 0, 1000, 2, 1, 0, new int[0][], -7 );
        Emulator.waitFor( () -> Emulator.current() == menu );
        assertFalse( menu.gameScreen.running );
        assertEquals( Arrays.asList( "OK" ), Emulator.labels( menu ) );

        // The first OK opens the name form because 1000 is expected to rank; item 0 is its
        // TextField, and the second OK stores the name and shows HIGH SCORES.
        Emulator.choose( menu.okComm );
        Form nameForm = (Form) Emulator.current();
        ( (TextField) nameForm.get( 0 ) ).setString( "Ann" );
        Emulator.choose( menu.okComm );
        assertEquals( "HIGH SCORES", Emulator.current().getTitle() );
        HighScores stored = HighScores.loadHighScores();
        assertEquals( 1000, stored.getScore( 0 ) );
        assertEquals( "Ann", stored.getName( 0 ) );

        // A score of 0 is expected not to rank, so OK goes straight back to the menu with PLAY
        // offered.
        Emulator.resume( 0, 0, 2, 1, 0, new int[0][], -7 );
        Emulator.waitFor( () -> Emulator.current() == menu );
        Emulator.choose( menu.okComm );
        assertTrue( "no name asked for a low score", Emulator.current() == menu );
        assertTrue( Emulator.labels( menu ).contains( "PLAY" ) );
    }

    @Test
    public void highScoresListTheTableAndBackReturns() throws Exception
    {
        MenuScreen menu = Emulator.menu();
        // Each row is rank, ". ", score, space, name and a line break; checking the first and last
        // rows pins the format from 1 to 10.
        String text = ( (StringItem) open( menu.highScoresComm ).get( 0 ) ).getText();
        assertTrue( text.startsWith( "1. " + menu.hs.getScore( 0 ) + " " + menu.hs.getName( 0 ) + "\n" ) );
        assertTrue( text.endsWith( "10. " + menu.hs.getScore( 9 ) + " " + menu.hs.getName( 9 ) + "\n" ) );
        assertBackReturnsToTheMenu();
    }

    @Test
    public void instructionsShowTheirTextsAndBackReturns() throws Exception
    {
        MenuScreen menu = Emulator.menu();
        Form form = open( menu.instructionsComm );
        assertEquals( "INSTRUCTIONS", form.getTitle() );
        // The text is str[19] and str[20], each followed by one space.
        assertEquals( menu.str[19] + " " + menu.str[20] + " ", ( (StringItem) form.get( 0 ) ).getText() );
        assertBackReturnsToTheMenu();
    }

    @Test
    public void aboutShowsTheVersionAndBackReturns() throws Exception
    {
        Form form = open( Emulator.menu().aboutComm );
        assertTrue( ( (StringItem) form.get( 0 ) ).getText().startsWith( "Version: " ) );
        assertBackReturnsToTheMenu();
    }

    @Test
    public void settingsChosenBeforeQuitAreRestoredAtTheNextStart() throws Exception
    {
        MenuScreen menu = Emulator.menu();
        // The checks after restarting show that items 0, 3 and 4 are sound, difficulty and level.
        Form form = open( menu.settingsComm );
        ( (ChoiceGroup) form.get( 0 ) ).setSelectedIndex( 1, true );
        ( (ChoiceGroup) form.get( 3 ) ).setSelectedIndex( 2, true );
        ( (ChoiceGroup) form.get( 4 ) ).setSelectedIndex( 2, true );
        Emulator.choose( menu.backComm );
        // QUIT ends the MIDlet, so the restarted menu below can only show these choices if they
        // were stored.
        Emulator.choose( menu.quitComm );

        MenuScreen restarted = Emulator.menu();
        assertTrue( restarted != menu );
        assertEquals( 1, restarted.sound.getSelectedIndex() );
        assertEquals( 2, restarted.difficulty.getSelectedIndex() );
        assertEquals( 2, restarted.level.getSelectedIndex() );

        // Difficulty index 2 gives state 0, the reverse of index 0 giving 2 above, and level index
        // 2 again gives level 4.
        Emulator.play();
        assertEquals( 4, Emulator.state( "level" ) );
        assertEquals( 0, Emulator.state( "difficulty" ) );
    }

    @Test
    public void quitSavesTheRunningGameAndEndsTheMidlet() throws Exception
    {
        MenuScreen menu = Emulator.menu();
        Emulator.play();
        // The soft key writes a save; deleting it here means the check below only passes if QUIT
        // writes one itself.
        menu.gameScreen.keyPressed( SOFT_KEY );
        SingleItemDB.delete( "QuickSave" );

        Emulator.choose( menu.quitComm );
        // A null instance is what makes Emulator.menu() start the MIDlet again through the host.
        assertNull( GameMidlet.instance );
        assertNotNull( "the running game is saved", SingleItemDB.load( "QuickSave" ) );
        assertTrue( Emulator.labels( Emulator.menu() ).contains( "RESUME" ) );
    }

    @Test
    public void aCatchScoresTwoThreeOrFourByDifficulty() throws Exception
    {
        // The faller starts one pixel above catchY, at x 21, which is expected to lie over the
        // basket at the left.
        int catchY = Emulator.state( "catchY" );
        // Points by difficulty state: 0 gives 4, 1 gives 3 and 2 gives 2; for example, difficulty
        // 1 from score 10 ends at 13.
        int[] points = { 4, 3, 2 };

        for( int difficulty = 0; difficulty < 3; difficulty++ )
        {
            Emulator.resume( 0, 10, 0, difficulty, 0, new int[][] { { 21, catchY - 1 } } );
            Emulator.waitFor( () -> Emulator.state( "catches" ) == 1 );
            assertEquals( 10 + points[difficulty], Emulator.state( "score" ) );
        }
    }

    @Test
    public void aParachuterReachingTheSeaSwimsOffAsAMiss() throws Exception
    {
        // The sea is taken to lie 10 pixels above the screen bottom; the faller starts 2 above it,
        // and the swimmer at x 30 is already in the water.
        int sea = Emulator.game().getHeight() - 10;
        Emulator.resume( 0, 0, 0, 1, 0, new int[][] { { 80, sea - 2 } }, 30 );

        // Landing adds a second swimmer without a miss; the miss comes only when a swimmer leaves,
        // which brings the count back to 1.
        Emulator.waitFor( () -> Emulator.state( "swimmerCount" ) == 2 );
        assertEquals( 0, Emulator.state( "misses" ) );
        Emulator.waitFor( () -> Emulator.state( "misses" ) == 1 );
        assertEquals( 1, Emulator.state( "swimmerCount" ) );
    }

    @Test
    public void everyFiftyCatchesRaiseTheLevelAndEvenLevelsForgiveAMiss() throws Exception
    {
        int catchY = Emulator.state( "catchY" );

        // Level 1, one miss, 49 catches: the 50th catch raises the level to 2, and since 2 is even
        // the miss is cleared.
        Emulator.resume( 1, 0, 1, 1, 49, new int[][] { { 21, catchY - 1 } } );
        Emulator.waitFor( () -> Emulator.state( "catches" ) == 50 );
        assertEquals( 2, Emulator.state( "level" ) );
        assertEquals( 0, Emulator.state( "misses" ) );

        // From level 0 the 50th catch gives level 1, which is odd, so the miss stays.
        Emulator.resume( 0, 0, 1, 1, 49, new int[][] { { 21, catchY - 1 } } );
        Emulator.waitFor( () -> Emulator.state( "catches" ) == 50 );
        assertEquals( 1, Emulator.state( "level" ) );
        assertEquals( 1, Emulator.state( "misses" ) );
    }
}
