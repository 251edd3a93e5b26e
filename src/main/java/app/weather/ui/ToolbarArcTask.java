/*
 * Wraps a ToolbarArcBackground so that one of its static step methods can be queued as a Runnable;
 * the kind stored at construction is read on each run to pick the step, and the background is
 * passed through unchanged.
 */
package app.weather.ui;

import com.zalrelio.weatherxs.ui.ToolbarArcBackground;

/**
 * Runnable that invokes one of the {@link ToolbarArcBackground} callbacks, chosen by {@code kind}.
 */
public final class ToolbarArcTask implements Runnable {

    public final int kind;
    public final ToolbarArcBackground background;

    public ToolbarArcTask(ToolbarArcBackground background, int kind) {
        this.background = background;
        this.kind = kind;
    }

    @Override
    public final void run() {
        // Kinds 0 to 6 each map to a fixed step; any other value, negatives included, runs
        // runOnDrawStep29.
        switch (kind) {
            case 0: ToolbarArcBackground.runSetWeatherStep27(background); break;
            case 1: ToolbarArcBackground.runDrawTextHourStep30(background); break;
            case 2: ToolbarArcBackground.runDrawTextHourStep36(background); break;
            case 3: ToolbarArcBackground.runSetWeatherStep25(background); break;
            case 4: ToolbarArcBackground.runSetWeatherStep26(background); break;
            case 5: ToolbarArcBackground.runInitCalendarStep28(background); break;
            case 6: ToolbarArcBackground.runAttachedToWindowStep24(background); break;
            default: ToolbarArcBackground.runOnDrawStep29(background); break;
        }
    }
}
