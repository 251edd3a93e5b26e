/*
 * Packs a target and two arguments into one Runnable for three static callbacks: two
 * ToolbarArcBackground steps that take a String and a Calendar, and MapFragment.runAnimationLoop.
 * The constructor used fixes the argument types, and run casts them back according to kind.
 */
package app.weather.ui;

import com.zalrelio.weatherxs.MapFragment;
import com.zalrelio.weatherxs.ui.ToolbarArcBackground;

import runtime.AnimationTimeline;
import runtime.AnimationCallback;

import java.util.Calendar;

public final class ToolbarArcMultiTask implements Runnable {

    public final int kind;
    public final Object target;
    public final Object first;
    public final Object second;

    /**
     * Kind must be 0 or 1 here; any other value reaches the MapFragment branch in run, where the
     * cast of target throws ClassCastException.
     */
    public ToolbarArcMultiTask(ToolbarArcBackground target, String first, Calendar second, int kind) {
        this.target = target;
        this.first = first;
        this.second = second;
        this.kind = kind;
    }

    /**
     * Kind is fixed at 2, so run always takes the default MapFragment branch for objects built
     * here.
     */
    public ToolbarArcMultiTask(MapFragment target, AnimationTimeline first, AnimationCallback second) {
        this.kind = 2;
        this.target = target;
        this.first = first;
        this.second = second;
    }

    @Override
    public final void run() {
        switch (kind) {
            case 0: ToolbarArcBackground.runDrawTextHourStep31((ToolbarArcBackground) target, (String) first, (Calendar) second); break;
            case 1: ToolbarArcBackground.runDrawTextHourStep33((ToolbarArcBackground) target, (String) first, (Calendar) second); break;
            default: MapFragment.runAnimationLoop((MapFragment) target, (AnimationTimeline) first, (AnimationCallback) second); break;
        }
    }
}
