/*
 * Holds one tracking rule (destination, active flag, radius, name, alarm spec and contact
 * references) and flattens it into an Android Parcel so it can pass between components.
 * writeToParcel and the Parcel constructor share one fixed order: id, destination, contact count
 * and then each contact, active flag as an int, radius, name, alarm. Any change to one must be
 * mirrored in the other. writeToParcel requires contactRefs to be set, because it reads the list's
 * size directly. getEmptyRule gives a starting instance where that holds.
 */
package com.valderix.tracking.data;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;

public class Rule implements Parcelable {

    private long id;
    private TrackAddress destination;
    private boolean isActive;
    private int radius;
    private String name;
    private AlarmSpec alarm;
    private ArrayList<ContactRef> contactRefs;

    public long getId() {
        return id;
    }

    public void setId(final long id) {
        this.id = id;
    }

    public TrackAddress getDestination() {

        return destination;
    }

    public void setDestination(final TrackAddress destination) {

        this.destination = destination;
    }

    public boolean isActive() {

        return isActive;
    }

    public void setActive(final boolean isActive) {
        this.isActive = isActive;
    }

    public int getRadius() {
        return radius;
    }

    public void setRadius(final int radius) {
        this.radius = radius;
    }

    public String getName() {
        return name;
    }

    public void setName(final String name) {
        this.name = name;
    }

    public Rule() {
    }

    @Override
    public int describeContents()  {
        return 0;
    }

    @Override
    public void writeToParcel(final Parcel dest, final int flags)  {
        dest.writeLong(id);
        dest.writeParcelable(destination, 0);

        // The count goes before the items so the reader knows how many Parcelables follow; two
        // contacts write 2 and then two entries.
        dest.writeInt(contactRefs.size());
        for (int i = 0; i < contactRefs.size(); i++)  {
            dest.writeParcelable(contactRefs.get(i), 0);
        }

        // The boolean travels as an int, 1 for active and 0 otherwise, and the reader turns any
        // nonzero value back into true.
        if (isActive)  {
            dest.writeInt(1);
        }
        else  {
            dest.writeInt(0);
        }

        dest.writeInt(radius);
        dest.writeString(name);
        dest.writeParcelable(alarm, 0);

    }

    public Rule(final Parcel in)  {
        id = in.readLong();
        // Rule's class loader is passed so the nested TrackAddress, ContactRef and AlarmSpec
        // objects can be created when read back.
        ClassLoader classLoader = getClass().getClassLoader();
        destination = in.readParcelable(classLoader);
        int numofContactRefs = in.readInt();
        // A new list is always built here, so a rule parcelled with zero contacts comes back with
        // an empty list, never null.
        contactRefs = new ArrayList<ContactRef>();
        for (int i = 0; i < numofContactRefs; i++)  {
            ContactRef contactRef = in.readParcelable(classLoader);
            contactRefs.add(contactRef);
        }

        int activeFlag = in.readInt();
        isActive = (activeFlag != 0);

        radius = in.readInt();
        name = in.readString();
        alarm = in.readParcelable(classLoader);

    }

    public static final Parcelable.Creator<Rule> CREATOR = new Creator<Rule>()  {

        @Override
        public Rule createFromParcel(final Parcel source)  {
            return new Rule(source);
        }

        @Override
        public Rule[] newArray(final int size)  {
            return new Rule[size];
        }
    };

    public AlarmSpec getAlarm()  {
        return alarm;
    }

    public void setAlarm(final AlarmSpec alarm)  {
        this.alarm = alarm;
    }

    public ArrayList<ContactRef> getContactRefs()  {
        return contactRefs;
    }

    public void setContactRefs(final ArrayList<ContactRef> contactRefs)  {
        this.contactRefs = contactRefs;
    }

    /**
     * Returns an active rule with a new destination, alarm and empty contact list, so it can be
     * filled in and parcelled without null checks on those fields; id and radius stay 0.
     */
    public static Rule getEmptyRule()  {

        Rule rule = new Rule();
        TrackAddress address = new TrackAddress();
        AlarmSpec alarmSpec = new AlarmSpec();
        rule.setAlarm(alarmSpec);
        rule.setDestination(address);
        ArrayList<ContactRef> contactRefs = new ArrayList<ContactRef>();
        rule.setContactRefs(contactRefs);
        rule.setActive(true);
        return rule;

    }
}
