/*
 * Stand-in for Confluence's user, group, space and permission storage (the host; not rebuilt).
 * One in-memory store behind the user, group, Crowd, space, permission and page managers,
 * loaded from the seed file standin-seed.txt.
 */
package standin;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Consumer;

import com.atlassian.confluence.pages.Page;
import com.atlassian.confluence.security.SpacePermission;
import com.atlassian.confluence.spaces.Space;
import com.atlassian.confluence.spaces.SpaceType;
import com.atlassian.confluence.user.ConfluenceUserImpl;
import com.atlassian.user.impl.DefaultGroup;

public class Store {
	private final Map<String, ConfluenceUserImpl> fUsers = new LinkedHashMap<>();
	private final Map<String, String> fPasswords = new LinkedHashMap<>();
	private final Map<String, DefaultGroup> fGroups = new LinkedHashMap<>();
	private final Map<String, Set<String>> fMembers = new LinkedHashMap<>();
	private final Map<String, Space> fSpaces = new LinkedHashMap<>();
	private final List<SpacePermission> fPermissions = new CopyOnWriteArrayList<>();
	private final Map<String, List<Page>> fPages = new LinkedHashMap<>();
	private Consumer<Object> fEvents = event -> { };

	/** Reads the seed: lines "user name password email full name", "group name member...",
	 * "space KEY personal|global name", "perm KEY|- TYPE group|user name", "page KEY title". */
	public static Store fromSeed(InputStream in) throws IOException {
		Store store = new Store();
		try (BufferedReader r = new BufferedReader(new InputStreamReader(in, StandardCharsets.UTF_8))) {
			String line;
			while ((line = r.readLine()) != null) {
				String[] f = line.trim().split("\\s+");
				if (f[0].isEmpty() || f[0].startsWith("#")) {
					continue;
				}
				switch (f[0]) {
				case "user":
					store.addUser(f[1], f[2], f[3], String.join(" ", List.of(f).subList(4, f.length)));
					break;
				case "deactivated":
					store.getUser(f[1]).setActive(false);
					break;
				case "group":
					store.createGroup(f[1]);
					for (int i = 2; i < f.length; i++) {
						store.addMember(f[1], f[i]);
					}
					break;
				case "space":
					store.addSpace(new Space(f[1], String.join(" ", List.of(f).subList(3, f.length)),
							"personal".equals(f[2]) ? SpaceType.PERSONAL : SpaceType.GLOBAL));
					break;
				case "perm":
					Space space = "-".equals(f[1]) ? null : store.getSpace(f[1]);
					store.savePermission("group".equals(f[3]) ? SpacePermission.createGroupSpacePermission(f[2], space, f[4])
							: SpacePermission.createUserSpacePermission(f[2], space, store.getUser(f[4])));
					break;
				case "page":
					store.addPage(new Page(store.getSpace(f[1]), String.join(" ", List.of(f).subList(2, f.length))));
					break;
				default:
					throw new IOException("Unknown seed line: " + line);
				}
			}
		}
		return store;
	}

	/** Where the store hands group and space removal events (the event publisher). */
	public void setEventSink(Consumer<Object> events) {
		fEvents = events;
	}

	public synchronized ConfluenceUserImpl addUser(String name, String password, String email, String fullName) {
		ConfluenceUserImpl user = new ConfluenceUserImpl(name, fullName, email);
		fUsers.put(name.toLowerCase(), user);
		fPasswords.put(name.toLowerCase(), password);
		return user;
	}

	public synchronized ConfluenceUserImpl getUser(String name) {
		return name == null ? null : fUsers.get(name.toLowerCase());
	}

	public synchronized ConfluenceUserImpl getUserByKey(String key) {
		return fUsers.values().stream().filter(u -> u.getKey().getStringValue().equals(key)).findFirst().orElse(null);
	}

	public synchronized List<ConfluenceUserImpl> getUsers() {
		return new ArrayList<>(fUsers.values());
	}

	/** The user whose name and password match, or null. */
	public synchronized ConfluenceUserImpl authenticate(String name, String password) {
		ConfluenceUserImpl user = getUser(name);
		return user != null && user.isActive() && password != null && password.equals(fPasswords.get(name.toLowerCase())) ? user : null;
	}

