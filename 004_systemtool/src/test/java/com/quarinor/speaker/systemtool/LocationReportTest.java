/*
 * Checks the location report that runs when MainService's daily alarm fires. Fixes are handed
 * straight to LocationClient, and a fix is reported as message (33554432, 6) only once it has both
 * a province and a city. The client stops after it reports, or after five fixes with no city.
 */
package com.quarinor.speaker.systemtool;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.os.Looper;

import com.baidu.location.BDLocation;
import com.baidu.location.LocationClient;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadows.ShadowAlarmManager;

public class LocationReportTest extends SystemToolTestBase {

    /** The daily alarm that MainService set goes off. */
    @Before
    public void alarmGoesOff() {
        bootMainService();
        ShadowAlarmManager alarms = shadowOf(app.getSystemService(AlarmManager.class));
        alarms.fireAlarm(alarms.peekNextScheduledAlarm());
        // Idling the main looper runs the alarm's work before the tests deliver fixes.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static BDLocation fix(String province, String city) {
        // Every fix has the same coordinates; only the province and city differ between cases.
        BDLocation location = new BDLocation();
        location.setProvince(province);
        location.setCity(city);
        location.setLatitude(31.23);
        location.setLongitude(121.47);
        return location;
    }

    @Test
    public void firstFixWithProvinceAndCityIsReported() throws Exception {
        // A null city holds the report back.
        LocationClient.deliverFix(fix("上海市", null));
        assertTrue(sent(33554432, 6).isEmpty());
        LocationClient.deliverFix(fix("上海市", "上海市"));
        // The report is JSON whose data carries the province, city, coordinates and the speaker's
        // MAC.
        JSONObject report = new JSONObject((String) sent(33554432, 6).get(0).value);
        assertEquals("r1_position", report.getString("key"));
        JSONObject data = report.getJSONObject("data");
        assertEquals("上海市", data.getString("province"));
        assertEquals("上海市", data.getString("city"));
        assertEquals(31.23, data.getDouble("latitude"), 1e-9);
        assertEquals(mac(), data.getString("mac"));
        // the client is stopped
        LocationClient.deliverFix(fix("江苏省", "南京市"));
        assertEquals(1, sent(33554432, 6).size());
    }

    @Test
    public void fiveFixesWithoutCityStopTheClient() throws Exception {
        // Five fixes with an empty city; the sixth, complete fix arrives after the client has
        // stopped.
        for (int i = 0; i < 5; i++) {
            LocationClient.deliverFix(fix("上海市", ""));
        }
        LocationClient.deliverFix(fix("上海市", "上海市"));
        assertTrue(sent(33554432, 6).isEmpty());
    }
}
