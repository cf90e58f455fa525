// Stand-in for the ads SDK's AdRequest (com.google.android.gms play-services-ads), which no
// registry here serves. It carries nothing; AdView's stand-in takes it as it comes.
package com.google.android.gms.ads;

public final class AdRequest {

    private AdRequest() {
    }

    public static final class Builder {
        public AdRequest build() {
            return new AdRequest();
        }
    }
}
