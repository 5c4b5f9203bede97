import com.siemens.mp.game.Sound;
import com.siemens.mp.game.Vibrator;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Random;
import java.util.Timer;
import java.util.TimerTask;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * A canvas that both draws and advances the game. tick() runs from paint(), so the game advances
 * once per repaint of the frame timer.
 */
public class GameScreen extends Canvas
{
	//---------------------------------------------------
	//	Game Definitions.
	//---------------------------------------------------
	private static final int UNUSED_8 = 8 ;
	private static final int CATCHES_PER_LEVEL = 50 ;
	

	private MenuScreen menu ;
	private java.util.Random random ;
	
	private static final int OFF_SCREEN = -10 ;
	// Highest point for catch tests.
	private static int catchY ;		
	
	private Timer frameTimer ;
	private FrameUpdateTask frameTask ;
	private Timer gameTimer ;	
	private GameUpdateTask gameTask ;
	
	private Image buffer ; // Double-buffer


	private Graphics bufferGraphics ;


	//---------------------------------------------------
	//	Game paths
	//---------------------------------------------------
	private int [][] SWAY_PATHS = {
		{ 0 },								// 0: Straight down :)
		{ 1,1,0,0,0,-1,-1,-1,-1,0,0,0,1,1}, // Sway
		{ 2,1,1,0,-1,-1,-2,-1,-1,0,1,1 }, 	// Sway BIG
		{ 1,1,0,0,-1,-1,-1,0,0,1 },		// Sway small
		{ 2,1,1,1,0,0,-1,-1,-1,-2,-2,-1,-1,-1,0,0,1,1,1,2 },
		{2,1,1,0,-1,-1,-2,-1,-1,0,1,1},
		{3,3,2,2,1,0,-1,-2,-2,-3,-3,-3,-2,-2,-1,0,1,2,2,3},
		{4,3,1,-1,-3,-4,-3,-1,1,3},
		{1,0,-1,-1,-2,-1,-1,0,1,1},
		{2,1,1,0,-1,-1,-1,0,1,1},
		{2,1,0,-1,-2,-2,-3,-3,-3,-2,-2,-1,0,1,2,2},
		{3,3,2,2,1,0,-1,-2,-2,-2,-1,0,1,2,2,3}
	};

	//---------------------------------------------------
	//	Game levels, one row per level:
	//	[0] = How many paths are available at that level.
	//	[1] = The minimum permissable "gap" between two catches at that level.
	//	[2] = The chance (in percent) of spawning a faller each frame.
	//	[3] = The speed of the game (frames per second) at that level.
	//---------------------------------------------------
	private static final int SETTING_PATHS = 0 ,
		SETTING_GAP = 1 , 
		SETTING_SPAWN = 2 , 
		SETTING_SPEED = 3 ; 

	private int [][] LEVEL_SETTINGS = 
		{  
			{3,5,15,6},
			{4,5,15,7},
			{5,5,20,8},
			{6,5,25,9},		
			{7,5,25,10},
			{7,4,25,10},
			{9,4,30,10},
			{11,4,33,10} ,
			{11,4,36,10} ,
			{11,3,36,10},		
			{11,3,40,10} ,
			{11,3,44,10} ,
			{11,3,48,10},		
			{11,3,52,10} ,
			{11,3,56,10} ,
			{11,3,60,10} 	
		} ;
	private static final int MAX_LEVEL = 15 ;
		
	// Marks an unused faller slot or an empty future catch.
	private static final int EMPTY = -1 ;
	
	private static final int HIDDEN_X = -100 ;
	int [] chuteSpeeds = { 8,6,4,3,2 } ;
	//---------------------------------------------------
	//	Game variables.
	//---------------------------------------------------
	private static final int MAX_FALLERS = 12 ,		// Maximum number of fallers.
		MAX_SWIMMERS = 12 ;
		
	private Faller [] fallers ;
	private Swimmer [] swimmers ;

	private int playerSlot ,
		 futureSlot = 0 ,
		level , catches , difficulty ,
		score , misses , animTick ,
		fallingCount ,
		swimmerCount ;

	// All of these will be given their settings in resetGame() :
	boolean running , 		// Is the game running.
		paused ,		// If the game is paused,
		sound ,
		vibra ;
		
