/*
 * Stand-in for the speaker ROM's service registry on the Robolectric host: every context answers
 * getSystemService("msgcenter") and getSystemService("FXSystemPrivate") with the ROM stand-ins.
 * Each test gets a fresh message center and a fresh service state.
 */
package com.quarinor.speaker.stubs;

import android.os.MessageDispatchManager;
import android.os.SysPrivateManager;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowContextImpl;

import java.io.File;

@Implements(className = ShadowContextImpl.CLASS_NAME)
public class ShadowSpeakerContext extends ShadowContextImpl {
    private static Object sTest;
    private static MessageDispatchManager sMessageCenter;
    private static SysPrivateManager sSysPrivate;

    @Implementation
    @Override
    protected Object getSystemService(String name) {
        if (!"msgcenter".equals(name) && !"FXSystemPrivate".equals(name)) {
            return super.getSystemService(name);
        }
        synchronized (ShadowSpeakerContext.class) {
            if (sTest != RuntimeEnvironment.getTempDirectory()) {
                sTest = RuntimeEnvironment.getTempDirectory();
                File state = new File(System.getenv("SPEAKER_STATE"));
                state.delete();
                sMessageCenter = new MessageDispatchManager();
                sSysPrivate = new SysPrivateManager(state);
            }
            return "msgcenter".equals(name) ? sMessageCenter : sSysPrivate;
        }
    }
}
