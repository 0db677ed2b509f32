/*
 * Validates the admin configuration beans for the group, user and general settings, each method
 * gathering readable error messages into a list instead of stopping at the first problem, so an
 * empty list means the input passed. The checks are independent of one another: length limits of
 * 255 characters for short fields and 32000 for long text, case-insensitive membership in fixed
 * value sets, and regex compilability through isRegExpValid. A null bean yields a single "No data
 * was received" error, and every error is also logged at debug level.
 */
package com.jalvevik.confluence.csum.service;

import com.jalvevik.confluence.csum.rest.beans.config.AdminConfigGeneralBean;
import com.jalvevik.confluence.csum.rest.beans.config.AdminConfigGroupBean;
import com.jalvevik.confluence.csum.rest.beans.config.AdminConfigUserBean;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Pattern;
import java.util.regex.PatternSyntaxException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 * This service will perform validation of configuration being set
 *
 */
@Component
public class DefaultAdminConfigService implements AdminConfigService{

	private final static Logger LOG = LoggerFactory.getLogger(DefaultAdminConfigService.class);
	
	/**
	 * Allowed cleanup scopes for both space and page permission cleanup, matched ignoring case, so
	 * "LOCAL" passes too.
	 */
	private static final String OFF = "off";
	private static final String LOCAL = "local";
	private static final String GLOBAL = "global";
	/**
	 * Allowed values for disabled-user visibility.
	 */
	private static final String SHOW = "show";
	private static final String HIDE = "hide";
	/**
	 * Allowed lastname extraction strategies; the bracketed labels must match the submitted string
	 * whole, apart from letter case.
	 */
	private static final String NONE = "none";
	private static final String LASTNAME_FIRSTNAMES = "[Lastname] Firstname(s)";
	private static final String FIRSTNAMES_LASTNAME = "Firstname(s) [Lastname]";
	private static final String FIRSTNAME_LASTNAMES = "Firstname [Lastname(s)]";
	/**
	 * Short-field limit, applied to the prefix, suffix and allowed-characters regex and to the
	 * four CSV fields of the user bean; e.g. a 256-character prefix is rejected.
	 */
	private static final int VAR_CHAR_STRING_LENGTH_LIMIT = 255;
	/**
	 * Long-text limit, applied to the group blocklist and the downtime message.
	 */
	private static final int TEXT_STRING_LENGTH_LIMIT = 32000;
	
