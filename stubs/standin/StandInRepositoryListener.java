/*
 * Starts the repository with the webapp, fails the webapp start if it cannot, and shuts it down at
 * stop.
 */
package standin;

import java.io.File;

import javax.jcr.Repository;
import javax.servlet.ServletContext;
import javax.servlet.ServletContextEvent;
import javax.servlet.ServletContextListener;

/**
 * Stand-in start of the content repository: puts a {@link StandInRepository} on the folder named
 * by the context-param <code>repository-home</code> into the attribute javax.jcr.Repository, and
 * shuts it down with the webapp.
 */
public class StandInRepositoryListener implements ServletContextListener {

    public void contextInitialized(ServletContextEvent event) {
        ServletContext context = event.getServletContext();
        try {
            File home = new File(context.getInitParameter("repository-home"));
            context.setAttribute(Repository.class.getName(), new StandInRepository(home));
        } catch (Exception e) {
            throw new IllegalStateException("The repository did not start", e);
        }
    }

    public void contextDestroyed(ServletContextEvent event) {
        ((StandInRepository) event.getServletContext().getAttribute(Repository.class.getName())).shutdown();
    }
}
