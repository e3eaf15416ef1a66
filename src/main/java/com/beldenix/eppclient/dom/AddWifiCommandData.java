/*
 * Gson-mapped Wi-Fi network payload: each public field binds to the JSON key named in its
 * annotation, for example autoJoin to auto_join.
 */
package com.beldenix.eppclient.dom;

import com.google.gson.annotations.SerializedName;

public class AddWifiCommandData 
{
	@SerializedName("ssid")
	public String ssid;

	@SerializedName("security")
	public int security;

	@SerializedName("password")
	public String password;

	@SerializedName("hidden")
	public boolean hidden;

	@SerializedName("auto_join")
	public boolean autoJoin;

}
