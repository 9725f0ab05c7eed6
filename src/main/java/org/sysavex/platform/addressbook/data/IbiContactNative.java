/*
 * Contact tied to an Android contact and raw contact, packing both ids into the inherited UID as
 * "id#rawId".
 */
package org.sysavex.platform.addressbook.data;

public class IbiContactNative extends IbiContact{


	private long androidId;
	private long androidRawId;


	/**
	 * Parses the UID rather than a field, so a UID set through setUID also counts. "12#34" gives
	 * 12, while null, "12" or "12#" give 0 because split drops the trailing empty part. A
	 * non-numeric part throws NumberFormatException.
	 */
	public long getAndroidId() {

		String uid = getUID();

		if (uid == null) return 0;

		String[] ids = uid.split("#");
		if (ids.length !=2) return 0;
		else
			return Long.parseLong(ids[0]);
	}


	/**
	 * Same parsing as getAndroidId, taking the part after the '#'; "12#34" gives 34.
	 */
	public long getAndroidRawId() {
		String uid = getUID();

		if (uid == null) return 0;

		String[] ids = uid.split("#");
		if (ids.length !=2) return 0;
		else
			return Long.parseLong(ids[1]);
	}



	/**
	 * setAndroidIds(12, 34) stores the UID "12#34". Negative ids keep their minus sign and parse
	 * back, so "-5#7" yields -5 and 7.
	 */
	public void setAndroidIds(long id, long rawId) {
		String strIds = id + "#"+ rawId;
		setUID(strIds);
		androidId = id;
		androidRawId = rawId;
	}


}
