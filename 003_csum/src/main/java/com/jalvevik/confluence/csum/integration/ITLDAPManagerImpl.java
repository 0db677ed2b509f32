/*
 * Stores LDAP connection configurations and runs directory lookups against them. Config writes
 * from installConfig, deleteConfig and deleteAllLdapConfigs run inside the SAL
 * TransactionTemplate. installConfig parses an XML stream into a new entity through
 * LDAPHydrationManager and returns a DTO copy of it. Validation checks DTO fields, then probes the
 * server through LdapValidator with the outbound allowlist, and reports problems as a
 * key-to-message map instead of throwing. query and queryGroupMembership load an entity by id,
 * copy it into a fresh DTO with DTObuilder, and open a new LDAPLookupUtil for each call.
 */
package com.jalvevik.confluence.csum.integration;

import com.atlassian.plugin.spring.scanner.annotation.export.ExportAsService;
import com.atlassian.plugin.spring.scanner.annotation.imports.ComponentImport;
import com.atlassian.plugins.whitelist.OutboundWhitelist;
import com.atlassian.sal.api.transaction.TransactionTemplate;
import com.jalvevik.confluence.csum.ao.CSUMLdapConfigEntity;
import com.jalvevik.confluence.csum.ao.ICSUMActiveObjectService;
import com.jalvevik.confluence.csum.api.ITLDAPManager;
import com.jalvevik.confluence.csum.api.LdapDetailsDTO;
import com.jalvevik.confluence.csum.api.beans.LDAPQueryResultList;
import com.jalvevik.confluence.csum.ldap.DTObuilder;
import com.jalvevik.confluence.csum.ldap.LDAPException;
import com.jalvevik.confluence.csum.ldap.LDAPHydrationManager;
import com.jalvevik.confluence.csum.ldap.LDAPLookupUtil;
import com.jalvevik.confluence.csum.ldap.LdapValidator;

import io.atlassian.fugue.Either;

import java.io.IOException;
import java.io.InputStream;
import java.io.StringReader;
import java.nio.charset.StandardCharsets;
import java.rmi.RemoteException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import javax.xml.bind.JAXBException;

import org.apache.commons.io.IOUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@ExportAsService
@Component
public class ITLDAPManagerImpl implements ITLDAPManager {

    private final static Logger LOG = LoggerFactory.getLogger(ITLDAPManagerImpl.class);
    private final ICSUMActiveObjectService fAo;
    private TransactionTemplate fTxTemplate;
    /**
     * Used only when building the LdapValidator for server probes.
     */
    private OutboundWhitelist fOutboundAllowlist;

    @Autowired
    public ITLDAPManagerImpl(ICSUMActiveObjectService ao,
                             @ComponentImport TransactionTemplate txTemplate,
                             @ComponentImport OutboundWhitelist outboundAllowlist) {
        fAo = ao;
        fTxTemplate = txTemplate;
        fOutboundAllowlist = outboundAllowlist;
    }

    @Override
    public LdapDetailsDTO installConfig(InputStream is) throws RemoteException {

        // The callback returns an Either instead of throwing, because a transaction callback
        // cannot throw the checked RemoteException; the cast holds because every path of the
        // lambda returns an Either.
        Either<Exception, LdapDetailsDTO> result = (Either<Exception, LdapDetailsDTO>) fTxTemplate.execute(() -> {

            LDAPHydrationManager hydrationMgr = new LDAPHydrationManager(fAo);
            CSUMLdapConfigEntity configEntity;
            try {
                // The whole stream is read as UTF-8 text before parsing, and it is not closed
                // here, so the caller still owns it.
                configEntity = hydrationMgr.restoreLDAPFromXml(IOUtils.toString(is, StandardCharsets.UTF_8));
            } catch (JAXBException | IOException e) {
                return Either.left(new RemoteException("Exception during LDAP config install", e));
            }
            LdapDetailsDTO bean = hydrationMgr.getSerializableLdapConfig(configEntity);
            // The entity's generated ID is copied so the caller can later pass it to deleteConfig,
            // updateConfig or query.
            bean.setID(configEntity.getID());

            return Either.right(bean);
        });

        // The left side only ever holds the RemoteException built above, so this cast cannot fail;
        // unchecked exceptions from hydration leave execute directly.
        if (result.isLeft())
            throw (RemoteException) result.left().get();

        return result.right().getOrNull();
    }


