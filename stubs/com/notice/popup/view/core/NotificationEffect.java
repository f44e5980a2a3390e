// Stand-in for the notification-popup library's show effects: how a NotificationView enters the screen.
package com.notice.popup.view.core;

public enum NotificationEffect {
    /** Drops in from the top and wobbles into place. */
    jelly
}