	byte [] futureCatches = new byte [100] ;

	//---------------------------------------------------
	//	Images.
	//---------------------------------------------------
	private Image UNUSED_IMAGE ;
	private Image []
		parachuteImages = new Image[4] , 
		miscImages = new Image[12] , 
		fallerImages = new Image[6] ;

	// Indices into miscImages.
	private static final int
		IMG_SWIMMER = 0 ,
		IMG_BURGER = 3 ,
		IMG_BURGER_END = 4 ,
		IMG_SCOOP = 5 ,
		IMG_PLATE = 8 ,
		IMG_MBDR = 9 ,
		IMG_BOAT = 10 , 
		IMG_FLYING = 11 ; 
		
	// Pixel X position of left margin of basket  for each of the "danger ratings"
	private final int [][] BASKET_X = 					{ {5,20,35,50,65} , 	// 0
												{5,25,45,65} 	,	// 1
												{5,35,65} 	} ;	// 2
	// The amount of score that each "danger rating" gives i.e. how many points you get for
	// catching.
	private int [] POINTS_PER_CATCH = { 4 , 3, 2 } ;


    /**
    * Reads one packed faller and adds it to the game.
    */
	private boolean readFaller(DataInputStream toRead)
	{
		try
		{
			
			addFaller(	toRead.readInt() , toRead.readInt() , toRead.readInt() ,	// X,Y,Path
					toRead.readInt() , toRead.readInt() , toRead.readInt() , // Phase, Chute, chuteC,
					toRead.readInt() //  Image index.
							) ;
		}
		catch (IOException e)
		{
			e.printStackTrace();
			return false;
		}
		return true;
	}

	private boolean readSwimmer( DataInputStream toRead )
	{
		try
		{
			addSwimmer( toRead.readInt() ) ;		// X 
		}
		catch( IOException e )
		{
			return false;
		}
		return true ;
	}
	


	private void addFaller(
			int x , int y , int path ,
			int phase , int chuteLevel , int chuteCounter , 
			int imageIndex
			)
	{
		int q ;
		// The first slot with imageIndex EMPTY is reused. When all 12 slots are in use, the faller
		// is dropped without notice and fallingCount is left unchanged.
		for ( q=0; ( q < MAX_FALLERS ) && ( fallers[q].imageIndex != EMPTY ) ; q++ ) ;
		if ( q == MAX_FALLERS )
		{
			return ; // FULL!
		}
		fallers[q].x = x ;
		fallers[q].y = y ;
		fallers[q].path = path ;
		fallers[q].phase = phase ;
		fallers[q].imageIndex = imageIndex ;
		fallers[q].chuteLevel = chuteLevel ;
		fallers[q].chuteCounter = chuteCounter ;
		fallingCount ++ ;
		
	}
	
	private void addSwimmer( int x )
	{
		int q ;
		// Free swimmer slots are marked by HIDDEN_X. A full table drops the swimmer, and no miss
		// is ever counted for it.
		for ( q=0 ; ( q < MAX_SWIMMERS ) && ( swimmers[q].x != HIDDEN_X ) ; q++ ) ;
		if ( q == MAX_SWIMMERS )
		{
			return ; // FULL!
		}
		swimmers[q].x = x ;
		swimmers[q].phase = 0 ;
		
		swimmerCount++ ;		
	}
	
	public GameScreen( MenuScreen menuScreen )
	{
		// Initialise.
		menu = menuScreen ;
		
		
		try
		{
			loadResources() ;
		}
		catch ( Exception e )
		{
			e.printStackTrace();
		}
	}
	
	private void startTimer()
	{
		animTick = 0 ;
		
		if ( frameTimer == null )
			frameTimer = new Timer() ;	
		if ( frameTask != null )
			frameTask.cancel ();
		frameTask = new FrameUpdateTask() ;
		// The period is 1000 divided by the level's frames per second: 6 fps gives 166 ms, and 10
		// fps gives 100 ms. The old task is cancelled first, so only one repaint task is ever
		// scheduled.
		frameTimer.schedule( frameTask , 0 , 1000 / LEVEL_SETTINGS[level][SETTING_SPEED] ) ;	
	}
	
