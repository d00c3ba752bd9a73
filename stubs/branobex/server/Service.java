// A plain stand-in for the BranoBex server's class of this name, not the server's own.
package branobex.server;

import branobex.api.BranoBexContext;
import branobex.object.ServiceDefinition;
import branobex.tools.GeneralException;

/**
 * A service that the host runs on a schedule.
 */
public abstract class Service {

    private ServiceDefinition definition;

    /**
     * @return The definition, or null.
     */
    public ServiceDefinition getDefinition() {
        return definition;
    }

    /**
     * @param definition The definition the host hands the service.
     */
    public void setDefinition(ServiceDefinition definition) {
        this.definition = definition;
    }

    /**
     * @return The definition's name, or null without one.
     */
    public String getName() {
        return definition == null ? null : definition.getName();
    }

    /**
     * One scheduled run.
     *
     * @param context The context.
     * @throws GeneralException A failure.
     */
    public abstract void execute(BranoBexContext context) throws GeneralException;
}
