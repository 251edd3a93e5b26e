/*
 * Defers one of two MapFragment steps as a Runnable: kind 0 runs awaitMapIdle and any other kind
 * runs resetOverlays, both on the stored fragment.
 */
package app.callbacks;

import com.zalrelio.weatherxs.MapFragment;

public final class MapRunnable implements Runnable {
    // Selects which MapFragment task runs.
    public final int kind;
    public final MapFragment fragment;

    public MapRunnable(MapFragment fragment, int kind) {
        this.kind = kind;
        this.fragment = fragment;
    }

    @Override
    public final void run() {
        switch (kind) {
            case 0: MapFragment.awaitMapIdle(fragment); break;
            default: MapFragment.resetOverlays(fragment); break;
        }
    }
}
