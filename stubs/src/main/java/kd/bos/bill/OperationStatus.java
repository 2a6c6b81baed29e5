// Stand-in for the platform's kd.bos.bill.OperationStatus: the status a bill form opens in.
package kd.bos.bill;

public enum OperationStatus {
    EDIT
}
