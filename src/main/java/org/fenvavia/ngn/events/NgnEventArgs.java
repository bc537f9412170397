package org.fenvavia.ngn.events;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * Base of the engine's event payloads, sent as Parcelable extras of broadcasts.
 */
public abstract class NgnEventArgs implements Parcelable {
	public static final String EXTRA_EMBEDDED = "EXTRA_NgnEventArgs";

	public NgnEventArgs() {
	}

	protected NgnEventArgs(Parcel in) {
		readFromParcel(in);
	}

	protected abstract void readFromParcel(Parcel in);

	@Override
	public int describeContents() {
		return 0;
	}
}
