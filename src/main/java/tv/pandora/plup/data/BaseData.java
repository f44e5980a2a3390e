package tv.pandora.plup.data;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * Parent of the app's records. A parcel starts with the concrete class name, so the one CREATOR
 * here rebuilds any subclass: it makes an instance through the no-argument constructor and lets
 * readFromParcel read back, in the same order, what writeToParcel wrote. Subclasses call super
 * first in both methods.
 */
public class BaseData implements Parcelable {

    public static final Parcelable.Creator<BaseData> CREATOR = new Parcelable.Creator<BaseData>() {
        @Override
        public BaseData createFromParcel(Parcel src) {
            // Peeks at the class name and rewinds, because readFromParcel reads that name again
            // itself.
            int start = src.dataPosition();
            String name = src.readString();
            src.setDataPosition(start);
            try {
                // Each subclass needs a public no-argument constructor and must load through
                // BaseData's class loader. Otherwise unparcelling throws IllegalStateException.
                BaseData data = (BaseData) Class.forName(name, true, BaseData.class.getClassLoader()).newInstance();
                data.readFromParcel(src);
                return data;
            } catch (Exception e) {
                throw new IllegalStateException("cannot unparcel " + name, e);
            }
        }

        @Override
        public BaseData[] newArray(int size) {
            return new BaseData[size];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Always written first, since CREATOR reads it to pick the class.
        dest.writeString(getClass().getName());
    }

    public void readFromParcel(Parcel src) {
        // Skips the class name CREATOR already used.
        src.readString();
    }
}
