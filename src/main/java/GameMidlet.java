import java.io.IOException;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

public class GameMidlet extends MIDlet
{				
	public GameMidlet()
	{
		// The static quitApp() and the image helpers reach the MIDlet through this field, so it is
		// set as soon as the instance exists.
		instance = this;
   	}   	
    	
	public void startApp()
    {
    	// The host opens record stores only from the first startApp() on, not while the
    	// constructor runs, so the stored settings and high scores are read here, once.
    	if ( !started )
    	{
    		started = true;
    		menuScreen.loadSettings();
    		menuScreen.hs = HighScores.loadHighScores();
    	}
    	setDisplayable(menuScreen);
		menuScreen.showMenu();
    }
	
	public void setDisplayable(Displayable disp)
	{
		Display.getDisplay(this).setCurrent(disp);
	}
		
    public void pauseApp()
    {
    	// To pause game, must make sure game is still in process of running.
    	if ( menuScreen.gameScreen.running )
    	{
    		menuScreen.gameScreen.pause();		
    		// The game is stopped before it is saved, so the stored state matches what the player
    		// last saw.
    		menuScreen.gameScreen.quickSave();
    	}
    }
    
    /**
    * Called when the application is [in the process of being forced] destroyed.
    * 
    * @param unconditional  If true don't ask user if application can be
    * destroyed (e.g. incoming phone call)
    */
    public void destroyApp(boolean unconditional)
	{
		// Take care of anything that needs to happen exactly once
		// at the end of the lifetime of the midlet.
		menuScreen.cleanUp();
	}

    /**
    * This should be called from anyone who wants to exit the program.
    */
	public static void quitApp()
	{
        // notifyDestroyed() does not call destroyApp() itself, so cleanup is run first. The field
        // is cleared afterwards, so quitApp() must only be called once.
        instance.destroyApp(true);
        instance.notifyDestroyed(); 
        instance = null;
	}

	/**
	 * Just a little helper to simplify opening image resource files.
	 * 
	 * @param name The name of the image file in the directory '/Images/'
	 * 
	 * @return The Image object or null, if an error occured.
	 */
	public static Image getImage( String name )
	{
		Image retImage = null;

		try
		{
			// The name has no folder or extension: "faller1" loads "/Images/faller1.png". A
			// missing file gives null rather than an exception.
			retImage = Image.createImage( "/Images/"+name+".png" );
		}
		catch( IOException ex )
		{
		}
		return retImage;
	}

	/**
	 * Grabs a subpart of an image.
	 * 
	 * @param image The image to clip from
	 * @param x The x start in the image to get data from
	 * @param y The y start in the image to get data from
	 * @param width The width to grab
	 * @param height The height to grab
	 * @return the image part or null if an error occured
	 */
	public static Image grabSubImage(Image image, int x, int y, int width, int height)
	{
		Image retImg = null;

		try
		{
			// the given rectangle has to be inside the image
			if ((x+width > image.getWidth()) || (y+height > image.getHeight()))
			{
				retImg = null;
			}			
			else
			{
				// First create the empty Image
				retImg = Image.createImage(width, height);
				// draw the image
				retImg.getGraphics().drawImage(image, -x, -y, Graphics.TOP | Graphics.LEFT);
			}
		}
		catch( Exception ex )
		{
		}
		return retImg;
	}

	/**
	 * Grabs a subpart of an image.
	 * 
	 * @param image The image to clip from
	 * @param subs the sub image definitions
	 * @return the images parts or null if an error occured
	 */
	public static Image[] grabSubImages(Image image, int[][] subs )
	{
		Image[] retImgs = null;

		try
		{
			int i=0;
			// Each row of subs is {x, y, width, height}, in the order grabSubImage takes them.
			retImgs = new Image[subs.length];
			while( i<subs.length )
			{
				retImgs[i] = grabSubImage(image, subs[i][0], subs[i][1], subs[i][2], subs[i][3] );
				// One failed part discards the whole result, so callers get either every part or
				// null, never a partly filled array.
				if ( retImgs[i] == null )
				{
					retImgs = null;
					break;
				}
				i++;
			}
		}
		catch( Exception ex )
		{
		}
		return retImgs;
	}

	/** The one and only Instance */
	public static GameMidlet instance;

	/** Set by the first startApp() */
	private boolean started;

	/** The MenuScreen, which also owns the GameScreen */
	public MenuScreen menuScreen = new MenuScreen();
}
