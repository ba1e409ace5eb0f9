package com.tordafen.xlp7;

import com.tordafen.xlp7.exceptions.LP7Exception;

import java.io.InputStream;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * Reads XML LP7 documents.
 */
public class LP7DocumentFactory
{
	/**
	 * Parses an XML LP7 document.
	 * @param inputStream The document's XML
	 * @param systemId The document's system id (its URI), against which relative URIs
	 * in it are resolved; <code>null</code> or empty for none
	 * @return The document, its <code>Id</code> attributes declared as XML ids
	 * @throws LP7Exception if the document cannot be read
	 */
	public static LP7Document getInstance(InputStream inputStream, String systemId) throws LP7Exception
	{
		Document document;
		try
		{
			DocumentBuilderFactory documentBuilderFactory = DocumentBuilderFactory.newInstance();
			documentBuilderFactory.setNamespaceAware(true);
			DocumentBuilder documentBuilder = documentBuilderFactory.newDocumentBuilder();
			if ((systemId == null) || (systemId.length() == 0))
			{
				document = documentBuilder.parse(inputStream);
			}
			else
			{
				document = documentBuilder.parse(inputStream, systemId);
			}
		}
		catch (Exception exception)
		{
			throw new LP7Exception("Cannot read the LP7 document", exception);
		}

		/* Signatures reference elements by their Id attribute */
		NodeList elements = document.getElementsByTagName("*");
		for (int i = 0; i < elements.getLength(); i++)
		{
			Element element = (Element) elements.item(i);
			if (element.hasAttributeNS(null, LP7Document.ID))
			{
				element.setIdAttributeNS(null, LP7Document.ID, true);
			}
		}
		return new LP7Document(document);
	}
}
