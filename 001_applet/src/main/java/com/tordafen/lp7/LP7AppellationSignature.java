package com.tordafen.lp7;

import com.tordafen.lp7.cluster.LP7ContentFileInformation;

import org.bouncycastle.asn1.cms.Attribute;
import org.bouncycastle.asn1.cms.AttributeTable;
import org.bouncycastle.asn1.ess.ContentHints;
import org.bouncycastle.asn1.pkcs.PKCSObjectIdentifiers;
import org.bouncycastle.cms.SignerInformation;

/**
 * The platform's signature of an LP7 document (its first SignerInfo), whose
 * signed ESS content-hints attribute names the file ("name.ext").
 */
public class LP7AppellationSignature {

	private SignerInformation signerInformation;

	LP7AppellationSignature(SignerInformation signerInformation) {
		this.signerInformation = signerInformation;
	}

	/**
	 * @return the file's name and extension, from the content-hints
	 *         description, or null when the signature names no file
	 */
	public LP7ContentFileInformation getContentFileInformation() {
		AttributeTable attributes;
		Attribute attribute;
		ContentHints contentHints;
		String description;
		int dot;

		attributes = this.signerInformation.getSignedAttributes();
		attribute = attributes == null ? null : attributes.get(PKCSObjectIdentifiers.id_aa_contentHint);
		if (attribute == null) {
			return null;
		}
		contentHints = ContentHints.getInstance(attribute.getAttrValues().getObjectAt(0));
		if (contentHints.getContentDescription() == null) {
			return null;
		}
		description = contentHints.getContentDescription().getString();
		dot = description.lastIndexOf('.');
		if (dot < 0) {
			return new LP7ContentFileInformation(description, "");
		}
		return new LP7ContentFileInformation(description.substring(0, dot), description.substring(dot + 1));
	}
}
