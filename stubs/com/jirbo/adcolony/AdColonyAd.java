// Stand-in for AdColony's AdColonyAd: an ad attempt, which in the stand-in never plays.
package com.jirbo.adcolony;

/**
 * Empty; AdColony's class has status checks such as shown().
 */
public class AdColonyAd {
}
