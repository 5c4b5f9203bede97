import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.Vector;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;

import org.microemu.MIDletBridge;
import org.microemu.app.Common;

/**
 * Starts the game in MicroEmulator in this JVM, as the host starts it, and reads what a player
 * would see.
 */
public class Emulator
{
    /** The menu's command labels right after the first start */
    static Vector<String> startLabels;

    /** The live menu; starts the MIDlet first, or again through the host after QUIT */
    static MenuScreen menu() throws Exception
    {
        if( GameMidlet.instance == null )
        {
            if( startLabels == null )
                org.microemu.app.Main.main( new String[] { "--rms", "memory", "--appclassloader", "system", "GameMidlet" } );
            else
                ( (Common) MIDletBridge.getMicroEmulator() ).initMIDlet( true );

            waitFor( () -> current() == GameMidlet.instance.menuScreen );

            if( startLabels == null )
                startLabels = labels( GameMidlet.instance.menuScreen );
        }
        return GameMidlet.instance.menuScreen;
    }

    static GameScreen game() throws Exception
    {
        return menu().gameScreen;
    }

    /** The displayable on screen, once the display has handled what is queued */
    static Displayable current() throws Exception
    {
        Display display = Display.getDisplay( GameMidlet.instance );
        CountDownLatch handled = new CountDownLatch( 1 );
        display.callSerially( handled::countDown );
        handled.await( 5, TimeUnit.SECONDS );
        return display.getCurrent();
    }

    static void choose( Command command ) throws Exception
    {
        menu().commandAction( command, current() );
    }

    /** PLAY from the menu */
    static void play() throws Exception
    {
        menu().showMenu();
        choose( menu().newGameComm );
        waitFor( () -> current() == game() );
    }

    static Vector<String> labels( Displayable d ) throws Exception
    {
        Method getCommands = Displayable.class.getDeclaredMethod( "getCommands" );
        getCommands.setAccessible( true );

        Vector<String> labels = new Vector<String>();
        for( Object command : (Vector) getCommands.invoke( d ) )
            labels.add( ( (Command) command ).getLabel() );
        return labels;
    }

    /** A private int of the game screen */
    static int state( String name ) throws Exception
    {
        Field field = GameScreen.class.getDeclaredField( name );
        field.setAccessible( true );
        return field.getInt( game() );
    }

    /** The game's state as the quick save writes it */
    static byte[] snapshot() throws Exception
    {
        Method writeState = GameScreen.class.getDeclaredMethod( "writeState", DataOutputStream.class );
        writeState.setAccessible( true );

        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        writeState.invoke( game(), new DataOutputStream( bytes ) );
        return bytes.toByteArray();
    }

    /**
     * Stores a quick save with the basket at the left, fallers {x, y} under a fully open chute on
     * the straight path and swimmers at x, chooses RESUME and presses a key to unpause.
     */
    static void resume( int level, int score, int misses, int difficulty, int catches,
                        int[][] fallers, int... swimmers ) throws Exception
    {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream( bytes );

        int[] header = { level, score, misses, difficulty, catches, 0, 0, fallers.length, swimmers.length };
        for( int value : header )
            out.writeInt( value );
        for( int[] faller : fallers )
        {
            int[] values = { faller[0], faller[1], 0, 0, 4, 0, 0 };
            for( int value : values )
                out.writeInt( value );
        }
        for( int x : swimmers )
            out.writeInt( x );

        SingleItemDB.save( "QuickSave", bytes.toByteArray() );
        menu().showMenu();
        choose( menu().continueComm );
        waitFor( () -> current() == game() );
        game().keyPressed( GameScreen.KEY_NUM5 );
    }

    interface Condition
    {
        boolean holds() throws Exception;
    }

    static void waitFor( Condition condition ) throws Exception
    {
        for( int i = 0; i < 100 && !condition.holds(); i++ )
            Thread.sleep( 50 );

        if( !condition.holds() )
            throw new AssertionError( "timed out" );
    }
}
