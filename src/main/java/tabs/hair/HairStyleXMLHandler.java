/*
 * A SAX handler that reads a hair-style XML file. It takes the type and title from the HairStyle
 * element and the gender and name from the Owner element, and collects the text of the thumbnail,
 * content, highlites and shadow elements into four buffers. A reading mode limits capture to one
 * of these sections, while the default mode -1 captures all four. The buffers only grow, so
 * initReadingVars must run before each new parse; HairButton.getImages does this before decoding
 * the three image strings.
 */
package tabs.hair;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

public class HairStyleXMLHandler extends DefaultHandler
{
	/**
	 * StringBuilder for Image-base64 data
	 */
	private StringBuilder strThumbnail = null;
	private StringBuilder strContent = null;
	private StringBuilder strHighlights = null;
	private StringBuilder strShadow = null;
	
	/**
	 * File-parsed info about the Hairstyle
	 */
	private String hairStyle_type;
	private String hairStyle_title;
	private String hairOwner_gender;
	private String hairOwner_name;
	
	/**
	 * Boolean Switches
	 */
	private boolean thumbnail;
	/**
	 * Only one flag is true at a time; startElement clears them all and then sets at most one.
	 * They stay set until the next element starts, so text after a matching end tag, such as
	 * whitespace before the next element, is appended as well.
	 */
	private boolean content;
	private boolean highlites;
	private boolean shadow;
	
	/**
	 * Strings for element names
	 */
	private String thumbnailStr = "thumbnail";
	private String contentStr = "content";
	private String highlitesStr = "highlites";
	private String shadowStr = "shadow";
	
	/**
	 * Modes
	 */
	private int currentReadingMode = -1;
	/**
	 * These values are the modes accepted by the int constructor. Any other value leaves the mode
	 * at -1.
	 */
	public static final int FOR_THUMBNAIL_READING = 0;
	public static final int FOR_CONTENT_READING = 1;
	public static final int FOR_HIGHLIGHTS_READING = 2;
	public static final int FOR_SHADOW_READING = 3;
	
	/**
	 * Latest supported XML version
	 */
	private static final Double LATEST_KNOWN_VERSION = 0.1;
	
	/**
	 * Constructor
	 */
	public HairStyleXMLHandler()
	{
		initReadingVars();
	}
	
	/**
	 * Constructor
	 * 
	 * @param mode
	 */
	public HairStyleXMLHandler(int mode)
	{
		/*statically initializing the element switches*/
		switch(mode)
		{
			case FOR_THUMBNAIL_READING:
				this.currentReadingMode = FOR_THUMBNAIL_READING;
				break;
			case FOR_CONTENT_READING:
				this.currentReadingMode = FOR_CONTENT_READING;
				break;
			case FOR_HIGHLIGHTS_READING:
				this.currentReadingMode = FOR_HIGHLIGHTS_READING;
				break;
			case FOR_SHADOW_READING:
				this.currentReadingMode = FOR_SHADOW_READING;
				break;
			default:
				break;
		}
		
		initReadingVars();
	}
	
	/**
	 * reset the readingVars (Usual calling: whenever there's a new Hairstyle-XML read action)
	 */
	public void initReadingVars()
	{
		// New builders are created and the metadata is set back to null, so a file lacking
		// HairStyle or Owner elements yields null getters.
		strThumbnail = new StringBuilder();
		strContent = new StringBuilder();	
		strHighlights = new StringBuilder();
		strShadow = new StringBuilder();
		hairStyle_type = null;
		hairStyle_title = null;
		hairOwner_gender = null;
		hairOwner_name = null;
	}

	/**
	 * @return String strThumbnail.toString()
	 */
	public String getStrThumbnail()
	{
		return strThumbnail.toString();
	}
	
	/**
	 * @return String strContent.toString()
	 */
	public String getStrContent()
	{
		return strContent.toString();
	}
	
