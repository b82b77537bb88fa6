/*
 * Sends cloud events to MainService as MQTT messages (2097152) and checks how it reacts. A factory
 * reset first counts, waits for the counting module's acknowledgement, unbinds with the token
 * through the cloud stub and then wipes. Volume and sound-effect requests change the device and
 * publish the shadow, and a reboot request reboots. Connection events publish the shadow, plus a
 * reboot-finish notice the first time. The setup acknowledges the scene so that scene reports do
 * not mix with the messages checked here.
 */
package com.quarinor.speaker.systemtool;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.media.AudioManager;
import android.os.ParcelableUtil;
import android.os.PowerManager;
import android.os.SystemProperties;

import com.quarinor.speaker.stubs.CloudStub;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;

import java.util.List;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

public class MqttEventsTest extends SystemToolTestBase {
    /**
     * The player id that every request to the player carries in arg2.
     */
    private static final int PLAYER_ID = 0x47434846;

    @Before
    public void boot() throws Exception {
        CloudStub.start();
        bootMainService();
        center.sendMessage(16384, 4, 0, null);
    }

    /** The MQTT service hands on an event of the cloud. */
    private void event(String topic, String body) throws Exception {
        // The event is JSON text holding the topic and body, passed as the message value.
        center.sendMessage(2097152, 0, 0, ParcelableUtil.obtain(
                new JSONObject().put("topic", topic).put("body", body).toString()));
    }

    private JSONObject published(Msg msg) throws Exception {
        return new JSONObject((String) msg.value);
    }

    private JSONObject config(Msg msg) throws Exception {
        return published(msg).getJSONObject("body").getJSONObject("state").getJSONObject("config");
    }

    @Test
    public void factoryResetUnbindsWithTheTokenThenWipes() throws Exception {
        int before = CloudStub.unbound().size();
        long start = System.currentTimeMillis();
        event("$events/broker/" + DEVICE_ID + "/factory_reset", "[{\"name\":\"token\",\"value\":\"t1\"}]");
        // The count message (33554432, 2) with key reset goes out before any unbind.
        JSONObject count = new JSONObject((String) sent(33554432, 2).get(0).value);
        assertEquals("reset", count.getString("key"));
        // The acknowledgement arrives from another thread after 300 ms, while the service waits
        // for it.
        Executors.newSingleThreadScheduledExecutor().schedule( // the counting module's ack
                () -> center.sendMessage(67108864, 2, 0, null), 300, TimeUnit.MILLISECONDS);
        waitFor(() -> CloudStub.unbound().size() > before, 8000);
        // The unbind has to follow the acknowledgement, well before the 3 s timeout would have let
        // it go ahead anyway.
        assertTrue("unbound before the 3 s timeout", System.currentTimeMillis() - start < 2000);
        // The stub records the device id and the token; only the entries added by this test are
        // compared.
        assertEquals(List.of(DEVICE_ID + " t1"), CloudStub.unbound().subList(before, CloudStub.unbound().size()));
        // The wipe shows up as a MASTER_CLEAR_NOTIFICATION broadcast.
        BooleanSupplier wiped = () -> shadowOf(app).getBroadcastIntents().stream()
                .anyMatch(intent -> "android.intent.action.MASTER_CLEAR_NOTIFICATION".equals(intent.getAction()));
        waitFor(wiped, 5000);
        assertTrue(wiped.getAsBoolean());
    }

    @Test
    public void factoryResetWithoutTokenSendsNoRequest() throws Exception {
        int before = CloudStub.unbound().size();
        event("$events/broker/" + DEVICE_ID + "/factory_reset", "[{\"name\":\"user\",\"value\":\"u1\"}]");
        // The count message still goes out without a token.
        assertEquals(1, sent(33554432, 2).size());
        // Four seconds is past the 3 s timeout, so any unbind would have happened by then.
        Thread.sleep(4000);
        assertEquals(before, CloudStub.unbound().size());
    }

    @Test
    public void volumeRequestSetsBothVolumesAndPublishesThem() throws Exception {
        AudioManager audio = app.getSystemService(AudioManager.class);
        event("device/" + DEVICE_ID + "/volume/change/request", "{\"alarm_volume\":3,\"music_volume\":9}");
        assertEquals(3, audio.getStreamVolume(AudioManager.STREAM_ALARM));
        assertEquals(9, audio.getStreamVolume(AudioManager.STREAM_MUSIC));
        List<Msg> shadows = sent(4194304, 1);
        // The last shadow publication is the one checked, since earlier ones may exist.
        JSONObject config = config(shadows.get(shadows.size() - 1));
        assertEquals(3, config.getInt("alarm_volume"));
        assertEquals(9, config.getInt("music_volume"));
    }

    @Test
    public void rebootRequestReboots() throws Exception {
        event("device/" + DEVICE_ID + "/reboot/request", "");
        // The reboot is made with the reason "mqtt".
        assertEquals(List.of("mqtt"), shadowOf(app.getSystemService(PowerManager.class)).getRebootReasons());
    }

    @Test
    public void soundEffectIsClampedSetAndPublished() throws Exception {
        // Starts from "0" so that the new value can be seen.
        SystemProperties.set("persist.route0feture", "0");
        event("device/" + DEVICE_ID + "/sound_effect/change/request", "{\"sound_effect\":5}");
        // The service first asks the player for its state with (4, 0x1000).
        Msg stateRequest = await(4, 0x1000, 1, 3000).get(0);
        assertEquals(PLAYER_ID, stateRequest.arg2);
        // The requested 5 is clamped to 1, which is the value in the property and later in the
        // shadow.
        assertEquals("1", SystemProperties.get("persist.route0feture"));

        // the player is playing: paused and resumed around the change
        center.sendMessage(8, 0x1000, 0, ParcelableUtil.obtain("{\"playerState\":1}"));
        assertEquals(PLAYER_ID, await(4, 2, 1, 3000).get(0).arg2);
        assertEquals(PLAYER_ID, await(4, 3, 1, 3000).get(0).arg2);
        assertEquals(1, config(await(4194304, 1, 1, 3000).get(0)).getInt("sound_effect"));

        // the voice engine asks for the effect in force: only published
        center.sendMessage(16384, 100, 0, ParcelableUtil.obtain(1));
        assertEquals(1, config(await(4194304, 1, 2, 3000).get(1)).getInt("sound_effect"));
        assertEquals(1, sent(4, 0x1000).size());
    }

    @Test
    public void firstConnectionAfterRebootReportsTheReboot() throws Exception {
        // "false" gives two publications: the shadow, then reboot/finish.
        center.sendMessage(2097152, 1, 1, ParcelableUtil.obtain("false"));
        List<Msg> published = sent(4194304, 1);
        assertEquals(2, published.size());
        assertEquals("$phihome/shadow/echo_r1/" + DEVICE_ID + "/common_config/update",
                published(published.get(0)).getString("topic"));
        assertEquals("device/" + DEVICE_ID + "/reboot/finish", published(published.get(1)).getString("topic"));

        // A second connection event, "true", adds only the shadow.
        center.sendMessage(2097152, 1, 1, ParcelableUtil.obtain("true"));
        assertEquals(3, sent(4194304, 1).size());
    }
}
