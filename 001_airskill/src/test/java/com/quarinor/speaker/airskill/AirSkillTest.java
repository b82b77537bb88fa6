/*
 * Runs the skill against the cloud stub with device id R1-0042. Requests sent through the message
 * center come back carrying the device id, a platform field and the request's own text and intent.
 * A payload that is not JSON gets one of the advice texts. The Volley client, driven directly,
 * reports either the server's reply or one single timeout.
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

public class AirSkillTest extends AirSkillBase {
    @Override
    String deviceId() {
        return "R1-0042";
    }

    @Test
    public void skillRequestsComeBackFromTheServer() throws Exception {
        // Booting must already have written to the log file on external storage; a zero-length
        // file means no line reached it.
        assertTrue(new File(Environment.getExternalStorageDirectory(),
                "com_quarinor_speaker_airskill/log/airskill.log").length() > 0);
        // The reply echoes the request: text at the top level and the request's intent nested
        // under payload.
        JSONObject reply = ask("{\"text\":\"打开空调\",\"intent\":{\"op\":\"on\"}}");
        assertEquals("R1-0042", reply.getString("device_id"));
        assertEquals("yunzhisheng", reply.getString("platform"));
        assertEquals("打开空调", reply.getString("text"));
        assertEquals("on", reply.getJSONObject("payload").getJSONObject("intent").getString("op"));
        reply = ask("{\"text\":\"关灯\"}");
        assertEquals("关灯", reply.getString("text"));
        // Two asks, two replies: anything left in the queue means one request was answered more
        // than once.
        assertTrue(replies.isEmpty());
    }

    @Test
    public void payloadThatIsNotJsonGetsAdvice() throws Exception {
        // Plain text is not JSON; the assertion prints the reply text on failure and passes on any
        // ADVICE entry.
        JSONObject reply = ask("turn on the air conditioner");
        assertTrue(reply.getString("text"), ADVICE.contains(reply.getString("text")));
    }

    @Test
    public void volleyClientGetsTheReplyOrTimesOutOnce() throws Exception {
        // Bypasses the message center and calls the HTTP client directly, with a listener that
        // turns every callback into a string on one queue.
        AirHttpRequest request = AirHttpRequest.getInstance(RuntimeEnvironment.getApplication());
        BlockingQueue<String> heard = new LinkedBlockingQueue<>();
        AirRequestListener listener = new AirRequestListener() {
            @Override
            public void onSuccess(String response) {
                heard.add("success " + response);
            }

            @Override
            public void onFailed(int errCode, String errMsg) {
                heard.add("failed " + errCode + " " + errMsg);
            }

            @Override
            public void onTimeout(String errMsg) {
                heard.add("timeout " + errMsg);
            }
        };
        request.request("{\"text\":\"播放音乐\"}", listener);
        String result = null;
        // Up to 100 rounds, each letting 20 ms of main-looper time pass and then waiting 20 ms for
        // a callback, so about 4 s before result is left null.
        for (int i = 0; i < 100 && result == null; i++) {
            // Volley delivers on the main looper
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            result = heard.poll(20, TimeUnit.MILLISECONDS);
        }
        assertTrue(result, result.startsWith("success "));
        // substring(8) drops the eight-character "success " prefix, leaving the server's JSON.
        assertEquals("播放音乐", new JSONObject(result.substring(8)).getString("text"));

        // The main looper is held, so Volley's answer can't be delivered within 3 s.
        request.request("{\"text\":\"暂停\"}", listener);
        // Nothing idles the looper during this wait, so the only callback that can arrive is the
        // client's own timeout, whose message is JSON text.
        result = heard.poll(10, TimeUnit.SECONDS);
        assertTrue(result, result.startsWith("timeout "));
        assertEquals("网络连接失败，请检查", new JSONObject(result.substring(8)).getString("text"));
        // Releasing the looper now lets the late answer be delivered; the empty poll shows the
        // listener is not called a second time for the same request.
        Thread.sleep(500);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertNull(heard.poll(500, TimeUnit.MILLISECONDS));
    }
}
