// Stand-in for play-services-ads' com.google.ads.mediation.admob.AdMobAdapter: only its class names the network
// extras bundle (npa=1 for non-personalised ads).
package com.google.ads.mediation.admob;

public final class AdMobAdapter {
}
