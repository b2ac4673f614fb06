/*
 * Passes a name and a parameter to EndpointManager.invoke and drops the result; an unregistered
 * name does nothing.
 */
package dispatch;

import endpoint.EndpointManager;

/** Runs an action registered with EndpointManager, for callers that want no result. */
public class ActionDispatcher {
    private static final ActionDispatcher instance = new ActionDispatcher();

    public static ActionDispatcher getInstance() {
        return instance;
    }

    public void dispatch(String name, Object param) {
        EndpointManager.getInstance().invoke(name, param);
    }
}
