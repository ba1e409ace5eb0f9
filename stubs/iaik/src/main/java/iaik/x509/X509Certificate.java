// Stand-in for the IAIK JCE class iaik.x509.X509Certificate, on BouncyCastle: a version 3
// certificate filled in field by field, then signed through a named JCA provider.
package iaik.x509;

import iaik.asn1.structures.AlgorithmID;
import iaik.asn1.structures.Name;

import java.io.IOException;
import java.math.BigInteger;
import java.security.GeneralSecurityException;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.Signature;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.bouncycastle.asn1.ASN1Encoding;
import org.bouncycastle.asn1.ASN1EncodableVector;
import org.bouncycastle.asn1.ASN1Integer;
import org.bouncycastle.asn1.DERBitString;
import org.bouncycastle.asn1.DERSequence;
import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.asn1.x509.Extension;
import org.bouncycastle.asn1.x509.Extensions;
import org.bouncycastle.asn1.x509.SubjectPublicKeyInfo;
import org.bouncycastle.asn1.x509.TBSCertificate;
import org.bouncycastle.asn1.x509.Time;
import org.bouncycastle.asn1.x509.V3TBSCertificateGenerator;

/**
 * Unlike IAIK's class, which extends java.security.cert.X509Certificate, this stub extends nothing
 * and cannot be passed where a JCA certificate is expected; it only collects fields until sign
 * builds and encodes the certificate.
 */
public class X509Certificate
{
	private Name issuer;
	private Name subject;
	private Date notBefore;
	private Date notAfter;
	private BigInteger serialNumber;
	private PublicKey publicKey;
	private final List<V3Extension> extensions = new ArrayList<V3Extension>();
	private byte[] encoded;

	public void setIssuerDN(Name issuer)
	{
		this.issuer = issuer;
	}

	public void setSubjectDN(Name subject)
	{
		this.subject = subject;
	}

	public void setValidNotBefore(Date notBefore)
	{
		this.notBefore = notBefore;
	}

	public void setValidNotAfter(Date notAfter)
	{
		this.notAfter = notAfter;
	}

	public void setSerialNumber(BigInteger serialNumber)
	{
		this.serialNumber = serialNumber;
	}

	public void setPublicKey(PublicKey publicKey)
	{
		this.publicKey = publicKey;
	}

	public void addExtension(V3Extension extension)
	{
		extensions.add(extension);
	}

	/** Signs the certificate with the key, through the JCA provider registered under that name. */
	public void sign(AlgorithmID algorithm, PrivateKey issuerPrivateKey, String providerName)
			throws GeneralSecurityException, IOException
	{
		V3TBSCertificateGenerator generator = new V3TBSCertificateGenerator();
		generator.setSerialNumber(new ASN1Integer(serialNumber));
		generator.setSignature(algorithm.toAlgorithmIdentifier());
		generator.setIssuer(X500Name.getInstance(issuer.getEncoded()));
		generator.setStartDate(new Time(notBefore));
		generator.setEndDate(new Time(notAfter));
		generator.setSubject(X500Name.getInstance(subject.getEncoded()));
		generator.setSubjectPublicKeyInfo(SubjectPublicKeyInfo.getInstance(publicKey.getEncoded()));
		if (!extensions.isEmpty())
		{
			Extension[] values = new Extension[extensions.size()];
			for (int i = 0; i < values.length; i++)
			{
				V3Extension extension = extensions.get(i);
				values[i] = new Extension(extension.oid, extension.critical,
						extension.value.toASN1Primitive().getEncoded(ASN1Encoding.DER));
			}
			generator.setExtensions(new Extensions(values));
		}
		TBSCertificate tbsCertificate = generator.generateTBSCertificate();

		Signature signature = Signature.getInstance(algorithm.getSignatureAlgorithm(), providerName);
		signature.initSign(issuerPrivateKey);
		signature.update(tbsCertificate.getEncoded(ASN1Encoding.DER));

		ASN1EncodableVector certificate = new ASN1EncodableVector();
		certificate.add(tbsCertificate);
		certificate.add(algorithm.toAlgorithmIdentifier());
		certificate.add(new DERBitString(signature.sign()));
		encoded = new DERSequence(certificate).getEncoded(ASN1Encoding.DER);
	}

	/** The DER encoding of the signed certificate. */
	public byte[] getEncoded()
	{
		// Null until sign has run; java.security.cert.Certificate.getEncoded, which IAIK's class
		// overrides, declares CertificateEncodingException, and this stub declares none.
		return encoded;
	}
}
