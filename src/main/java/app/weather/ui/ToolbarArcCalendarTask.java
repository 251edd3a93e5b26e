/*
 * Defers one of two static ToolbarArcBackground steps, passing the stored background and calendar,
 * so the call can be posted as a Runnable; kind picks which step runs.
 */
package app.weather.ui;

import com.zalrelio.weatherxs.ui.ToolbarArcBackground;

import java.util.Calendar;

/** {@link ToolbarArcBackground} task carrying a Calendar. */
public final class ToolbarArcCalendarTask implements Runnable {

    public final int kind;
    public final ToolbarArcBackground background;
    public final Calendar calendar;

    public ToolbarArcCalendarTask(ToolbarArcBackground background, Calendar calendar, int kind) {
        this.background = background;
        this.calendar = calendar;
        this.kind = kind;
    }

    @Override
    public final void run() {
        // Kind 0 selects runDrawTextHourStep32; every other value, negatives included, falls
        // through to runDrawTextHourStep34.
        switch (kind) {
            case 0: ToolbarArcBackground.runDrawTextHourStep32(background, calendar); break;
            default: ToolbarArcBackground.runDrawTextHourStep34(background, calendar); break;
        }
    }
}
