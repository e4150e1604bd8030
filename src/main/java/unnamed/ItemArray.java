/*
 * Wraps a fixed array of Item values so it can be passed through an Android Parcel. writeToParcel
 * writes the length and then each item, and the Parcel constructor reads them back in that same
 * order, so the two methods must stay in step. Equality and hash code compare the arrays element
 * by element.
 */
package unnamed;

import android.os.Parcel;
import android.os.Parcelable;

import androidx.annotation.Nullable;

import java.util.Arrays;

public final class ItemArray implements Parcelable {

    public static final Parcelable.Creator<ItemArray> CREATOR = new Parcelable.Creator<ItemArray>() {

        @Override
        public ItemArray createFromParcel(Parcel in) {
            return new ItemArray(in);
        }

        @Override
        public ItemArray[] newArray(int size) {
            return new ItemArray[size];
        }
    };

    public final Item[] items;

    public ItemArray(Parcel in) {
        // The count written first sets the array size before any item is read.
        items = new Item[in.readInt()];
        for (int i = 0; i < items.length; i++) {
            // Item's class loader is what the Parcel uses to load the concrete class of each
            // stored item.
            items[i] = in.readParcelable(Item.class.getClassLoader());
        }
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(items.length);
        for (Item item : items) {
            dest.writeParcelable(item, 0);
        }
    }

    @Override
    public boolean equals(@Nullable Object obj) {
        if (this == obj) {
            return true;
        }
        if (obj == null || getClass() != obj.getClass()) {
            return false;
        }
        return Arrays.equals(items, ((ItemArray) obj).items);
    }

    @Override
    public int hashCode() {
        return Arrays.hashCode(items);
    }

    public interface Item extends Parcelable {}
}
