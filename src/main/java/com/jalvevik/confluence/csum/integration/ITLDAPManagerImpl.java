/*
 * Manages stored LDAP connection configurations and runs directory lookups against them, as an
 * exported service. Configurations are entities behind the ActiveObjects service: they are
 * imported from XML, overwritten field by field from a DTO, deleted one at a time or all together,
 * and turned back into a DTO when a lookup needs connection details. Validation works on a DTO
 * alone: it checks the DTO's fields and then asks an LdapValidator, which also gets the outbound
 * allowlist, to validate the server. Problems are reported as a map from field name to message.
 * Each lookup builds a fresh LDAPLookupUtil, resets its connection and wraps failures in
 * RemoteException.
 */
package com.jalvevik.confluence.csum.integration;

import com.atlassian.plugin.spring.scanner.annotation.export.ExportAsService;
import com.atlassian.plugin.spring.scanner.annotation.imports.ComponentImport;
import com.atlassian.plugins.whitelist.OutboundWhitelist;
import com.jalvevik.confluence.csum.ao.CSUMLdapConfigEntity;
import com.jalvevik.confluence.csum.ao.ICSUMActiveObjectService;
import com.jalvevik.confluence.csum.api.ITLDAPManager;
import com.jalvevik.confluence.csum.api.LdapDetailsDTO;
import com.jalvevik.confluence.csum.api.beans.LDAPQueryResultList;
import com.jalvevik.confluence.csum.ldap.LDAPException;
import com.jalvevik.confluence.csum.ldap.LDAPHydrationManager;
import com.jalvevik.confluence.csum.ldap.LDAPLookupUtil;
import com.jalvevik.confluence.csum.ldap.LdapValidator;

import java.io.IOException;
import java.io.InputStream;
import java.io.StringReader;
import java.nio.charset.StandardCharsets;
import java.rmi.RemoteException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import jakarta.xml.bind.JAXBException;

import org.apache.commons.io.IOUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@ExportAsService @Component
public class ITLDAPManagerImpl implements ITLDAPManager
{
    private final static Logger LOG = LoggerFactory.getLogger(ITLDAPManagerImpl.class);

    private final ICSUMActiveObjectService fAo;
    /**
     * Handed to each LdapValidator this class creates; no other method reads it.
     */
    private final OutboundWhitelist fOutboundAllowlist;

    @Autowired
    public ITLDAPManagerImpl(final ICSUMActiveObjectService ao, @ComponentImport final OutboundWhitelist outboundAllowlist)
    {
        this.fAo = ao;
        this.fOutboundAllowlist = outboundAllowlist;
    }

    /**
     * Reads the whole stream as UTF-8 text, restores a config entity from that XML and returns the
     * entity as a DTO. A JAXB or I/O failure is only logged, and the caller then receives null
     * rather than an exception.
     */
    public LdapDetailsDTO installConfig(final InputStream inputStream) throws RemoteException
    {
        LdapDetailsDTO bean = null;
        try
        {
            final LDAPHydrationManager hydrationMgr = new LDAPHydrationManager(fAo);
            final CSUMLdapConfigEntity configEntity = hydrationMgr.restoreLDAPFromXml(IOUtils.toString(inputStream, StandardCharsets.UTF_8));
            bean = hydrationMgr.getSerializableLdapConfig(configEntity);
            // Copied from the entity so that callers can pass the ID to deleteConfig, updateConfig
            // or the query methods, which all look configs up by ID.
            bean.setID(configEntity.getID());
        }
        catch (final JAXBException | IOException e)
        {
            LOG.error("Exception during LDAP config install", e);
        }
        return bean;
    }

    public void deleteConfig(final int id)
    {
        // When the lookup yields null, nothing is deleted and no error is raised.
        final CSUMLdapConfigEntity ldapConfig = fAo.getLdapConfigById(id);
        if (ldapConfig != null)
        {
            fAo.delete(ldapConfig);
        }

    }

    public void deleteAllLdapConfigs()
    {
        // Entities are deleted one by one from the array the ActiveObjects service returns, so an
        // empty array deletes nothing.
        final CSUMLdapConfigEntity[] allLdapConfigs = fAo.getLdapConfigs();
        for (final CSUMLdapConfigEntity allLdapConfig : allLdapConfigs)
        {
            fAo.delete(allLdapConfig);
        }
    }

