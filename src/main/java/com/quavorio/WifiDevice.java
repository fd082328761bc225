/*
 * Fetches the Wi-Fi system service and, at construction, scans the network interfaces for the
 * first one whose name contains "eth0", keeping it in ethernetInterface. The constructor calls
 * getWifiManager before the scan, so the manager and its multicast lock exist by then.
 */
package com.quavorio;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.wifi.WifiManager;
import android.util.Log;

import java.net.NetworkInterface;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.List;

public class WifiDevice
{
	private MainActivity	activity;
	private WifiManager	wifiManager = null;

	@SuppressWarnings("unused")
	private WifiManager.MulticastLock multicastLock = null;
	@SuppressWarnings("unused")
	boolean						multicastEnabled = false;

	NetworkInterface		ethernetInterface = null;

	public WifiDevice(MainActivity theActivity)
	{
		activity = theActivity;

		getWifiManager();

		ConnectivityManager conM = (ConnectivityManager) activity.getBaseContext().getSystemService(Context.CONNECTIVITY_SERVICE);
		if (conM != null)
		{
			Enumeration<NetworkInterface> en = null;
			// gotList guards Collections.list, because en stays null when getNetworkInterfaces
			// throws; that exception is swallowed and ethernetInterface stays null.
			boolean gotList = false;
			List<NetworkInterface> interfaces = new ArrayList<NetworkInterface>();
			try
			{
				en = NetworkInterface.getNetworkInterfaces();
				gotList = true;
			}
			catch (Exception e)
			{
			}

			if (gotList == true)
			{
				interfaces = Collections.list(en);
				for (NetworkInterface intf : interfaces)
				{
					// A substring match, so a name such as "eth0.1" also counts; the loop stops at
					// the first match.
					if (intf.getName().contains("eth0") == true)
					{
						Log.v("WifiDevice", "Ethernet interface found");
						ethernetInterface = intf;
						break;
					}
				}
			}
		}
	}

	public WifiManager getWifiManager()
	{
		// The manager is cached once found; while the service returns null, each call repeats the
		// lookup.
		if (wifiManager == null)
		{
			wifiManager = (WifiManager) activity.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
			if (wifiManager == null)
			{
				Log.w("WifiDevice", "Could not create Wifi manager!");
			}
			else
			{
				multicastLock = wifiManager.createMulticastLock("fs23");
			}
		}

		return wifiManager;
	}

}
