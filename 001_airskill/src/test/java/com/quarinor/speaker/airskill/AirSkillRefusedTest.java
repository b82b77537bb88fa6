/*
 * Boots the skill with an empty device id and checks that a skill request then comes back with the
 * fixed network-error text instead of a server reply.
 */
package com.quarinor.speaker.airskill;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

/** A speaker with no ro.deviceid: the server refuses its requests. Runs in a JVM of its own. */
public class AirSkillRefusedTest extends AirSkillBase {
    @Override
    String deviceId() {
        return "";
    }

    @Test
    public void refusedRequestGetsTheNetworkError() throws Exception {
        assertEquals("网络异常，请重试", ask("{\"text\":\"打开空调\"}").getString("text"));
    }
}
