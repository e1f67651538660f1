/*
 * Runs the webapp in embedded Jetty once per test class and gives the tests helpers that send
 * authenticated WebDAV requests. startWebapp must run before any helper, because it fills the
 * static root and repository fields that send and login use. stopWebapp ends the server after the
 * class. Each request uses a fresh HTTP client, and the repository is also reached directly for
 * checks and for creating users.
 */
package org.apache.jackrabbit.webdav.simple;

import java.net.InetSocketAddress;
import java.net.URI;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Base64;

import javax.jcr.Repository;
import javax.jcr.Session;
import javax.jcr.SimpleCredentials;

import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpEntityEnclosingRequestBase;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClients;
import org.apache.http.util.EntityUtils;
import org.apache.jackrabbit.api.JackrabbitSession;
import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.webapp.WebAppContext;
import org.junit.AfterClass;
import org.junit.BeforeClass;

/**
 * Starts the webapp of src/main/webapp once per test class, on a free loopback port with its
 * repository in a temporary folder, and sends it WebDAV requests.
 */
public abstract class WebappTestBase {

    static Server server;
    static Repository repository;
    static String root;

    @BeforeClass
    public static void startWebapp() throws Exception {
        // Port 0 asks for any free port; the port actually bound is read back after start to build
        // root.
        server = new Server(new InetSocketAddress("127.0.0.1", 0));
        WebAppContext webapp = new WebAppContext("src/main/webapp", "/");
        // web.xml's context-param wins over setInitParameter; an override descriptor wins over web.xml
        Path folder = Files.createTempDirectory("webapp");
        // The override names a repository-home inside the new temporary folder, so each test class
        // starts with an empty repository of its own.
        Path override = folder.resolve("override-web.xml");
        Files.write(override, ("<web-app><context-param><param-name>repository-home</param-name><param-value>"
                + folder.resolve("repository") + "</param-value></context-param></web-app>").getBytes("UTF-8"));
        webapp.setOverrideDescriptor(override.toString());
        server.setHandler(webapp);
        // The server must start before its connector port and the repository attribute are read,
        // since both exist only once the webapp is up.
        server.start();
        root = "http://127.0.0.1:" + ((ServerConnector) server.getConnectors()[0]).getLocalPort() + "/repository/default";
        repository = (Repository) webapp.getServletContext().getAttribute(Repository.class.getName());
    }

    @AfterClass
    public static void stopWebapp() throws Exception {
        server.stop();
    }

    /** What the server answered: status, body, and the response for its headers. */
    static final class Reply {
        final int status;
        final String body;
        final HttpResponse response;

        Reply(HttpResponse response) throws Exception {
            this.response = response;
            this.status = response.getStatusLine().getStatusCode();
            // A response with no entity gives an empty body instead of null, so tests can call
            // contains on it.
            this.body = response.getEntity() == null ? "" : EntityUtils.toString(response.getEntity(), "UTF-8");
        }
    }

    /** Sends a request as the user whose password is its name (admin's is admin); body may be null. */
    static Reply send(String user, final String method, String path, String body, String... headers) throws Exception {
        // This anonymous subclass lets any method name, such as MKCOL, ACL or REPORT, be sent with
        // an optional body.
        HttpEntityEnclosingRequestBase request = new HttpEntityEnclosingRequestBase() {
            public String getMethod() {
                return method;
            }
        };
        request.setURI(URI.create(root + path));
        // Uses Basic authentication with user:user, so send("admin", ...) logs in as admin:admin.
        request.setHeader("Authorization", "Basic " + Base64.getEncoder().encodeToString((user + ":" + user).getBytes("UTF-8")));
        // headers are name and value pairs, for example "Depth", "0".
        for (int i = 0; i < headers.length; i += 2) {
            request.setHeader(headers[i], headers[i + 1]);
        }
        if (body != null) {
            request.setEntity(new StringEntity(body, "UTF-8"));
        }
        // Reply reads the body before try-with-resources closes the client.
        try (CloseableHttpClient client = HttpClients.createDefault()) {
            return new Reply(client.execute(request));
        }
    }

    static Reply propfind(String user, String path, String props) throws Exception {
        // Depth 0 limits the answer to the resource itself.
        return send(user, "PROPFIND", path, "<D:propfind xmlns:D=\"DAV:\"><D:prop>" + props + "</D:prop></D:propfind>", "Depth", "0");
    }

    static Session login() throws Exception {
        return repository.login(new SimpleCredentials("admin", "admin".toCharArray()));
    }

    /** Creates a user with its name for password, who may only read (the repository's default for everyone). */
    static void createUser(String name) throws Exception {
        Session session = login();
        try {
            // An existing user is left as it is, so calling this twice for the same name does no
            // harm.
            if (((JackrabbitSession) session).getUserManager().getAuthorizable(name) == null) {
                ((JackrabbitSession) session).getUserManager().createUser(name, name);
                session.save();
            }
        } finally {
            session.logout();
        }
    }
}
