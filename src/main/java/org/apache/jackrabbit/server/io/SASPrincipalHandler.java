package org.apache.jackrabbit.server.io;

import java.io.IOException;
import java.util.Map;

import javax.jcr.RepositoryException;

import org.apache.jackrabbit.webdav.DavResource;
import org.apache.jackrabbit.webdav.property.DavPropertyName;
import org.apache.jackrabbit.webdav.property.HrefProperty;
import org.apache.jackrabbit.webdav.property.ResourceType;
import org.apache.jackrabbit.webdav.security.SecurityConstants;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * <code>SASPrincipalHandler</code> exports principal properties for
 * resources located below <code>default/principals/</code>.
 */
public class SASPrincipalHandler
        implements IOHandler, PropertyHandler {

    /**
     * the default logger
     */
    private static Logger log = LoggerFactory.getLogger(SASPrincipalHandler.class);

    private IOManager ioManager;


    /**
     * Leaves ioManager null until setIOManager is called.
     */
    public SASPrincipalHandler() {}

    public SASPrincipalHandler(IOManager ioManager) {
        this.ioManager = ioManager;
    }

    /**
     * Always return <code>false</code>.
     *
     * @see IOHandler#canExport(ExportContext, boolean)
     */
    public boolean canExport(ExportContext context, boolean isCollection) {
        // The boolean overloads always decline. This handler acts only through the DavResource and
        // PropertyHandler variants.
        return false;
    }

    public boolean canExport(ExportContext context, DavResource resource) {
        // This is a substring test anywhere in the href, not a prefix test. The trailing slash is
        // required, so ".../default/principals" without it does not match.
        return resource.getHref().contains("default/principals/");
    }

    /**
     * Always return <code>false</code> since import is not supported.
     *
     * @see IOHandler#canImport(ImportContext, boolean)
     */
    public boolean canImport(ImportContext context, boolean isCollection) {
        return false;
    }

    public boolean canImport(ImportContext context, DavResource resource) {
        return false;
    }

    /**
     * Nothing to do; always returns <code>true</code>.
     *
     * @see IOHandler#exportContent(ExportContext, boolean)
     */
    public boolean exportContent(ExportContext context, boolean isCollection) throws IOException {
        return true;
    }

    public boolean exportContent(ExportContext context, DavResource resource) throws IOException {
        // Reports success without writing any content. Principal data comes only from
        // exportProperties.
        return true;
    }

    /**
     * Return the <code>IOManager</code>, this <code>IOHandler</code> is
     * registered at.
     *
     * @see IOHandler#getIOManager()
     */
    public IOManager getIOManager() {
        return ioManager;
    }

    /**
     * Return a human readable name for this <code>IOHandler</code>.
     *
     * @see IOHandler#getName()
     */
    public String getName() {
        return this.getClass().getName();
    }

    /**
     * Always return <code>false</code> since nothing is imported.
     *
     * @see IOHandler#importContent(ImportContext, boolean)
     */
    public boolean importContent(ImportContext context, boolean isCollection) throws IOException {
        return false;
    }

    public boolean importContent(ImportContext context, DavResource resource) throws IOException {
        return false;
    }

    /**
     * @see IOHandler#setIOManager(IOManager ioManager)
     */
    public void setIOManager(IOManager ioManager) {
        this.ioManager = ioManager;
    }

    /**
     * Returns <code>true</code> for resources whose href lies below
     * <code>default/principals/</code>.
     *
     * @see PropertyHandler#canExport(PropertyExportContext, boolean)
     */
    public boolean canExport(PropertyExportContext context, boolean isCollection) {
        // Same substring rule as the DavResource variant. The context must carry a non-null
        // DavResource.
        return context.getDavResource().getHref().contains("default/principals/");
    }

    /**
     * Always returns false, assuming that no properties need to be imported.
     */
    public boolean canImport(PropertyImportContext importContext, boolean isCollection) {
        return false;
    }

    /**
     * Adds the following principal properties to the export context:
     * <ul>
     * <li> {@link DavPropertyName#RESOURCETYPE resourcetype} </li>
     * <li> {@link SecurityConstants#PRINCIPAL_URL principal-URL} </li>
     * <li> {@link SecurityConstants#ALTERNATE_URI_SET alternate-URI-set}</li>
     * <li> {@link SecurityConstants#GROUP_MEMBER_SET group-member-set}</li>
     * <li> {@link SecurityConstants#GROUP_MEMBERSHIP group-membership}</li>
     * </ul>
     *
     * @see PropertyHandler#exportProperties(PropertyExportContext, boolean)
     */
    public boolean exportProperties(PropertyExportContext exportContext, boolean isCollection) throws RepositoryException {
        DavResource resource = exportContext.getDavResource();
        // Every matching resource is exported as a principal. Its principal-URL is its own href,
        // and the alternate-URI, member and membership sets are always empty arrays.
        exportContext.setProperty(DavPropertyName.RESOURCETYPE, new ResourceType(SecurityConstants.PRINCIPAL_RESOURCETYPE));
        exportContext.setProperty(SecurityConstants.PRINCIPAL_URL, new HrefProperty(SecurityConstants.PRINCIPAL_URL, resource.getHref(), false));
        exportContext.setProperty(SecurityConstants.ALTERNATE_URI_SET, new HrefProperty(SecurityConstants.ALTERNATE_URI_SET, new String[0], false) );
        exportContext.setProperty(SecurityConstants.GROUP_MEMBER_SET, new HrefProperty(SecurityConstants.GROUP_MEMBER_SET, new String[0], false) );
        exportContext.setProperty(SecurityConstants.GROUP_MEMBERSHIP, new HrefProperty(SecurityConstants.GROUP_MEMBERSHIP, new String[0], false) );
        return true;
    }

    /**
     * Return <code>null</code> assuming that import is not supported.
     */
    public Map importProperties(PropertyImportContext importContext, boolean isCollection) throws RepositoryException {
        // Returns null rather than an empty map, and nothing is ever imported.
        return null;
    }

}
