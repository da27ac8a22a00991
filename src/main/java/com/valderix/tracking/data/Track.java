/*
 * Records one run of a rule: destination point and radius, a contacts string, start time and
 * expiry duration, the points and state changes collected along the way, an end timestamp, memo
 * and label, and the last known position and time. It moves between components as an Android
 * Parcel. writeToParcel and the Parcel constructor must keep exactly the same field order, and
 * each list is written as a count followed by that many nested Parcelables. The message sender and
 * the export code read the contacts, label, positions and timestamps from it.
 */
package com.valderix.tracking.data;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;

public class Track implements Parcelable {

    private long id;

    /**
     * Links to a Rule by id only; the rule object itself is not parcelled with the track.
     */
    private long ruleId;
    private float destLatitude;
    private float destLongtitue;
    private int radius;
    /**
     * Phone numbers in one string; the message sender splits it on ':' and texts each part
     * separately.
     */
    private String contacts;
    private String startTime;
    private int expireDuration;

    /**
     * Both lists must be non-null before writeToParcel, which reads their sizes directly; the
     * Parcel constructor always creates them.
     */
    private ArrayList<TrackLocation> trackLocations;
    private ArrayList<TrackState> trackStates;

    public String getContacts() {
        return contacts;
    }

    public void setContacts(final String contacts) {
        this.contacts = contacts;
    }

    public String getStartTime() {
        return startTime;
    }

    public void setStartTime(final String startTime) {
        this.startTime = startTime;
    }

    public int getExpireDuration() {
        return expireDuration;
    }

    public void setExpireDuration(final int expireDuration) {
        this.expireDuration = expireDuration;
    }

    public long getId() {
        return id;
    }

    public void setId(final long id) {
        this.id = id;
    }

    public long getRuleId() {
        return ruleId;
    }

    public void setRuleId(final long ruleId) {
        this.ruleId = ruleId;
    }
    private String memo;
    private String addressLabel;

    /**
     * The message sender treats 0 in either coordinate as no known position and then skips both
     * the distance and the address lookup.
     */
    private float lastKnownLatitude;

    private float lastKnownLongitude;
    /**
     * Read by the export as epoch milliseconds and printed as a time of day with %tT.
     */
    private long lastKnownTime;

    /**
     * Epoch milliseconds; the export loads it into a Calendar to print the end time.
     */
    private long endTimeStamp;

    public Track() {
    }

    /**
     * Reads in writeToParcel's order, which differs from the field declarations: radius, memo and
     * label follow the two lists rather than the destination, so both methods must change
     * together.
     */
    public Track(final Parcel in)  {
        id = in.readLong();

        ruleId = in.readLong();
        destLatitude = in.readFloat();
        destLongtitue = in.readFloat();
        contacts = in.readString();
        startTime = in.readString();
        expireDuration = in.readInt();


        // Track's class loader is used so the TrackLocation and TrackState entries can be created
        // when read back.
        ClassLoader classLoader = getClass().getClassLoader();
        trackLocations = new ArrayList<TrackLocation>();
        trackStates = new ArrayList<TrackState>();
        // Each list is preceded by its size; a count of 0 leaves the list empty, never null.
        int numOfTrackLocation = in.readInt();
        for (int i = 0; i < numOfTrackLocation; i++)  {
            TrackLocation location = in.readParcelable(classLoader);
            trackLocations.add(location);
        }
        int numOfTrackState = in.readInt();
        for (int i = 0; i < numOfTrackState; i++)  {
            TrackState state = in.readParcelable(classLoader);
            getTrackStates().add(state);
        }

        endTimeStamp = in.readLong();
        memo = in.readString();
        radius = in.readInt();
        addressLabel = in.readString();

        lastKnownLatitude = in.readFloat();
        lastKnownLongitude = in.readFloat();
        lastKnownTime = in.readLong();
    }

    @Override
    public int describeContents()  {
        return 0;
    }

    @Override
    public void writeToParcel(final Parcel dest, final int flags)  {

        dest.writeLong(id);
        dest.writeLong(ruleId);
        dest.writeFloat(destLatitude);
        dest.writeFloat(destLongtitue);
        dest.writeString(contacts);
        dest.writeString(startTime);
        dest.writeInt(expireDuration);


        // Counts go first so the reader loops exactly that many times; three locations write 3 and
        // then three Parcelables.
        dest.writeInt(trackLocations.size());
        for (int i = 0; i < trackLocations.size(); i++)  {
            dest.writeParcelable(trackLocations.get(i), 0);
        }
        dest.writeInt(getTrackStates().size());
        for (int i = 0; i < getTrackStates().size(); i++)  {
            dest.writeParcelable(getTrackStates().get(i), 0);
        }

        dest.writeLong(endTimeStamp);
        dest.writeString(memo);
        dest.writeInt(radius);
        dest.writeString(addressLabel);

        dest.writeFloat(lastKnownLatitude);
        dest.writeFloat(lastKnownLongitude);
        dest.writeLong(lastKnownTime);

    }

    public static final Parcelable.Creator<Track> CREATOR = new Creator<Track>() {

        @Override
        public Track createFromParcel(final Parcel source)  {
            return new Track(source);
        }

        @Override
        public Track[] newArray(final int size)  {
            return new Track[size];
        }
    };

    public float getDestLatitude()  {
        return destLatitude;
    }

    public void setDestLatitude(final float latitude)  {
        this.destLatitude = latitude;
    }

    public float getDestLongtitue()  {
        return destLongtitue;
    }

    public void setDestLongtitue(final float longtitue)  {
        this.destLongtitue = longtitue;
    }

    public ArrayList<TrackLocation> getTrackLocations()  {
        return trackLocations;
    }

    public void setTrackLocations(final ArrayList<TrackLocation> trackLocations)  {
        this.trackLocations = trackLocations;
    }

    public ArrayList<TrackState> getTrackStates()  {
        return trackStates;

    }

    public void setTrackStates(final ArrayList<TrackState> trackStates)  {
        this.trackStates = trackStates;
    }

    public long getEndTimeStamp()  {
        return endTimeStamp;
    }

    public void setEndTimeStamp(final long endTimeStamp)  {
        this.endTimeStamp = endTimeStamp;
    }

    public String getMemo()  {
        return memo;
    }

    public void setMemo(final String memo)  {
        this.memo = memo;
    }

    public int getRadius()  {
        return radius;
    }

    public void setRadius(final int radius)  {
        this.radius = radius;
    }

    public String getAddressLabel()  {
        return addressLabel;
    }

    public void setAddressLabel(final String addressLabel)  {
        this.addressLabel = addressLabel;
    }

    public float getLastKnownLatitude()  {
        return lastKnownLatitude;
    }

    public void setLastKnownLatitude(final float lastKnownLatitude) {
        this.lastKnownLatitude = lastKnownLatitude;
    }

    public float getLastKnownLongitude() {
        return lastKnownLongitude;
    }

    public void setLastKnownLongitude(final float lastKnownLongitude) {
        this.lastKnownLongitude = lastKnownLongitude;
    }

    public long getLastKnownTime() {
        return lastKnownTime;
    }

    public void setLastKnownTime(final long lastKnownTime) {
        this.lastKnownTime = lastKnownTime;
    }

}
