package app.model;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * Parcelable holder for four plain fields sent across process boundaries.
 */
public class ParcelableSettings implements Parcelable {
    public String title;
    public int level;
    public String summary;
    public int priority;

    public ParcelableSettings() {
    }

    /**
     * Fields are read in exactly the order writeToParcel writes them. Reordering one side without
     * the other shifts every later value.
     */
    private ParcelableSettings(Parcel in) {
        this.title = in.readString();
        this.level = in.readInt();
        this.summary = in.readString();
        this.priority = in.readInt();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(title);
        dest.writeInt(level);
        dest.writeString(summary);
        dest.writeInt(priority);
    }

    public static final Creator<ParcelableSettings> CREATOR
            = new Creator<ParcelableSettings>() {
        public ParcelableSettings createFromParcel(Parcel in) {
            return new ParcelableSettings(in);
        }

        public ParcelableSettings[] newArray(int size) {
            return new ParcelableSettings[size];
        }
    };
}
