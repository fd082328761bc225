package com.quavorio;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

/**
 * The start. The native engine draws and runs the game; this activity creates the flavor manager and
 * the wifi device, forwards its lifecycle and results to the flavor manager, and hands the flavor
 * manager to the engine.
 */
public class MainActivity extends Activity
{
	private FlavorManager	flavorManager = null;
	private WifiDevice		wifiDevice = null;

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		flavorManager = new GoogleFlavorManager(this);
		wifiDevice = new WifiDevice(this);
	}

	@Override
	protected void onStart()
	{
		super.onStart();
		flavorManager.onStart();
	}

	@Override
	protected void onResume()
	{
		super.onResume();
		flavorManager.onResume();
	}

	@Override
	protected void onPause()
	{
		flavorManager.onPause();
		super.onPause();
	}

	@Override
	protected void onStop()
	{
		flavorManager.onStop();
		super.onStop();
	}

	@Override
	protected void onDestroy()
	{
		flavorManager.onDestroy();
		super.onDestroy();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		if (!flavorManager.onActivityResult(requestCode, resultCode, data))
		{
			super.onActivityResult(requestCode, resultCode, data);
		}
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
	{
		if (!flavorManager.onRequestPermissionsResult(requestCode, permissions, grantResults))
		{
			super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		}
	}

	/**
	 * Called by the engine to reach sign-in, achievements, cloud saves and purchases.
	 */
	public FlavorManager getFlavorManager()
	{
		return flavorManager;
	}

	native void nativeCallbackOnFinishUserProfileSync(boolean success);
}
