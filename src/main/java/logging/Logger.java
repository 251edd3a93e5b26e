package logging;

import android.util.Log;

/** The app's error log: exceptions that the data code catches and goes on after. */
public final class Logger {

    private static final Logger INSTANCE = new Logger();

    private Logger() { }

    public static Logger getInstance() {
        return INSTANCE;
    }

    public void log(Throwable e) {
        Log.e("WeatherXS", String.valueOf(e.getMessage()), e);
    }
}
