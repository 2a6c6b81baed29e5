// Stand-in for the platform's kd.bos.entity.botp.FieldSumType: how a field map merges the source rows of one
// target row (None takes the first row's value).
package kd.bos.entity.botp;

public enum FieldSumType {
    None, Sum, Max, Min
}
