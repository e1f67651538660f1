package org.apache.jackrabbit.server.io;

import org.apache.jackrabbit.webdav.DavResource;

/**
 * Stand-in for the served marker interface of the same name, which lacks the resource accessor
 * that the property handlers call. It comes first on the class path and so takes its place.
 */
public interface PropertyExportContext extends ExportContext {

    /**
     * @return the resource whose properties are exported.
     */
    DavResource getDavResource();
}
