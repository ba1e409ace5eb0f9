// Stand-in for the IAIK JCE class iaik.x509.V3Extension: an X.509 v3 certificate extension.
package iaik.x509;

import org.bouncycastle.asn1.ASN1Encodable;
import org.bouncycastle.asn1.ASN1ObjectIdentifier;

public abstract class V3Extension
{
	final ASN1ObjectIdentifier oid;
	final boolean critical;
	final ASN1Encodable value;

	protected V3Extension(ASN1ObjectIdentifier oid, boolean critical, ASN1Encodable value)
	{
		this.oid = oid;
		this.critical = critical;
		this.value = value;
	}
}
