// Stand-in for the ads SDK's AdView (com.google.android.gms play-services-ads), which no registry
// here serves. It fetches no ads: loadAd only shows a placeholder banner, so the start screen runs.
package com.google.android.gms.ads;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.TextView;

public class AdView extends TextView {

    public AdView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void loadAd(AdRequest request) {
        setText("Ad");
    }
}
