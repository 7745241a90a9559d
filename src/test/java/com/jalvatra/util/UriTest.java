/*
 * Checks the Uri value type: parsing text into user and host, rendering it back with its
 * parameters, trimming the user to dialable characters, equality, Parcel round trips and the
 * recycle pool.
 */
package com.jalvatra.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.os.Parcel;

import org.apache.http.ParseException;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class UriTest {

	@Test
	public void parsesUserAndHostAfterAScheme() {
		// The second argument is the object that parse fills.
		Uri uri = Uri.parse("sip:bob@example.org", new Uri());
		assertEquals("bob", uri.getUser());
		assertEquals("example.org", uri.getHost());
		assertEquals("bob@example.org", uri.getUri());
		assertEquals("bob@example.org", uri.getUserHost());
		assertTrue(uri.isValid());
	}

	@Test
	public void inputWithNeitherSchemeNorAtIsAllUser() {
		// Without a scheme or an at sign the whole text becomes the user, and a Uri with no host
		// reports itself invalid.
		Uri uri = Uri.parse("bob", new Uri());
		assertEquals("bob", uri.getUser());
		assertNull(uri.getHost());
		assertEquals("bob", uri.getUri());
		assertEquals("bob", uri.getUserHost());
		assertFalse(uri.isValid());
	}

	@Test(expected = ParseException.class)
	public void inputWithNothingInItIsRejected() {
		// The ParseException comes from org.apache.http.
		Uri.parse("", new Uri());
	}

	@Test
	public void paramsFollowTheHost() {
		// The params string is appended after the host exactly as given, and a null password
		// leaves no trace in the rendering.
		assertEquals("alice@h;transport=tcp", new Uri("alice", "h", null, ";transport=tcp").getUri());
	}

	@Test
	public void sanitizeUserKeepsOnlyDialableCharacters() {
		// Spaces, parentheses and the dash are dropped, while the plus sign and digits stay.
		Uri uri = new Uri("+1 (555) 123-4567", "h", null, "");
		uri.sanitizeUser();
		assertEquals("+15551234567@h", uri.getUri());
	}

	@Test
	public void equalUrisRenderTheSame() {
		Uri uri = new Uri("a", "h", "secret", ";x");
		// The password is left out of equality and hashCode, while a different host makes the
		// values unequal.
		assertEquals(uri, new Uri("a", "h", null, ";x"));
		assertEquals(uri.hashCode(), new Uri("a", "h", null, ";x").hashCode());
		assertNotEquals(uri, new Uri("a", "g", "secret", ";x"));
		// A String with the same rendered text is still not equal.
		assertNotEquals(uri, "a@h;x");
		// A host-only Uri, whose user is null, hashes the same way each time.
		Uri hostOnly = Uri.parse("sip:example.org", new Uri());
		assertEquals(hostOnly.hashCode(), Uri.parse("sip:example.org", new Uri()).hashCode());
	}

	@Test
	public void parcelRoundTripKeepsEveryField() {
		Parcel parcel = Parcel.obtain();
		new Uri("a", "h", "secret", ";x").writeToParcel(parcel, 0);
		// The parcel is rewound before reading, or createFromParcel would start past the written
		// data.
		parcel.setDataPosition(0);
		Uri copy = (Uri) Uri.CREATOR.createFromParcel(parcel);
		assertEquals("a@h;x", copy.getUri());
		// The password survives the parcel even though getUri never shows it.
		assertEquals("secret", copy.getPassword());
		parcel.recycle();
	}

	@Test
	public void poolHandsBackWhatWasRecycled() {
		Uri uri = new Uri();
		uri.recycle();
		// A recycled Uri is handed out once, after which the pool is empty and obtain returns
		// null.
		assertSame(uri, Uri.obtain(Uri.class));
		assertNull(Uri.obtain(Uri.class));
	}
}