	private void stopTimer()
	{			
		// This requires startTimer() to have run at least once, so that frameTask exists.
		frameTask.cancel();
	}


	private void loadResources() throws Exception
	{
		// The catch line is 17 pixels above the bottom of the canvas. A height of 80 gives 63. It
		// is fixed from the height at construction.
		catchY = getHeight()-17 ;
				
		// Set up resources.
		fallers = new Faller[ MAX_FALLERS ] ;		
		for ( int q=0 ; q < MAX_FALLERS ; q++ )
			fallers[q] = new Faller() ;
	
		swimmers = new Swimmer [MAX_SWIMMERS] ;
		for ( int q = 0 ;q < MAX_SWIMMERS ; q++ )
			swimmers[q] = new Swimmer() ;	
			
		fallerImages[0] = GameMidlet.getImage("faller1") ;
		fallerImages[1] = GameMidlet.getImage("faller2") ;
		fallerImages[2] = GameMidlet.getImage("faller3") ;
		fallerImages[3] = GameMidlet.getImage("faller4") ;
		fallerImages[4] = GameMidlet.getImage("faller5") ;
		fallerImages[5] = GameMidlet.getImage("faller6") ;
	
		parachuteImages[0] = GameMidlet.getImage("para1") ;
		parachuteImages[1] = GameMidlet.getImage("para2") ;
		parachuteImages[2] = GameMidlet.getImage("para3") ;
		parachuteImages[3] = GameMidlet.getImage("para4") ;
		
		miscImages[0] = GameMidlet.getImage("misc1") ;
		miscImages[1] = GameMidlet.getImage("misc2") ;
		miscImages[2] = GameMidlet.getImage("misc3") ;
		miscImages[3] = GameMidlet.getImage("misc4") ;
		miscImages[4] = GameMidlet.getImage("misc5") ;
		miscImages[5] = GameMidlet.getImage("misc6") ;
		miscImages[6] = GameMidlet.getImage("misc7") ;
		miscImages[7] = GameMidlet.getImage("misc8") ;
		miscImages[8] = GameMidlet.getImage("misc9") ;
		miscImages[9] = GameMidlet.getImage("misc10") ;
		miscImages[10] = GameMidlet.getImage("misc11") ;
		miscImages[11] = GameMidlet.getImage("misc12");
				
		random = new Random () ;			
	}
	
	public void showNotify()
	{
		startTimer() ;	
	}

	public void hideNotify()
	{
		stopTimer() ;
	}
	public void pause()
	{			
		if ( ! running )
			return ;
			
		stopTimer();
		paused = true ;
	}

	public void resume()
	{
		if ( ! running )
			return ;
		startTimer() ;
	}

	public void keyPressed(int keyCode)
	{				
		int gameAction = getGameAction( keyCode ) ;
		
		// While paused, any key only unpauses. That key has no other effect.
		if ( paused )		// If paused,
		{
			paused = false ;	// unpause
			return ;
		}
				
		if ( ( gameAction == RIGHT ) || ( keyCode == KEY_NUM6 ) )
		{
			// The basket can move to at most index 4, 3 or 2, for 5, 4 or 3 baskets at difficulty
			// 0, 1 or 2.
			if ( playerSlot < BASKET_X[difficulty].length - 1 )
			{
				playerSlot++ ;
				// Catches are also checked on a move, so a faller already inside the catch band is
				// caught as soon as the basket arrives.
				checkCatches();
			}
		}
		else 	if ( ( gameAction == LEFT ) || ( keyCode == KEY_NUM4 ) )
		{
			if ( playerSlot > 0 )
			{
				playerSlot-- ;
				checkCatches();
			}
		}
		else if ( ( gameAction == UP ) || ( keyCode == KEY_NUM2 )
				|| ( gameAction == DOWN ) || ( keyCode == KEY_NUM8 ) 
				|| ( keyCode == KEY_NUM1 ) || ( keyCode == KEY_NUM3 )
				|| ( keyCode == KEY_NUM7 ) || ( keyCode == KEY_NUM9 )
				|| ( keyCode == KEY_NUM5 ) || ( keyCode == KEY_STAR )
				|| ( keyCode == KEY_POUND ) )
		{
			// These keys are ignored.
		}	
		else if ( keyCode == KEY_NUM0)
		{
			paused = true ;	
		}
		else		// Presume left/right soft key or SELECT (fire1) pressed.
		{			
			quickSave() ;
			menu.showMenu() ;
		}
	}

