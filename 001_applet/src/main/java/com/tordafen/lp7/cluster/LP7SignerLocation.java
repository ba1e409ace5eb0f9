package com.tordafen.lp7.cluster;

import org.bouncycastle.asn1.ASN1EncodableVector;
import org.bouncycastle.asn1.DERSequence;
import org.bouncycastle.asn1.DERUTF8String;
import org.bouncycastle.asn1.esf.SignerLocation;
import org.bouncycastle.asn1.x500.DirectoryString;

/**
 * Where the signer signs, kept in the signature as the CAdES signerLocation
 * attribute.
 */
public class LP7SignerLocation {

	private String country;

	private String locality;

	private String[] postalAddressLines;

	/**
	 * @param country
	 *            the country name, or null
	 * @param locality
	 *            the locality, or null
	 * @param postalAddressLines
	 *            the postal address lines (at most 6); null lines are left out
	 */
	public LP7SignerLocation(String country, String locality, String[] postalAddressLines) {
		this.country = country;
		this.locality = locality;
		this.postalAddressLines = postalAddressLines;
	}

	/**
	 * @return the location as a CAdES SignerLocation
	 */
	public SignerLocation toSignerLocation() {
		ASN1EncodableVector lines;

		lines = new ASN1EncodableVector();
		for (int i = 0; this.postalAddressLines != null && i < this.postalAddressLines.length; i++) {
			if (this.postalAddressLines[i] != null) {
				lines.add(new DirectoryString(this.postalAddressLines[i]));
			}
		}
		return new SignerLocation(this.country == null ? null : new DERUTF8String(this.country), this.locality == null ? null : new DERUTF8String(this.locality),
				lines.size() == 0 ? null : new DERSequence(lines));
	}
}
