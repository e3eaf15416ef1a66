/*
 * Checks the JSON for a command result that JsonUtils builds, and how Gson maps the server's wifi
 * and hotspot command data onto their classes.
 */
package com.beldenix.eppclient.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.beldenix.eppclient.dom.AddWifiCommandData;
import com.beldenix.eppclient.dom.SetHotspotCommandData;
import com.google.gson.Gson;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class JsonUtilsTest {
    @Test
    public void commandResultsAreBuiltAndCommandDataIsReadFromTheServersJson() throws Exception {
        JSONObject command = JsonUtils.getCommandJSON(Commands.CMD_ADD_CALENDAR_EVENT, "done", new String[] {"42", "Review"});
        // Keys come in the order command, status, parameters, and the parameter array keeps the
        // given strings in order.
        assertEquals("{\"command\":\"AddCalendarEvent\",\"status\":\"done\",\"parameters\":[\"42\",\"Review\"]}",
                command.toString());

        // The JSON keys auto_join and start_now fill the fields autoJoin and startNow, so field
        // names and keys differ.
        AddWifiCommandData wifi = new Gson().fromJson(
                "{\"ssid\":\"Office\",\"security\":2,\"password\":\"secret\",\"hidden\":true,\"auto_join\":true}",
                AddWifiCommandData.class);
        assertEquals("Office", wifi.ssid);
        assertEquals(2, wifi.security);
        // Both hidden and autoJoin were true in the JSON.
        assertTrue(wifi.hidden && wifi.autoJoin);
        SetHotspotCommandData hotspot = new Gson().fromJson(
                "{\"start_now\":true,\"name\":\"Team AP\",\"security\":1,\"password\":\"pw\"}", SetHotspotCommandData.class);
        assertTrue(hotspot.startNow);
        assertEquals("Team AP", hotspot.name);
        assertEquals("pw", hotspot.password);
    }
}
