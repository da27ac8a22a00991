/*
 * Carries one alarm setting (a start time string and an expire time) along with its own id and the
 * id of its rule. It flattens these into a Parcel and back so they can move between components.
 * writeToParcel and the Parcel constructor handle the four fields in one fixed order: id, ruleId,
 * startTime, expireTime.
 */
package com.valderix.tracking.data;

import android.os.Parcel;
import android.os.Parcelable;

public class AlarmSpec implements Parcelable {

    private long id;
    private long ruleId;
    private String startTime;
    private int expireTime;

    public void setId(final long id)  {
        this.id = id;
    }

    public void setRuleId(final long ruleId)  {
        this.ruleId = ruleId;
    }

    public String getStartTime()  {
        return startTime;
    }

    public void setStartTime(final String startTime)  {
        this.startTime = startTime;
    }

    public int getExpireTime()  {
        return expireTime;
    }

    public void setExpireTime(final int expireTime)  {
        this.expireTime = expireTime;
    }

    public AlarmSpec()  {
    }

    @Override
    public int describeContents()  {
        return 0;
    }

    @Override
    public void writeToParcel(final Parcel dest, final int flags)  {
        // The Parcel constructor must read these fields in exactly this order. A Parcel keeps raw
        // values without names, so a swapped pair would be read into the wrong fields.
        dest.writeLong(id);
        dest.writeLong(ruleId);
        dest.writeString(startTime);
        dest.writeInt(expireTime);
    }

    public AlarmSpec(final Parcel in)  {
        id = in.readLong();
        ruleId = in.readLong();
        startTime = in.readString();
        expireTime = in.readInt();
    }

    public static final Parcelable.Creator<AlarmSpec> CREATOR = new Creator<AlarmSpec>() {

        @Override
        public AlarmSpec createFromParcel(final Parcel source)  {
            return new AlarmSpec(source);
        }

        @Override
        public AlarmSpec[] newArray(final int size)  {
            return new AlarmSpec[size];
        }
    };
}
