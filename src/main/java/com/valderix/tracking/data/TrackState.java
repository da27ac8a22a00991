/*
 * Records one state string for a track, with a long timeStamp, its own id and the trackId it
 * belongs to, and flattens these into a Parcel and back. Only trackId, state and timeStamp can be
 * read back; id is only ever written.
 */
package com.valderix.tracking.data;

import android.os.Parcel;
import android.os.Parcelable;

public class TrackState implements Parcelable {

    private long id;
    private long trackId;
    private String state;
    private long timeStamp;

    public void setId(final long id)  {
        this.id = id;
    }

    public long getTrackId()  {
        return trackId;
    }

    public void setTrackId(final long trackId)  {
        this.trackId = trackId;
    }

    public String getState()  {
        return state;
    }

    public void setState(final String state)  {
        this.state = state;
    }

    public long getTimeStamp()  {
        return timeStamp;
    }

    public void setTimeStamp(final long timeStamp)  {
        this.timeStamp = timeStamp;
    }

    public TrackState()  {
    }

    @Override
    public int describeContents()  {
        return 0;
    }

    @Override
    public void writeToParcel(final Parcel dest, final int flags)  {
        // The Parcel constructor must read the same types in the same order (long, long, string,
        // long), because a Parcel stores only raw values.
        dest.writeLong(id);
        dest.writeLong(trackId);
        dest.writeString(state);
        dest.writeLong(timeStamp);
    }

    public TrackState(final Parcel in)  {
        id = in.readLong();
        trackId = in.readLong();
        state = in.readString();
        timeStamp = in.readLong();
    }

    /**
     * Android looks up this public static CREATOR when it rebuilds a TrackState from a Parcel.
     */
    public static final Parcelable.Creator<TrackState> CREATOR = new Creator<TrackState>() {

        @Override
        public TrackState createFromParcel(final Parcel source)  {
            return new TrackState(source);
        }

        @Override
        public TrackState[] newArray(final int size)  {
            return new TrackState[size];
        }
    };
}
