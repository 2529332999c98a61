// Stand-in for the host platform's class of this name: a query's rows, iterated once.
package kd.bos.algo;

public interface DataSet extends Iterable<Row>, AutoCloseable {
    @Override
    void close();
}
