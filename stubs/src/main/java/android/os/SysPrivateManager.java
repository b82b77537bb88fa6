/*
 * Stand-in for the speaker ROM's private system service (getSystemService("FXSystemPrivate")).
 * Its state lives in the properties file that the environment variable SPEAKER_STATE names, so
 * that the shell stand-in for `service call FXSystemPrivate` can change the mode from outside.
 */
package android.os;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Properties;

public class SysPrivateManager {
    private static final String KEY_SYS_MODE = "sys_mode";

    private final File mFile;

    public SysPrivateManager(File file) {
        mFile = file;
    }

    /** 0 normal, 1 factory, 2 aging; a new speaker is in 0. */
    public int getSysMode() {
        String mode = readPropKey(KEY_SYS_MODE);
        return mode == null ? 0 : Integer.parseInt(mode.trim());
    }

    public void setSysMode(int mode) {
        writePropKey(KEY_SYS_MODE, String.valueOf(mode));
    }

    public synchronized String readPropKey(String key) {
        return load().getProperty(key);
    }

    public synchronized void writePropKey(String key, String value) {
        Properties props = load();
        props.setProperty(key, value);
        try (OutputStream out = new FileOutputStream(mFile)) {
            props.store(out, null);
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    private Properties load() {
        Properties props = new Properties();
        if (mFile.exists()) {
            try (InputStream in = new FileInputStream(mFile)) {
                props.load(in);
            } catch (IOException e) {
                throw new IllegalStateException(e);
            }
        }
        return props;
    }
}
