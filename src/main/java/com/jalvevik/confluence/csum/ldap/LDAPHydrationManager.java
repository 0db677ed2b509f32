/*
 * Converts LDAP configurations between the stored entity, an API DTO and an XML document.
 * getSerializableLdapConfig copies entity fields into an LdapDetailsDTO and uses
 * getMapFromStringProps to turn the stored additional-parameters text into a map;
 * getStringFromPropsMap writes such a map back as key=value lines. exportLDAPAsXml copies an
 * entity into an LdapItemBean and marshals it with JAXB. restoreLDAPFromXml parses that XML back
 * into a bean and passes it to getDeSerializedLdapConfig, which stores it through the
 * active-object service. The injected service is the only shared state.
 */
package com.jalvevik.confluence.csum.ldap;

import com.jalvevik.confluence.csum.ao.CSUMLdapConfigEntity;
import com.jalvevik.confluence.csum.ao.ICSUMActiveObjectService;
import com.jalvevik.confluence.csum.api.LdapDetailsDTO;
import com.jalvevik.confluence.csum.service.CSUMEncryptionException;

import jakarta.xml.bind.JAXBContext;
import jakarta.xml.bind.JAXBException;
import jakarta.xml.bind.Marshaller;
import jakarta.xml.bind.Unmarshaller;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.StringReader;
import java.io.StringWriter;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

