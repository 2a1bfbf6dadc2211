/*
 * Listener operation that, when executed, hands the client's status, the stored listener and the
 * task source to TaskResults.setResultOrFailure; cleanup does nothing.
 */
package location.impl;

import apiinternal.TaskResults;
import tasks.TaskSource;

final class RegisterListenerOperation extends ListenerOperation {
    final Object listener;
    final TaskSource taskSource;

    RegisterListenerOperation(Object listener, TaskSource taskSource) {
        super();
        this.listener = listener;
        this.taskSource = taskSource;
    }

    @Override
    public final void execute(StatusResult client) {
        TaskResults.setResultOrFailure(client.getStatus(), this.listener, this.taskSource);
    }

    @Override
    public final void cleanup() {
    }
}
