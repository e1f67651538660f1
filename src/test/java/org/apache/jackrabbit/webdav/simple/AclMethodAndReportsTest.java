/*
 * Checks over HTTP that only an administrator can set a resource's access control list with the
 * ACL method, and that the principal REPORTs answer with the expected statuses. The principal
 * collections and /shared/ are created once for the class, and each test sends its requests with
 * the WebappTestBase helpers.
 */
package org.apache.jackrabbit.webdav.simple;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Jobs 5 and 6: the ACL method and the principal REPORTs.
 */
public class AclMethodAndReportsTest extends WebappTestBase {

    /** An ACL body granting each principal (by href) the DAV privilege named after it. */
    static String acl(String... principalsAndPrivileges) {
        // Arguments come in pairs: a principal name, then a privilege local name. acl("x", "read")
        // gives one ace that grants D:read to /repository/default/principals/x/.
        StringBuilder acl = new StringBuilder("<D:acl xmlns:D=\"DAV:\">");
        for (int i = 0; i < principalsAndPrivileges.length; i += 2) {
            acl.append("<D:ace><D:principal><D:href>/repository/default/principals/").append(principalsAndPrivileges[i])
                    .append("/</D:href></D:principal><D:grant><D:privilege><D:").append(principalsAndPrivileges[i + 1])
                    .append("/></D:privilege></D:grant></D:ace>");
        }
        return acl.append("</D:acl>").toString();
    }

    @BeforeClass
    public static void createPrincipals() throws Exception {
        // /principals/ comes before its children because MKCOL needs an existing parent, as the
        // 409 case in ContentAndPrincipalsTest shows.
        for (String path : new String[] {"/principals/", "/principals/alice/", "/principals/bob/", "/shared/"}) {
            send("admin", "MKCOL", path, null);
        }
        // reader has only the repository's default read access, which the refused ACL below
        // depends on.
        createUser("reader");
    }

    @Test
    public void aclIsAppliedByAdminOnly() throws Exception {
        assertEquals(200, send("admin", "ACL", "/shared/", acl("alice", "read")).status);
        String acl = propfind("admin", "/shared/", "<D:acl/>").body;
        assertTrue(acl.contains("<D:principal><D:href>/repository/default/principals/alice/</D:href></D:principal>"
                + "<D:grant><D:privilege><D:read/></D:privilege></D:grant>"));

        // The non-admin's ACL is refused with 500, and comparing the new PROPFIND answer with the
        // earlier one shows the list did not change.
        assertEquals(500, send("reader", "ACL", "/shared/", acl("bob", "write")).status);
        assertEquals(acl, propfind("admin", "/shared/", "<D:acl/>").body);

        // An ACL request with no body is a bad request.
        assertEquals(400, send("admin", "ACL", "/shared/", null).status);
    }

    @Test
    public void principalReports() throws Exception {
        send("admin", "MKCOL", "/reported/", null);
        send("admin", "ACL", "/reported/", acl("alice", "read", "bob", "write"));
        Reply reply = send("admin", "REPORT", "/reported/", "<D:acl-principal-prop-set xmlns:D=\"DAV:\"><D:prop>"
                + "<D:displayname/><D:principal-URL/></D:prop></D:acl-principal-prop-set>", "Depth", "0");
        assertEquals(207, reply.status);
        // Splitting on the response tag gives one more piece than there are responses, so the two
        // principals in the ACL give 2.
        assertEquals(2, reply.body.split("<D:response>").length - 1);
        assertTrue(reply.body.contains("<D:displayname>alice</D:displayname><D:principal-URL><D:href>" + root + "/principals/alice/"));
        assertTrue(reply.body.contains("<D:displayname>bob</D:displayname>"));

        assertEquals(207, send("admin", "REPORT", "/reported/", "<D:principal-match xmlns:D=\"DAV:\"><D:self/>"
                + "<D:prop><D:displayname/></D:prop></D:principal-match>", "Depth", "0").status);
        assertEquals(207, send("admin", "REPORT", "/reported/", "<D:principal-property-search xmlns:D=\"DAV:\"><D:property-search>"
                + "<D:prop><D:displayname/></D:prop><D:match>a</D:match></D:property-search></D:principal-property-search>", "Depth", "0").status);
        assertEquals(200, send("admin", "REPORT", "/reported/", "<D:principal-search-property-set xmlns:D=\"DAV:\"/>", "Depth", "0").status);

        // No body gives 400, an unknown path gives 404, and a report type the resource does not
        // support gives 422.
        assertEquals(400, send("admin", "REPORT", "/reported/", null).status);
        assertEquals(404, send("admin", "REPORT", "/nothing/", "<D:principal-search-property-set xmlns:D=\"DAV:\"/>").status);
        assertEquals(422, send("admin", "REPORT", "/reported/", "<D:version-tree xmlns:D=\"DAV:\"><D:prop/></D:version-tree>").status);
    }
}