    @Override
    public void deleteConfig(int id) {
        fTxTemplate.execute(() -> {
            CSUMLdapConfigEntity ldapConfig = fAo.getLdapConfigById(id);
            // An unknown id is a silent no-op.
            if (ldapConfig != null)
                fAo.delete(ldapConfig);
            return null;
        });
    }


    @Override
    public void deleteAllLdapConfigs() {
        fTxTemplate.execute(() -> {
            // Every delete happens in one transaction; with no configs stored the loop does
            // nothing.
            CSUMLdapConfigEntity[] allLdapConfigs = fAo.getLdapConfigs();
            for (CSUMLdapConfigEntity allLdapConfig : allLdapConfigs) {
                fAo.delete(allLdapConfig);
            }
            return null;
        });
    }

    @Override
    public Map<String, String> validateLdapConfigurationValid(LdapDetailsDTO dto, String additionalParams) {
        // dto must not be null, because it is dereferenced here before any check.
        LOG.info("isLdapConfigurationValid: " + dto + " for [" + dto.getLdapConfigName() + "] : " + dto.getLdapHostname() + ":" + dto.getLdapPort());
        Map<String, String> errors = new HashMap<>();
        boolean isValid = false;
        Map<String, String> additionalPropertiesMap = null;

        Properties p = new Properties();
        // With null additionalParams the map stays null, so setLdapAdditionalParams clears any
        // params on the DTO; "a=1\nb=2" becomes {a=1, b=2}.
        if (additionalParams != null) {
            try {

                p.load(new StringReader(additionalParams));
                LOG.info("Loaded " + p.size() + " values from additional params");

            } catch (IOException e1) {
                // A load failure is recorded, but the copy below still runs over whatever keys
                // were read before the failure.
                errors.put("ldap", "Unable to load additional params: " + e1.getLocalizedMessage());
            }

            // The cast to String holds because Properties.load only stores string keys and values.
            additionalPropertiesMap = new HashMap<>();
            for (Object o : p.keySet()) {
                String aKey = (String) o;
                if (aKey != null) {
                    String aValue = p.getProperty(aKey);
                    if (aValue != null)
                        additionalPropertiesMap.put(aKey, aValue);
                }
            }
        }

        dto.setLdapAdditionalParams(additionalPropertiesMap);

        // The checks do not return early, so every field error is collected and the server probe
        // still runs after a field error.
        try {

            // basic error checking - hostname must have something in it.
            if (dto.getLdapHostname() == null)
                errors.put("ldapHostname", "The hostname was empty");
            // port must be set
            if (dto.getLdapPort() == 0)
                errors.put("ldapPort", "The port was empty");

            // password field, if not null (edit/new form) must have something in it
            if (dto.getLdapPassword() != null && dto.getLdapPassword().isEmpty())
                errors.put("ldapPassword", "Password is empty");

            // ldapConnectionTimeout
            validateTimeout(errors, dto.getLdapConnectionTimeout(), "ldapConnectionTimeout", "Connect timeout is not in the range: 0 > val < 300000 (5mins)");

            // ldapSearchTimeout
            validateTimeout(errors, dto.getLdapSearchTimeout(), "ldapSearchTimeout", "search timeout is not in the range: 0 > val < 300000 (5mins)");

            // validate against the server itself
            LdapValidator lv = new LdapValidator(dto, fOutboundAllowlist);
            // The boolean is only logged; the caller sees just the errors map.
            isValid = lv.validateLdapServer();

            LOG.info("Validation success: " + isValid);

        } catch (Exception ldape) {
            // Any exception from the checks or the probe is reported under "Exception", and its
            // direct cause, if present, under "exceptionCause".
            errors.put("Exception", ldape.getLocalizedMessage());
            if (ldape.getCause() != null)
                errors.put("exceptionCause", ldape.getCause().getLocalizedMessage());
        }

        LOG.info("LDAP Configuration validation result: " + isValid);
        return errors;
    }

    /**
     * Accepts 1 to 300000 ms inclusive: 0 and 300001 add the message under key, 300000 passes.
     */
    private void validateTimeout(Map<String, String> errors, int timeout, String key, String message) {
        try {

            if (timeout <= 0 || timeout > 300000) {
                errors.put(key, message);
            }
        } catch (NumberFormatException nfe) {
            errors.put(key, nfe.getLocalizedMessage());
        }
    }

