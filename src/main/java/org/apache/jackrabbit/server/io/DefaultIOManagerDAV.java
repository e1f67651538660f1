/*
 * Builds an IO manager that comes with handlers for version histories, versions and
 * directory-listing export, plus a default handler. The default handler is set up with the three
 * dav-specific node types below for collections, resources and their content.
 */
package org.apache.jackrabbit.server.io;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DefaultIOManagerDAV extends IOManagerImpl {

    /**
     * the default logger
     */
    private static Logger log = LoggerFactory.getLogger(DefaultIOManager.class);

    private String collectionNodetype = "nt:davcollection";
    private String defaultNodetype = "nt:davresource";
    private String contentNodetype = "nt:davntresource";

    /**
     * Create a new <code>DefaultIOManagerDAV</code>.
     */
    public DefaultIOManagerDAV() {
        init();
    }

    /**
     * Passing false skips init, so no handler is registered and a subclass can add its own set
     * instead.
     */
    protected DefaultIOManagerDAV(boolean initDefaults) {
        if (initDefaults) {
            init();
        }
    }

    protected void init() {
        addIOHandler(new VersionHistoryHandler(this));
        addIOHandler(new VersionHandler(this));
        addIOHandler(new DirListingExportHandler(this));
        addIOHandler(new DefaultHandler(this,
                collectionNodetype, defaultNodetype, contentNodetype));
    }

}
