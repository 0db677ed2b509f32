/*
 * Orders LDAP configuration entities by ascending sort order, breaking ties by ascending ID. For
 * example, sort order 1 with ID 9 comes before sort order 2 with ID 3. Non-null entries sort ahead
 * of nulls, and two nulls compare equal.
 */
package com.jalvevik.confluence.csum.ldap;

import com.jalvevik.confluence.csum.ao.CSUMLdapConfigEntity;

import java.util.Comparator;

public class LdapConfigComparator implements Comparator<CSUMLdapConfigEntity> {

	@Override
	public int compare(CSUMLdapConfigEntity o1, CSUMLdapConfigEntity o2) {

		if (o1 != null && o2 != null) {
			if (o1.getSortOrder() != o2.getSortOrder()) {
				
				return Integer.compare(o1.getSortOrder(), o2.getSortOrder());
				
			} else {
				
				return Integer.compare(o1.getID(), o2.getID());
				
			}
		} else if (o1 != null) {
			return -1;
		} else if (o2 != null) {
			return 1;
		} else {
			return 0;
		}
	}
}
