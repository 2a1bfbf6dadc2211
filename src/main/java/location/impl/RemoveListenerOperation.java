/*
 * Listener operation for removal: execute completes the task source from the client's status
 * through TaskResults.setStatusResult, and cleanup calls onRemoved on the stored callback.
 */
package location.impl;

import apiinternal.TaskResults;
import locationapi.RemovalCallback;
import tasks.TaskSource;

final class RemoveListenerOperation extends ListenerOperation {
    final TaskSource taskSource;
    final RemovalCallback listener;

    RemoveListenerOperation(TaskSource taskSource, RemovalCallback listener) {
        super();
        this.taskSource = taskSource;
        this.listener = listener;
    }

    @Override
    public final void execute(StatusResult client) {
        TaskResults.setStatusResult(client.getStatus(), this.taskSource);
    }

    @Override
    public final void cleanup() {
        // A null callback makes this line throw NullPointerException.
        this.listener.onRemoved();
    }
}