	@Autowired
	public DefaultAdminConfigService(){
	}
	/**
	 * See <code>AdminConfigService</code>
	 * @param adminConfigGroupBean
	 * @return list of validation errors
	 */
	@Override
	public List<String> validateConfigGroupData(AdminConfigGroupBean adminConfigGroupBean){
		// Errors accumulate so that one call reports every failing check.
		ArrayList<String> validationErrors = new ArrayList<String>();
		
		if(adminConfigGroupBean != null){
			String spaceGroupPatternPrefix = adminConfigGroupBean.getSpaceGroupPatternPrefix();
			String spaceGroupPatternSuffix = adminConfigGroupBean.getSpaceGroupPatternSuffix();
			// At least one of them must be defined
			if ((spaceGroupPatternPrefix == null || spaceGroupPatternPrefix.isEmpty()) && (spaceGroupPatternSuffix == null || spaceGroupPatternSuffix.isEmpty())){
				// Null and empty count the same, so prefix "" with suffix null fails here; one
				// non-empty value is enough to pass.
				String errorMessage = "You must specify either a Space group pattern prefix or suffix";
				LOG.debug(errorMessage);
				validationErrors.add(errorMessage);
			}
			
			// Length checks run even when the presence check above failed, so one bean can add
			// several messages.
			if (spaceGroupPatternPrefix != null && spaceGroupPatternPrefix.length() > VAR_CHAR_STRING_LENGTH_LIMIT){
				String errorMessage = "Defined Space Group Pattern Prefix exceeds maximum character length [" + VAR_CHAR_STRING_LENGTH_LIMIT + "]";
				LOG.debug(errorMessage);
				validationErrors.add(errorMessage);
			}
			
			if (spaceGroupPatternSuffix != null && spaceGroupPatternSuffix.length() > VAR_CHAR_STRING_LENGTH_LIMIT){
				String errorMessage = "Defined Space Group Pattern Suffix exceeds maximum character length [" + VAR_CHAR_STRING_LENGTH_LIMIT + "]";
				LOG.debug(errorMessage);
				validationErrors.add(errorMessage);
			}
			
			String groupNameAllowedCharsRegexp = adminConfigGroupBean.getGroupNameAllowedCharsRegexp();
			// A null regex skips both this compile check and the length check below; isRegExpValid
			// is therefore never given null from here.
			if (groupNameAllowedCharsRegexp != null && !isRegExpValid(groupNameAllowedCharsRegexp)){
				String errorMessage = "Your group name allowed regular expression is invalid";
				LOG.debug(errorMessage);
				validationErrors.add(errorMessage);
			}
			
			// An over-long but valid regex still fails here, and an invalid over-long one receives
			// both messages.
			if (groupNameAllowedCharsRegexp != null && groupNameAllowedCharsRegexp.length() > VAR_CHAR_STRING_LENGTH_LIMIT){
				String errorMessage = "Defined Group Allowed Characters pattern exceeds maximum character length [" + VAR_CHAR_STRING_LENGTH_LIMIT + "]";
				LOG.debug(errorMessage);
				validationErrors.add(errorMessage);
			}
			
			boolean hideOperationsGroupSelect = adminConfigGroupBean.getHideOperationsGroupSelect();
			boolean hideOperationsUserSelect = adminConfigGroupBean.getHideOperationsUserSelect();
			
			// At most, only one can be true
			if (hideOperationsGroupSelect == true && hideOperationsUserSelect == true){
				String errorMessage = "At most, only one of the Hide operations can be on at a time";
				LOG.debug(errorMessage);
				validationErrors.add(errorMessage);
			}
			
			String maximumCleanupSpacePermissionsScope = adminConfigGroupBean.getMaximumCleanupSpacePermissionsScope();
			
			// Null is accepted; otherwise the value must equal off, local or global ignoring case,
			// e.g. "Global" passes while "all" adds an error that quotes the value.
			if (maximumCleanupSpacePermissionsScope != null && !maximumCleanupSpacePermissionsScope.equalsIgnoreCase(OFF) && !maximumCleanupSpacePermissionsScope.equalsIgnoreCase(LOCAL) && !maximumCleanupSpacePermissionsScope.equalsIgnoreCase(GLOBAL)) {
				String errorVal = "The maximum cleanup Space permissions scope was an invalid value of: " + maximumCleanupSpacePermissionsScope;
				LOG.debug(errorVal);
				validationErrors.add(errorVal);
			}
			
			String maximumCleanupPagePermissionsScope = adminConfigGroupBean.getMaximumCleanupPagePermissionsScope();
			
			// Same rule as the space scope, checked separately so each bad scope gets its own
			// message.
			if (maximumCleanupPagePermissionsScope != null && !maximumCleanupPagePermissionsScope.equalsIgnoreCase(OFF) && !maximumCleanupPagePermissionsScope.equalsIgnoreCase(LOCAL) && !maximumCleanupPagePermissionsScope.equalsIgnoreCase(GLOBAL)) {
				String errorVal = "The maximum cleanup Page permissions scope was an invalid value of: " + maximumCleanupPagePermissionsScope;
				LOG.debug(errorVal);
				validationErrors.add(errorVal);
			}
			
			String blocklistedGroups = adminConfigGroupBean.getGroupBlocklist();
			// The blocklist is held to the long-text limit rather than the 255-character one.
			if (blocklistedGroups != null && blocklistedGroups.length() > TEXT_STRING_LENGTH_LIMIT){
				String errorMessage = "Defined Group Blocklist CSV exceeds maximum character length [" + TEXT_STRING_LENGTH_LIMIT + "]";
				LOG.debug(errorMessage);
				validationErrors.add(errorMessage);
			}
			
		} else {
			// A null bean produces exactly one error, so callers need not null-check before
			// validating.
			String errorVal = "No data was received to update the system config";
			LOG.debug(errorVal);
			validationErrors.add(errorVal);
		}
		
		return validationErrors;
		
	}

