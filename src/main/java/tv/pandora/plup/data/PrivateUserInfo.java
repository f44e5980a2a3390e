package tv.pandora.plup.data;

import android.os.Parcel;

import tv.pandora.plup.common.CommonUtils;

/**
 * An invitation to a private broadcast, kept in LiveInfo's privateUser map under the invited
 * uid; timestamp is when the invitation was made.
 */
public class PrivateUserInfo extends BaseData {
    private long timestamp;

    /**
     * Stamps the invitation with the server-adjusted clock; reading from the server replaces it.
     */
    public PrivateUserInfo() {
        timestamp = CommonUtils.getServerTimestamp();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        super.writeToParcel(dest, flags);
        // Written after the base fields; readFromParcel must read them in the same order.
        dest.writeLong(timestamp);
    }

    @Override
    public void readFromParcel(Parcel src) {
        super.readFromParcel(src);
        timestamp = src.readLong();
    }

    @Override
    public boolean equals(Object o) {
        // Equality is by timestamp alone: two invitations made in the same millisecond are equal.
        return o instanceof PrivateUserInfo && ((PrivateUserInfo) o).timestamp == timestamp;
    }

    @Override
    public int hashCode() {
        // Folds the high and low 32 bits the way Long.hashCode does, so equal timestamps hash
        // alike.
        return (int) (timestamp ^ (timestamp >>> 32));
    }

    public long getTimestamp() {
        return timestamp;
    }

    public void setTimestamp(long timestamp) {
        this.timestamp = timestamp;
    }
}