	public synchronized DefaultGroup getGroup(String name) {
		return name == null ? null : fGroups.get(name.toLowerCase());
	}

	public synchronized List<DefaultGroup> getGroups() {
		return new ArrayList<>(fGroups.values());
	}

	/** Creates the group; a name that differs only in case from a stored group renames that group (members and permissions stay). */
	public synchronized DefaultGroup createGroup(String name) {
		DefaultGroup existing = fGroups.get(name.toLowerCase());
		if (existing != null && !existing.getName().equals(name)) {
			fGroups.put(name.toLowerCase(), new DefaultGroup(name));
		}
		return fGroups.computeIfAbsent(name.toLowerCase(), n -> {
			fMembers.put(n, new LinkedHashSet<>());
			return new DefaultGroup(name);
		});
	}

	/** Removes the group, its memberships and permissions, then publishes the group deletion. */
	public void removeGroup(String name) {
		synchronized (this) {
			if (fGroups.remove(name.toLowerCase()) == null) {
				return;
			}
			fMembers.remove(name.toLowerCase());
			fPermissions.removeIf(p -> name.equalsIgnoreCase(p.getGroup()));
			fPages.values().forEach(pages -> pages.forEach(page -> page.removeGroupPermissions(name)));
		}
		fEvents.accept(new com.atlassian.crowd.event.group.GroupDeletedEvent(name));
	}

	public synchronized List<String> getMemberNames(String group) {
		Set<String> members = fMembers.get(group.toLowerCase());
		return members == null ? new ArrayList<>() : new ArrayList<>(members);
	}

	public synchronized boolean isMember(String group, String user) {
		Set<String> members = fMembers.get(group.toLowerCase());
		return members != null && user != null && members.contains(user.toLowerCase());
	}

	public synchronized void addMember(String group, String user) {
		Set<String> members = fMembers.get(group.toLowerCase());
		if (members != null && getUser(user) != null) {
			members.add(user.toLowerCase());
		}
	}

	public synchronized void removeMember(String group, String user) {
		Set<String> members = fMembers.get(group.toLowerCase());
		if (members != null) {
			members.remove(user.toLowerCase());
		}
	}

	public synchronized void addSpace(Space space) {
		fSpaces.put(space.getKey(), space);
		fPages.put(space.getKey(), new CopyOnWriteArrayList<>());
	}

	/** The space of the key, in any case (as Confluence finds spaces by their lower key). */
	public synchronized Space getSpace(String key) {
		return key == null ? null : fSpaces.values().stream().filter(s -> s.getKey().equalsIgnoreCase(key)).findFirst().orElse(null);
	}

	public synchronized List<Space> getSpaces() {
		return new ArrayList<>(fSpaces.values());
	}

	/** Removes the space with its permissions and pages, after publishing its removal. */
	public void removeSpace(String key) {
		Space space = getSpace(key);
		if (space == null) {
			return;
		}
		fEvents.accept(new com.atlassian.confluence.event.events.space.SpaceRemoveEvent(space));
		synchronized (this) {
			fSpaces.remove(key);
			fPages.remove(key);
			fPermissions.removeIf(p -> p.getSpace() == space);
		}
	}

	public void savePermission(SpacePermission permission) {
		if (!fPermissions.contains(permission)) {
			fPermissions.add(permission);
		}
	}

	public void removePermission(SpacePermission permission) {
		fPermissions.remove(permission);
	}

	public Collection<SpacePermission> getPermissions() {
		return fPermissions;
	}

	public synchronized void addPage(Page page) {
		fPages.get(page.getSpace().getKey()).add(page);
	}

	public synchronized List<Page> getPages(Space space) {
		List<Page> pages = fPages.get(space.getKey());
		return pages == null ? new ArrayList<>() : new ArrayList<>(pages);
	}

	/** Whether the user holds the permission in the space (null: global), directly or through a group. */
	public boolean hasPermission(String user, String type, Space space) {
		for (SpacePermission p : fPermissions) {
			if (p.getType().equals(type) && p.getSpace() == space
					&& (p.isGroupPermission() ? isMember(p.getGroup(), user) : user != null && user.equalsIgnoreCase(p.getUserName()))) {
				return true;
			}
		}
		return false;
	}
}
