// Stand-in for the platform's kd.bos.algo.JoinType.
package kd.bos.algo;

public enum JoinType {
    INNER, LEFT, RIGHT
}
