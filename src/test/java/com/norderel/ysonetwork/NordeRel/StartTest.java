/*
 * Checks start-up and device info under Robolectric, with Config qualifiers setting a French
 * locale and a 360 by 640 dp screen at mdpi, where dp equal pixels. The first test confirms that
 * the running app is RoboTransformerApplication and that its start stored the app in YNManager. It
 * also checks that GetRequestPost puts placement, language, screen size, model and Android ID into
 * its JSON. The second test waits for the advertising ID fetched at start to replace the initial
 * value held by Infos.
 */
package com.norderel.ysonetwork.NordeRel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.provider.Settings;

import com.NordeRel.RoboTransformer.RoboTransformerApplication;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowBuild;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "fr-rFR-w360dp-h640dp-mdpi")
public class StartTest {
    @Test
    public void startKeepsAppAndRequestInfoDescribesDevice() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        assertTrue(app instanceof RoboTransformerApplication);
        assertSame(app, YNManager.mInitApplication);

        // Android ID and model are set after start-up, yet the info must show them, so they are
        // read when GetRequestPost is called.
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, "device-42");
        ShadowBuild.setModel("Robo Phone");
        JSONObject info = YNRequestManager.GetRequestPost("placement-7").toJSONObject();

        assertEquals("placement-7", info.getString("placementId"));
        assertEquals("fr", info.getString("languageCode"));
        assertEquals(360, info.getInt("screenWidth"));
        assertEquals(640, info.getInt("screenHeight"));
        assertEquals("Robo Phone", info.getString("deviceModel"));
        assertEquals("device-42", info.getString("deviceId"));
    }

    @Test
    public void startFetchesTheAdvertisingId() throws Exception {
        long end = System.currentTimeMillis() + 5000;
        // Polls every 20 ms for up to 5 seconds while a fresh Infos still carries the default ID,
        // since the fetch finishes off the test thread.
        while ("janedoe-test-device".equals(new YNRequestManager.Infos().advertisingId) && System.currentTimeMillis() < end) {
            Thread.sleep(20);
        }
        assertNotEquals("janedoe-test-device", YNRequestManager.GetRequestPost("placement-7").toJSONObject().getString("advertisingId"));
    }
}
