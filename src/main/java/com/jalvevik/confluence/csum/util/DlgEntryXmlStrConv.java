package com.jalvevik.confluence.csum.util;

import com.jalvevik.confluence.csum.service.cache.CSUMCachedDlgGroup;

import jakarta.xml.bind.JAXBContext;
import jakarta.xml.bind.JAXBException;
import jakarta.xml.bind.Marshaller;
import jakarta.xml.bind.Unmarshaller;

import java.io.StringReader;
import java.io.StringWriter;

import javax.xml.stream.XMLInputFactory;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamReader;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DlgEntryXmlStrConv {

  // Get us a logger
  private static final Logger LOG = LoggerFactory.getLogger(DlgEntryXmlStrConv.class);

  private DlgEntryXmlStrConv() {}

  /**
   * Converts a cached group bean into XML
   *
   * @param bean - cached group bean to convert
   * @return cached group bean in XML
   * @throws JAXBException -
   */
  public static String beanToString(CSUMCachedDlgGroup bean) throws JAXBException {
    StringWriter writer = new StringWriter();
    JAXBContext context = JAXBContext.newInstance(CSUMCachedDlgGroup.class);
    Marshaller marshaller = context.createMarshaller();
    marshaller.setProperty(Marshaller.JAXB_FORMATTED_OUTPUT, Boolean.TRUE);

    marshaller.marshal(bean, writer);

    return writer.toString();
  }

  /**
   * Converts cached group XML to a cached group bean
   *
   * @param xmlString - cached group XML
   * @return cached group bean
   * @throws JAXBException -
   */
  public static CSUMCachedDlgGroup stringToBean(String xmlString) throws JAXBException {
    String formattedXmlString = xmlString.replace("\u0000","");
    if (formattedXmlString.length() != xmlString.length()) {
      LOG.info("found and removed: " + (xmlString.length() - formattedXmlString.length()));
    }
    JAXBContext context = JAXBContext.newInstance(CSUMCachedDlgGroup.class);
    Unmarshaller unmarshaller = context.createUnmarshaller();

    // Parse without DTDs or external entities
    XMLInputFactory inputFactory = XMLInputFactory.newFactory();
    inputFactory.setProperty(XMLInputFactory.SUPPORT_DTD, false);
    inputFactory.setProperty(XMLInputFactory.IS_SUPPORTING_EXTERNAL_ENTITIES, false);
    XMLStreamReader streamReader;
    try {
      streamReader = inputFactory.createXMLStreamReader(new StringReader(formattedXmlString));
    } catch (XMLStreamException e) {
      throw new JAXBException(e);
    }

    return (CSUMCachedDlgGroup) unmarshaller.unmarshal(streamReader);
  }
}