	public void keyReleased(int keyCode)
	{
	}
	
	public void newGame()
	{
		resetGame() ;
		startTimer() ;
	}

	private void resetGame()
	{		
		int q ;
		//  Initialise arrays.
		for ( q=0 ; q < MAX_FALLERS ; q++ )
			fallers[q].imageIndex = EMPTY ;
		for ( q=0 ; q < MAX_SWIMMERS ; q++ )
			swimmers[q].x = HIDDEN_X ;
		for ( q=0 ; q < futureCatches.length ; q++ )
			futureCatches[q] = EMPTY ;
		
		
		playerSlot = 0 ;
		score = 0 ;
		catches = 0 ;
		misses = 0 ;
		
		// Get menu settings.
		difficulty = 2 - menu.difficulty.getSelectedIndex() ; // 2 being easy and 0 being hard :)
		// The menu offers every second level: selection 1 starts at level index 2.
		level = menu.level.getSelectedIndex() * 2 ;		
		sound = ( menu.sound.getSelectedIndex() == 0 ) ;
		vibra = (menu.vibra.getSelectedIndex() == 0 ) ;
		// Initialise values.
		fallingCount = 0 ;
		swimmerCount = 0 ;
		paused = false ;
		running = true ;					
	}
	
	private void increaseLevel()
	{
		if ( level == MAX_LEVEL )
			return ;
		
		level++ ;
		
		// Reaching each even level forgives one miss.
		if ( ( ( level % 2) == 0 ) && ( misses > 0 ) )
			misses-- ;							
		
		// Changes speeds, etc
		stopTimer() ;
		startTimer() ;
	}
		
	
	private void addScore( int points )
	{						
		if ( points > 0 )
			score += points ;
	}
	
	private void spawnFaller( )
	{		
		int basketIndex = Math.abs( random.nextInt() ) % BASKET_X[difficulty].length ;		// Index of the basket the faller will land in.
		int path = Math.abs( random.nextInt()  ) % Math.min (SWAY_PATHS.length,LEVEL_SETTINGS[level][SETTING_PATHS]) ;
		int pathPhase = Math.abs( random.nextInt() ) % SWAY_PATHS[path].length ;
		// Before level 2 a faller starts with chute 1 or 2, and never at chute 0 with its 8 pixels
		// per frame.
		int initChute =  ( level < 2 ) ?			// Always start with a chute before level 2
			1 + Math.abs( random.nextInt() ) % 2 
			: Math.abs( random.nextInt() ) % 3 ;
		int initChuteCounter = Math.abs ( random.nextInt() ) % 3 ;
		
		
		// Note - above variables only temporary... might cancel.
		// First simulate down the path
		int driftX = simulateDrop( 0, path,  pathPhase,  initChute,  initChuteCounter ) ;
					
		// If this one will fall too close to another catch,
		// just don't use it.
		if ( isTooClose( futureSlot, LEVEL_SETTINGS[level][SETTING_GAP], basketIndex ) )
		{
			return ;
		}
					
		// Mark it for level looking ahead.
		futureCatches[futureSlot] = (byte) basketIndex ;
		
		// Now centre the faller on the chosen basket, finally adding sway/offset distance
		addFaller( BASKET_X[difficulty][basketIndex]+16 - driftX , OFF_SCREEN , path , pathPhase , initChute , 
				initChuteCounter , Math.abs( random.nextInt()) % fallerImages.length 
				) ;
		
				
	}