import javax.xml.stream.XMLInputFactory;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamReader;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.BeanUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class LDAPHydrationManager {

	private static final Logger LOG = LoggerFactory.getLogger(LDAPHydrationManager.class);

	/**
	 * Used only by getDeSerializedLdapConfig to store restored configs.
	 */
	private final ICSUMActiveObjectService fAos;

    @Autowired
	public LDAPHydrationManager(ICSUMActiveObjectService aos) {
		super();
		this.fAos = aos;
	}

    /**
     * Parses text in java.util.Properties format, so "host=a\nport=389" gives {host=a, port=389}.
     * A repeated key keeps its last value, and entry order is not kept. A null argument throws
     * before the try. An IOException is logged and an empty map is returned, because the copy loop
     * runs only after a successful load.
     */
    public Map<String, String> getMapFromStringProps(String propertiesAsStr) {
        Map<String, String> map = new HashMap<>();
        try {
			Properties p = new Properties();
			p.load(new ByteArrayInputStream(propertiesAsStr.getBytes()));
			for (Object o : p.keySet()) {
				String aKey = (String)o;
				String aVal = (String)p.get(aKey);
				map.put(aKey, aVal);
			}
        } catch (IOException e) {
            LOG.error("Unable to load additional params as a map", e);
        }
        return map;
    }

    /**
     * Reverse of getMapFromStringProps: each entry becomes one key=value line, so {port=389} gives
     * "port=389\n". Entries with a null or empty key are dropped, and a null value is written as
     * the text null.
     */
    public String getStringFromPropsMap(Map<String, String> map) {
        StringBuilder out = new StringBuilder();
        for (Map.Entry<String, String> entry : map.entrySet()) {
            String aKey = entry.getKey();
            String aValue = entry.getValue();
            if ((aKey != null) && !aKey.isEmpty()) {
                out.append(aKey).append("=").append(aValue).append("\n");
            }
        }

        return out.toString();
    }

    /**
     * Builds the API view field by field. The bind username and password are not copied into the
     * DTO.
     */
    public LdapDetailsDTO getSerializableLdapConfig(CSUMLdapConfigEntity ldapConfig) {
        LdapDetailsDTO dto = new LdapDetailsDTO();
        dto.setID(ldapConfig.getID());
        dto.setLdapConfigName(ldapConfig.getLdapConfigName());
        dto.setSortOrder(ldapConfig.getSortOrder());
        dto.setLdapAdditionalGroupDN(ldapConfig.getAdditionalGroupDN());
        // Additional params are stored as one Properties-format string. When that string is
        // absent, the DTO's map is left unset rather than set to an empty map.
        if (ldapConfig.getAdditionalParams()!= null) {
        	dto.setLdapAdditionalParams(getMapFromStringProps(ldapConfig.getAdditionalParams()));
        }
        dto.setLdapAdditionalUserDN(ldapConfig.getAdditionalUserDN());
        dto.setLdapBaseDN(ldapConfig.getBaseDN());
        dto.setLdapConnectionTimeout(ldapConfig.getConnectionTimeout());
        dto.setLdapUserGroupMembershipAttr(ldapConfig.getGroupMembershipAttr());
        dto.setLdapHostname(ldapConfig.getHostname());
        dto.setLdapObjectClass(ldapConfig.getObjectClass());
        dto.setLdapObjectFilter(ldapConfig.getObjectFilter());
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
        dto.setLdapUserPasswordAttr(ldapConfig.getUserPasswordAttr());
        dto.setLdapUserRDNAttr(ldapConfig.getUserRDNAttr());
        dto.setLdapUseSSL(ldapConfig.isUseSSL());
        dto.setValidateOnSave(ldapConfig.getValidateOnSave());
        return dto;
    }

    /**
     * Creates a config from the bean through the service. An encryption or IO failure is logged
     * and null is returned, so callers such as restoreLDAPFromXml must expect null.
     */
    public CSUMLdapConfigEntity getDeSerializedLdapConfig(LdapItemBean ldapItemBean) {
    	CSUMLdapConfigEntity deSerializedLdapConfig = null;

		try {
			deSerializedLdapConfig = fAos.createLdapConfig(ldapItemBean);
		} catch (CSUMEncryptionException e) {
			LOG.error("CSUM Encryption Exception{}", e.getLocalizedMessage());
		} catch (IOException e) {
			LOG.error("IO Exception{}", e.getLocalizedMessage());
		}

        return deSerializedLdapConfig;
    }

    public CSUMLdapConfigEntity restoreLDAPFromXml(String xml) throws JAXBException {
        // XML 1.0 does not allow the NUL character, so every one is stripped before parsing. For
        // example, "a\0b\0" shrinks from 4 to 2 characters and the log reports 2 NULLs.
        String nonNullXml = xml.replace("\0", "");
        if (xml.length() != nonNullXml.length()) {
            LOG.info("Found and removed " + (xml.length() - nonNullXml.length()) + " NULLs");
        }

        JAXBContext context = JAXBContext.newInstance(LdapItemBean.class);
        Unmarshaller unmarshaller = context.createUnmarshaller();

        // Parse without DTDs or external entities
        XMLInputFactory xmlInputFactory = XMLInputFactory.newInstance();
        xmlInputFactory.setProperty(XMLInputFactory.SUPPORT_DTD, Boolean.FALSE);
        xmlInputFactory.setProperty(XMLInputFactory.IS_SUPPORTING_EXTERNAL_ENTITIES, Boolean.FALSE);
        LdapItemBean ldapBean;
        try {
            // Unmarshalling from this reader, not from the string directly, makes JAXB parse with
            // the factory settings set above.
            XMLStreamReader xmlReader = xmlInputFactory.createXMLStreamReader(new StringReader(nonNullXml));
            ldapBean = (LdapItemBean) unmarshaller.unmarshal(xmlReader);
        } catch (XMLStreamException e) {
            // Stream errors are rewrapped, so callers handle only JAXBException.
            throw new JAXBException(e);
        }

        StringWriter writer = new StringWriter();
        Marshaller marshaller = context.createMarshaller();
        marshaller.setProperty(Marshaller.JAXB_FORMATTED_OUTPUT, Boolean.TRUE);
        marshaller.marshal(ldapBean, writer);

        // Returns the result of createLdapConfig, or null if that failed.
        return getDeSerializedLdapConfig(ldapBean);
    }

    public String exportLDAPAsXml(CSUMLdapConfigEntity ldapEntity) throws JAXBException {
        // written as the LdapItemBean that restoreLDAPFromXml reads back, without the bind credentials
        LdapItemBean ldapConfigBean = new LdapItemBean();
        // copyProperties copies each property whose name matches on both sides and skips the two
        // named here. Bean properties with no match on the entity keep their defaults.
        BeanUtils.copyProperties(ldapEntity, ldapConfigBean, "username", "password");
        StringWriter writer = new StringWriter();
        JAXBContext context = JAXBContext.newInstance(LdapItemBean.class);
        Marshaller m = context.createMarshaller();
        m.setProperty(Marshaller.JAXB_FORMATTED_OUTPUT, Boolean.TRUE);
        m.marshal(ldapConfigBean, writer);
        String xml = writer.toString();
        // At debug level the whole exported XML, including the test lookup username, is written to
        // the log.
        LOG.debug(xml);
        return xml;
    }
}
