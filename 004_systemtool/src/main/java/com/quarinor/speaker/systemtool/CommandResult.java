/*
 * Holds what one shell run returned: result is the exit code, or -1 when no shell ran, and the two
 * texts are null unless the caller asked for them. The fields are public and can be changed after
 * construction.
 */
package com.quarinor.speaker.systemtool;

/**
 * The result of {@link Utils#execCommand}: the shell's exit code and, when asked for, its output
 * and error text.
 */
public class CommandResult {
  public int result;
  public String successMsg;
  public String errorMsg;

  public CommandResult(int result, String successMsg, String errorMsg) {
    this.result = result;
    this.successMsg = successMsg;
    this.errorMsg = errorMsg;
  }

  @Override
  public String toString() {
    return "CommandResult{result=" + result + ", successMsg=" + successMsg + ", errorMsg="
        + errorMsg + "}";
  }
}