	private boolean isTooClose( int catchSlot, int gap , int basketIndex )
	{
			// Place marker and check array
		if ( gap < 0 )		// If gap is less than zero, it doesn't matter one bit whats above you.
			return false ;
		
		// Any catch within ±gap ticks is too close. Out to ±3·gap, a catch more than 2 baskets
		// away is also too close when |q| < gap·(dif−1). With gap 5, a distance of 3 rejects
		// within 9 ticks and a distance of 4 within 14.
		for ( int q = -gap * 3 ; q <= gap*3 ; q ++ ) 
		{								
			if ( ( catchSlot + q >= 0 ) && ( catchSlot + q < futureCatches.length ) )
			{
				// Only worry about gapand below for catches
				if ( !( ( q >= -gap ) && ( q <= gap ) ) || ( futureCatches[catchSlot+q] == EMPTY ) ) // Check for catch under gap and below
				{
					if ( futureCatches[catchSlot+q] != EMPTY )			// Check for danger rating (far above, below gap)
					{
						int dif = Math.abs( futureCatches[catchSlot+q] - basketIndex ) ;							
						if ( ( dif > 2 ) && ( Math.abs( q ) < gap * ( dif -1 ) ) )		
						{
							// not enough time left to change baskets
							return true ;				
						}
					}
				}
				else
				{
					return true ;
				}
			}
		}
		return false ;
	}
	
	private int simulateDrop( int x , int path , int pathPhase , int chuteLevel , int chuteCounter )
	{
		int y = OFF_SCREEN ;
		
		
		int pathX = x ;
		int futureSlotT = 0 ;		// Temp value for return of futureSlot.
		
		while ( y < catchY )
		{
			futureSlotT++ ;
			y += chuteSpeeds[chuteLevel] ;
				
			pathX += SWAY_PATHS[path][pathPhase] ;
			pathPhase++ ;
			if ( pathPhase == SWAY_PATHS[path].length )
				pathPhase = 0 ;
									
			// Increase parachute level if necessary.
			if ( chuteLevel < 4 )		// Chute not fully open yet.
			{
				chuteCounter ++ ;
				if ( chuteCounter == 4 )			// Time to increase the chute
				{
					chuteLevel++ ;
					chuteCounter = 0 ;
				}
			}
		}		
		futureSlot = futureSlotT ;
		return pathX ;		
	}
	
	private void checkCatches( )
	{
		// See if we caught anything.
		for ( int q=0 ; q < MAX_FALLERS ; q++ )
		{
			if ( fallers[q].imageIndex != EMPTY )
			{
				// A catch needs the faller between catchY and catchY+3, and less than 10 pixels
				// from the basket centre (left edge + 16).
				if ( ( ( fallers[q].y >= catchY ) && ( fallers[q].y <= catchY + 3 ) ) &&
					( Math.abs( BASKET_X[ difficulty ][playerSlot] + 16 - fallers[q].x ) < 10 )
					)
				{ 						
					fallers[q].imageIndex = EMPTY ;
					fallingCount-- ;

					addScore(POINTS_PER_CATCH[difficulty]);
					catches++ ;
				
					// A level is gained every 50 catches.
					if ( catches % CATCHES_PER_LEVEL == 0 )		// Takes care of level switches & when misses get removed.
						increaseLevel() ;
				
					if ( sound )
						Sound.playTone(1000, 50 ) ;
				}
			}
		}
	}
	
	private void updateFallers()
	{
		for ( int q =0 ; q < MAX_FALLERS ; q++ )
		{						
			if ( fallers[q].imageIndex != EMPTY )
			{			
				// Move object.
				fallers[q].y += chuteSpeeds[fallers[q].chuteLevel] ;
				fallers[q].x += SWAY_PATHS[fallers[q].path][fallers[q].phase] ;
				// Increment phase.
				fallers[q].phase ++ ;
				if ( fallers[q].phase == SWAY_PATHS[fallers[q].path].length )
					fallers[q].phase = 0 ;
		
				// The water line is 7 pixels below the catch band, so a faller passes the band
				// before it can turn into a swimmer at the same x.
				if ( fallers[q].y >= getHeight() - 10 )	
					// Hit the water, so it becomes a swimmer.
				{
					fallers[q].imageIndex = EMPTY ;
					fallingCount-- ;
					
					addSwimmer( fallers[q].x ) ;

					
					
					if ( sound )
						Sound.playTone(200,200) ;
					if ( vibra )
					{
						Vibrator.triggerVibrator( 500 ) ;
					}
				}
				if ( fallers[q].chuteLevel < 4 )		// Chute not fully open yet.
				{
					fallers[q].chuteCounter ++ ;
					if ( fallers[q].chuteCounter == 4 )			// Time to increase the chute
					{
						fallers[q].chuteLevel ++ ;
						fallers[q].chuteCounter = 0 ;
					}
				}
			}
		}

		// Catches are checked after every faller has moved and before the look-ahead table is
		// shifted.
		checkCatches();
		
		// Shift future catches up one step.
		for ( int q = 0 ; q < futureCatches.length - 1 ; q++ )
			futureCatches[q] = futureCatches[q+1] ;			
		
					
		// Randomly spawn a new faller, depending on the level's spawn chance.
		int spawnChance = Math.abs( random.nextInt() ) % 100 ;
		// This gives a percentage chance per tick: at level 0 about 15 of every 100 frames try to
		// spawn. isTooClose() can still cancel the spawn.
		if ( spawnChance < LEVEL_SETTINGS[level][SETTING_SPAWN] )
			spawnFaller();
	}

