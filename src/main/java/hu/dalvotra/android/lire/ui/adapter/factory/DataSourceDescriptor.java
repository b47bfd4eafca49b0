/*
 * Describes which data a list should load: a DataType plus optional user, event and tag ids kept
 * in a Bundle. The setters return this so they can be chained while building it. It travels
 * between components as a Parcelable, writing the type and then the extras Bundle, which the
 * private Parcel constructor reads back in the same order.
 */
package hu.dalvotra.android.lire.ui.adapter.factory;

import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;

public class DataSourceDescriptor implements Parcelable {

	public static final String DATA_SOURCE_DESCRIPTOR = "DATA_SOURCE_DESCRIPTOR";
	private static final String KEY_USER_ID = "KEY_USER_ID";
	private static final String KEY_EVENT_ID = "KEY_EVENT_ID";
	private static final String KEY_TAG_ID = "KEY_TAG_ID";

	private DataType type;
	private Bundle extras;

	public DataSourceDescriptor(DataType type) {
		this.type = type;
		extras = new Bundle();
	}

	private DataSourceDescriptor(Parcel in) {
		type = (DataType) in.readSerializable();
		extras = in.readParcelable(null);
	}

	public DataSourceDescriptor setUserId(int userId) {
		extras.putInt(KEY_USER_ID, userId);
		return this;
	}

	public DataSourceDescriptor setEventId(int eventId) {
		extras.putInt(KEY_EVENT_ID, eventId);
		return this;
	}

	public DataSourceDescriptor setTagId(int tagId) {
		extras.putInt(KEY_TAG_ID, tagId);
		return this;
	}

	/**
	 * An id that was never set reads back as 0, since Bundle.getInt falls back to 0 for a missing
	 * key.
	 */
	public int getUserId() {
		return extras.getInt(KEY_USER_ID);
	}

	public int getEventId() {
		return extras.getInt(KEY_EVENT_ID);
	}

	public int getTagId() {
		return extras.getInt(KEY_TAG_ID);
	}

	public DataType getType() {
		return type;
	}

	public static final Parcelable.Creator<DataSourceDescriptor> CREATOR = new Parcelable.Creator<DataSourceDescriptor>() {

		@Override
		public DataSourceDescriptor createFromParcel(Parcel in) {
			return new DataSourceDescriptor(in);
		}

		@Override
		public DataSourceDescriptor[] newArray(int size) {
			return new DataSourceDescriptor[size];
		}
	};

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		// The write order must match the Parcel constructor, which reads the type first and the
		// Bundle second; changing one side without the other breaks the restored object.
		dest.writeSerializable(type);
		dest.writeParcelable(extras, 0);
	}
}
