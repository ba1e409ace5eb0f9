// Stand-in for the IAIK JCE class iaik.asn1.structures.AlgorithmID: the signature algorithms
// LPGenCert names, on BouncyCastle.
package iaik.asn1.structures;

import org.bouncycastle.asn1.DERNull;
import org.bouncycastle.asn1.pkcs.PKCSObjectIdentifiers;
import org.bouncycastle.asn1.x509.AlgorithmIdentifier;

public class AlgorithmID
{
	public static final AlgorithmID sha1WithRSAEncryption = new AlgorithmID("SHA1withRSA",
			new AlgorithmIdentifier(PKCSObjectIdentifiers.sha1WithRSAEncryption, DERNull.INSTANCE));

	private final String signatureAlgorithm;
	private final AlgorithmIdentifier algorithmIdentifier;

	private AlgorithmID(String signatureAlgorithm, AlgorithmIdentifier algorithmIdentifier)
	{
		this.signatureAlgorithm = signatureAlgorithm;
		this.algorithmIdentifier = algorithmIdentifier;
	}

	/** The JCA Signature algorithm name. */
	public String getSignatureAlgorithm()
	{
		return signatureAlgorithm;
	}

	public AlgorithmIdentifier toAlgorithmIdentifier()
	{
		return algorithmIdentifier;
	}
}
