package com.jalvatra.util;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * Rebuilds a Uri from a parcel written by Uri.writeToParcel.
 */
class UriCreator implements Parcelable.Creator<Uri> {

	@Override
	public Uri createFromParcel(Parcel source) {
		// Must read fields in the same order Uri.writeToParcel writes them.
		return new Uri(source);
	}

	@Override
	public Uri[] newArray(int size) {
		return new Uri[size];
	}
}
