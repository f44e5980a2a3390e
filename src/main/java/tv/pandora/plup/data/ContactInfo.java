/*
 * Extends ProfileInfo with an allow value and a contact name, both carried through a Parcel after
 * the parent's own fields.
 */
package tv.pandora.plup.data;

import android.os.Parcel;

public class ContactInfo extends ProfileInfo {
    private long allow;
    private String contactName;

    /**
     * Fields must be read in the same order writeToParcel writes them: parent fields first, then
     * allow, then contactName. Changing one side without the other shifts every later value.
     */
    public void readFromParcel(Parcel src) {
        super.readFromParcel(src);
        allow = src.readLong();
        contactName = src.readString();
    }
    public void writeToParcel(Parcel dest, int flags) {
        super.writeToParcel(dest, flags);
        dest.writeLong(allow);
        dest.writeString(contactName);
    }

    public long getAllow() {
        return allow;
    }
    public void setAllow(long allow) {
        this.allow = allow;
    }
    public String getContactName() {
        return contactName;
    }
    public void setContactName(String contactName) {
        this.contactName = contactName;
    }
}