    /**
     * Returns a map from field name, or from ldap, Exception or exceptionCause, to a message; an
     * empty map means no check recorded a problem. The DTO must not be null, because it is
     * dereferenced right away. The DTO is also changed: its additional params are replaced by the
     * parsed map.
     */
    public Map<String, String> validateLdapConfigurationValid(final LdapDetailsDTO dto, final String additionalParams)
    {
        LOG.info("isLdapConfigurationValid: " + dto + " for [" + dto.getLdapConfigName() + "] : " + dto.getLdapHostname() + ":" + dto.getLdapPort());
        final Map<String, String> errors = new HashMap<>();
        // This flag is only logged; the server validation result is never put into the returned
        // map.
        boolean isValid = false;

        Map<String, String> additionalPropertiesMap = null;
        final Properties props = new Properties();
        // additionalParams is read in java.util.Properties text format. For example, the two lines
        // a=1 and b=2 become the map {a=1, b=2}.
        if (additionalParams != null)
        {
            try
            {
                props.load(new StringReader(additionalParams));
                LOG.info("Loaded " + props.size() + " values from additional params");
            }
            catch (final IOException e)
            {
                // A read failure is recorded, but the map is still built from whatever keys were
                // loaded.
                errors.put("ldap", "Unable to load additional params: " + e.getLocalizedMessage());
            }
            additionalPropertiesMap = new HashMap<>();
            for (final Object o : props.keySet())
            {
                // The cast holds for keys loaded by Properties.load. Entries whose key or value is
                // null are skipped.
                final String aKey = (String) o;
                if (aKey != null)
                {
                    final String aValue = props.getProperty(aKey);
                    if (aValue != null)
                    {
                        additionalPropertiesMap.put(aKey, aValue);
                    }
                }
            }
        }

        // When additionalParams is null, this sets the DTO's additional params to null and
        // discards any map the DTO held.
        dto.setLdapAdditionalParams(additionalPropertiesMap);

        try
        {
            // The field checks only record errors. They do not stop the server validation below
            // from running.
            if (dto.getLdapHostname() == null)
            {
                errors.put("ldapHostname", "The hostname was empty");
            }
            // The port is an int with no null, so 0 stands for empty.
            if (dto.getLdapPort() == 0)
            {
                errors.put("ldapPort", "The port was empty");
            }
            // A null password passes; only a password that is present but empty is flagged.
            if (dto.getLdapPassword() != null && dto.getLdapPassword().isEmpty())
            {
                errors.put("ldapPassword", "Password is empty");
            }

            // Each timeout uses its own map key, so a key holds at most one message.
            validateTimeout(errors, dto.getLdapConnectionTimeout(), "ldapConnectionTimeout", "Connect timeout is not in the range: 0 > val < 300000 (5mins)");

            validateTimeout(errors, dto.getLdapSearchTimeout(), "ldapSearchTimeout", "search timeout is not in the range: 0 > val < 300000 (5mins)");

            // Server validation runs on the DTO as changed above, including the parsed additional
            // params.
            final LdapValidator lv = new LdapValidator(dto, fOutboundAllowlist);
            isValid = lv.validateLdapServer();

            LOG.info("Validation success: " + isValid);

        }
        catch (final Exception ex)
        {
            // Any exception from the checks or the validator is recorded here instead of
            // propagating. The cause's message goes under exceptionCause when there is a cause.
            errors.put("Exception", ex.getLocalizedMessage());
            if (ex.getCause() != null)
            {
                errors.put("exceptionCause", ex.getCause().getLocalizedMessage());
            }
        }

        LOG.info("LDAP Configuration validation result: " + isValid);

        return errors;
    }

    /**
     * Accepts 1 to 300000 inclusive: 0 and -5 fail, 300000 passes and 300001 fails. A failure puts
     * the message under fieldName and replaces any earlier entry for that key.
     */
    private void validateTimeout(final Map<String, String> errors, final int timeoutValue, final String fieldName, final String message)
    {
        try
        {
            if (timeoutValue <= 0 || timeoutValue > 300000)
            {
                errors.put(fieldName, message);
            }

        }
        catch (final NumberFormatException nfe)
        {
            errors.put(fieldName, nfe.getLocalizedMessage());
        }
    }

