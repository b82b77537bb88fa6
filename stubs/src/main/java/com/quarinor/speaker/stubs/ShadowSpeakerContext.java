/*
 * Stand-in for the speaker ROM's service registry on the Robolectric host: every context answers
 * getSystemService("msgcenter") and getSystemService("FXSystemPrivate") with the ROM stand-ins.
 * Each test starts with no receivers on the message center and a fresh service state.
 */
package com.quarinor.speaker.stubs;

import android.os.MessageDispatchManager;
import android.os.SysPrivateManager;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.pluginapi.TestEnvironmentLifecyclePlugin;
import org.robolectric.shadows.ShadowContextImpl;

import java.io.File;

@Implements(className = ShadowContextImpl.CLASS_NAME)
public class ShadowSpeakerContext extends ShadowContextImpl {
    private static final File STATE = new File(System.getenv("SPEAKER_STATE"));
    private static final MessageDispatchManager sMessageCenter = new MessageDispatchManager();
    private static final SysPrivateManager sSysPrivate = new SysPrivateManager(STATE);

    @Implementation
    @Override
    protected Object getSystemService(String name) {
        if ("msgcenter".equals(name)) {
            return sMessageCenter;
        }
        if ("FXSystemPrivate".equals(name)) {
            return sSysPrivate;
        }
        return super.getSystemService(name);
    }

    /** Run by Robolectric before each test's application is made. */
    public static class Reset implements TestEnvironmentLifecyclePlugin {
        @Override
        public void onSetupApplicationState() {
            sMessageCenter.clearReceivers();
            STATE.delete();
        }
    }
}
