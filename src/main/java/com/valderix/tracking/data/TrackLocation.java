/*
 * Stores one recorded point of a track (id, latitude, longitude, a timestamp string and the owning
 * track's id) and parcels it so a Track can embed a list of them. writeToParcel and the Parcel
 * constructor both use the order id, latitude, longitude, timestamp, track id.
 */
package com.valderix.tracking.data;

import android.os.Parcel;
import android.os.Parcelable;

public class TrackLocation implements Parcelable {

    private long id;
    private float latitude;
    private float longtitue;
    /**
     * Id of the Track this point belongs to; Track keeps such points in its location list.
     */
    private long trackId;


    private String timeStamp;

    public String getTimeStamp()  {
        return timeStamp;
    }

    public void setTimeStamp(final String timeStamp)  {
        this.timeStamp = timeStamp;
    }

    public long getId()  {
        return id;
    }

    public void setId(final long id)  {
        this.id = id;
    }

    public TrackLocation()  {
    }

    @Override
    public int describeContents()  {
        return 0;
    }

    @Override
    public void writeToParcel(final Parcel dest, final int flags)  {

        dest.writeLong(id);
        dest.writeFloat(this.latitude);
        dest.writeFloat(this.longtitue);
        dest.writeString(timeStamp);
        dest.writeLong(trackId);
    }

    /**
     * Must read in exactly the writeToParcel order, since swapping the two float reads would
     * silently swap latitude and longitude.
     */
    public TrackLocation(final Parcel in)  {

        id = in.readLong();
        latitude = in.readFloat();
        longtitue = in.readFloat();
        timeStamp = in.readString();
        trackId = in.readLong();
    }

    public static final Parcelable.Creator<TrackLocation> CREATOR = new Creator<TrackLocation>() {

        @Override
        public TrackLocation createFromParcel(final Parcel source)  {
            return new TrackLocation(source);
        }

        @Override
        public TrackLocation[] newArray(final int size)  {
            return new TrackLocation[size];
        }
    };

    public float getLatitude()  {
        return latitude;
    }

    public void setLatitude(final float latitude)  {
        this.latitude = latitude;
    }

    public float getLongtitue()  {
        return longtitue;
    }

    public void setLongtitue(final float longtitue)  {
        this.longtitue = longtitue;
    }

    public long getTrackId()  {
        return trackId;
    }

    public void setTrackId(final long trackId)  {
        this.trackId = trackId;
    }

}
