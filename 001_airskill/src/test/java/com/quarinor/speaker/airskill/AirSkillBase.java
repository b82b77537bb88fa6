/*
 * Base for the Robolectric tests of the air skill: each test boots the app as the device would,
 * then plays the voice engine on the message center by sending payloads and waiting for JSON
 * replies. boot must run before ask, since it registers the receiver that fills replies, and
 * subclasses choose the ro.deviceid the service sees.
 */
package com.quarinor.speaker.airskill;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.os.MessageDispatchManager;
import android.os.ParcelableUtil;

import com.quarinor.speaker.airskill.http.AirHttpRequest;
import com.quarinor.speaker.airskill.http.AirRequestListener;
import com.quarinor.speaker.stubs.CloudStub;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowSystemProperties;

import java.io.File;
import java.time.Duration;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

/** The app booted as on the speaker, with the voice engine's side on the message center. */
@RunWith(RobolectricTestRunner.class)
public abstract class AirSkillBase {
    /**
     * The replies a test accepts when the skill cannot handle a payload; tests check with
     * contains, so any one entry passes.
     */
    static final List<String> ADVICE = Arrays.asList("抱歉，我还在努力成长中", "Emm, 我暂时还不会", "抱歉，暂时还帮不到你");

    /**
     * Filled by the receiver callback and drained by ask; a blocking queue lets ask wait up to ten
     * seconds for a reply.
     */
    final BlockingQueue<JSONObject> replies = new LinkedBlockingQueue<>();
    MessageDispatchManager center;

    /** The speaker's device id, or none. */
    abstract String deviceId();

    /** The process start: the manifest's Application starts AirService, which registers. */
    @Before
    public void boot() throws Exception {
        // The cloud stub and the device id are set before the service is created, since the
        // service may read them as it starts.
        CloudStub.start();
        ShadowSystemProperties.override("ro.deviceid", deviceId());
        Application app = RuntimeEnvironment.getApplication();
        assertTrue(app instanceof AirApplication);
        // The service the Application asked for is taken from the started-service list and then
        // created and started by hand, as Robolectric does not run services on its own.
        Intent started = shadowOf(app).getNextStartedService();
        assertEquals(AirService.class.getName(), started.getComponent().getClassName());
        Robolectric.buildService(AirService.class, started).create().startCommand(0, 1);
        // the voice engine, as the other side
        center = (MessageDispatchManager) app.getSystemService("msgcenter");
        // Any reply with a nonzero arg1 or arg2, or whose object is not JSON text, fails the test
        // through the AssertionError thrown from the callback.
        center.registerMessageReceiver((type, arg1, arg2, obj) -> {
            try {
                assertEquals(0, arg1);
                assertEquals(0, arg2);
                replies.add(new JSONObject((String) ((ParcelableUtil) obj).getValue()));
            } catch (Exception e) {
                throw new AssertionError(e);
            }
        }, 16777216);
    }

    JSONObject ask(String payload) throws InterruptedException {
        // Sends the payload as type 8388608 with both args zero, then waits at most ten seconds;
        // an empty wait fails with no reply. Replies are matched only by order, so an extra reply
        // would be taken by the next ask.
        center.sendMessage(8388608, 0, 0, ParcelableUtil.obtain(payload));
        JSONObject reply = replies.poll(10, TimeUnit.SECONDS);
        assertTrue("no reply", reply != null);
        return reply;
    }

}
