/*
 * Gates Android logging behind the constant LOG, which is false, so no call here reaches
 * android.util.Log unless LOG is changed. Static d, e, debug and error on Logger forward to the
 * Companion instance. Its LogFunctions methods reject a null tag or message, then log at the
 * matching level.
 */
package app.weather;

import android.util.Log;

import kotlin.jvm.internal.DefaultConstructorMarker;
import kotlin.jvm.internal.Intrinsics;

public final class Logger {

  /**
   * While false, the getLOG checks skip every Log call in v, d, i, w and e.
   */
  public static final boolean LOG = false;

  public static final Logger.Companion Companion = new Logger.Companion();

  /** Kotlin callers: Logger.d(tag, msg) and the rest, and import app.weather.Logger.Companion.LOG. */
  public static final class Companion extends LogFunctions {
    /**
     * Copy of Logger.LOG so it can be imported from Companion.
     */
    public static final boolean LOG = Logger.LOG;
  }

  public static void d(String tag, String string) { Companion.d(tag, string); }
  public static void e(String tag, String string) { Companion.e(tag, string); }
  public static void debug(String tag, String string) { Companion.d(tag, string); }
  public static void error(String tag, String string) { Companion.e(tag, string); }

  public static class LogFunctions
  {
    private LogFunctions() { }

    public final void debug(String tag, String string) {
      d(tag, string);
    }

    public final void error(String tag, String string) {
      e(tag, string);
    }

    /**
     * Reads the shared constant, so all instances agree on whether to log.
     */
    public final boolean getLOG() {
      return Logger.LOG;
    }

    public final void v(String tag, String string) {
      Intrinsics.checkNotNullParameter(tag, "tag");
      Intrinsics.checkNotNullParameter(string, "string");
      if (this.getLOG())
        Log.v(tag, string);
    }

    public final void d(String tag, String string) {
      Intrinsics.checkNotNullParameter(tag, "tag");
      Intrinsics.checkNotNullParameter(string, "string");
      if (this.getLOG())
        Log.d(tag, string);
    }

    public final void i(String tag, String string) {
      Intrinsics.checkNotNullParameter(tag, "tag");
      Intrinsics.checkNotNullParameter(string, "string");
      if (this.getLOG())
        Log.i(tag, string);
    }

    public final void w(String tag, String string) {
      Intrinsics.checkNotNullParameter(tag, "tag");
      Intrinsics.checkNotNullParameter(string, "string");
      if (this.getLOG())
        Log.w(tag, string);
    }

    public final void e(String tag, String string) {
      Intrinsics.checkNotNullParameter(tag, "tag");
      Intrinsics.checkNotNullParameter(string, "string");
      if (this.getLOG())
        Log.e(tag, string);
    }

    /**
     * Public constructor whose marker argument is ignored; it delegates to the private no-argument
     * one.
     */
    public LogFunctions(DefaultConstructorMarker $constructor_marker) {
      this();
    }
  }
}
