/*
 * Serves WebDAV with ACL-aware resources. It takes the repository from a servlet context attribute
 * instead of starting one.
 */
package org.apache.jackrabbit.webdav.simple;

import javax.jcr.Repository;

import org.apache.jackrabbit.webdav.DavResourceFactory;

/**
 * The simple WebDAV servlet with WebDAV access control: its resources are {@link AclResourceImpl}s
 * on the repository found in the servlet context attribute <code>javax.jcr.Repository</code>.
 */
public class AclWebdavServlet extends SimpleWebdavServlet {

    private DavResourceFactory resourceFactory;

    public Repository getRepository() {
        return (Repository) getServletContext().getAttribute(Repository.class.getName());
    }

    public DavResourceFactory getResourceFactory() {
        // The factory is built on the first call and then reused, so all requests share its lock
        // manager.
        if (resourceFactory == null) {
            resourceFactory = new AclResourceFactoryImpl(getLockManager(), getResourceConfig());
        }
        return resourceFactory;
    }
}
