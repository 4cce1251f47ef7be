/*
 * Keeps the latest transfer history and two caller-managed refresh timestamps; onHistoryData
 * replaces the stored result without processing.
 */
package in.co.dradatro.app.services;

import com.google.inject.Singleton;

import in.co.dradatro.app.models.TransferHistoryData;

@Singleton
public class TransferService {
    public TransferHistoryData lastResult;
    public long lastServerRefreshDate = 0;
    public long lastRefreshedDate = 0;

    public void onHistoryData(TransferHistoryData historyData) {
        this.lastResult = historyData;
    }
}
