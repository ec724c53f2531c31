/*
 * Test listener for express ads, native ads and ad controllers at once. Each callback appends one
 * word to events, in the order the callbacks arrive, so a test can compare the sequence with a
 * list. The same words are used for all three ad types, so the list does not show which type
 * reported. onViewReady keeps the view instead of adding a word.
 */
package ads;

import android.view.View;

import ads.core.AdController;
import ads.core.ExpressAd;
import ads.core.NativeAd;

import java.util.ArrayList;
import java.util.List;

/** Records the events an ad hands its listener, in order. */
public class Recorder implements ExpressAd.ExpressAdListener, NativeAd.NativeAdListener,
        AdController.AdListener {

    /**
     * Public and never cleared: one recorder handed to several ads collects all their events in
     * one list.
     */
    public final List<String> events = new ArrayList<>();
    /**
     * The view from the last onViewReady; null until a controller hands one over.
     */
    public View view;

    @Override public void onLoaded(ExpressAd ad) { events.add("loaded"); }
    @Override public void onShown(ExpressAd ad) { events.add("shown"); }
    @Override public void onClicked(ExpressAd ad) { events.add("clicked"); }
    @Override public void onClosed(ExpressAd ad) { events.add("closed"); }
    /**
     * Both ad kinds report a failure as "error"; controllers use "failed" instead.
     */
    @Override public void onError(ExpressAd ad) { events.add("error"); }

    @Override public void onLoaded(NativeAd ad) { events.add("loaded"); }
    @Override public void onShown(NativeAd ad) { events.add("shown"); }
    @Override public void onClicked(NativeAd ad) { events.add("clicked"); }
    @Override public void onClosed(NativeAd ad) { events.add("closed"); }
    @Override public void onError(NativeAd ad) { events.add("error"); }

    @Override public void onLoaded(AdController ad) { events.add("loaded"); }
    @Override public void onShown(AdController ad) { events.add("shown"); }
    @Override public void onClicked(AdController ad) { events.add("clicked"); }
    @Override public void onClosed(AdController ad) { events.add("closed"); }
    @Override public void onFailed(AdController ad) { events.add("failed"); }
    /**
     * An expiry gets its own word, distinct from "failed", so a sequence shows which ending
     * occurred.
     */
    @Override public void onExpired(AdController ad) { events.add("expired"); }
    @Override public void onDestroyed(AdController ad) { events.add("destroyed"); }
    /**
     * Recorded only in view, so a splash's sequence reads loaded, shown, closed with no entry for
     * the handover.
     */
    @Override public void onViewReady(AdController ad, View view) { this.view = view; }
}
