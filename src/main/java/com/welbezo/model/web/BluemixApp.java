/*
 * Holds an app record with its keys, route, status and timestamps, and lets Android pass it
 * between components as a Parcelable. writeToParcel flattens the fields, and the Parcel
 * constructor, reached through CREATOR, reads them back in exactly the same order. Adding or
 * moving a field therefore means changing both places together. DeviceTokenResponse carries one of
 * these records.
 */
package com.welbezo.model.web;

import android.os.Parcel;
import android.os.Parcelable;

public class BluemixApp implements Parcelable {

    public int id;
    public String name;
    public String route;
    public String app_key;
    public String app_secret;
    public String status;
    public String app_bundle_id;
    public boolean is_production;
    public String created_at;
    public String updated_at;

    public BluemixApp() {}

    /**
     * Reads fields in the order writeToParcel wrote them; any mismatch would shift every later
     * value into the wrong field.
     */
    protected BluemixApp(Parcel in) {
        id = in.readInt();
        name = in.readString();
        route = in.readString();
        app_key = in.readString();
        app_secret = in.readString();
        status = in.readString();
        app_bundle_id = in.readString();
        // The boolean travels as one byte, 1 for true and 0 for false, matching writeByte in
        // writeToParcel.
        is_production = in.readByte() != 0;
        created_at = in.readString();
        updated_at = in.readString();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(id);
        dest.writeString(name);
        dest.writeString(route);
        dest.writeString(app_key);
        dest.writeString(app_secret);
        dest.writeString(status);
        dest.writeString(app_bundle_id);
        dest.writeByte((byte) (is_production ? 1 : 0));
        dest.writeString(created_at);
        dest.writeString(updated_at);
    }

    public static final Parcelable.Creator<BluemixApp> CREATOR = new Parcelable.Creator<BluemixApp>() {
        @Override
        public BluemixApp createFromParcel(Parcel in) {
            return new BluemixApp(in);
        }

        @Override
        public BluemixApp[] newArray(int size) {
            return new BluemixApp[size];
        }
    };

    /**
     * Two apps are equal when their ids match; name, keys and every other field are ignored.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        BluemixApp bluemixApp = (BluemixApp) o;

        if (id != bluemixApp.id) return false;

        return true;
    }

    @Override
    public int hashCode() {
        return (int) (id ^ (id >>> 32));
    }
}