	/**
	 * See <code>AdminConfigService</code>
	 * @param adminConfigUserBean
	 * @return list of validation errors
	 */
	@Override
	public List<String> validateConfigUserData(AdminConfigUserBean adminConfigUserBean){
		ArrayList<String> validationErrors = new ArrayList<String>();
		
		if(adminConfigUserBean != null){
			String disabledUserVisibility = adminConfigUserBean.getDisabledUserVisibility();
			// Null is accepted; otherwise only show or hide, in any letter case.
			if (disabledUserVisibility != null && !disabledUserVisibility.equalsIgnoreCase(SHOW) && !disabledUserVisibility.equalsIgnoreCase(HIDE)) {
				String errorVal = "The disabled user visibility was an invalid value of: " + disabledUserVisibility;
				LOG.debug(errorVal);
				validationErrors.add(errorVal);
			}
			
			String userLastnameExtractionStrategy = adminConfigUserBean.getUserLastnameExtractionStrategy();
			// Null passes; otherwise the value must be none or one of the three bracketed layouts
			// compared whole and ignoring case, so a label with extra spaces inside adds an error.
			if (userLastnameExtractionStrategy != null && !userLastnameExtractionStrategy.equalsIgnoreCase(NONE) && !userLastnameExtractionStrategy.equalsIgnoreCase(LASTNAME_FIRSTNAMES) && 
					!userLastnameExtractionStrategy.equalsIgnoreCase(FIRSTNAMES_LASTNAME) && !userLastnameExtractionStrategy.equalsIgnoreCase(FIRSTNAME_LASTNAMES)) {
				String errorVal = "The user name extraction strategy was an invalid value of: " + userLastnameExtractionStrategy;
				LOG.debug(errorVal);
				validationErrors.add(errorVal);
			}
			
			String autoJoinGroupsCSV = adminConfigUserBean.getAutoJoinGroups();
			// This and the next three CSV fields are checked only for length, not for content or
			// format.
			if (autoJoinGroupsCSV != null && autoJoinGroupsCSV.length() > VAR_CHAR_STRING_LENGTH_LIMIT){
				String errorMessage = "Defined Auto Join Group CSV  exceeds maximum character length [" + VAR_CHAR_STRING_LENGTH_LIMIT + "]";
				LOG.debug(errorMessage);
				validationErrors.add(errorMessage);
			}
			
			String userDirectories = adminConfigUserBean.getUserDirectories();
			if (userDirectories != null && userDirectories.length() > VAR_CHAR_STRING_LENGTH_LIMIT){
				String errorMessage = "Defined User Directories CSV exceeds maximum character length [" + VAR_CHAR_STRING_LENGTH_LIMIT + "]";
				LOG.debug(errorMessage);
				validationErrors.add(errorMessage);
			}
			
			String activeLDAPConfigurations = adminConfigUserBean.getActiveLDAPConfigurations();
			if (activeLDAPConfigurations != null && activeLDAPConfigurations.length() > VAR_CHAR_STRING_LENGTH_LIMIT){
				String errorMessage = "Defined LDAP Configurations CSV exceeds maximum character length [" + VAR_CHAR_STRING_LENGTH_LIMIT + "]";
				LOG.debug(errorMessage);
				validationErrors.add(errorMessage);
			}
			
			String groupFilterCSV = adminConfigUserBean.getUserGroupFilter();
			if (groupFilterCSV != null && groupFilterCSV.length() > VAR_CHAR_STRING_LENGTH_LIMIT){
				String errorMessage = "Defined Group Filter CSV exceeds maximum character length [" + VAR_CHAR_STRING_LENGTH_LIMIT + "]";
				LOG.debug(errorMessage);
				validationErrors.add(errorMessage);
			}
			
		} else {
			String errorVal = "No data was received to update the system config";
			LOG.debug(errorVal);
			validationErrors.add(errorVal);
		}
		
		return validationErrors;
		
	}
	
	/**
	 * See <code>AdminConfigService</code>
	 * @param adminConfigGeneralBean 
	 * @return list of validation errors
	 */
	@Override
	public List<String> validateConfigGeneralData(AdminConfigGeneralBean adminConfigGeneralBean){
		ArrayList<String> validationErrors = new ArrayList<String>();
		
		if(adminConfigGeneralBean != null){
			String addonDowntimeMessage = adminConfigGeneralBean.getAddonDowntimeMessage();
			// Must be defined
			if (addonDowntimeMessage == null || addonDowntimeMessage.isEmpty()){
				String errorMessage = "You must define a message to display if CSUM is disabled";
				LOG.debug(errorMessage);
				validationErrors.add(errorMessage);
			} else if (addonDowntimeMessage.length() > TEXT_STRING_LENGTH_LIMIT){
				String errorMessage = "Defined Downtime message exceeds maximum length of [" + TEXT_STRING_LENGTH_LIMIT + "]";
				LOG.debug(errorMessage);
				validationErrors.add(errorMessage);
			}
			
		} else {
			String errorVal = "No data was received to update the system config";
			LOG.debug(errorVal);
			validationErrors.add(errorVal);
		}
		
		return validationErrors;
		
	}

	/**
	 * See <code>AdminConfigService</code>
	 * @param regExpInput 
	 * @return boolean
	 */
	@Override
	public boolean isRegExpValid(String regExpInput){
		// Reports whether Pattern.compile accepts the input, turning a PatternSyntaxException into
		// false; a null input is not caught, since Pattern.compile throws NullPointerException for
		// it.
		boolean valid = false;
		try {
			Pattern.compile(regExpInput);
			LOG.debug("regex is currently valid");
			valid = true;
		}
		catch (PatternSyntaxException exception) {
			LOG.debug("regex is currently invalid");
		}
		
		return valid;
	}
}
