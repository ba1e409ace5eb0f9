// Stand-in for the IAIK JCE class iaik.x509.extensions.KeyUsage: bit i of the int is RFC 5280's
// KeyUsage bit i (digitalSignature is bit 0, decipherOnly bit 8), so KeyUsage(11) names the usages
// of BouncyCastle's KeyUsage(208). Not critical, as LPGenCert's BouncyCastle path adds it.
package iaik.x509.extensions;

import iaik.x509.V3Extension;

import org.bouncycastle.asn1.x509.Extension;

public class KeyUsage extends V3Extension
{
	public KeyUsage(int usage)
	{
		super(Extension.keyUsage, false, new org.bouncycastle.asn1.x509.KeyUsage(toBouncyCastle(usage)));
	}

	private static int toBouncyCastle(int usage)
	{
		int result = 0;
		for (int i = 0; i < 9; i++)
		{
			if ((usage & (1 << i)) != 0)
			{
				result |= i < 8 ? 1 << (7 - i) : 1 << 15;
			}
		}
		return result;
	}
}
