/*
 * Registers the DAV node types in its constructor through an admin session of its own, which is
 * logged out again in finally. The repository is therefore ready for those node types before any
 * caller gets it.
 */
package standin;

import java.io.File;
import java.io.InputStreamReader;

import javax.jcr.RepositoryException;
import javax.jcr.Session;
import javax.jcr.SimpleCredentials;
import javax.jcr.security.AccessControlManager;
import javax.jcr.security.Privilege;

import org.apache.jackrabbit.commons.cnd.CndImporter;
import org.apache.jackrabbit.commons.session.PrivilegedSession;
import org.apache.jackrabbit.core.RepositoryContext;
import org.apache.jackrabbit.core.RepositoryImpl;
import org.apache.jackrabbit.core.SessionImpl;
import org.apache.jackrabbit.core.XASessionImpl;
import org.apache.jackrabbit.core.config.RepositoryConfig;
import org.apache.jackrabbit.core.config.WorkspaceConfig;
import org.apache.jackrabbit.core.security.authentication.AuthContext;

/**
 * Stand-in for the content repository this server was written for, which is not to be had. It
 * hands all the real work on to embedded Jackrabbit core (Derby storage in its home folder),
 * registers the DAV node types on start, and gives out sessions that are PrivilegedSessions and
 * know the permission action "admin".
 */
public class StandInRepository extends RepositoryImpl {

    public StandInRepository(File home) throws Exception {
        super(RepositoryConfig.install(home));
        Session session = login(new SimpleCredentials("admin", "admin".toCharArray()));
        try {
            CndImporter.registerNodeTypes(new InputStreamReader(
                    getClass().getResourceAsStream("/dav-nodetypes.cnd"), "UTF-8"), session);
        } finally {
            session.logout();
        }
    }

    protected SessionImpl createSessionInstance(AuthContext loginContext, WorkspaceConfig wspConfig)
            throws RepositoryException {
        return new StandInSession(context, loginContext, wspConfig);
    }

    /**
     * A Jackrabbit session that is a PrivilegedSession. The action "admin" is granted where the
     * session holds jcr:modifyAccessControl on the path; every other action is Jackrabbit's.
     * Privileged mode changes nothing here, since Jackrabbit core protects no ACL property.
     */
    static class StandInSession extends XASessionImpl implements PrivilegedSession {

        StandInSession(RepositoryContext context, AuthContext loginContext, WorkspaceConfig wspConfig)
                throws RepositoryException {
            super(context, loginContext, wspConfig);
        }

        public boolean hasPermission(String absPath, String actions) throws RepositoryException {
            if (!"admin".equals(actions)) {
                return super.hasPermission(absPath, actions);
            }
            AccessControlManager acm = getAccessControlManager();
            return acm.hasPrivileges(absPath, new Privilege[] {acm.privilegeFromName(Privilege.JCR_MODIFY_ACCESS_CONTROL)});
        }

        public void enterPrivileged() {
        }

        public void leavePrivileged() {
        }
    }
}
