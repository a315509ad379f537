// Stand-in for the ad SDK's VservManager: no ad service is rebuilt here. It shows no ad and
// only does what the SDK does after its closing ad, which is to end the MIDlet.
package com.kitmaker.thiefrunner.main;

import java.util.Hashtable;

import javax.microedition.midlet.MIDlet;

public final class VservManager
{
	private MIDlet midlet;
	
	public VservManager(MIDlet midlet, Hashtable config)
	{
		this.midlet = midlet;
	}
	
	public void showAtEnd()
	{
		midlet.notifyDestroyed();
	}
}