	private void updateSwimmers()
	{
		for ( int q =0 ; q < MAX_SWIMMERS ; q++ )			
		{
			if ( swimmers[q].x != HIDDEN_X )
			{
				swimmers[q].x -= 3 ;
				// Swimmers drift 3 pixels left per tick. Leaving past x = -10 counts a miss, and
				// the third miss ends the game.
				if ( swimmers[q].x <= OFF_SCREEN )
				{
					swimmers[q].x = HIDDEN_X ;
					swimmerCount -- ;

					misses++ ;
					if ( misses == 3 )		// GAME OVER	
					{
						// Clearing running stops further ticks, so no more misses are counted
						// after game over.
						running = false ;		// for tick function
						menu.showGameOver( score );
					}
				}
		
				swimmers[q].phase ++ ;
				if ( swimmers[q].phase == 3 )
				{
					swimmers[q].phase = 0 ;
					if ( sound )
						Sound.playTone(200, 20);
				}
			}
		}
	}
	
	private void tick( )
	{		
		if ( !running )
			return ;

		updateFallers();
		updateSwimmers();			
	}
	
	private void drawGame( Graphics g )
	{		
		// Draw basket.
		int height = getHeight();
		int q ;
		
		int basketY = height - 9 ;
		// The left edge of the drawing moves 2 pixels further left per difficulty step: 0, 2 or 4.
		int basketX = BASKET_X[difficulty][playerSlot] - 2 * difficulty ;
		
		// Draw Scoop...
		g.drawImage( miscImages[ IMG_SCOOP + ( ( ( animTick / 2 ) & 3 ) == 3 ? 1 : ( animTick / 2 ) & 3 ) ] ,
			 basketX , basketY , Graphics.BOTTOM | Graphics.LEFT ) ;
					 		
		if ( difficulty > 0 )
			// Plate
			g.drawImage( miscImages[IMG_PLATE] ,
				basketX + 12 , basketY , Graphics.BOTTOM | Graphics.LEFT ) ;
		if ( difficulty > 1 )
			// Plate
			g.drawImage( miscImages[IMG_PLATE] ,
				basketX + 17 , basketY , Graphics.BOTTOM | Graphics.LEFT ) ;
		// Draw Mbdr
		g.drawImage ( miscImages[IMG_MBDR] , basketX	+ 12 + difficulty * 5 ,					
			basketY , Graphics.BOTTOM | Graphics.LEFT) ;
		
		// Draw all Fallers.
		for ( q = MAX_FALLERS - 1 ; q >= 0 ; q-- )
		{
			if ( fallers[q].imageIndex != EMPTY )
			{	
				g.drawImage( fallerImages[ fallers[q].imageIndex  ] , 
						fallers[q].x , fallers[q].y , Graphics.VCENTER | Graphics.HCENTER ) ;
					
				// chuteLevel 1 to 4 selects parachuteImages 0 to 3, drawn 15 pixels above the
				// faller's centre. Level 0 has no parachute.
				if ( fallers[q].chuteLevel > 0 )
					g.drawImage( parachuteImages[ fallers[q].chuteLevel - 1 ] ,
						fallers[q].x , ( fallers[q].y ) - 8 - 7 , 
							Graphics.VCENTER | Graphics.HCENTER ) ;
			}
		}	
		// Draw all swimmers
		for ( q = 0 ; q < MAX_SWIMMERS ; q++ )
		{
			if ( swimmers[q].x != HIDDEN_X )
			{						
				g.drawImage( miscImages[IMG_SWIMMER + swimmers[q].phase ] , // Swimmer
					swimmers[q].x , height - 6 , 
						Graphics.VCENTER | Graphics.HCENTER ) ;
	
					
				if ( swimmers[q].x >= 15 )
				{
										// Top of burger
					g.drawImage( miscImages[ IMG_BURGER ] , // Burger
						swimmers[q].x + 10  + ( swimmers[q].x / 2) , 
							height - 4, Graphics.VCENTER | Graphics.HCENTER ) ;
							
	
				}
				else	
				{
					// End of burger
					g.drawImage( miscImages[ IMG_BURGER_END ] , // Burger
							swimmers[q].x + 10 + ( swimmers[q].x / 2 ) , 
								height - 8 , Graphics.VCENTER | Graphics.HCENTER ) ;
									
				}
			}
		}
		// Draw misses
		for ( q = 0 ; q < misses ; q++ )
			g.drawImage( miscImages[IMG_BURGER] , 
				89-(q*7), 
					height - 7 , 
						Graphics.TOP | Graphics.LEFT ) ;
		
		
		// Draw score
		g.setColor(0x000000);
		
		g.drawString( Integer.toString(score), 0, 0, Graphics.TOP|Graphics.LEFT  );
		g.drawString( Integer.toString(level + 1), 95, 0, Graphics.RIGHT|Graphics.TOP);
		
		// AnimTick drives the animation frames.
		if ( !paused )
			animTick++ ;
		// animTick wraps at 64, which is a multiple of the 8-tick scoop cycle.
		if ( animTick == 64 )
			animTick = 0 ;
	}

