package com.jalvevik.confluence.csum.util;

import com.jalvevik.confluence.csum.service.cache.CSUMDlgGroupCacheEntry;

import java.io.StringReader;
import java.io.StringWriter;

import javax.xml.bind.JAXBContext;
import javax.xml.bind.JAXBException;
import javax.xml.bind.Marshaller;
import javax.xml.bind.Unmarshaller;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class DlgEntryXmlStrConv {
	private static final Logger LOG = LogManager.getLogger(DlgEntryXmlStrConv.class);

	private DlgEntryXmlStrConv() {}
	
	public static String beanToString(CSUMDlgGroupCacheEntry bean) throws JAXBException {
		StringWriter writer = new StringWriter();
	
		JAXBContext context = JAXBContext.newInstance(
				new Class[] { CSUMDlgGroupCacheEntry.class }
				);
		Marshaller marshaller = context.createMarshaller();
		marshaller.setProperty(Marshaller.JAXB_FORMATTED_OUTPUT, Boolean.TRUE);
		marshaller.marshal(bean, writer);
	
		return writer.toString();
	}
	
	
	public static CSUMDlgGroupCacheEntry stringToBean(String xmlString) throws JAXBException {
		String formattedXmlString = xmlString.replace("\u0000", "");
		if (formattedXmlString.length()!=xmlString.length()){
			LOG.info("found and removed: "+(xmlString.length()-formattedXmlString.length()));
		}
		JAXBContext context = JAXBContext.newInstance(CSUMDlgGroupCacheEntry.class);
		Unmarshaller unmarshaller = context.createUnmarshaller();
		return (CSUMDlgGroupCacheEntry) unmarshaller.unmarshal(new StringReader(formattedXmlString));
	}
}
