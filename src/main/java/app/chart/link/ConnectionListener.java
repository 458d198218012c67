/*
 * Marker interface with no methods; notifiers cast it to ConnectionHandler.
 */
package app.chart.link;

public interface ConnectionListener {
}