	public void update(Graphics g) {paint(g);}	
	protected void paint(Graphics g) 
	{				
		// Drawing starts from an untranslated origin, whatever translation the Graphics arrived
		// with.
		g.translate( - g.getTranslateX() , - g.getTranslateY() ) ;	
		
		// Draw background'
		int width = getWidth() ;
		int height = getHeight();
		// Background
		g.setColor( 150, 200, 255 ) ;
		g.fillRect( 0 , 0 , width , height );
		// Sea
		g.setColor( 0 , 128 , 255 ) ;
		g.fillRect( 0 , height - 15 , width , height ) ;
		
		// Boat Display
		g.drawImage( miscImages[IMG_BOAT] , width , 
			height - 31 , 
				Graphics.TOP | Graphics.RIGHT ) ;	
		// Flying Display
		g.drawImage( miscImages[IMG_FLYING] ,
		0 , height - 17 , Graphics.TOP | Graphics.LEFT ) ;
	
		
		// Translate it to the middle of the screen.
		g.translate((this.getWidth() - 96) / 2, 0);	// Game is 96 wide.
					
		drawGame( g ) ;		// g = Graphics with translate as though the screen is 96 wide.
		
		// Advancing from paint means a pause also freezes all movement and spawning.
		if ( !paused )
			tick( ) ;
		
		if ( paused )
		{
			g.setColor( 0x000000 ) ;
			g.drawString( "Paused", 48, getHeight() / 2, Graphics.HCENTER | Graphics.BASELINE);
		}
		
	
	}


	
	private class Faller
	{
		int x,y,path,phase,chuteLevel,chuteCounter, imageIndex;		// Image index = EMPTY if unused		
	
		/**
		 * Empty slots write nothing, so the stream holds only live fallers, seven ints each, in
		 * the order readFaller() reads them.
		 */
		public boolean pack( DataOutputStream toWrite )
		{
			try
			{
				if (imageIndex == EMPTY)
					return true;
				toWrite.writeInt( x ) ;
				toWrite.writeInt( y ) ;
				toWrite.writeInt( path ) ;
				toWrite.writeInt( phase ) ;
				toWrite.writeInt( chuteLevel ) ;
				toWrite.writeInt( chuteCounter ) ;
				toWrite.writeInt( imageIndex ) ;
			}
			catch (IOException e)
			{
				return false ;
			}
			return true ;
		}
	}
	
