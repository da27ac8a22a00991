/*
 * Carries one contact reference, a numeric id plus a string reference, through Android Parcels so
 * a Rule can carry a list of them. writeToParcel writes the long first and the string second, the
 * Parcel constructor reads them back in that order, and CREATOR lets Parcel rebuild single
 * instances and arrays.
 */
package com.valderix.tracking.data;

import android.os.Parcel;
import android.os.Parcelable;

public class ContactRef implements Parcelable {

	private long id;
	private String nativeContactRef; 
	
	

	public long getId() {
		return id;
	}
	public void setId(long id) {
		this.id = id;
	}
	public String getNativeContactRef() {
		return nativeContactRef;
	}
	public void setNativeContactRef(String contactRef) {
		this.nativeContactRef = contactRef;
	}
	public ContactRef() {
	}
	
	
	
	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeLong(id);
		dest.writeString(nativeContactRef);

	}
	
	/**
	 * Reads the fields in the order writeToParcel wrote them, because a Parcel stores values
	 * without names.
	 */
	public ContactRef(Parcel in)
	{
		this.id = in.readLong();
		this.nativeContactRef = in.readString();
	}
	
	public static final Parcelable.Creator<ContactRef> CREATOR = new Creator<ContactRef>() {
		 

        public ContactRef createFromParcel(Parcel source) {
            return new ContactRef(source);
        }

        public ContactRef[] newArray(int size) {
            return new ContactRef[size];
        }
};

}
