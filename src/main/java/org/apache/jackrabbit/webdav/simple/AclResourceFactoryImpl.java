/*
 * Builds an AclResourceImpl for each locator and attaches the one shared lock manager to every
 * resource it returns. Both public createResource methods lead into the private one. The resource
 * is bound to the repository node when one exists at the path; otherwise it is built as not yet
 * existing. Only the request form can tell whether a new collection is meant.
 */
package org.apache.jackrabbit.webdav.simple;

import javax.jcr.Node;
import javax.jcr.RepositoryException;
import javax.jcr.Session;

import org.apache.jackrabbit.webdav.DavException;
import org.apache.jackrabbit.webdav.DavMethods;
import org.apache.jackrabbit.webdav.DavResource;
import org.apache.jackrabbit.webdav.DavResourceFactory;
import org.apache.jackrabbit.webdav.DavResourceLocator;
import org.apache.jackrabbit.webdav.DavServletRequest;
import org.apache.jackrabbit.webdav.DavServletResponse;
import org.apache.jackrabbit.webdav.DavSession;
import org.apache.jackrabbit.webdav.jcr.JcrDavSession;
import org.apache.jackrabbit.webdav.lock.LockManager;

/**
 * Creates an {@link AclResourceImpl} for every resource, as ResourceFactoryImpl does for its
 * own resource classes.
 */
public class AclResourceFactoryImpl implements DavResourceFactory {

    private final LockManager lockMgr;
    private final ResourceConfig resourceConfig;

    public AclResourceFactoryImpl(LockManager lockMgr, ResourceConfig resourceConfig) {
        this.lockMgr = lockMgr;
        this.resourceConfig = resourceConfig;
    }

    public DavResource createResource(DavResourceLocator locator, DavServletRequest request,
                                      DavServletResponse response) throws DavException {
        // isCreateCollectionRequest is true for MKCOL, so a path that is not yet in the repository
        // gets a collection resource.
        return createResource(locator, request.getDavSession(), DavMethods.isCreateCollectionRequest(request));
    }

    public DavResource createResource(DavResourceLocator locator, DavSession session) throws DavException {
        // With no request to go by, an absent resource is taken to be a non-collection.
        return createResource(locator, session, false);
    }

    private DavResource createResource(DavResourceLocator locator, DavSession session,
                                       boolean isCollection) throws DavException {
        // Throws a DavException unless the session is a JcrDavSession, which the cast below relies
        // on.
        JcrDavSession.checkImplementation(session);
        try {
            String repoPath = locator.getRepositoryPath();
            Session repositorySession = ((JcrDavSession) session).getRepositorySession();
            DavResource resource;
            // A null repository path takes the same branch as a node that does not exist.
            if (repoPath != null && repositorySession.nodeExists(repoPath)) {
                Node node = repositorySession.getNode(repoPath);
                resource = new AclResourceImpl(locator, this, session, resourceConfig, node);
            } else {
                resource = new AclResourceImpl(locator, this, session, resourceConfig, isCollection);
            }
            resource.addLockManager(lockMgr);
            return resource;
        } catch (RepositoryException e) {
            // Any repository failure during the lookup reaches the client as status 500.
            throw new DavException(DavServletResponse.SC_INTERNAL_SERVER_ERROR, e);
        }
    }
}
