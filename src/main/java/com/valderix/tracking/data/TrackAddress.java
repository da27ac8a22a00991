/*
 * Holds a labelled map point: its row id, latitude and longtitude as floats, and a label. It
 * flattens these into a Parcel and back, which lets the map screen return one to its caller inside
 * a result Intent. Both the write and read sides keep the order id, latitude, longtitude, label.
 */
package com.valderix.tracking.data;

import android.os.Parcel;
import android.os.Parcelable;

public class TrackAddress implements Parcelable {

    private long id;
    /**
     * A float keeps about seven significant digits, so a double coordinate such as 43.66 is kept
     * as 43.66f.
     */
    private float latitude;
    private float longtitude;
    private String label;

    public long getId()  {
        return id;
    }

    public void setId(final long id)  {
        this.id = id;
    }

    public float getLatitude()  {
        return latitude;
    }

    public void setLatitude(final float latitude)  {
        this.latitude = latitude;
    }

    public float getLongtitude()  {
        return longtitude;
    }

    public void setLongtitude(final float longtitude)  {
        this.longtitude = longtitude;
    }

    public String getLabel()  {
        return label;
    }

    public void setLabel(final String label)  {
        this.label = label;
    }

    public TrackAddress()  {
    }

    @Override
    public int describeContents()  {
        return 0;
    }

    @Override
    public void writeToParcel(final Parcel dest, final int flags)  {
        dest.writeLong(id);
        dest.writeFloat(latitude);
        dest.writeFloat(longtitude);
        // Parcel's string methods write a null label and read it back as null.
        dest.writeString(label);
    }

    public TrackAddress(final Parcel in)  {
        id = in.readLong();
        latitude = in.readFloat();
        longtitude = in.readFloat();
        label = in.readString();
    }

    public static final Parcelable.Creator<TrackAddress> CREATOR = new Creator<TrackAddress>() {

        @Override
        public TrackAddress createFromParcel(final Parcel source)  {
            return new TrackAddress(source);
        }

        @Override
        public TrackAddress[] newArray(final int size)  {
            return new TrackAddress[size];
        }
    };
}
