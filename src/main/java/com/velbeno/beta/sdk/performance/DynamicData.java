/*
 * Carries one named series of string values between components as a Parcelable. Because equals and
 * hashCode depend on the name alone, a set or map keeps a single item per name, and addAllValue
 * then appends further values to that kept item. The value list is built from the constructor
 * argument in a copy-on-write list, so readers can iterate it while another thread appends.
 */
package com.velbeno.beta.sdk.performance;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * A named item with a list of string values. Items with the same name are equal, so that the
 * service merges their values into one item.
 */
public class DynamicData implements Parcelable {
    private String name;
    /**
     * Iterating during a concurrent append sees a snapshot instead of throwing. Each append copies
     * the whole list, so its cost grows with the list's length.
     */
    private List<String> values = new CopyOnWriteArrayList<>();

    public DynamicData(String name, List<String> values) {
        this.name = name;
        // The elements are copied, so later changes to the caller's list do not show here. A null
        // list throws NullPointerException.
        this.values.addAll(values);
    }

    public List<String> getValues() {
        // Returns the live list, not a copy, so a caller that adds to it changes this item.
        return values;
    }

    public void addAllValue(List<String> values) {
        this.values.addAll(values);
    }

    @Override
    public boolean equals(Object o) {
        // Only the name is compared: DynamicData("user", [a]) equals DynamicData("user", [c]).
        return o instanceof DynamicData && name.equals(((DynamicData) o).name);
    }

    @Override
    public int hashCode() {
        return name.hashCode();
    }

    @Override
    public String toString() {
        return name + values;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(name);
        // The write order must match createFromParcel: the name first, then the list.
        dest.writeStringList(values);
    }

    public static final Creator<DynamicData> CREATOR = new Creator<DynamicData>() {
        @Override
        public DynamicData createFromParcel(Parcel in) {
            return new DynamicData(in.readString(), in.createStringArrayList());
        }

        @Override
        public DynamicData[] newArray(int size) {
            return new DynamicData[size];
        }
    };
}
