/*
 * Holds the custom privilege constants, each obtained through Jackrabbit's Privilege.getPrivilege
 * under the one sas namespace. The private constructor keeps the class from being instantiated.
 */
package com.sas.webdav.security;

import org.apache.jackrabbit.webdav.security.Privilege;
import org.apache.jackrabbit.webdav.xml.Namespace;

/**
 * The privileges this server supports beside DAV:read and DAV:write, in a namespace of their own.
 */
public final class SASPrivilege {

    public static final Namespace NAMESPACE = Namespace.getNamespace("sas", "urn:com.sas.webdav.security");

    public static final Privilege PRIVILEGE_DELETE = Privilege.getPrivilege("delete", NAMESPACE);
    public static final Privilege PRIVILEGE_ADMIN = Privilege.getPrivilege("admin", NAMESPACE);
    /**
     * Each inherit-* constant pairs by name with one of read, write, delete and admin.
     */
    public static final Privilege PRIVILEGE_INHERIT_READ = Privilege.getPrivilege("inherit-read", NAMESPACE);
    public static final Privilege PRIVILEGE_INHERIT_WRITE = Privilege.getPrivilege("inherit-write", NAMESPACE);
    public static final Privilege PRIVILEGE_INHERIT_DELETE = Privilege.getPrivilege("inherit-delete", NAMESPACE);
    public static final Privilege PRIVILEGE_INHERIT_ADMIN = Privilege.getPrivilege("inherit-admin", NAMESPACE);

    private SASPrivilege() {
    }
}
