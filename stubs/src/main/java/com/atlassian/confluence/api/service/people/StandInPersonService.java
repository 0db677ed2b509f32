/* Stand-in for Confluence's PersonService implementation (the host; not rebuilt), over the stand-in's store. */
package com.atlassian.confluence.api.service.people;

import java.util.List;
import java.util.stream.Collectors;

import com.atlassian.confluence.api.model.pagination.PageResponse;
import com.atlassian.confluence.api.model.people.Person;

import standin.Store;

public class StandInPersonService implements PersonService {
	private final Store fStore;

	public StandInPersonService(Store store) {
		fStore = store;
	}

	@Override
	public PersonFinder find() {
		return new PersonFinder() {
			private String fGroup;

			@Override
			public PersonFinder withMembershipOf(com.atlassian.confluence.api.model.people.Group group) {
				fGroup = group.getName();
				return this;
			}

			@Override
			public PageResponse<Person> fetchMany(com.atlassian.confluence.api.model.pagination.SimplePageRequest request) {
				List<String> names = fStore.getMemberNames(fGroup);
				int from = Math.min(request.getStart(), names.size());
				int to = Math.min(names.size(), from + request.getLimit());
				List<Person> page = names.subList(from, to).stream().map(n -> new Person(fStore.getUser(n).getKey())).collect(Collectors.toList());
				return new PageResponse<Person>() {
					@Override
					public List<Person> getResults() {
						return page;
					}

					@Override
					public boolean hasMore() {
						return to < names.size();
					}
				};
			}
		};
	}
}
