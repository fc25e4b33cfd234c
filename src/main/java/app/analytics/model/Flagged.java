/*
 * Status checks that RecordSummary and FlaggedRecord answer with fixed values.
 */
package app.analytics.model;

public interface Flagged {
    boolean isCancelled();
    boolean isAvailable();
    boolean isDeleted();
}
