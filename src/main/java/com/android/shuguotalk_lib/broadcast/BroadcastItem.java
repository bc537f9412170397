/*
 * Broadcast message record parsed from the server and passed between Android components as a
 * Parcelable. Parcel reading and writing must list the fields in the same order, which ends with
 * mType after mCreatTime rather than following declaration order.
 */
package com.android.shuguotalk_lib.broadcast;

import android.os.Parcel;
import android.os.Parcelable;

public class BroadcastItem implements Parcelable {

    /**
     * Values for mType: plain text, or text with an image.
     */
    public final static int BROADCASTITEM_TYPE_TEXT = 1;
    public final static int BROADCASTITEM_TYPE_TEXT_IMAGE = 2;

    private int mId;
    private int fUid;
    private String fName;//消息发送方 名字

    private String mTitle;
    private String mContent;
    private int mType;
    /**
     * Creation time kept as the text the server sent, not parsed.
     */
    private String mCreatTime;

    public BroadcastItem() {
    }

    /**
     * Reads fields in exactly the order writeToParcel writes them; a new field must be added at
     * the same position in both or every later field is read shifted.
     */
    protected BroadcastItem(Parcel in) {
        mId = in.readInt();
        fUid = in.readInt();
        fName = in.readString();
        mTitle = in.readString();
        mContent = in.readString();
        mCreatTime = in.readString();
        mType=in.readInt();
    }

    /**
     * Factory Android uses to rebuild items and arrays of items from a Parcel.
     */
    public static final Creator<BroadcastItem> CREATOR = new Creator<BroadcastItem>() {
        @Override
        public BroadcastItem createFromParcel(Parcel in) {
            return new BroadcastItem(in);
        }

        @Override
        public BroadcastItem[] newArray(int size) {
            return new BroadcastItem[size];
        }
    };

    public String getfName() {
        return fName;
    }

    public int getfUid() {
        return fUid;
    }

    public String getmContent() {
        return mContent;
    }

    public String getmCreatTime() {
        return mCreatTime;
    }

    public int getmId() {
        return mId;
    }

    public String getmTitle() {
        return mTitle;
    }

    public void setfName(String fName) {
        this.fName = fName;
    }

    public void setfUid(int fUid) {
        this.fUid = fUid;
    }

    public void setmContent(String mContent) {
        this.mContent = mContent;
    }

    public void setmCreatTime(String mCreatTime) {
        this.mCreatTime = mCreatTime;
    }

    public void setmId(int mId) {
        this.mId = mId;
    }

    public void setmTitle(String mTitle) {
        this.mTitle = mTitle;
    }
    
    public int getmType() {
		return mType;
	}

	public void setmType(int mType) {
		this.mType = mType;
	}

	@Override
    public String toString() {
        return "BroadcastItem{" +
                "mId=" + mId +
                ", fUid=" + fUid +
                ", fName='" + fName + '\'' +
                ", mTitle='" + mTitle + '\'' +
                ", mContent='" + mContent + '\'' +
                ", mType=" + mType +
                ", mCreatTime='" + mCreatTime + '\'' +
                '}';
    }

    @Override
    public int describeContents() {
        // Zero means the parcel carries no file descriptors.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {

        // Order here is the wire format read by the Parcel constructor.
        dest.writeInt(mId);
        dest.writeInt(fUid);
        dest.writeString(fName);
        dest.writeString(mTitle);
        dest.writeString(mContent);
        dest.writeString(mCreatTime);
        dest.writeInt(mType);

    }
}
