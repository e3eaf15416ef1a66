/*
 * Gson-mapped hotspot settings payload whose four public fields bind to the JSON keys named in
 * their annotations.
 */
package com.beldenix.eppclient.dom;

import com.google.gson.annotations.SerializedName;

public class SetHotspotCommandData
{
	@SerializedName("start_now")
	public boolean startNow;

	@SerializedName("name")
	public String name;

	@SerializedName("security")
	public int security;

	@SerializedName("password")
	public String password;


}
