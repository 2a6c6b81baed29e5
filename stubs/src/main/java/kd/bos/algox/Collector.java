// Stand-in for the platform's kd.bos.algox.Collector: takes the rows a reduce function gives out.
package kd.bos.algox;

public interface Collector {
    void collect(RowX row);
}
