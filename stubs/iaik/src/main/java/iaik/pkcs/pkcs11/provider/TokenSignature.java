// Stand-in for the IAIK PKCS#11 provider's Signature engines: "RSA" signs the given DigestInfo;
// "SHA1withRSA" and "SHA256withRSA" digest the data and sign its DigestInfo, with CKM_RSA_PKCS on
// the token.
package iaik.pkcs.pkcs11.provider;

import java.io.ByteArrayOutputStream;
import java.security.InvalidKeyException;
import java.security.InvalidParameterException;
import java.security.MessageDigest;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.SignatureException;
import java.security.SignatureSpi;

import org.bouncycastle.asn1.ASN1Encoding;
import org.bouncycastle.asn1.ASN1ObjectIdentifier;
import org.bouncycastle.asn1.DERNull;
import org.bouncycastle.asn1.x509.AlgorithmIdentifier;
import org.bouncycastle.asn1.x509.DigestInfo;

class TokenSignature extends SignatureSpi
{
	private final String digest;
	private final ASN1ObjectIdentifier digestOid;
	private final ByteArrayOutputStream data = new ByteArrayOutputStream();
	private TokenPrivateKey key;

	/** A null digest: the data is the encoded DigestInfo itself. */
	TokenSignature(String digest, ASN1ObjectIdentifier digestOid)
	{
		this.digest = digest;
		this.digestOid = digestOid;
	}

	protected void engineInitSign(PrivateKey privateKey) throws InvalidKeyException
	{
		if (!(privateKey instanceof TokenPrivateKey))
		{
			throw new InvalidKeyException("Not a token key");
		}
		key = (TokenPrivateKey) privateKey;
		data.reset();
	}

	/**
	 * Verification is refused, so a Signature from this stub can only sign, while the JCA
	 * Signature API it plugs into also verifies.
	 */
	protected void engineInitVerify(PublicKey publicKey) throws InvalidKeyException
	{
		throw new InvalidKeyException("This provider only signs");
	}

	protected void engineUpdate(byte b)
	{
		data.write(b);
	}

	protected void engineUpdate(byte[] b, int off, int len)
	{
		data.write(b, off, len);
	}

	protected byte[] engineSign() throws SignatureException
	{
		byte[] input = data.toByteArray();
		data.reset();
		try
		{
			if (digest != null)
			{
				input = new DigestInfo(new AlgorithmIdentifier(digestOid, DERNull.INSTANCE),
						MessageDigest.getInstance(digest).digest(input)).getEncoded(ASN1Encoding.DER);
			}
			return key.sign(input);
		}
		catch (Exception e)
		{
			throw new SignatureException(e.getMessage(), e);
		}
	}

	protected boolean engineVerify(byte[] sigBytes) throws SignatureException
	{
		throw new SignatureException("This provider only signs");
	}

	protected void engineSetParameter(String param, Object value)
	{
		throw new InvalidParameterException(param);
	}

	protected Object engineGetParameter(String param)
	{
		throw new InvalidParameterException(param);
	}
}
