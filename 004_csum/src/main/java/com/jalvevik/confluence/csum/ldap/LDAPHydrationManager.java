package com.jalvevik.confluence.csum.ldap;

import com.jalvevik.confluence.csum.ao.CSUMLdapConfigEntity;
import com.jalvevik.confluence.csum.ao.ICSUMActiveObjectService;
import com.jalvevik.confluence.csum.api.LdapDetailsDTO;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.StringReader;
import java.io.StringWriter;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

import javax.xml.bind.JAXBContext;
import javax.xml.bind.JAXBException;
import javax.xml.bind.Marshaller;
import javax.xml.bind.Unmarshaller;
import javax.xml.stream.XMLInputFactory;
import javax.xml.stream.XMLStreamException;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 * Rehydrate the LDAPConfig converting from JAXB format to ActiveObjects
 * Entity.
 * This is used by both import and restore functions of CSUM.
 *
 */
@Component
public class LDAPHydrationManager {

	/**
	 * The LOG object.
	 */
	private static final Logger LOG = LogManager.getLogger(LDAPHydrationManager.class);
	
	private final ICSUMActiveObjectService fAos;
	
	/**
	 * LDAP Hydration Manager constructor
	 * 
	 * @param aos Active Objects service implementation to get LDAP configurations
	 */
	@Autowired
	public LDAPHydrationManager(ICSUMActiveObjectService aos) {
		this.fAos = aos;
	}
	
	/**
	 * Getting Map value from given properties
	 * 
	 * @param propertiesAsStr String value of properties
	 * @return Properties in the form of Map of Strings
	 */
	public Map<String, String> getMapFromStringProps(String propertiesAsStr) {
		// Parses text in java.util.Properties syntax, e.g. "a=1\nb=2" gives {a=1, b=2}. A load
		// failure is logged and an empty map is returned. The argument must not be null;
		// getSerializableLdapConfig checks this before calling.
		Map<String, String> map = new HashMap<>();
		try {
			Properties p = new Properties();
			p.load(new ByteArrayInputStream(propertiesAsStr.getBytes()));

			for (Object o : p.keySet()) {
				String aKey = (String) o;
				String aVal = (String) p.get(aKey);
				map.put(aKey, aVal);
			}
		} catch (IOException e) {
			LOG.error("Unable to load additional params as a map", e);
		}
		return map;
	}

	/**
	 * Writing a map as properties text, one key=value per line
	 * 
	 * @param map Map of String from which properties are extracted
	 * @return Properties
	 */
	public String getStringFromPropsMap(Map<String, String> map){
		// Reverse of getMapFromStringProps for plain values, e.g. {a=1} gives "a=1\n". Null or
		// empty keys are dropped, a null value is written as the text "null", and no Properties
		// escaping is applied.
		StringBuilder out = new StringBuilder();

		for (Map.Entry<String, String> entry : map.entrySet()) {
			String aKey = entry.getKey();
			String aValue = entry.getValue();

			if (aKey != null && !aKey.isEmpty()) {
				out.append(aKey).append("=").append(aValue).append("\n");
			}
		}
		return out.toString();
	}
	
	/**
	 * getting a new LdapDetailsDTO from an instance of CSUMLdapConfigEntity
	 * 
	 * @param ldapConfig CSUM LDAP Config from which details are to be extracted
	 * @return LDAP Details DTO
	 */
	public LdapDetailsDTO getSerializableLdapConfig(CSUMLdapConfigEntity ldapConfig) {

		LdapDetailsDTO dto = new LdapDetailsDTO();

		dto.setID(ldapConfig.getID());
		dto.setLdapConfigName(ldapConfig.getLdapConfigName());
		dto.setSortOrder(ldapConfig.getSortOrder());
		dto.setLdapAdditionalGroupDN(ldapConfig.getAdditionalGroupDN());
		// The additional params stay unset on the DTO when the entity has none.
		if (ldapConfig.getAdditionalParams() != null) {
			dto.setLdapAdditionalParams(getMapFromStringProps(ldapConfig.getAdditionalParams()));
		}
		dto.setLdapAdditionalUserDN(ldapConfig.getAdditionalUserDN());
		dto.setLdapBaseDN(ldapConfig.getBaseDN());
		dto.setLdapConnectionTimeout(ldapConfig.getConnectionTimeout());
		dto.setLdapUserGroupMembershipAttr(ldapConfig.getGroupMembershipAttr());
		dto.setLdapHostname(ldapConfig.getHostname());
		dto.setLdapObjectClass(ldapConfig.getObjectClass());
		dto.setLdapObjectFilter(ldapConfig.getObjectFilter());
		// The stored password is copied too, so anything serialised from this DTO contains it.
		dto.setLdapPassword(ldapConfig.getPassword());
		dto.setLdapPort(ldapConfig.getPort());
		dto.setLdapResultsPerPage(ldapConfig.getResultsPerPage());
		dto.setLdapSearchTimeout(ldapConfig.getSearchTimeout());
		dto.setLdapTestLookupUsername(ldapConfig.getTestLookupUsername());
		dto.setLdapUsePagedResults(ldapConfig.getUsePagedResults());
		dto.setLdapUserAttr(ldapConfig.getUsernameAttr());
		dto.setLdapUserDisplayNameAttr(ldapConfig.getUserDisplayNameAttr());
		dto.setLdapUserEmailAttr(ldapConfig.getUserEmailAttr());
		dto.setLdapUserFirstNameAttr(ldapConfig.getUserFirstNameAttr());
		dto.setLdapUserLastNameAttr(ldapConfig.getUserLastNameAttr());
		dto.setLdapUsername(ldapConfig.getUsername());
		dto.setLdapUserPasswordAttr(ldapConfig.getUserPasswordAttr());
		dto.setLdapUserRDNAttr(ldapConfig.getUserRDNAttr());
		dto.setLdapUseSSL(ldapConfig.isUseSSL());
		dto.setValidateOnSave(ldapConfig.getValidateOnSave());

		return dto;

	}

