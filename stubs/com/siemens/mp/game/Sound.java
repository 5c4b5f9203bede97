package com.siemens.mp.game;

/**
 * Stand-in for the Siemens phone API's sound, which no registry serves: it only prints the call.
 */
public class Sound
{
	public static void playTone( int freq, int duration )
	{
		System.out.println( "Sound.playTone(" + freq + ", " + duration + ")" );
	}
}
