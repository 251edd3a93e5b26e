package app.weather;

import android.util.Log;

import kotlin.jvm.internal.DefaultConstructorMarker;
import kotlin.jvm.internal.Intrinsics;

public final class Logger {

  /**
   * While false, every helper below returns without logging, and callers' getLOG() checks skip the
   * call entirely.
   */
  private static final boolean LOG = false;

  /**
   * The single shared instance; all logging goes through Logger.Companion.
   */
  public static final Logger.LogFunctions Companion = new Logger.LogFunctions((DefaultConstructorMarker)null);

  public static final class LogFunctions
  {
    private LogFunctions() { }

    public final boolean getLOG() {
      return Logger.LOG;
    }

    public final void v(String tag, String string) {
      // Each helper throws on a null tag or message even while logging is off.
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

    public LogFunctions(DefaultConstructorMarker $constructor_marker) {
      this();
    }
  }
}
