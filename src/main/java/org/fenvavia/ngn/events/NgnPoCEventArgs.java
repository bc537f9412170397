/*
 * Carries a PoC session event, made up of a session id, an event type and a phrase, and makes it
 * Parcelable so it can travel in intents. CREATOR rebuilds instances through the Parcel
 * constructor. readFromParcel and writeToParcel must keep the same field order.
 */
package org.fenvavia.ngn.events;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * PoC Event Class
 *
 */
public class NgnPoCEventArgs extends NgnEventArgs {
	
	private static final String TAG = NgnPoCEventArgs.class.getSimpleName();
	
	public static final String ACTION_POC_SESSION_EVENT = "NgnPoCEventArgs.ACTION_POC_SESSION_EVENT.SG";
	public static final String EXTRA_EMBEDDED = "EXTRA_NgnEventArgs";
	public static final String EXTRA_SIPCODE = "sipCode";
	public static final String EXTRA_REFERTO_URI = "referto-uri";
	public static final String EXTRA_SESSION = "session";

	private long mSessionId;
	private NgnPocSessionEventTypes mEventType;
	private String mPhrase;
	
	/**
	 * Required by Parcelable; Android uses it to unmarshal single instances and arrays of this
	 * type.
	 */
	public static final Parcelable.Creator<NgnPoCEventArgs> CREATOR = new Parcelable.Creator<NgnPoCEventArgs>() {
		@Override
		public NgnPoCEventArgs createFromParcel(Parcel in) {
			return new NgnPoCEventArgs(in);
		}

		@Override
		public NgnPoCEventArgs[] newArray(int size) {
			return new NgnPoCEventArgs[size];
		}
	};
	
	public NgnPoCEventArgs(long sessionId, NgnPocSessionEventTypes eventType, String phrase){
		
		super();
		mSessionId=sessionId;
		mEventType = eventType;
		mPhrase = phrase;
	}
	
	public NgnPoCEventArgs(Parcel source){
		super(source);
	}
	
	public NgnPocSessionEventTypes getEventType() {
		return mEventType;
	}

	public String getPhrase() {
		return mPhrase;
	}

	public long getSessionId() {
		return mSessionId;
	}

	@Override
	protected void readFromParcel(Parcel in) {
		mSessionId = in.readLong();
		// The type crosses the parcel as its enum name; an unknown or null name makes valueOf
		// throw.
		mEventType = Enum.valueOf(NgnPocSessionEventTypes.class, in.readString());
		mPhrase = in.readString();
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeLong(mSessionId);
		// mEventType must be non-null here, since toString is called on it.
		dest.writeString(mEventType.toString());
		dest.writeString(mPhrase);
		
	}

}