	private class Swimmer
	{
		int x,phase ;
		
		public boolean pack ( DataOutputStream toWrite )
		{			
			try
			{
				if ( x == HIDDEN_X )
					return true ;
				toWrite.writeInt( x ) ;
			}
			catch( IOException e )
			{
				return false ;
			}
			return true;	
		}
	}
	
	private class FrameUpdateTask extends TimerTask
	{		
		public void run()
		{	
			GameScreen.this.repaint();	
		}				
	}
	
	private class GameUpdateTask extends TimerTask
	{
		public void run()
		{
			GameScreen.this.tick();
		}
	}
	
	public void cleanUp()
	{
		if ( frameTimer != null )
			frameTimer.cancel();
		// Only a game still in progress is saved on cleanup.
		if ( running )
			quickSave();
	}

	public boolean quickSave()
	{
		boolean retVal = true;
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		DataOutputStream toWrite = new DataOutputStream( baos );
		if ( !writeState( toWrite ) )
		{
			retVal = false;
		}
		else if ( !SingleItemDB.save( "QuickSave", baos.toByteArray() ) )
		{
			retVal = false ;
		}
		return retVal ;
	}

	public boolean quickLoad()
	{
		boolean retVal = true ;
		byte [] buffer = SingleItemDB.load("QuickSave");
		if ( buffer == null )
			retVal = false ;
		else
		{
			ByteArrayInputStream bais = new ByteArrayInputStream( buffer ) ;
			DataInputStream toRead = new DataInputStream( bais ) ;
			if ( !readState( toRead ) )
				retVal = false ;
			else
				SingleItemDB.delete("QuickSave");
		}	
		return retVal ;
	}

    /**
    * Stores the current state of this object using the provided
    * DataOutputStream.
    * 
    * @param  toWrite Where to write the state of this program
    * @return Whether the state was successfully recorded
    */
	private boolean writeState(DataOutputStream toWrite)
	{
		// Written in the same order as readState() reads it.
		try
		{
			toWrite.writeInt( level ) ;
			toWrite.writeInt( score ) ;
			toWrite.writeInt( misses ) ;
			toWrite.writeInt( difficulty ) ;
			toWrite.writeInt( catches ) ;
			toWrite.writeInt( futureSlot ) ;
			toWrite.writeInt( playerSlot ) ;
			// The counts come before the records, and readState() uses them to know how many
			// records follow. They must equal the number of live slots that pack() writes.
			toWrite.writeInt( fallingCount ) ;
			toWrite.writeInt( swimmerCount ) ;
			for (int q=0; q < fallers.length; q++)
			{
				if (!fallers[q].pack(toWrite))
					return false;
			}
			for (int q=0; q < swimmers.length; q++)
			{
				if (!swimmers[q].pack(toWrite))
					return false;
			}
		}
		catch (IOException e)
		{
			return false;
		}
		return true;
	}

    /**
    * Restores this object to the state when writeState() was called.
    */
	private boolean readState(DataInputStream toRead)
	{
		// resetGame() first clears every slot and reads the menu settings. The values read below
		// then override level, difficulty and the rest.
		resetGame();

		try
		{
			level = toRead.readInt() ;
			score = toRead.readInt() ;
			misses = toRead.readInt() ;
			difficulty = toRead.readInt() ;
			catches = toRead.readInt() ;
			futureSlot = toRead.readInt() ;
			playerSlot = toRead.readInt() ;
			int nFaller = toRead.readInt() ;
			int nSwimmer = toRead.readInt() ;
			for ( int q=0; q < nFaller; q++)
			{
				if (!readFaller(toRead))		// Adds faller
					return false;
			}
			for ( int q=0; q < nSwimmer; q++)
			{
				if (!readSwimmer(toRead))
					return false;
			}
		}
		catch (Exception e)
		{
			e.printStackTrace();
			return false;
		}
		// A restored game starts paused, and the next key press resumes it.
		paused = true;
		startTimer();		
		
		return true;
	}
}
