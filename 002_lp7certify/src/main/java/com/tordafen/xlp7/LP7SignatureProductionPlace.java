package com.tordafen.xlp7;

/**
 * The place where an original signature is produced, signed with it as a signed property.
 * A <code>null</code> field is left out of the signature.
 */
public class LP7SignatureProductionPlace
{
	/* Production place fields */
	private String city;
	private String stateOrProvince;
	private String postalCode;
	private String countryName;

	/**
	 * @param city The city, or <code>null</code>
	 */
	public void setCity(String city)
	{
		this.city = city;
	}

	/**
	 * @param stateOrProvince The state or province, or <code>null</code>
	 */
	public void setStateOrProvince(String stateOrProvince)
	{
		this.stateOrProvince = stateOrProvince;
	}

	/**
	 * @param postalCode The postal code, or <code>null</code>
	 */
	public void setPostalCode(String postalCode)
	{
		this.postalCode = postalCode;
	}

	/**
	 * @param countryName The country name, or <code>null</code>
	 */
	public void setCountryName(String countryName)
	{
		this.countryName = countryName;
	}

	/**
	 * @return The fields as name/value pairs, in the order they are signed
	 * (City, StateOrProvince, PostalCode, CountryName); a value may be <code>null</code>.
	 */
	public String[][] getFields()
	{
		return new String[][]
		{
			{ "City", city },
			{ "StateOrProvince", stateOrProvince },
			{ "PostalCode", postalCode },
			{ "CountryName", countryName }
		};
	}
}
