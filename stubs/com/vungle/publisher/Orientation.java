// Stand-in for Vungle's ad Orientation setting.
package com.vungle.publisher;

public enum Orientation {
    autoRotate
}
