/*
 * Checks four things: that content lands under the DAV node types, that principal properties
 * appear only below /principals/, that OPTIONS announces access control, and what the ACL
 * properties report with and without the principals collection. The tests share one repository per
 * class, so each one creates or deletes the collections it relies on.
 */
package org.apache.jackrabbit.webdav.simple;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import javax.jcr.Session;

import org.junit.Test;

/**
 * Jobs 1 to 4: content under the DAV node types, principal properties, access-control compliance
 * and the ACL properties.
 */
public class ContentAndPrincipalsTest extends WebappTestBase {

    @Test
    public void contentIsStoredUnderTheDavNodeTypes() throws Exception {
        assertEquals(201, send("admin", "MKCOL", "/docs/", null).status);
        assertEquals(201, send("admin", "PUT", "/docs/a.txt", "hello dav").status);
        // A session of its own inspects the node types behind the HTTP answers, and the logout in
        // finally runs even when an assertion fails.
        Session session = login();
        try {
            assertEquals("nt:davcollection", session.getNode("/docs").getPrimaryNodeType().getName());
            assertEquals("nt:davresource", session.getNode("/docs/a.txt").getPrimaryNodeType().getName());
            assertEquals("nt:davntresource", session.getNode("/docs/a.txt/jcr:content").getPrimaryNodeType().getName());
        } finally {
            session.logout();
        }
        assertEquals("hello dav", send("admin", "GET", "/docs/a.txt", null).body);
        // PROPPATCH answers 207 multistatus even for one property; PROPFIND then reads the dead
        // property in urn:z back.
        assertEquals(207, send("admin", "PROPPATCH", "/docs/a.txt", "<D:propertyupdate xmlns:D=\"DAV:\" xmlns:Z=\"urn:z\">"
                + "<D:set><D:prop><Z:color>blue</Z:color></D:prop></D:set></D:propertyupdate>").status);
        assertTrue(propfind("admin", "/docs/a.txt", "<Z:color xmlns:Z=\"urn:z\"/>").body.contains(">blue</Z:color>"));
        // GET on a collection returns an HTML listing with a link to each member.
        assertTrue(send("admin", "GET", "/docs/", null).body.contains("/docs/a.txt\">a.txt</a>"));

        // MKCOL under a parent that does not exist fails with 409.
        assertEquals(409, send("admin", "MKCOL", "/missing/child/", null).status);
    }

    @Test
    public void principalPropertiesOnlyBelowDefaultPrincipals() throws Exception {
        // The answers are not checked because another test in the class may already have created
        // these collections.
        send("admin", "MKCOL", "/principals/", null);
        send("admin", "MKCOL", "/principals/alice/", null);
        String alice = send("admin", "PROPFIND", "/principals/alice/", null, "Depth", "0").body;
        assertTrue(alice.contains("<D:principal-URL><D:href>" + root + "/principals/alice/</D:href></D:principal-URL>"));
        assertTrue(alice.contains("<D:alternate-URI-set/>") && alice.contains("<D:group-member-set/>") && alice.contains("<D:group-membership/>"));
        assertFalse(alice.contains("getcontenttype"));

        // /principalsX/ shares the prefix but is not below /principals/, so it gets the ordinary
        // properties, getcontenttype among them, and none of the principal ones.
        send("admin", "MKCOL", "/principalsX/", null);
        String other = send("admin", "PROPFIND", "/principalsX/", null, "Depth", "0").body;
        assertFalse(other.contains("principal-URL") || other.contains("group-member"));
        assertTrue(other.contains("getcontenttype"));
    }

    @Test
    public void optionsAnnounceAccessControl() throws Exception {
        Reply reply = send("admin", "OPTIONS", "/", null);
        // The access-control token must come last in the DAV header, and ACL and REPORT must close
        // the Allow list.
        assertTrue(reply.response.getFirstHeader("DAV").getValue().endsWith(",access-control"));
        assertTrue(reply.response.getFirstHeader("Allow").getValue().endsWith(", ACL, REPORT"));
    }

    @Test
    public void aclPropertiesNeedThePrincipalsCollection() throws Exception {
        String asked = "<D:principal-collection-set/><D:supported-privilege-set/><D:current-user-privilege-set/>";
        // With /principals/ deleted, none of the requested properties is answered with 200 OK,
        // although the multistatus itself is 207.
        send("admin", "DELETE", "/principals/", null);
        Reply missing = propfind("admin", "/", asked);
        assertEquals(207, missing.status);
        assertFalse(missing.body.contains("200 OK"));

        send("admin", "MKCOL", "/principals/", null);
        send("admin", "MKCOL", "/principals/alice/", null);
        send("admin", "MKCOL", "/principals/bob/", null);
        String admin = propfind("admin", "/", asked).body;
        assertTrue(admin.contains("<D:principal-collection-set><D:href>" + root + "/principals/alice/</D:href><D:href>"
                + root + "/principals/bob/</D:href></D:principal-collection-set>"));
        assertEquals(8, admin.split("<D:supported-privilege>").length - 1);
        String privileges = admin.substring(admin.indexOf("<D:current-user-privilege-set>"), admin.indexOf("</D:current-user-privilege-set>"));
        // The two sas privileges are matched by local name only, so the namespace prefix the
        // server picks does not matter.
        assertTrue(privileges.contains("<D:read/>") && privileges.contains("<D:write/>") && privileges.contains(":delete") && privileges.contains(":admin"));

        createUser("reader");
        String reader = propfind("reader", "/", "<D:current-user-privilege-set/>").body;
        // reader holds read alone, the repository's default for every user.
        assertTrue(reader.contains("<D:current-user-privilege-set><D:privilege><D:read/></D:privilege></D:current-user-privilege-set>"));
    }
}
