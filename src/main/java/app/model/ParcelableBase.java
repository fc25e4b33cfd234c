/*
 * Base Parcelable with no state of its own. writeToParcel writes nothing and the Parcel
 * constructor reads nothing, so subclasses can call super in both directions without shifting
 * their own fields.
 */
package app.model;

import android.os.Parcel;
import android.os.Parcelable;

public class ParcelableBase implements Parcelable {

    protected ParcelableBase() {
    }

    public int describeContents() {
        // Zero reports no special contents such as file descriptors.
        return 0;
    }

    public void writeToParcel(Parcel out, int flags) {
    }

    public static final Creator<ParcelableBase> CREATOR
            = new Creator<ParcelableBase>() {

        public ParcelableBase createFromParcel(Parcel in) {
            return new ParcelableBase(in);
        }

        public ParcelableBase[] newArray(int size) {
            return new ParcelableBase[size];
        }
    };

    protected ParcelableBase(Parcel in) {
    }
}
