/*
 * Configures Wi-Fi through WifiManager, obtained each time from EppApplication's application
 * context. addWifiNetwork builds a client network profile and hands it to the framework.
 * addHotspot configures the access point, and can start it, through WifiManager methods outside
 * the public SDK that are called by reflection. Both use the setupOpen, setupWEP and setupWPA
 * helpers, which fill WifiConfiguration's bit sets for the chosen security. An encryption string
 * other than NONE, WEP or WPA leaves those bit sets untouched.
 */
package com.beldenix.eppclient.util;

import android.content.Context;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiManager;

import com.beldenix.eppclient.EppApplication;
import com.beldenix.eppclient.exception.DeviceRuntimeException;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

public class NetworkUtils {

	/**
	 * The SSID and key are wrapped in quotes because WifiConfiguration reads quoted values as text
	 * rather than hex; for example, Office becomes "Office". A priority of 40 ranks this profile
	 * among saved networks. If addNetwork returns -1, nothing further happens and no error is
	 * reported.
	 */
	public static void addWifiNetwork(String ssid, String encryption, String pass, boolean autoJoin,
									  boolean hidden) {
		WifiConfiguration conf = new WifiConfiguration();
		conf.SSID = "\"" + ssid + "\"";
		conf.status = WifiConfiguration.Status.DISABLED;
		conf.priority = 40;
		conf.hiddenSSID = hidden;

		if (WPA_NETWORK.equals(encryption)) {
			setupWPA(conf);
			conf.preSharedKey = "\"" + pass + "\"";
		} else if (WEP_NETWORK.equals(encryption)) {
			setupWEP(conf);
			// WEP stores the key in slot 0 and transmits with that same slot.
			conf.wepKeys[0] = "\"" + pass + "\"";
			conf.wepTxKeyIndex = 0;
		} else if (OPEN_NETWORK.equals(encryption)) {
			setupOpen(conf);
		}

		WifiManager wifiManager = (WifiManager)
				EppApplication.getInstance()
					.getApplicationContext()
					.getSystemService(Context.WIFI_SERVICE);
		int networkId = wifiManager.addNetwork(conf);
		if (networkId != -1) {
			// Passing true to enableNetwork also disables the other configured networks, so the
			// device prefers this one.
			wifiManager.enableNetwork(networkId, true);

			// A forced disconnect and reconnect makes the device drop its current link and join by
			// the new preference at once.
			if(autoJoin) {
				wifiManager.disconnect();
				wifiManager.reconnect();
			}
		}
	}

	/**
	 * Accepted encryption names. They are matched with equals, so case matters and null matches
	 * none of them.
	 */
	private static final String OPEN_NETWORK = "NONE";
	private static final String WEP_NETWORK = "WEP";
	private static final String WPA_NETWORK = "WPA";

