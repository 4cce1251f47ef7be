/*
 * Keeps the latest purchase history in memory, running postProcessing on each item before storing
 * the result. The two public timestamps start at 0 and are set by callers.
 */
package in.co.dradatro.app.services;

import com.google.inject.Singleton;

import in.co.dradatro.app.models.History;
import in.co.dradatro.app.models.HistoryData;

@Singleton
public class PurchaseService {
    public HistoryData lastResult;
    public long lastServerRefreshDate = 0;
    public long lastRefreshedDate = 0;

    @SuppressWarnings("UnusedDeclaration")
    public void onHistoryData(HistoryData historyData) {
        /* On data received, post process each item */
        for (History history : historyData.items) {
            history.postProcessing();
        }
        this.lastResult = historyData;
    }
}
