/*
 * Lets DefaultHandler store DAV:acl as a plain string property and give it back as an AclProperty.
 * On import, each AclProperty in the change list is written out as XML text and wrapped in a
 * string DefaultDavProperty. DefaultHandler reads the rewritten list through a proxy of the import
 * context. On export, a proxy of the export context turns string values of DAV:acl back into an
 * AclProperty before passing them on.
 */
package org.apache.jackrabbit.server.io;

import java.io.ByteArrayInputStream;
import java.io.StringWriter;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import javax.jcr.RepositoryException;

import org.apache.jackrabbit.webdav.property.DefaultDavProperty;
import org.apache.jackrabbit.webdav.property.PropEntry;
import org.apache.jackrabbit.webdav.security.AclProperty;
import org.apache.jackrabbit.webdav.security.SecurityConstants;
import org.apache.jackrabbit.webdav.xml.DomUtil;
import org.w3c.dom.Document;

/**
 * <code>AclPropertyHandler</code> is the DefaultHandler that stores DAV:acl as the XML text of the
 * {@link AclProperty} and exports it back as an AclProperty. Every other property is left to
 * DefaultHandler.
 */
public class AclPropertyHandler extends DefaultHandler {

    public Map<? extends PropEntry, ?> importProperties(final PropertyImportContext importContext, boolean isCollection) throws RepositoryException {
        final List<PropEntry> changeList = new ArrayList<PropEntry>();
        for (PropEntry entry : importContext.getChangeList()) {
            if (entry instanceof AclProperty) {
                try {
                    // Each entry gets a fresh document: toXml needs a Document to create its
                    // elements in, and appending the result makes it the root that
                    // transformDocument writes out.
                    Document document = DomUtil.createDocument();
                    document.appendChild(((AclProperty) entry).toXml(document));
                    StringWriter xml = new StringWriter();
                    DomUtil.transformDocument(document, xml);
                    entry = new DefaultDavProperty<String>(SecurityConstants.ACL, xml.toString());
                } catch (Exception e) {
                    // Any failure here ends the whole import before super is called, so no
                    // property of the list is stored.
                    throw new RepositoryException("Unable to store DAV:acl", e);
                }
            }
            changeList.add(entry);
        }
        // The proxy answers only getChangeList itself and passes every other call to the real
        // context, so DefaultHandler sees the rewritten list and nothing else changes.
        return super.importProperties((PropertyImportContext) Proxy.newProxyInstance(getClass().getClassLoader(), new Class[] {PropertyImportContext.class},
                (proxy, method, args) -> "getChangeList".equals(method.getName()) ? changeList : method.invoke(importContext, args)), isCollection);
    }

    public boolean exportProperties(final PropertyExportContext exportContext, boolean isCollection) throws RepositoryException {
        return super.exportProperties((PropertyExportContext) Proxy.newProxyInstance(getClass().getClassLoader(), new Class[] {PropertyExportContext.class},
                (proxy, method, args) -> {
                    // The String check leaves values that are already objects untouched; args[1]
                    // is replaced in place before the real setProperty receives it.
                    if ("setProperty".equals(method.getName()) && SecurityConstants.ACL.equals(args[0]) && args[1] instanceof String) {
                        args[1] = AclProperty.createFromXml(DomUtil.parseDocument(
                                new ByteArrayInputStream(((String) args[1]).getBytes("UTF-8"))).getDocumentElement());
                    }
                    return method.invoke(exportContext, args);
                }), isCollection);
    }
}
