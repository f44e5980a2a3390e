// Stand-in for Google's AdWords conversion tracking reporter: nothing is reported (there is no ad network here).
package com.google.ads.conversiontracking;

import android.content.Context;

public class AdWordsAutomatedUsageReporter {

    public static void enableAutomatedUsageReporting(Context context, String conversionId) {
    }
}
