/*
 * Carries a session id, registration event type, SIP code and phrase across a broadcast.
 * writeToParcel and readFromParcel must keep the same field order: long, string, int, string.
 */
package org.fenvavia.ngn.events;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * Registration state change of a session, broadcast with the action
 * "NgnRegistrationEventArgs.ACTION_REGISTRATION_CHANGED.SG_SGS".
 */
public class NgnRegistrationEventArgs extends NgnEventArgs {
	private long mSessionId;
	private NgnRegistrationEventTypes mEventType;
	private short mSipCode;
	private String mPhrase;

	public static final Parcelable.Creator<NgnRegistrationEventArgs> CREATOR = new Parcelable.Creator<NgnRegistrationEventArgs>() {
		@Override
		public NgnRegistrationEventArgs createFromParcel(Parcel in) {
			return new NgnRegistrationEventArgs(in);
		}

		@Override
		public NgnRegistrationEventArgs[] newArray(int size) {
			return new NgnRegistrationEventArgs[size];
		}
	};

	public NgnRegistrationEventArgs(long sessionId, NgnRegistrationEventTypes type, short sipCode, String phrase) {
		super();
		mSessionId = sessionId;
		mEventType = type;
		mSipCode = sipCode;
		mPhrase = phrase;
	}

	public NgnRegistrationEventArgs(Parcel in) {
		// The fields are filled by the base constructor's call to readFromParcel; this class
		// declares no field initialisers that could overwrite them afterwards.
		super(in);
	}

	public NgnRegistrationEventTypes getEventType() {
		return mEventType;
	}

	public String getPhrase() {
		return mPhrase;
	}

	@Override
	protected void readFromParcel(Parcel in) {
		mSessionId = in.readLong();
		// The type travels as its enum name; an unknown name throws IllegalArgumentException, and
		// a null one throws NullPointerException.
		mEventType = Enum.valueOf(NgnRegistrationEventTypes.class, in.readString());
		// The short is written as an int and cast back, so every short value comes through
		// unchanged.
		mSipCode = (short) in.readInt();
		mPhrase = in.readString();
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeLong(mSessionId);
		dest.writeString(mEventType.toString());
		dest.writeInt(mSipCode);
		dest.writeString(mPhrase);
	}
}
