/*
 * Extends the simple WebDAV resource with access-control support. It advertises the access-control
 * compliance class and the ACL and REPORT methods. It adds principal-collection,
 * supported-privilege and current-user-privilege properties, built from the JCR session of the
 * resource's node. It serves the principal-related reports only for existing resources. ACL
 * changes pass through alterAcl, which requires a PrivilegedSession and an admin permission check
 * before writing. The property export context is wrapped so that property handlers see this
 * resource as the context's DavResource.
 */
package org.apache.jackrabbit.webdav.simple;

import com.sas.webdav.security.SASPrivilege;

import java.lang.reflect.Proxy;
import java.security.AccessControlException;
import java.util.ArrayList;
import java.util.List;

import javax.jcr.Item;
import javax.jcr.Node;
import javax.jcr.NodeIterator;
import javax.jcr.RepositoryException;
import javax.jcr.Session;

import org.apache.jackrabbit.commons.session.PrivilegedSession;
import org.apache.jackrabbit.server.io.PropertyExportContext;
import org.apache.jackrabbit.webdav.DavCompliance;
import org.apache.jackrabbit.webdav.DavException;
import org.apache.jackrabbit.webdav.DavLocatorFactory;
import org.apache.jackrabbit.webdav.DavMethods;
import org.apache.jackrabbit.webdav.DavResource;
import org.apache.jackrabbit.webdav.DavResourceFactory;
import org.apache.jackrabbit.webdav.DavResourceLocator;
import org.apache.jackrabbit.webdav.DavServletResponse;
import org.apache.jackrabbit.webdav.DavSession;
import org.apache.jackrabbit.webdav.jcr.JcrDavSession;
import org.apache.jackrabbit.webdav.property.DavPropertyName;
import org.apache.jackrabbit.webdav.property.HrefProperty;
import org.apache.jackrabbit.webdav.security.AclProperty;
import org.apache.jackrabbit.webdav.security.AclResource;
import org.apache.jackrabbit.webdav.security.CurrentUserPrivilegeSetProperty;
import org.apache.jackrabbit.webdav.security.Privilege;
import org.apache.jackrabbit.webdav.security.SecurityConstants;
import org.apache.jackrabbit.webdav.security.SupportedPrivilege;
import org.apache.jackrabbit.webdav.security.SupportedPrivilegeSetProperty;
import org.apache.jackrabbit.webdav.security.report.AclPrincipalReport;
import org.apache.jackrabbit.webdav.security.report.PrincipalMatchReport;
import org.apache.jackrabbit.webdav.security.report.PrincipalSearchReport;
import org.apache.jackrabbit.webdav.security.report.SearchablePropertyReport;
import org.apache.jackrabbit.webdav.version.DeltaVResource;
import org.apache.jackrabbit.webdav.version.OptionsInfo;
import org.apache.jackrabbit.webdav.version.OptionsResponse;
import org.apache.jackrabbit.webdav.version.report.Report;
import org.apache.jackrabbit.webdav.version.report.ReportInfo;
import org.apache.jackrabbit.webdav.version.report.ReportType;
import org.apache.jackrabbit.webdav.version.report.SupportedReportSetProperty;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class AclResourceImpl
        extends DavResourceImpl
        implements AclResource, DeltaVResource {

    /**
     * The array of supported privileges
     */
    private static final SupportedPrivilege[] SUPPORTED_PRIVILEGES = {
            new SupportedPrivilege(Privilege.PRIVILEGE_READ, "Read", "en", false, null),
            new SupportedPrivilege(Privilege.PRIVILEGE_WRITE, "Write", "en", false, null),
            new SupportedPrivilege(SASPrivilege.PRIVILEGE_DELETE, "Delete", "en", false, null),
            new SupportedPrivilege(SASPrivilege.PRIVILEGE_ADMIN, "Administer", "en", false, null),
            new SupportedPrivilege(SASPrivilege.PRIVILEGE_INHERIT_READ, "Inherit Read", "en", false, null),
            new SupportedPrivilege(SASPrivilege.PRIVILEGE_INHERIT_WRITE, "Inherit Write", "en", false, null),
            new SupportedPrivilege(SASPrivilege.PRIVILEGE_INHERIT_DELETE, "Inherit Delete", "en", false, null),
            new SupportedPrivilege(SASPrivilege.PRIVILEGE_INHERIT_ADMIN, "Inherit Administer", "en", false, null)
    };

    /**
     * Set of supported {@link org.apache.jackrabbit.webdav.version.report.ReportType reports} resource.
     */
    protected SupportedReportSetProperty supportedReports = new SupportedReportSetProperty();

    /**
     * private logger
     */
    private static final Logger log = LoggerFactory.getLogger(AclResourceImpl.class);

    /**
     * Create a new {@link AclResource} for a resource that may be a collection.
     */
    public AclResourceImpl(DavResourceLocator locator, DavResourceFactory factory, DavSession session, ResourceConfig config, boolean isCollection) throws DavException {
        super(locator, factory, session, config, isCollection);
        // Reports are registered after the superclass constructor has resolved the resource,
        // because initSupportedReports adds them only when exists() is true.
        initSupportedReports();
    }

    /**
     * Create a new {@link AclResource} from an item.
     */
    public AclResourceImpl(DavResourceLocator locator, DavResourceFactory factory,
                           DavSession session, ResourceConfig config, Item item)
            throws DavException {
        // The item must be a Node; any other Item fails this cast with a ClassCastException before
        // the resource is built.
        super(locator, factory, session, config, (Node) item);
        initSupportedReports();
    }

    /**
     * Extend the set of compliance classes by access-control compliance
     * bit.
     *
     * @see org.apache.jackrabbit.webdav.DavResource#getComplianceClass()
     */
    public String getComplianceClass() {
        // The access-control token is appended to whatever the superclass reports, separated by a
        // comma.
        return super.getComplianceClass() + "," + DavCompliance.ACCESS_CONTROL;
    }

    /**
     * Extend the set of supported methods by ACL and REPORT.
     *
     * @see org.apache.jackrabbit.webdav.DavResource#getSupportedMethods()
     */
    public String getSupportedMethods() {
        // For example, a superclass value of "OPTIONS, GET" becomes "OPTIONS, GET, ACL, REPORT".
        StringBuffer sb = new StringBuffer(super.getSupportedMethods());
        sb.append(", ").append(DavMethods.METHOD_ACL);
        sb.append(", ").append(DavMethods.METHOD_REPORT);
        return sb.toString();
    }

    /**
     * Fill the properties/values  list with additional ACL related properties:
     * <ul>
     * <li>principal-collection-set</li>
     * <li>supported-privilege-set </li>
     * <li>current-user-privilege-set</li>
     * </ul>
     */
    protected void initProperties() {
        // The extra properties are added only while propsInitialized is false, and only after the
        // base properties have been filled by the superclass.
        if (!propsInitialized) {
            super.initProperties();

            Node n = getNode();
            try {
                // A missing principals node below the root throws a RepositoryException, caught at
                // the end, so none of the ACL properties below are added.
                Node pRoot = n.getSession().getRootNode().getNode("principals/");

                NodeIterator nodeIter = pRoot.getNodes();
                DavLocatorFactory locatorFactory = getLocator().getFactory();
                List<String> list = new ArrayList<>();
                while (nodeIter.hasNext()) {
                    // Each child of the principals node becomes an href. The path is "/" +
                    // workspace name + node path, so workspace "default" and node "/principals/p1"
                    // give the resource path "/default/principals/p1".
                    DavResourceLocator l = locatorFactory.createResourceLocator(getLocator().getPrefix(),
                                                    "/"+n.getSession().getWorkspace().getName()+nodeIter.nextNode().getPath());
                    list.add(l.getHref(true));
                }
                // A principals node without children still yields the property, holding an empty
                // href list.
                HrefProperty pcsProp = new HrefProperty(SecurityConstants.PRINCIPAL_COLLECTION_SET, list.toArray(new String[0]), true);
                properties.add(pcsProp);

                // The supported set is the same fixed list for every resource, independent of the
                // node or the session.
                properties.add(new SupportedPrivilegeSetProperty(SUPPORTED_PRIVILEGES));

                Session session = n.getSession();
                List<Privilege> curprivs = new ArrayList<>();

                // map each privilege to a JCR action and keep those the session is granted
                try {
                    session.checkPermission(getNode().getPath(), "read");
                    curprivs.add(Privilege.PRIVILEGE_READ);
                } catch (AccessControlException e) {
                    // not enough permissions
                }
               // Each probe is independent: checkPermission throws AccessControlException when the
               // action is denied, which only leaves that privilege out. For example, a read-only
               // session ends with just read in the list.
               try {
                    session.checkPermission(getNode().getPath(), "set_property");
                    curprivs.add(Privilege.PRIVILEGE_WRITE);
                } catch (AccessControlException e) {
                    // not enough permissions
                }
                try {
                    session.checkPermission(getNode().getPath(), "remove");
                    curprivs.add(SASPrivilege.PRIVILEGE_DELETE);
                } catch (AccessControlException e) {
                    // not enough permissions
                }
                try {
                    session.checkPermission(getNode().getPath(), "admin");
                    curprivs.add(SASPrivilege.PRIVILEGE_ADMIN);
                } catch (AccessControlException e) {
                    // not enough permissions
                }
                // With no privilege granted, the property is left out entirely rather than added
                // as an empty set.
                if (curprivs.size() > 0) {
                    properties.add(new CurrentUserPrivilegeSetProperty(curprivs.toArray(new Privilege[0])));
                }

            } catch (RepositoryException e) {
                // Only the message is logged. A failure after the principal set was added leaves
                // that property in place without the privilege properties.
                log.error(e.getMessage());
            }
        }
    }

    /**
     * Register the ACL and principal related reports for existing resources.
     */
    protected void initSupportedReports() {
        // A resource that does not exist gets no reports, and getReport rejects such resources
        // with 404 in any case.
        if (exists()) {
            supportedReports.addReportType(AclPrincipalReport.REPORT_TYPE);
            supportedReports.addReportType(PrincipalMatchReport.REPORT_TYPE);
            supportedReports.addReportType(PrincipalSearchReport.REPORT_TYPE);
            supportedReports.addReportType(SearchablePropertyReport.REPORT_TYPE);
        }
    }

    /**
     * @see org.apache.jackrabbit.webdav.security.AclResource#alterAcl(AclProperty)
     */
    public void alterAcl(AclProperty aclProperty) throws DavException {
        // The DAV session must be a JcrDavSession; the repository session behind it decides
        // whether ACLs can be changed.
        Session jcrSession = ((JcrDavSession)getSession()).getRepositorySession();
        // Only a PrivilegedSession can apply ACL changes; any other session type gets a 501
        // response.
        if (jcrSession instanceof PrivilegedSession) {
            try {
                // A denied admin permission surfaces as the unchecked AccessControlException and
                // is not caught here; only a RepositoryException becomes a 500 response.
                jcrSession.checkPermission(getNode().getPath(), "admin");
            } catch (RepositoryException re) {
                throw new DavException(DavServletResponse.SC_INTERNAL_SERVER_ERROR, re.toString());
            }
            PrivilegedSession privSession = (PrivilegedSession)jcrSession;
            try {
                // Privileged mode lasts only for the setProperty call. The finally block leaves it
                // even when setProperty throws a DavException.
                privSession.enterPrivileged();
                // apply the changes
                setProperty(aclProperty);

            } finally {
                privSession.leavePrivileged();
            }
        } else {
            throw new DavException(DavServletResponse.SC_NOT_IMPLEMENTED, "This server is not configured to support ACLs.");
        }
    }

    /**
     * @see org.apache.jackrabbit.webdav.DavResource#getReport(org.apache.jackrabbit.webdav.version.report.ReportInfo)
     */
    public Report getReport(ReportInfo reportInfo) throws DavException {
        // Checks run in a fixed order: a missing request body gives 400, a missing resource 404,
        // and an unregistered report 422.
        if (reportInfo == null) {
            throw new DavException(DavServletResponse.SC_BAD_REQUEST, "A REPORT request must provide a valid XML request body.");
        }
        if (!exists()) {
            throw new DavException(DavServletResponse.SC_NOT_FOUND);
        }
        if (supportedReports.isSupportedReport(reportInfo)) {
            // The report type is looked up from the request, and that type builds the report
            // against this resource.
            return ReportType.getType(reportInfo).createReport(this, reportInfo);
        } else {
            throw new DavException(DavServletResponse.SC_UNPROCESSABLE_ENTITY, "Unkown report " + reportInfo.getReportName() + "requested.");
        }
    }

    /**
     * Hands out DavResourceImpl's context, with this resource as its DavResource.
     */
    protected PropertyExportContext getPropertyExportContext() {
        // The superclass context is built first; the proxy then forwards every call to it except
        // getDavResource.
        final PropertyExportContext context = super.getPropertyExportContext();
        // Methods are matched by name only, so any getDavResource call returns this
        // AclResourceImpl, and all other calls are invoked on the wrapped context with the same
        // arguments.
        return (PropertyExportContext) Proxy.newProxyInstance(getClass().getClassLoader(), new Class[] {PropertyExportContext.class},
                (proxy, method, args) -> "getDavResource".equals(method.getName()) ? this : method.invoke(context, args));
    }

    /**
     * No OPTIONS body is offered.
     */
    public OptionsResponse getOptionResponse(OptionsInfo optionsInfo) {
        // Returning null means an OPTIONS request gets no response body from this resource.
        return null;
    }

    /**
     * Adding a workspace is always refused with 403.
     */
    public void addWorkspace(DavResource workspace) throws DavException {
        throw new DavException(DavServletResponse.SC_FORBIDDEN);
    }

    /**
     * Reference resources are never resolved; every call is refused with 403, whatever property
     * name is passed.
     */
    public DavResource[] getReferenceResources(DavPropertyName hrefPropertyName) throws DavException {
        throw new DavException(DavServletResponse.SC_FORBIDDEN);
    }
}
