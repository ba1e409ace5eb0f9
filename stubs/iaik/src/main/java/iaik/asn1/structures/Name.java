// Stand-in for the IAIK JCE class iaik.asn1.structures.Name: an X.500 distinguished name.
package iaik.asn1.structures;

public class Name
{
	private final byte[] encoded;

	/** The name from its DER encoding. */
	public Name(byte[] encoded)
	{
		this.encoded = encoded.clone();
	}

	/** The DER encoding of the name. */
	public byte[] getEncoded()
	{
		return encoded.clone();
	}
}
