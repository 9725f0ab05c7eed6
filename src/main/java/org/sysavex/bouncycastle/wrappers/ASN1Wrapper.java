package org.sysavex.bouncycastle.wrappers;

import org.bouncycastle.asn1.ASN1Object;
import org.bouncycastle.asn1.ASN1Sequence;

/**
 * Reads DER encoded ASN.1 sequences
 */
public class ASN1Wrapper {

	/**
	 * @param data DER encoded bytes
	 * @return the ASN.1 sequence they hold, null if they hold none
	 */
	public ASN1Sequence getFromByte(byte[] data) {
		try {
			return (ASN1Sequence) ASN1Object.fromByteArray(data);
		} catch (Exception e) {
			return null;
		}
	}
}
