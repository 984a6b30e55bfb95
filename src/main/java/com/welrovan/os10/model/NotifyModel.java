/*
 * Carries one status-bar notification between components as a Parcelable: its text, source
 * package, identifiers, tap action, collapsed layout and icon bytes. writeToParcel and the Parcel
 * constructor must handle the fields in exactly the same order. That order is message, title,
 * time, package, pending intent, id, tag, clearable flag, layout and key, then the image length
 * followed by its bytes. Adding a field means changing both methods at the same position.
 */
package com.welrovan.os10.model;

import android.app.PendingIntent;
import android.os.Parcel;
import android.os.Parcelable;
import android.widget.RemoteViews;

public class NotifyModel implements Parcelable {


    private String message;
    private String title;
    private long time;
    private String tagNoty;
    private String pkg;
    private PendingIntent pendingIntent;
    private byte[] imageByteArray;
    private RemoteViews remoteView;
    /**
     * The notification listener fills only one of idNoty and keyNoty: the int id below Lollipop,
     * the string key from Lollipop on.
     */
    private int idNoty;
    private String keyNoty;
    private boolean isClearable;

    public String getKeyNoty() {
        return keyNoty;
    }

    public void setKeyNoty(String keyNoty) {
        this.keyNoty = keyNoty;
    }

    public int getIdNoty() {
        return idNoty;
    }

    public boolean isClearable() {
        return isClearable;
    }

    public void setClearable(boolean clearable) {
        isClearable = clearable;
    }

    public void setIdNoty(int idNoty) {
        this.idNoty = idNoty;
    }
    public NotifyModel() {
    	
    }
    
    public RemoteViews getRemoteView() {
		return remoteView;
	}
    
    public void setRemoteView(RemoteViews remoteView) {
		this.remoteView = remoteView;
	}
    

    public String getTagNoty() {
        return tagNoty;
    }
    
    public void setTagNoty(String tagNoty) {
		this.tagNoty = tagNoty;
	}

    /**
     * Reads the fields back in the order writeToParcel wrote them; one mismatch shifts every later
     * read.
     */
    protected NotifyModel(Parcel in) {
        message = in.readString();
        title = in.readString();
        time = in.readLong();
        pkg = in.readString();
        pendingIntent= in.readParcelable(PendingIntent.class.getClassLoader());
        idNoty = in.readInt();
        tagNoty = in.readString();
        // The boolean travels as a byte, with any nonzero value meaning true.
        isClearable = in.readByte() != 0;
        remoteView = in.readParcelable(RemoteViews.class.getClassLoader());
        keyNoty = in.readString();
        // The length int written before the byte array sizes the buffer that readByteArray fills.
        // A negative length throws before the assignment, which leaves imageByteArray null.
        try {
            imageByteArray = new byte[in.readInt()];
            in.readByteArray(imageByteArray); 
        } catch (NegativeArraySizeException e) {
            e.printStackTrace();
        }   
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel parcel, int i) {
        parcel.writeString(message);
        parcel.writeString(title);
        parcel.writeLong(time);
        parcel.writeString(pkg);
        parcel.writeParcelable(pendingIntent, i);
        parcel.writeInt(idNoty);
        parcel.writeString(tagNoty);
        parcel.writeByte((byte) (isClearable ? 1 : 0));
        parcel.writeParcelable(remoteView, i);
        parcel.writeString(keyNoty);
        
        if (imageByteArray != null) {
        	parcel.writeInt(imageByteArray.length);
        }
        parcel.writeByteArray(imageByteArray);
    }

    /**
     * The Parcelable framework uses CREATOR to rebuild single instances and arrays of them from a
     * Parcel.
     */
    public static final Creator<NotifyModel> CREATOR = new Creator<NotifyModel>() {
        @Override
        public NotifyModel createFromParcel(Parcel in) {
            return new NotifyModel(in);
        }

        @Override
        public NotifyModel[] newArray(int size) {
            return new NotifyModel[size];
        }
    };

    public byte[] getImageByteArray() {
        return imageByteArray;
    }

    public void setImageByteArray(byte[] imageByteArray) {
        this.imageByteArray = imageByteArray;
    }

    public PendingIntent getPendingIntent() {
        return pendingIntent;
    }

    public void setPendingIntent(PendingIntent pendingIntent) {
        this.pendingIntent = pendingIntent;
    }

    public long getTime() {
        return time;
    }

    public void setTime(long time) {
        this.time = time;
    }

    public String getPkg() {
        return pkg;
    }

    public void setPkg(String pkg) {
        this.pkg = pkg;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }
}
