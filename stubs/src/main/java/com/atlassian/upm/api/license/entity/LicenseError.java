/* Stand-in for UPM's LicenseError (the host; not rebuilt): the stand-in's licences carry no error. */
package com.atlassian.upm.api.license.entity;

public enum LicenseError {
}
