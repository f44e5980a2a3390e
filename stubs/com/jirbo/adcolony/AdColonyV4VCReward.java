// Stand-in for AdColony's AdColonyV4VCReward.
package com.jirbo.adcolony;

/**
 * Only success(); AdColony's class also gives name() and amount().
 */
public class AdColonyV4VCReward {

    private final boolean success;

    public AdColonyV4VCReward(boolean success) {
        this.success = success;
    }

    public boolean success() {
        return success;
    }
}
