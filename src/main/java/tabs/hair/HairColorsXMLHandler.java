/*
 * A SAX handler that appends one HairColorData to a list for every color element it meets, reading
 * the element's attributes as strings.
 */
package tabs.hair;

import java.util.ArrayList;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

public class HairColorsXMLHandler extends DefaultHandler
{
	private ArrayList<HairColorData> hairColorsList = null;
	/**
	 * Constructor
	 */
	public HairColorsXMLHandler()
	{
		initReadingVars();
	}
	
	/**
	 * reset the readingVars (Usual calling: whenever there's a new hairColorsXML read action)
	 */
	public void initReadingVars()
	{
		// A new list replaces the old one rather than clearing it, so a list obtained earlier from
		// getHairColorsList keeps its entries.
		hairColorsList = new ArrayList<HairColorData>();
	}

	/**
	 * @return the hairColorsList
	 */
	public ArrayList<HairColorData> getHairColorsList()
	{
		return hairColorsList;
	}

	/* (non-Javadoc)
	 * @see org.xml.sax.helpers.DefaultHandler#startElement(java.lang.String, java.lang.String, java.lang.String, org.xml.sax.Attributes)
	 */
	@Override
	public void startElement(String uri, String localName, String qName, Attributes attributes) throws SAXException
	{
		// The match ignores case and nesting, and every other element is skipped. A bad channel
		// value throws out of the parse.
		if(qName.equalsIgnoreCase("color"))
		{
			hairColorsList.add(new HairColorData(attributes.getValue("blendingMode"),
					attributes.getValue("name"),
					attributes.getValue("channelRed"),
					attributes.getValue("channelGreen"),
					attributes.getValue("channelBlue")
					));
		}
	}
}
