/*
 * Static helpers of the system tool: running command lines through a shell process, and asking
 * SysPrivateManager whether the system is in normal mode.
 */
package com.quarinor.speaker.systemtool;

import android.content.Context;
import android.os.SysPrivateManager;
import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;

public class Utils {
  private static final String TAG = "Utils";

  /**
   * Runs the commands, one a line, in a shell: su when isRoot, else sh. The output and error text
   * are kept only when isNeedResultMsg; the result code is -1 when the shell could not run.
   */
  public static CommandResult execCommand(Object[] commands, boolean isRoot,
      boolean isNeedResultMsg) {
    // A null or empty array starts no process and returns -1.
    if (commands == null || commands.length == 0) {
      return new CommandResult(-1, null, null);
    }
    Process process = null;
    try {
      process = Runtime.getRuntime().exec(isRoot ? "su" : "sh");
      DataOutputStream os = new DataOutputStream(process.getOutputStream());
      for (Object command : commands) {
        if (command != null) {
          // Null entries are skipped; other objects are written through toString in the platform's
          // default charset.
          os.write(command.toString().getBytes());
          os.writeBytes("\n");
        }
      }
      // exit ends the shell after the last command, and closing the stream ends its input, so
      // waitFor below returns instead of waiting for more commands.
      os.writeBytes("exit\n");
      os.flush();
      os.close();
      // Both streams are read to their end before waitFor; the texts are collected even when the
      // caller will drop them.
      String successMsg = readAll(process.getInputStream());
      String errorMsg = readAll(process.getErrorStream());
      int result = process.waitFor();
      return isNeedResultMsg ? new CommandResult(result, successMsg, errorMsg)
          : new CommandResult(result, null, null);
    } catch (IOException | InterruptedException e) {
      Log.e(TAG, "execCommand failed", e);
      // On failure the error text is the exception's toString, kept only when asked for.
      return new CommandResult(-1, null, isNeedResultMsg ? e.toString() : null);
    } finally {
      if (process != null) {
        // The process is destroyed in every case, after a normal exit as well.
        process.destroy();
      }
    }
  }

  private static String readAll(InputStream in) throws IOException {
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    byte[] buffer = new byte[1024];
    int len;
    while ((len = in.read(buffer)) != -1) {
      out.write(buffer, 0, len);
    }
    return out.toString();
  }

  public static boolean isSystemInNormalMode(Context context) {
    SysPrivateManager sysPrivateManager = (SysPrivateManager) context
        .getSystemService("FXSystemPrivate");
    // Mode 0 counts as normal; any other value does not.
    return sysPrivateManager.getSysMode() == 0;
  }
}
