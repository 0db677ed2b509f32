/* Stand-in for Confluence's PersonService (the host; not rebuilt). */
package com.atlassian.confluence.api.service.people;

import com.atlassian.confluence.api.model.pagination.PageResponse;
import com.atlassian.confluence.api.model.pagination.SimplePageRequest;
import com.atlassian.confluence.api.model.people.Group;
import com.atlassian.confluence.api.model.people.Person;

public interface PersonService {
	PersonFinder find();

	/** Finds the members of a group, a page at a time. */
	interface PersonFinder {
		PersonFinder withMembershipOf(Group group);

		PageResponse<Person> fetchMany(SimplePageRequest request);
	}
}