    @Override
    public void updateConfig(final LdapDetailsDTO dto)
    {
        // The ID must name an existing config, because the entity is used below without a null
        // check.
        final CSUMLdapConfigEntity config = fAo.getLdapConfigById(dto.getID());
        final LDAPHydrationManager mgr = new LDAPHydrationManager(fAo);

        config.setAdditionalGroupDN(dto.getLdapAdditionalGroupDN());

        // A null params map keeps the stored params. Every other field is copied as it is, null
        // included.
        if (dto.getLdapAdditionalParams() != null)
        {
            // The hydration manager turns the map back into the text form that the entity stores.
            config.setAdditionalParams(mgr.getStringFromPropsMap(dto.getLdapAdditionalParams()));
        }

        config.setAdditionalUserDN(dto.getLdapAdditionalUserDN());
        config.setBaseDN(dto.getLdapBaseDN());
        config.setConnectionTimeout(dto.getLdapConnectionTimeout());
        config.setGroupMembershipAttr(dto.getLdapUserGroupMembershipAttr());
        config.setHostname(dto.getLdapHostname());
        config.setLdapConfigName(dto.getLdapConfigName());
        config.setObjectClass(dto.getLdapObjectClass());
        config.setObjectFilter(dto.getLdapObjectFilter());
        config.setPassword(dto.getLdapPassword());
        config.setPort(dto.getLdapPort());
        config.setResultsPerPage(dto.getLdapResultsPerPage());
        config.setSearchTimeout(dto.getLdapSearchTimeout());
        config.setSortOrder(dto.getSortOrder());
        config.setTestLookupUsername(dto.getLdapTestLookupUsername());
        config.setUsePagedResults(dto.isLdapUsePagedResults());
        config.setUserDisplayNameAttr(dto.getLdapUserDisplayNameAttr());
        config.setUserEmailAttr(dto.getLdapUserEmailAttr());
        config.setUserFirstNameAttr(dto.getLdapUserFirstNameAttr());
        config.setUserLastNameAttr(dto.getLdapUserLastNameAttr());
        config.setUsername(dto.getLdapUsername());
        config.setUsernameAttr(dto.getLdapUserAttr());
        config.setUserPasswordAttr(dto.getLdapUserPasswordAttr());
        config.setUserRDNAttr(dto.getLdapUserRDNAttr());
        config.setUseSSL(dto.isLdapUseSSL());

        // Nothing is persisted until this save, so the field updates above reach storage together.
        fAo.saveLdapConfig(config);
    }

    @Override
    public Map<String, Map<String, List<Object>>> query(final int ldapConfigId, final String ldapFilter, final String[] requiredReturnAtts) throws RemoteException
    {
        // Builds a DTO from the stored config and uses it for a lookup helper made for this call
        // only.
        final CSUMLdapConfigEntity config = fAo.getLdapConfigById(ldapConfigId);
        final LdapDetailsDTO dto = fAo.getLdapDto(config);
        final LDAPLookupUtil lookupUtil = new LDAPLookupUtil(dto);
        try
        {
            // The connection is reset before each search, so nothing is reused from an earlier
            // lookup.
            lookupUtil.resetConnection();
            return lookupUtil.searchFor(ldapFilter, requiredReturnAtts);
        }
        catch (LDAPException e)
        {
            // Only the message of the LDAPException is kept; the new RemoteException has no cause
            // attached.
            throw new RemoteException(e.getLocalizedMessage());
        }
    }

    /**
     * Works the same way as query but runs a group expansion and passes maxResults through. Unlike
     * query, it wraps any exception, not only LDAPException, in RemoteException.
     */
    public LDAPQueryResultList queryGroupMembership(final int ldapConfigId, final String groupFilter, final String[] groupReturnAtts, String[] groupMemberAcctAtts, long maxResults)
            throws RemoteException
    {
        final CSUMLdapConfigEntity config = fAo.getLdapConfigById(ldapConfigId);
        final LdapDetailsDTO dto = fAo.getLdapDto(config);
        final LDAPLookupUtil lookupUtil = new LDAPLookupUtil(dto);

        try
        {
            lookupUtil.resetConnection();
            return lookupUtil.runGroupExpansionQuery(groupFilter, groupReturnAtts, groupMemberAcctAtts, maxResults);
        }
        catch (Exception e)
        {
            throw new RemoteException(e.getLocalizedMessage());
        }
    }
}
