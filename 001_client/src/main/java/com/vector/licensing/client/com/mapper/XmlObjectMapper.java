/*
 * XML mapper for VectorContextFile that writes an XML declaration and wraps output in the root
 * element named by the mix-in, with optional indentation.
 */
package com.vector.licensing.client.com.mapper;

import com.fasterxml.jackson.databind.SerializationFeature;
import com.fasterxml.jackson.dataformat.xml.XmlMapper;
import com.fasterxml.jackson.dataformat.xml.ser.ToXmlGenerator;
import com.fasterxml.jackson.dataformat.xml.util.DefaultXmlPrettyPrinter;
import com.vector.licensing.client.com.files.VectorContextFile;

public class XmlObjectMapper extends XmlMapper {
	private static final long serialVersionUID = -3766854465856780468L;

	public XmlObjectMapper() {
		configure(ToXmlGenerator.Feature.WRITE_XML_DECLARATION, true);
		enable(SerializationFeature.WRAP_ROOT_VALUE);

		addMixIn(VectorContextFile.class, VectorContextFileMixIn.class);
	}
	
	/**
	 * Calls the plain constructor first, so the declaration, root wrapping and mix-in apply in
	 * both cases. The printer sets the indentation style and INDENT_OUTPUT turns it on; passing
	 * false gives the same output as the plain constructor.
	 */
	public XmlObjectMapper(boolean prettyPrint) {
		this();
		
		if(prettyPrint){
			setDefaultPrettyPrinter(new DefaultXmlPrettyPrinter());
			enable(SerializationFeature.INDENT_OUTPUT);
		}
	}
}
