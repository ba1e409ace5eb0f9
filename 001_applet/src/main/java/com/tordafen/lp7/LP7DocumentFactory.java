package com.tordafen.lp7;

import org.bouncycastle.cms.CMSException;
import org.bouncycastle.cms.CMSSignedData;

/**
 * Reads LP7 documents.
 */
public final class LP7DocumentFactory {

	private LP7DocumentFactory() {
	}

	/**
	 * Parses an LP7 document.
	 * 
	 * @param encoded
	 *            the document: a CMS SignedData (ContentInfo) encapsulating
	 *            the file
	 * @return the document
	 * @throws CMSException
	 *             when it isn't a SignedData
	 */
	public static LP7Document getInstance(byte[] encoded) throws CMSException {
		return new LP7Document(new CMSSignedData(encoded));
	}
}