	/**
	 * @return String strHighlights.toString()
	 */
	public String getStrHighlights()
	{
		return strHighlights.toString();
	}
	
	/**
	 * @return String strShadow.toString()
	 */
	public String getStrShadow()
	{
		return strShadow.toString();
	}

	/**
	 * @return the hairOwner_gender
	 */
	public String getHairOwner_gender()
	{
		return hairOwner_gender;
	}

	/**
	 * @return the hairOwner_name
	 */
	public String getHairOwner_name()
	{
		return hairOwner_name;
	}

	/**
	 * @return the hairStyle_title
	 */
	public String getHairStyle_title()
	{
		return hairStyle_title;
	}

	/**
	 * @return the hairStyle_type
	 */
	public String getHairStyle_type()
	{
		return hairStyle_type;
	}
	
	/* (non-Javadoc)
	 * @see org.xml.sax.helpers.DefaultHandler#startElement(java.lang.String, java.lang.String, java.lang.String, org.xml.sax.Attributes)
	 */
	@Override
	public void startElement(String uri, String localName, String qName, Attributes attributes) throws SAXException
	{
		// Resetting the flags at every start tag is what confines captured text to the matching
		// element.
		thumbnail = false;
		content = false;
		highlites = false;
		shadow = false;
		
		/*statically initializing the element switches*/
		switch(currentReadingMode)
		{
			case FOR_THUMBNAIL_READING:
				if(qName.equalsIgnoreCase(thumbnailStr))
				{
					thumbnail = true;
				}
				break;
			case FOR_CONTENT_READING:
				if(qName.equalsIgnoreCase(contentStr))
				{
					content = true;
				}
				break;
			case FOR_HIGHLIGHTS_READING:
				if(qName.equalsIgnoreCase(highlitesStr))
				{
					highlites = true;
				}
				break;
			case FOR_SHADOW_READING:
				if(qName.equalsIgnoreCase(shadowStr))
				{
					shadow = true;
				}
				break;
			// With no mode set, whichever of the four section names matches is captured. Element
			// names are compared case-insensitively.
			default :
				if(qName.equalsIgnoreCase(thumbnailStr))
				{
					thumbnail = true;
				}
				else if(qName.equalsIgnoreCase(contentStr))
				{
					content = true;
				}
				else if(qName.equalsIgnoreCase(highlitesStr))
				{
					highlites = true;
				}
				else if(qName.equalsIgnoreCase(shadowStr))
				{
					shadow = true;
				}
				break;
		}
		
		if(qName.equalsIgnoreCase("HairStyle"))
		{
			/*check the XML's version*/
			Double version = Double.valueOf(Double.parseDouble(attributes.getValue("version")));
			// For example, version "0.2" prints a warning to stderr, and parsing still continues.
			if(version > LATEST_KNOWN_VERSION)
				System.err.println("XML file is newer than the suported");
			
			/*get the XML's Authoring_info*/
			this.hairStyle_type = attributes.getValue("type");
			this.hairStyle_title = attributes.getValue("title");
		}
		
		if(qName.equalsIgnoreCase("Owner"))
		{
			this.hairOwner_gender = attributes.getValue("gender");
			this.hairOwner_name = attributes.getValue("name");
		}
	}
	
	/* (non-Javadoc)
	 * @see org.xml.sax.helpers.DefaultHandler#characters(char[], int, int)
	 */
	@Override
	public void characters(char[] chars, int start, int length) throws SAXException
	{
		// SAX may deliver one element's text in several chunks, so each chunk is appended rather
		// than replacing the buffer.
		if(thumbnail)
		{
			strThumbnail.append(chars,start,length);
		}
		else if(content)
		{
			strContent.append(chars,start,length);
		}
		else if(highlites)
		{
			strHighlights.append(chars,start,length);
		}
		else if(shadow)
		{
			strShadow.append(chars,start,length);
		}
	}
}
