// Stand-in for the notification-popup library's config: timings and the profile a NotificationView shows.
package com.notice.popup.view.core;

public class NotificationConfig {

    long animDuration;
    long displayDuration;
    String profileUid;
    boolean profileFriend;
    String profileImgPath;

    private NotificationConfig(Builder b) {
        animDuration = b.animDuration;
        displayDuration = b.displayDuration;
        profileUid = b.profileUid;
        profileFriend = b.profileFriend;
        profileImgPath = b.profileImgPath;
    }

    public static class Builder {
        private long animDuration = 700;
        private long displayDuration = 3000;
        private String profileUid;
        private boolean profileFriend;
        private String profileImgPath;

        public Builder setAnimDuration(long ms) {
            animDuration = ms;
            return this;
        }

        public Builder setDispalyDuration(long ms) {
            displayDuration = ms;
            return this;
        }

        public Builder setProfileUid(String uid) {
            profileUid = uid;
            return this;
        }

        public Builder setProfileFriend(boolean friend) {
            profileFriend = friend;
            return this;
        }

        public Builder setProfileImgPath(String path) {
            profileImgPath = path;
            return this;
        }

        public NotificationConfig build() {
            return new NotificationConfig(this);
        }
    }
}
