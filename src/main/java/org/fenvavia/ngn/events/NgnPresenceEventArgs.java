/*
 * Parcelable presence event that pairs a user identity with a state string. writeToParcel writes
 * identity and then state, and readFromParcel reads them back in that order. toString joins the
 * two with one space, so identity "1001" and state "online" give "1001 online".
 */
package org.fenvavia.ngn.events;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * Presence Event Class
 *
 */
public class NgnPresenceEventArgs extends NgnEventArgs {
	
	private static final String TAG = NgnPresenceEventArgs.class.getSimpleName();
	
	public static final String ACTION_PRESENCE_EVENT = "NgnPresenceEventArgs.ACTION_PRESENCE_EVENT";
	
	/**
	 * Lets Android rebuild instances from a Parcel through the Parcel constructor.
	 */
	public static final Parcelable.Creator<NgnPresenceEventArgs> CREATOR = new Parcelable.Creator<NgnPresenceEventArgs>() {
		@Override
		public NgnPresenceEventArgs createFromParcel(Parcel in) {
			return new NgnPresenceEventArgs(in);
		}

		@Override
		public NgnPresenceEventArgs[] newArray(int size) {
			return new NgnPresenceEventArgs[size];
		}
	};
	
	private String identity; //表示发出PRESENCE事件的用户的接入号
	private String state;  // 分离PRESENCE事件信息为用户接入号和状态信息
	
	public NgnPresenceEventArgs( String identity, String state){
		this.identity = identity;
		this.state = state;
	}
	
	public NgnPresenceEventArgs(Parcel in){
		super(in);
	}
	
	/**
	 * Returns the identity given at construction or read back from a parcel.
	 */
	public String getIdentiy() {
		return identity;
	}
	@Override
	protected void readFromParcel(Parcel in) {
		identity = in.readString();
		state = in.readString();
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeString(identity);
		dest.writeString(state);
	}
	@Override
	public String toString(){
		return identity + " " + state;
		
	}

}