	private static void setupOpen(WifiConfiguration conf) {
		conf.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.NONE);
		conf.allowedProtocols.set(WifiConfiguration.Protocol.RSN);
		conf.allowedProtocols.set(WifiConfiguration.Protocol.WPA);
		conf.allowedAuthAlgorithms.clear();
		conf.allowedPairwiseCiphers.set(WifiConfiguration.PairwiseCipher.CCMP);
		conf.allowedPairwiseCiphers.set(WifiConfiguration.PairwiseCipher.TKIP);
		conf.allowedGroupCiphers.set(WifiConfiguration.GroupCipher.WEP40);
		conf.allowedGroupCiphers.set(WifiConfiguration.GroupCipher.WEP104);
		conf.allowedGroupCiphers.set(WifiConfiguration.GroupCipher.CCMP);
		conf.allowedGroupCiphers.set(WifiConfiguration.GroupCipher.TKIP);
	}

	private static void setupWEP(WifiConfiguration conf) {
		conf.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.NONE);
		conf.allowedProtocols.set(WifiConfiguration.Protocol.RSN);
		conf.allowedProtocols.set(WifiConfiguration.Protocol.WPA);
		conf.allowedAuthAlgorithms.set(WifiConfiguration.AuthAlgorithm.OPEN);
		conf.allowedAuthAlgorithms.set(WifiConfiguration.AuthAlgorithm.SHARED);
		conf.allowedPairwiseCiphers.set(WifiConfiguration.PairwiseCipher.CCMP);
		conf.allowedPairwiseCiphers.set(WifiConfiguration.PairwiseCipher.TKIP);
		conf.allowedGroupCiphers.set(WifiConfiguration.GroupCipher.WEP40);
		conf.allowedGroupCiphers.set(WifiConfiguration.GroupCipher.WEP104);
	}

	/**
	 * Sets WPA_PSK key management with both the WPA and RSN protocols, so the profile fits either
	 * kind of access point.
	 */
	private static void setupWPA(WifiConfiguration conf) {
		conf.allowedProtocols.set(WifiConfiguration.Protocol.RSN);
		conf.allowedProtocols.set(WifiConfiguration.Protocol.WPA);
		conf.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.WPA_PSK);
		conf.allowedPairwiseCiphers.set(WifiConfiguration.PairwiseCipher.CCMP);
		conf.allowedPairwiseCiphers.set(WifiConfiguration.PairwiseCipher.TKIP);
		conf.allowedGroupCiphers.set(WifiConfiguration.GroupCipher.WEP40);
		conf.allowedGroupCiphers.set(WifiConfiguration.GroupCipher.WEP104);
		conf.allowedGroupCiphers.set(WifiConfiguration.GroupCipher.CCMP);
		conf.allowedGroupCiphers.set(WifiConfiguration.GroupCipher.TKIP);
	}

	/**
	 * Unlike addWifiNetwork, the name and password are passed unquoted, and WEP is not handled.
	 * When turnOn is set, client Wi-Fi is switched off first so the access point can start.
	 */
	public static void addHotspot(String name, String encryption, String password, boolean turnOn) {
		WifiManager wifiManager =
				(WifiManager) EppApplication.getInstance()
						.getApplicationContext()
						.getSystemService(Context.WIFI_SERVICE);

		if (wifiManager.isWifiEnabled() && turnOn) {
			wifiManager.setWifiEnabled(false);
		}

		WifiConfiguration conf = new WifiConfiguration();
		conf.SSID = name;
		conf.allowedAuthAlgorithms.set(WifiConfiguration.AuthAlgorithm.OPEN);

		if (WPA_NETWORK.equals(encryption)) {
			setupWPA(conf);
			conf.preSharedKey = password;
		} else if (OPEN_NETWORK.equals(encryption)) {
			setupOpen(conf);
		}

		Method wifiApConfigurationMethod;
		Method startWifiAPMethod;

		// These WifiManager methods are reached by reflection. Where they are missing or fail, a
		// DeviceRuntimeException tells the caller.
		try {
			wifiApConfigurationMethod = wifiManager.getClass()
					.getMethod("setWifiApConfiguration", WifiConfiguration.class);
			wifiApConfigurationMethod.invoke(wifiManager, conf);

			if (turnOn) {
				startWifiAPMethod =
						wifiManager.getClass().getMethod("setWifiApEnabled", WifiConfiguration.class, boolean.class);
				// Disabling and then re-enabling makes an already running hotspot restart with the
				// new configuration.
				startWifiAPMethod.invoke(wifiManager, conf, false);
				startWifiAPMethod.invoke(wifiManager, conf, true);
			}
		} catch (NoSuchMethodException e) {
			throw new DeviceRuntimeException("failed to set up the Wi-Fi hotspot", e);
		} catch (InvocationTargetException e) {
			throw new DeviceRuntimeException("failed to set up the Wi-Fi hotspot", e);
		} catch (IllegalAccessException e) {
			throw new DeviceRuntimeException("failed to set up the Wi-Fi hotspot", e);
		}
	}
}
