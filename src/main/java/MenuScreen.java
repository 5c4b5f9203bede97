/*
 * Runs the game's menu and game-over canvas and handles the commands from the canvas and from each
 * of its forms. The constructor loads the display strings, builds the commands and setting
 * controls and reads the high-score table. commandAction sends menu commands to the show methods,
 * which change the current displayable, and handles BACK and OK according to the screen that sent
 * them. After showGameOver, OK either opens the name form, with newHighScore set so the next OK
 * there saves the score, or goes back to the menu. Settings are saved as five ints and read back
 * in the same order.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.TextField;

public class MenuScreen extends Canvas implements CommandListener {

    /**
     * Built-in display strings. Code elsewhere reads them by fixed index, for example str[7] for
     * the quit label and str[27] for the game-over text, so a replacement table must keep the same
     * order.
     */
    public String[] str =
        {
            "PLAY",
            "OK",
            "RESUME",
            "HIGH SCORES",
            "Your name",
            "INSTRUCTIONS",
            "SETTINGS",
            "QUIT",
            "Difficulty",
            "Starting level",
            "Level",
            "Beginner",
            "Intermediate",
            "Expert",
            "Sounds",
            "On",
            "Off",
            "Paused",
            "New high score!",
            "Catch parachuters " +
            "falling from the sky. ",
            "Use 4 and 6 to move " +
            "left and right, " +
            "0 for pause. ",
            "Select Settings " +
            "from the menu " +
            "to change the " +
            "difficulty level. ",
            "The higher the " +
            "difficulty level, " +
            "the smaller your " +
            "boat. ",
            "You score 2 points " +
            "every time you " +
            "catch a parachuter " +
            "on the Beginner " +
            "level, 3 points on " +
            "the Intermediate level " +
            "and 4 points on the " +
            "expert level. ",
            "You can pause the " +
            "game by pressing " +
            "the 0 button. ",
            "Pressing a soft " +
            "key will return you " +
            "to the menu. ",
            "If your game is " +
            "interrupted by a call " +
            "or you choose to " +
            "return to the menu, "+
            "you can resume " +
            "the game by selecting " +
            "Continue.",
            "Game Over",
            "BACK",
            "ABOUT",
            "BUY THIS GAME",
            "Lights",
            "Vibra"
        };

    public static final byte MODE_MENU = 1;
    public static final byte MODE_GAMEOVER = 2;

    /**
     * Starts at 0, which matches neither mode constant, so paint draws the splash screen until
     * showMenu or showGameOver sets a mode.
     */
    private byte mode;

    //Gameover stuff
    private int gameOverScore = 0;

    public boolean buynow = false;

    //Resources
    Image splashImage;

    public Command quitComm;
    public Command backComm;
    public Command okComm;
    public Command newGameComm;
    public Command instructionsComm;
    public Command highScoresComm;
    public Command settingsComm;
    public Command continueComm;
    public Command aboutComm;
    public Command buyComm;

    private Form highScoresForm;
    private Form nameForm;
    private Form instructionsForm;
    private Form settingsForm;
    private Form aboutForm;

    private TextField nameField;

    public HighScores hs;
    boolean newHighScore;

    public ChoiceGroup difficulty;
    public ChoiceGroup level;
    public ChoiceGroup sound;
    public ChoiceGroup vibra;
    public ChoiceGroup lights;

    public GameScreen gameScreen;


    /**
     * The canvas registers itself as its own listener. init is wrapped so that a failed resource
     * load only prints a stack trace, which can leave later fields null; showMenu checks most
     * commands for null for this reason.
     */
    public MenuScreen()
    {
        super();
        setCommandListener( this );

        try
        {
            init();
        }
        catch( Exception e )
        {
            e.printStackTrace();
        }
    }

    private void init() throws Exception
    {
        splashImage = GameMidlet.getImage( "splash" );

        LanguageLoader ll = new LanguageLoader();
        // A null result keeps the built-in English table. A non-null result replaces the whole
        // table.
        String loaded[] = ll.ReadLangFile(33);
        if(loaded!=null)
            str = loaded;

        // The game screen is created here, after str is final, and gets a back-reference to this
        // menu.
        gameScreen = new GameScreen(this);


        quitComm = new Command( str[7], Command.EXIT, 10 );
        backComm = new Command( str[28], Command.BACK, 1 );
        okComm = new Command( str[1], Command.OK, 1 );
        newGameComm = new Command( str[0], Command.SCREEN, 2 );
        instructionsComm = new Command( str[5], Command.SCREEN, 3 );
        highScoresComm = new Command( str[3], Command.SCREEN, 3 );
        settingsComm = new Command( str[6], Command.SCREEN, 3 );
        continueComm = new Command( str[2], Command.SCREEN, 1 );
        aboutComm = new Command(str[29], Command.SCREEN, 4);

        //Forms
        nameForm = new Form( str[18] );
        // The field takes at most 10 characters. This matches the length that HighScores.parse
        // truncates stored names to.
        nameField = new TextField( str[4], "", 10, TextField.ANY );
        nameForm.append( nameField );
        nameForm.addCommand( okComm );
        nameForm.setCommandListener( this );

        difficulty = new ChoiceGroup( str[8], ChoiceGroup.EXCLUSIVE );
        difficulty.append( str[11], null );
        difficulty.append( str[12], null );
        difficulty.append( str[13], null );
        // Index 1 is the middle entry, built from str[12], so a new install starts at that
        // difficulty until loadSettings applies a saved choice.
        difficulty.setSelectedIndex( 1, true );

        level = new ChoiceGroup( str[9], ChoiceGroup.EXCLUSIVE );
        // The labels show levels 1, 3, 5, 7 and 9, but only the selected index (0 to 4) is stored
        // by saveSettings.
        level.append( str[10] + " 1", null );
        level.append( str[10] + " 3", null );
        level.append( str[10] + " 5", null );
        level.append( str[10] + " 7", null );
        level.append( str[10] + " 9", null );
        level.setSelectedIndex( 0, true );

        sound = new ChoiceGroup( str[14], ChoiceGroup.EXCLUSIVE );
        sound.append( str[15], null );
        sound.append( str[16], null );
        sound.setSelectedIndex( 0, true );

        vibra = new ChoiceGroup( str[32], ChoiceGroup.EXCLUSIVE );
        vibra.append( str[15], null );
        vibra.append( str[16], null );
        vibra.setSelectedIndex( 0, true );

        lights = new ChoiceGroup( str[31], ChoiceGroup.EXCLUSIVE );
        lights.append( str[15], null );
        lights.append( str[16], null );
        lights.setSelectedIndex( 0, true );

        //Initialize highScores
        if( hs == null )
            hs = HighScores.loadHighScores();
    }


    /**
     * Uses two separate if-chains: the first handles menu commands from any screen, and the second
     * handles BACK and OK according to the displayable d that raised them. EXIT is matched by its
     * command type rather than by identity. Any exception is printed and then swallowed, so a
     * failing command leaves the current screen unchanged.
     */
    public void commandAction( Command command, Displayable d )
    {
        try
        {
            //Commands that work on all screens
            if( command.getCommandType() == Command.EXIT )
            {
                GameMidlet.quitApp();
            }
            else if( command == newGameComm )
            {
                newGame();
            }
            else if( command == instructionsComm )
            {
                showInstructions();
            }
            else if( command == highScoresComm )
            {
                showHighScores();
            }
            else if( command == settingsComm )
            {
                showSettings();
            }
            else if( command == aboutComm )
            {
                showAbout();
            }
            else if( command == continueComm )
            {
                // resume from last session
                if( gameScreen.quickLoad() )
                {
                    GameMidlet.instance.setDisplayable( gameScreen );
                }
            }

            if( command == backComm )
            {
                //Go back to main menu
                if( d == highScoresForm ||
                    d == instructionsForm ||
                    d == settingsForm ||
                    d == aboutForm )
                {
                    showMenu();
                }

            }
            else if( command == okComm )
            {
                if( d == nameForm )
                {
                    //Save the new highscore
                    if( newHighScore )
                    {
                        hs.setHighScore( gameOverScore, nameField.getString() );
                    }
                    newHighScore = false;
                    showHighScores();
                }

                if( d == this )
                {
                    switch( mode )
                    {
                        case MODE_GAMEOVER:
                            //Game over
                            if( hs.isHighScore( gameOverScore ) )
                            {
                                //Enter your name
                                GameMidlet.instance.setDisplayable( nameForm );
                                // Set after the form is shown. The OK handler for nameForm reads
                                // this flag to decide whether to save.
                                newHighScore = true;
                            }
                            else
                            {
                                //Good game, now skip highscores
                                showMenu();
                            }
                            break;
                    }
                }
            }
        }
        catch( Exception e )
        {
            e.printStackTrace();
        }
    }

    /**
     * Replaces the game-over commands with the menu commands. Continue is offered only while a
     * QuickSave record exists, so it disappears after newGame deletes that record.
     */
    public void showMenu()
    {


        removeCommand( okComm );
        removeCommand( backComm );

        addCommand( quitComm );
        if( newGameComm != null )
            addCommand( newGameComm );
        if( instructionsComm != null )
            addCommand( instructionsComm );
        if( highScoresComm != null )
            addCommand( highScoresComm );
        if( settingsComm != null )
            addCommand( settingsComm );
        addCommand(aboutComm);
        if( SingleItemDB.load( "QuickSave" ) != null )
        {
            // there is quicksave
            if( continueComm != null )
                addCommand( continueComm );
        }

        mode = MODE_MENU;

        // we aren't over so remove flag
        newHighScore = false;

        GameMidlet.instance.setDisplayable( this );
    }

    public void showAbout() {

        // Each form is built lazily on first use and reused after that; the shared backComm brings
        // the player back to the menu.
        if( aboutForm == null )
        {
            aboutForm = new Form( str[29] );
            aboutForm.append("Version: 1.14.14\nCopyright: Sample Studio");
            aboutForm.addCommand( backComm );
            aboutForm.setCommandListener( this );
        }

        GameMidlet.instance.setDisplayable( aboutForm );
    }

    public void showInstructions()
    {
        if( instructionsForm == null )
        {
            instructionsForm = new Form( str[5] );

            // Pairs of strings are joined into paragraphs, with spaces separating the sentences.
            instructionsForm.append( str[19] + " " +
                                     str[20] + " " );
            instructionsForm.append( str[21] + " " );

            instructionsForm.append( str[22] + " " +
                                     str[23] + " "  );

            instructionsForm.append( str[24] + " " +
                                     str[25] + " " +
                                     str[26] );

            instructionsForm.addCommand( backComm );
            instructionsForm.setCommandListener( this );
        }

        GameMidlet.instance.setDisplayable( instructionsForm );
    }

    public void showSettings()
    {
        if( settingsForm == null )
        {
            // The controls added here are the same ChoiceGroup objects that loadSettings and
            // saveSettings read and write, so choices made on this form are the ones persisted.
            settingsForm = new Form( str[6] );
              settingsForm.append( sound );
              settingsForm.append( vibra );
              settingsForm.append( lights );

            settingsForm.append( difficulty );
            settingsForm.append( level );

            settingsForm.addCommand( backComm );
            settingsForm.setCommandListener( this );
        }

        GameMidlet.instance.setDisplayable( settingsForm );
    }

    public void showHighScores()
    {
        if( highScoresForm == null )
        {
            highScoresForm = new Form( str[3] );

            highScoresForm.addCommand( backComm );
            highScoresForm.setCommandListener( this );
        }

        //Clean up
        for( int i = highScoresForm.size(); i > 0; --i )
        {
            highScoresForm.delete( 0 );
        }

        String text = "";

        for( int i = 0; i < HighScores.NUM_SCORES; ++i )
        {
            // Builds one line per rank. A fresh table gives "1. 0 -" for the first line.
            text += "" + ( i + 1 ) + ". " + hs.getScore( i ) + " " + hs.getName( i ) + "\n";
        }

        highScoresForm.append( text );

        GameMidlet.instance.setDisplayable( highScoresForm );
    }

    /**
     * The score is kept for the later OK. Every menu command is removed so that OK is the only
     * action on the canvas, and the GAMEOVER mode makes paint draw the game-over text.
     */
    public void showGameOver(int score)
    {
        gameOverScore = score;

        mode = MODE_GAMEOVER;

        removeCommand( backComm );
        removeCommand( quitComm );
        removeCommand( newGameComm );
        removeCommand( instructionsComm );
        removeCommand( highScoresComm );
        removeCommand( continueComm );
        removeCommand( settingsComm );
        removeCommand( aboutComm );
        removeCommand( buyComm );

        addCommand( okComm );

        GameMidlet.instance.setDisplayable( this );
    }

    public void newGame()
    {
        try
        {
            System.err.println( "newgame" );

            System.err.println( "Starting new game" );
            // Deleting the quick save stops the old session from being offered through Continue
            // once a new game starts.
            SingleItemDB.delete( "QuickSave" );

            gameScreen.newGame();
            GameMidlet.instance.setDisplayable( gameScreen );
        }
        catch( Exception e )
        {
            e.printStackTrace();
        }

    }

    /**
     * Sends drawing to paint so that both entry points draw the same screen for the current mode.
     */
    public void update(Graphics g) {

        paint(g);
    }

    protected void paint( Graphics g )
    {
        switch( mode )
        {
            case MODE_GAMEOVER:
                paintGameOver( g );
                break;

            default:
                paintSplash( g );
                break;
        }
    }

    private void paintSplash( Graphics g )
    {
        int width = getWidth();
        int height = getHeight();

        //Background
        g.setColor( 0, 0, 0 );
        g.fillRect( 0, 0, width, height );

        //Logo screen
        g.drawImage( splashImage, width / 2, height / 2, Graphics.VCENTER | Graphics.HCENTER );

    }

    private void paintGameOver( Graphics g )
    {
        int width = getWidth();
        int height = getHeight();

        //Background
        g.setColor( 0, 0, 0 );
        g.fillRect( 0, 0, width, height );

        //Game over text
        g.setColor( 250, 200, 150 );
        // The text's baseline sits on the vertical middle, so the string appears just above the
        // centre line.
        g.drawString( str[27], width / 2, height / 2, Graphics.BASELINE | Graphics.HCENTER );
    }

    /**
     * The game screen cleans up first, and the current setting choices are then written to
     * storage.
     */
    public void cleanUp() {
        gameScreen.cleanUp();
        saveSettings();

    }

    private static final String SETTINGS_NAME = "Settings";
    public void loadSettings()
    {
        byte[] b = SingleItemDB.load( SETTINGS_NAME );

        // A missing or empty record leaves the default choices set in init.
        if( b == null || b.length == 0 )
            return;

        ByteArrayInputStream bais = new ByteArrayInputStream( b );

        DataInputStream dis = new DataInputStream( bais );

        try
        {
            // Reads in the same order saveSettings writes: difficulty, level, sound, lights,
            // vibra. An out-of-range index or a short record throws, which stops reading; groups
            // read before that keep their new values and the rest keep their old ones.
            difficulty.setSelectedIndex( dis.readInt(), true );
            level.setSelectedIndex( dis.readInt(), true );
            sound.setSelectedIndex( dis.readInt(), true );
            lights.setSelectedIndex( dis.readInt(), true );
            vibra.setSelectedIndex( dis.readInt(), true );

            dis.close();
        }
        catch( Exception e )
        {
        }
    }
    /** Stores current settings
     */
    private void saveSettings()
    {
        // Writes five ints, 20 bytes in all. If a write fails, the bytes already in the buffer are
        // still saved below.
        ByteArrayOutputStream baos = new ByteArrayOutputStream();

        DataOutputStream dos = new DataOutputStream( baos );

        try
        {
            dos.writeInt( difficulty.getSelectedIndex() );
            dos.writeInt( level.getSelectedIndex() );
            dos.writeInt( sound.getSelectedIndex() );
            dos.writeInt( lights.getSelectedIndex() );
            dos.writeInt( vibra.getSelectedIndex() );

            dos.close();
        }
        catch( Exception e )
        {
        }

        SingleItemDB.save( SETTINGS_NAME, baos.toByteArray() );
    }
}