	/**
	 * Persisting the information from the bean as a new LDAP config entity
	 * 
	 * @param ldapItemBean DTO object
	 * @return CSUMLdapConfigEntity - LDAP entities
	 */
	public CSUMLdapConfigEntity getDeSerializedLdapConfig(LdapItemBean ldapItemBean) {
		// Always creates a new entity; no existing config is updated.
		return fAos.createLdapConfig(ldapItemBean);
	}

	/**
	 * Restores an LDAP config from its XML form
	 * 
	 * @param xml Input XML file
	 * @return CSUMLdapConfigEntity - LDAP entities
	 * @throws JAXBException Throwing JAXeBean Exception
	 */
	public CSUMLdapConfigEntity restoreLDAPFromXml(String xml) throws JAXBException {

		// In this case the XML file appears to have random NULLs added (or rather extra
		// characters which are NULL)
		// Firstly get rid of them.
		String nonNullXml = xml.replace("\0", "");

		// Logged only when NULs were removed. The count is the length difference, e.g. 120
		// characters in and 117 out gives 3.
		if (xml.length() != nonNullXml.length()) {
			LOG.info("Found and removed " + (xml.length() - nonNullXml.length()) + " NULLs");
		}

		final JAXBContext context = JAXBContext.newInstance(LdapItemBean.class);
		/* create unmarshaller */
		final Unmarshaller unmarshaller = context.createUnmarshaller();
		// no DTDs or external entities in the uploaded XML
		final XMLInputFactory xmlInputFactory = XMLInputFactory.newFactory();
		xmlInputFactory.setProperty(XMLInputFactory.SUPPORT_DTD, false);
		xmlInputFactory.setProperty(XMLInputFactory.IS_SUPPORTING_EXTERNAL_ENTITIES, false);
		final LdapItemBean ldapBean;
		try {
			// Unmarshals through the StAX reader so the two factory settings above take effect on
			// this input.
			ldapBean = (LdapItemBean) unmarshaller
					.unmarshal(xmlInputFactory.createXMLStreamReader(new StringReader(nonNullXml)));
		} catch (XMLStreamException e) {
			// Stream errors are wrapped so callers handle a single exception type.
			throw new JAXBException(e);
		}

		StringWriter writer = new StringWriter();

		final Marshaller marshaller = context.createMarshaller();
		marshaller.setProperty(Marshaller.JAXB_FORMATTED_OUTPUT, Boolean.TRUE);
		marshaller.marshal(ldapBean, writer);

		// This is a 'new' LDAP config 'hydrated' from other varied ( prev saved )
		// config
		return getDeSerializedLdapConfig(ldapBean);
	}

	/**
	 * Method to export LDAP configuration as XML
	 * 
	 * @param ldapEntity CSUM LDAP entity 
	 * @return LDAP XML data in string format
	 * @throws JAXBException Throwing JAXeBean Exception
	 */
	public String exportLDAPAsXml(CSUMLdapConfigEntity ldapEntity) throws JAXBException {

		// transfer to simple DTO
		LdapDetailsDTO ldapConfigBean = getSerializableLdapConfig(ldapEntity);

		StringWriter writer = new StringWriter();
		
		// Export marshals LdapDetailsDTO, while restore reads LdapItemBean.
		final JAXBContext context = JAXBContext.newInstance(LdapDetailsDTO.class);
		final Marshaller m = context.createMarshaller();
		m.setProperty(Marshaller.JAXB_FORMATTED_OUTPUT, Boolean.TRUE);
		m.marshal(ldapConfigBean, writer);

		// send as plain xml string
		String xml = writer.toString();

		// the XML holds the LDAP password, so only its size is logged
		LOG.debug("Exported LDAP config XML (" + xml.length() + " characters)");
		return xml;
	}
}
