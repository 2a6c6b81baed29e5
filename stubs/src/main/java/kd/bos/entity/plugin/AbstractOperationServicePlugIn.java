// Stand-in for the platform's kd.bos.entity.plugin.AbstractOperationServicePlugIn: a plug-in bound to an operation
// of an entity; kd.bos.servicehelper.operation.OperationServiceHelper calls its events in order.
package kd.bos.entity.plugin;

import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;

public abstract class AbstractOperationServicePlugIn {
    public void onPreparePropertys(PreparePropertysEventArgs e) {
    }

    public void onAddValidators(AddValidatorsEventArgs e) {
    }

    public void beginOperationTransaction(BeginOperationTransactionArgs e) {
    }
}
