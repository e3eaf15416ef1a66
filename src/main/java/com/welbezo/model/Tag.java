/*
 * Plain tag value that can be built from a stored RTag and sent through a Parcel or Java
 * serialization.
 */
package com.welbezo.model;

import android.os.Parcel;
import android.os.Parcelable;

import com.welbezo.db.model.RTag;

import java.io.Serializable;

public class Tag implements Parcelable, Serializable {

    private static final long serialVersionUID = 48L;
	public int id;
	public String name;
	public String state;

    public Tag() {
    }

    /**
     * Copies id, name and state from the stored record.
     */
    public Tag(RTag tag) {
        this.id = tag.getId();
        this.name = tag.getName();
        this.state = tag.getState();
    }

    /**
     * Fields are read in the same order that writeToParcel writes them (id, name, state); changing
     * one side without the other would mix up the fields.
     */
    protected Tag(Parcel in) {
        id = in.readInt();
        name = in.readString();
        state = in.readString();
    }

    public static final Creator<Tag> CREATOR = new Creator<Tag>() {
        @Override
        public Tag createFromParcel(Parcel in) {
            return new Tag(in);
        }

        @Override
        public Tag[] newArray(int size) {
            return new Tag[size];
        }
    };

    /**
     * Two tags are equal when their ids match, whatever their name or state.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        Tag tag = (Tag) o;

        return id == tag.id;

    }

    @Override
    public int hashCode() {
        return (int) (id ^ (id >>> 32));
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(id);
        dest.writeString(name);
        dest.writeString(state);
    }
}