    @Override
    public void updateConfig(LdapDetailsDTO dto) {
        // The DTO's ID must name a stored config, since the entity is used here without a null
        // check.
        CSUMLdapConfigEntity e = fAo.getLdapConfigById(dto.getID());
        LDAPHydrationManager mgr = new LDAPHydrationManager(fAo);
        // Every field is overwritten from the DTO, nulls included, except the additional params,
        // which keep their stored value when the DTO's map is null.
        e.setAdditionalGroupDN(dto.getLdapAdditionalGroupDN());

        // prepare the additional params:
        if (dto.getLdapAdditionalParams() != null)
            e.setAdditionalParams(mgr.getStringFromPropsMap(dto.getLdapAdditionalParams()));

        e.setAdditionalUserDN(dto.getLdapAdditionalUserDN());
        e.setBaseDN(dto.getLdapBaseDN());
        e.setConnectionTimeout(dto.getLdapConnectionTimeout());
        e.setGroupMembershipAttr(dto.getLdapUserGroupMembershipAttr());
        e.setHostname(dto.getLdapHostname());
        e.setLdapConfigName(dto.getLdapConfigName());
        e.setObjectClass(dto.getLdapObjectClass());
        e.setObjectFilter(dto.getLdapObjectFilter());
        e.setPassword(dto.getLdapPassword());
        e.setPort(dto.getLdapPort());
        e.setResultsPerPage(dto.getLdapResultsPerPage());
        e.setSearchTimeout(dto.getLdapSearchTimeout());
        e.setSortOrder(dto.getSortOrder());
        e.setTestLookupUsername(dto.getLdapTestLookupUsername());
        e.setUsePagedResults(dto.isLdapUsePagedResults());
        e.setUserDisplayNameAttr(dto.getLdapUserDisplayNameAttr());
        e.setUserEmailAttr(dto.getLdapUserEmailAttr());
        e.setUserFirstNameAttr(dto.getLdapUserFirstNameAttr());
        e.setUserLastNameAttr(dto.getLdapUserLastNameAttr());
        e.setUsername(dto.getLdapUsername());
        e.setUsernameAttr(dto.getLdapUserAttr());
        e.setUserPasswordAttr(dto.getLdapUserPasswordAttr());
        e.setUserRDNAttr(dto.getLdapUserRDNAttr());
        e.setUseSSL(dto.isLdapUseSSL());
        // One save persists all the setters above; this method does not go through the transaction
        // template.
        e.save();
    }

    @Override
    public Map<String, Map<String, List<Object>>> query(int ldapConfigId, String ldapFilter, String[] requiredReturnAtts) throws RemoteException {
        // Each call builds a new DTO and a new lookup util from the stored entity, so edits saved
        // by updateConfig apply to the next query.
        CSUMLdapConfigEntity e = fAo.getLdapConfigById(ldapConfigId);

        LdapDetailsDTO dto = new LdapDetailsDTO();
        DTObuilder.updateDto(e, dto);

        LDAPLookupUtil lookupUtil = new LDAPLookupUtil(dto);

        try {

            // The connection is reset before searching, so each query starts on a fresh
            // connection.
            lookupUtil.resetConnection();
            Map<String, Map<String, List<Object>>> mapOfResults = lookupUtil.searchFor(ldapFilter, requiredReturnAtts);
            return mapOfResults;

        } catch (LDAPException e1) {
            // Only LDAPException is converted, and only its message is kept; the cause is not
            // chained.
            throw new RemoteException(e1.getLocalizedMessage());
        }
    }

    @Override
    public LDAPQueryResultList queryGroupMembership(int ldapConfigId, String ldapFilter,
                                                    String[] requiredReturnAtts,
                                                    String[] expandAttributes, long maxResults) throws RemoteException {

        CSUMLdapConfigEntity e = fAo.getLdapConfigById(ldapConfigId);

        LdapDetailsDTO dto = new LdapDetailsDTO();
        DTObuilder.updateDto(e, dto);

        LDAPLookupUtil lookupUtil = new LDAPLookupUtil(dto);

        try {

            lookupUtil.resetConnection();
            LDAPQueryResultList resultList = lookupUtil.runGroupExpansionQuery(ldapFilter, requiredReturnAtts, expandAttributes, maxResults);
            return resultList;

        } catch (Exception e1) {
            // Unlike query, any exception is converted here, again keeping only the message.
            throw new RemoteException(e1.getLocalizedMessage());
        }
    }


}
