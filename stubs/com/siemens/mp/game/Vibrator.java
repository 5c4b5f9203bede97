package com.siemens.mp.game;

/**
 * Stand-in for the Siemens phone API's vibration, which no registry serves: it only prints the call.
 */
public class Vibrator
{
	public static void triggerVibrator( int duration )
	{
		System.out.println( "Vibrator.triggerVibrator(" + duration + ")" );
	}
}
