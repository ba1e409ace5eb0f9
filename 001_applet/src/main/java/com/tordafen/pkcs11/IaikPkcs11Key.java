package com.tordafen.pkcs11;

import iaik.pkcs.pkcs11.Session;
import iaik.pkcs.pkcs11.TokenException;
import iaik.pkcs.pkcs11.provider.IAIKPkcs11;
import iaik.pkcs.pkcs11.provider.TokenPrivateKey;

import java.math.BigInteger;
import java.security.GeneralSecurityException;
import java.security.KeyFactory;
import java.security.KeyPair;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.spec.RSAPublicKeySpec;

import org.xipki.pkcs11.wrapper.AttributeVector;
import org.xipki.pkcs11.wrapper.KeyPairTemplate;
import org.xipki.pkcs11.wrapper.Mechanism;
import org.xipki.pkcs11.wrapper.PKCS11Constants;
import org.xipki.pkcs11.wrapper.PKCS11KeyPair;

/**
 * The RSA keys of a PKCS#11 token.
 */
public class IaikPkcs11Key
{
	/**
	 * Finds the token's private key with that label and id.
	 * 
	 * @param provider The provider that signs with the key.
	 * @param session An open session on the token, the user logged in.
	 * @return The key, which signs through the provider, or null when none
	 * matches.
	 * @throws TokenException
	 */
	public static PrivateKey loadPrivateKeyReference(IAIKPkcs11 provider, Session session, char[] label, byte[] id)
		throws TokenException
	{
		long[] handles = session.findObjects(AttributeVector.newPrivateKey().label(new String(label)).id(id));
		if (handles.length == 0)
		{
			return null;
		}
		return new TokenPrivateKey(provider.getTokenManager(), handles[0]);
	}

	/**
	 * Generates an RSA key pair on the token, in a read/write session of its
	 * own (the user must be logged in): token objects with that label and id,
	 * the private key sensitive.
	 * 
	 * @param provider The provider of the token.
	 * @param bits The modulus size.
	 * @param publicExponent The public exponent, big-endian.
	 * @return The public key as a java.security RSAPublicKey, and the private
	 * key, which signs through the provider.
	 * @throws TokenException
	 * @throws GeneralSecurityException
	 */
	public static KeyPair generateRSAKeyPair(IAIKPkcs11 provider, int bits, byte[] publicExponent, char[] label,
			byte[] id) throws TokenException, GeneralSecurityException
	{
		AttributeVector publicTemplate = AttributeVector.newRSAPublicKey().modulusBits(bits)
				.publicExponent(new BigInteger(1, publicExponent));
		AttributeVector privateTemplate = AttributeVector.newRSAPrivateKey().sensitive(true);
		KeyPairTemplate template = new KeyPairTemplate(privateTemplate, publicTemplate).token(true)
				.labels(new String(label)).id(id).signVerify(true).private_(true, false);

		Session session = provider.getTokenManager().getSession(true);
		try
		{
			PKCS11KeyPair keyPair = session.generateKeyPair(new Mechanism(PKCS11Constants.CKM_RSA_PKCS_KEY_PAIR_GEN),
					template);
			AttributeVector publicKey = session.getAttributes(keyPair.getPublicKey(), PKCS11Constants.CKA_MODULUS,
					PKCS11Constants.CKA_PUBLIC_EXPONENT);
			PublicKey rsaPublicKey = KeyFactory.getInstance("RSA").generatePublic(
					new RSAPublicKeySpec(publicKey.modulus(), publicKey.publicExponent()));
			return new KeyPair(rsaPublicKey, new TokenPrivateKey(provider.getTokenManager(), keyPair.getPrivateKey()));
		}
		finally
		{
			session.closeSession();
		}
	}
}
