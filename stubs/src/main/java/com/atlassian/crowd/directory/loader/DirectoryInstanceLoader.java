/* Stand-in for Crowd's DirectoryInstanceLoader (the host; not rebuilt). */
package com.atlassian.crowd.directory.loader;

import com.atlassian.crowd.directory.RemoteDirectory;
import com.atlassian.crowd.embedded.api.Directory;
import com.atlassian.crowd.exception.DirectoryInstantiationException;

public interface DirectoryInstanceLoader {
	RemoteDirectory getDirectory(Directory directory) throws DirectoryInstantiationException;
}
