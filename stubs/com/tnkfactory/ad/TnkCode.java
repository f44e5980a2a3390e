// Stand-in for TNK's TnkCode constants.
package com.tnkfactory.ad;

public class TnkCode {
    public static final int MALE = 1;
}
