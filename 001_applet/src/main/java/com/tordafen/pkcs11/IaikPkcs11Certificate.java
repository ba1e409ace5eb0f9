package com.tordafen.pkcs11;

import iaik.asn1.structures.Name;
import iaik.pkcs.pkcs11.Session;
import iaik.pkcs.pkcs11.TokenException;
import iaik.x509.V3Extension;
import iaik.x509.X509Certificate;

import java.io.ByteArrayInputStream;
import java.math.BigInteger;
import java.security.PublicKey;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.util.Date;

import org.xipki.pkcs11.wrapper.AttributeVector;
import org.xipki.pkcs11.wrapper.PKCS11Constants;

/**
 * The X.509 certificates of a PKCS#11 token.
 */
public class IaikPkcs11Certificate
{
	/**
	 * Reads the first X.509 certificate object of the token that matches the
	 * criteria given; a null criterion matches any value.
	 * 
	 * @param session An open session on the token.
	 * @param label The certificate's label (CKA_LABEL), or null.
	 * @param id The certificate's id (CKA_ID), or null.
	 * @param subject The DER encoding of the certificate's subject name
	 * (CKA_SUBJECT), or null.
	 * @return The certificate, or null when none matches.
	 * @throws TokenException
	 * @throws CertificateException
	 */
	public static Certificate loadCertificate(Session session, char[] label, byte[] id, byte[] subject)
		throws TokenException, CertificateException
	{
		AttributeVector template = AttributeVector.newX509Certificate();
		if (label != null)
		{
			template.label(new String(label));
		}
		if (id != null)
		{
			template.id(id);
		}
		if (subject != null)
		{
			template.subject(subject);
		}
		long[] handles = session.findObjects(template);
		if (handles.length == 0)
		{
			return null;
		}
		byte[] value = session.getAttributes(handles[0], PKCS11Constants.CKA_VALUE).value();
		return CertificateFactory.getInstance("X.509").generateCertificate(new ByteArrayInputStream(value));
	}

	/**
	 * Reads the first X.509 certificate object of the token with that subject.
	 * 
	 * @param session An open session on the token.
	 * @param subject The DER encoding of the certificate's subject name, or
	 * null for any certificate.
	 * @return The certificate, or null when none matches.
	 * @throws TokenException
	 * @throws CertificateException
	 */
	public static Certificate loadCertificate(Session session, byte[] subject)
		throws TokenException, CertificateException
	{
		return loadCertificate(session, null, null, subject);
	}

	/**
	 * Makes a version 3 certificate, still to be signed.
	 * 
	 * @return The unsigned certificate.
	 */
	public static X509Certificate generateCertificate(Name issuer, Name subject, Date notBefore, Date notAfter,
			byte[] serialNumber, PublicKey publicKey, V3Extension[] extensions)
	{
		X509Certificate certificate = new X509Certificate();
		certificate.setIssuerDN(issuer);
		certificate.setSubjectDN(subject);
		certificate.setValidNotBefore(notBefore);
		certificate.setValidNotAfter(notAfter);
		certificate.setSerialNumber(new BigInteger(1, serialNumber));
		certificate.setPublicKey(publicKey);
		for (int i = 0; i < extensions.length; i++)
		{
			certificate.addExtension(extensions[i]);
		}
		return certificate;
	}

	/**
	 * Writes a signed certificate to the token as an X.509 certificate object
	 * with that label and id, and its subject.
	 * 
	 * @param session An open read/write session, the user logged in.
	 * @throws TokenException
	 * @throws CertificateException
	 */
	public static void storeCertificate(Session session, String label, byte[] id, X509Certificate certificate)
		throws TokenException, CertificateException
	{
		byte[] encoded = certificate.getEncoded();
		java.security.cert.X509Certificate parsed = (java.security.cert.X509Certificate) CertificateFactory
				.getInstance("X.509").generateCertificate(new ByteArrayInputStream(encoded));
		session.createObject(AttributeVector.newX509Certificate().token(true).private_(false).label(label).id(id)
				.subject(parsed.getSubjectX500Principal().getEncoded()).value(encoded));
	}
}
