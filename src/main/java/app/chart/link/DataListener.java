package app.chart.link;

/**
 * Marker interface with no methods. The links cast it to MainActivity.DataHandler before calling
 * it.
 */
public interface DataListener {
}
