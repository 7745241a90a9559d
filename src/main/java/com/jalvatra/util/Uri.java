/*
 * Holds a user, host, password and parameter string and renders them on demand as user@host plus
 * params, with an optional scheme prefix. Both rendered strings stay cached until setFields or
 * sanitizeUser clears them. Instances can be parceled, filled in place by parse, and returned
 * through recycle to a per-class pool of up to 20 that obtain draws from. Equality compares the
 * rendered strings of objects of the same runtime class.
 */
package com.jalvatra.util;

import android.os.Parcel;
import android.os.Parcelable;

import com.talvimex.sip.util.StringUtils;

import java.util.HashMap;
import java.util.Map;
import java.util.Queue;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.http.ParseException;

public class Uri implements Parcelable {
	private String user;
	private String host;
	private String password;
	private String params;

	/**
	 * Both stay null until updateCache rebuilds them.
	 */
	private String cachedUri;
	private String cachedUserHost;
	
	/**
	 * Keyed by runtime class, so a pooled subclass instance comes back only as its own type; every
	 * access synchronizes on the map.
	 */
	private static final Map<Class<?>, Queue<Uri>> POOL = new HashMap<>();

	
	protected Uri() {
	}
	
	protected Uri(Parcel pc) {
		String user = pc.readString();
		String host = pc.readString();
		String password = pc.readString();
		String params = pc.readString();

		setFields(user, host, password, params);
	}
	
	public Uri(String user, String host, String password, String params) {
		this.setFields(user, host, password, params);
	}


	public String getUser() {
		return user;
	}

	public String getHost() {
		return host;
	}

	public String getPassword() {
		return password;
	}

	public String getScheme() {
		return "";
	}

	public String getParams() {
		return params;
	}

	
	protected void clearCache() {
		cachedUri = null;
		cachedUserHost = null;
	}
	
	protected void setFields(String user, String host, String password, String params) {
		this.user = user;
		this.host = host;
		this.password = password;
		this.params = params;
		this.clearCache();
	}
	
	
	protected void updateCache() {
		if (cachedUserHost == null) {
			if (!StringUtils.isEmpty(this.host)) {
				this.cachedUserHost = String.format("%s@%s%s", this.user, this.host, this.params); 
			} else {
				this.cachedUserHost = this.user;
			}
		}
		
		if (cachedUri == null) {
			String scheme = this.getScheme(); 
			String prefix = StringUtils.isEmpty(scheme) ? "" : scheme + ":";
			if (!StringUtils.isEmpty(this.host)) {
				cachedUri = String.format("%s%s@%s%s", prefix, this.user, this.host, this.params);				
			} else {
				// Without a host, params follow the user directly; a null user renders as the text
				// null.
				cachedUri = String.format("%s%s%s", prefix, this.user, this.params);
			}
		}
		
	}
	
	public String getUri() {
		this.updateCache();
		return this.cachedUri;
	}
	
	public String getUserHost() {
		this.updateCache();
		return this.cachedUserHost;
	}
	
	
	public boolean isValid() {
		return !(StringUtils.isEmpty(this.user) || StringUtils.isEmpty(this.host));
	}

	public void sanitizeUser() {
		// Drops every character outside the allowed set; the cached strings are rendered anew.
		Matcher m = Pattern.compile("[^A-Za-z0-9_#?@+_.,*]").matcher(this.user);
		this.user = m.replaceAll("");
		this.clearCache();
	}

	@Override
	public String toString() {
		return this.getUri();
	}

	
	/*
	 * Pool management
	 */
	protected static Uri obtain(Class type) {
		synchronized (POOL) {
			Queue<Uri> que = POOL.get(type);
			// This returns null when the class has no queue or its queue is empty.
			return (que != null) ? que.poll() : null;
		}
	}
	
	protected static void release(Uri uri) {
		Class type = uri.getClass();
		synchronized (POOL) {
			Queue<Uri> que = POOL.get(type);
			if (que == null) {
				que = new ArrayBlockingQueue<>(20);
				POOL.put(type, que);
			}
			// offer returns false once 20 are queued, and the extra instance is not pooled.
			que.offer(uri);
		}
	}
	
	public void recycle() {
		release(this);
	}
	
	

	@Override
	public boolean equals(Object o) {
		boolean ret = false;
		
		if (o != null) {
			if (o == this) {
				ret = true;
			} else if (o.getClass() == this.getClass()) {
				// Only rendered forms are compared, so the password never affects equality.
				ret = ((Uri)o).getUri().equals(this.getUri());
			}
		}
		return ret;
	}
	
	@Override
	public int hashCode() {
		// A null user hashes as the "null" that getUri renders for it.
		return String.valueOf(this.user).hashCode(); 
	}
	
	public static Uri parse(String src, Uri target) {
		// The pattern reads an optional scheme ending in a colon, an optional user ending in @,
		// then the host. Example: sip:100@h gives scheme sip, user 100 and host h; the scheme is
		// not stored.
		Pattern p = Pattern.compile("(?:(\\S+):|)(?:(\\S+)@|)(\\S+)");
		Matcher m = p.matcher(src);
		
		if (!m.find()) {
			throw new ParseException();
		}
		// With a scheme but no @, as in sip:h, the user is null and the host is h.
		if (m.group(1) != null || m.group(2) != null) {
			target.setFields(m.group(2), m.group(3), null, "");
		} else {
			// With neither a colon nor an @, the whole match becomes the user and the host stays
			// null, so isValid is false.
			target.setFields(m.group(0), null, null, "");
		}
		return target;		
	}
	
	
	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeString(user);
		dest.writeString(host);
		dest.writeString(password);
		dest.writeString(params);
	}
	
	public static final Creator CREATOR = new UriCreator();
}
