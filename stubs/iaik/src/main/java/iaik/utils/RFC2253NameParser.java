// Stand-in for the IAIK JCE class iaik.utils.RFC2253NameParser: reads an RFC 2253 name string
// (CN, O, OU, L, ST, C and E, the e-mail address, among others) into a Name.
package iaik.utils;

import iaik.asn1.structures.Name;

import java.util.Collections;

import javax.security.auth.x500.X500Principal;

public class RFC2253NameParser
{
	private final String name;

	public RFC2253NameParser(String name)
	{
		this.name = name;
	}

	/** The parsed name; IllegalArgumentException when the string is no RFC 2253 name. */
	public Name parse()
	{
		return new Name(new X500Principal(name, Collections.singletonMap("E", "1.2.840.113549.1.9.1")).getEncoded());
	}
}
