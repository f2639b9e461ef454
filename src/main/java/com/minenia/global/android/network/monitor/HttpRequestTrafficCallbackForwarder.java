package com.minenia.global.android.network.monitor;

import com.minenia.global.android.network.HttpLog;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;

/**
 * Holds traffic records whose received length is not yet known, keyed by request id, and reports
 * each one to the callback once the length arrives. With a null callback nothing is stored or
 * reported.
 */
public class HttpRequestTrafficCallbackForwarder {

    /**
     * The pending map starts with a capacity of 50; once it holds more than 40
     * items, the 10 oldest ones are removed before a new one is added.
     */
    private static final int PENDING_CALLBACK_MAP_INITIAL_CAPACITY = 50;
    private static final int PENDING_CALLBACK_MAP_DUMP_SIZE = 40;
    private static final int MAX_REMOVAL_COUNT = 10;

    /**
     * This map is used to store the callback data waiting for the requests
     * executed in the {@link HttpRequestTrafficInterceptor}.
     *
     * <p>Some of the request's {@link okhttp3.ResponseBody#contentLength} may NOT
     * be known in the Interceptor, so their callbacks are kept here until the
     * length is reported.</p>
     *
     * <p>The pending elements with the <b>oldest insertion</b> are removed when
     * the map grows too large.</p>
     */
    private LinkedHashMap<Long, TrafficItem> pendingCallbackItems = new LinkedHashMap<>(
            PENDING_CALLBACK_MAP_INITIAL_CAPACITY
    );

    private final HttpRequestTrafficCallback trafficCallback;

    public HttpRequestTrafficCallbackForwarder(HttpRequestTrafficCallback callback) {
        this.trafficCallback = callback;
    }

    /**
     * Reports straight away without touching the pending map, so no lock is taken. A null callback
     * drops the report.
     */
    void onCallbackNow(
            String url,
            long startTime, long endTime,
            long sentBytes, long receivedBytes, boolean success
    ) {
        if (this.trafficCallback != null) {
            this.trafficCallback.onRequest(
                    url, startTime, endTime,
                    sentBytes, receivedBytes, success
            );
        }
    }

    synchronized void onCallbackPending(
            long requestId, String url,
            long startTime, long endTime,
            long sentBytes, long receivedBytes, boolean success) {
        if (this.trafficCallback == null) {
            return;
        }
        TrafficItem item = new TrafficItem();
        item.url = url;
        item.startTimeMillis = startTime;
        item.endTimeMillis = endTime;
        item.sentBytes = sentBytes;
        item.receivedBytes = receivedBytes;
        item.success = success;

        // Trimming runs before the put, so the map never holds more than 41 entries. For example,
        // 41 entries trim to 31, then the new item makes 32.
        if (this.pendingCallbackItems.size() > PENDING_CALLBACK_MAP_DUMP_SIZE) {
            HttpLog.w("Traffic: Before remove pending callback item count: " +
                            this.pendingCallbackItems.size()
                    );
            // 最多移除 10 个
            List<Long> removal = new ArrayList<>();
            // Keys are collected first and removed afterwards, because removing from the map while
            // iterating its key set would throw ConcurrentModificationException. Iteration follows
            // insertion order, so these are the oldest entries.
            Iterator<Long> itr = this.pendingCallbackItems.keySet().iterator();
            int i = 0;
            while (i < MAX_REMOVAL_COUNT && itr.hasNext()) {
                removal.add(itr.next());
                i++;
            }
            if (removal.size() > 0) {
                for (Long id : removal) {
                    this.pendingCallbackItems.remove(id);
                }
            }
            HttpLog.w("Traffic: After remove pending callback item count: " +
                            this.pendingCallbackItems.size()
                    );
        }
        // Putting an id that already exists replaces its item but keeps its original place in the
        // eviction order.
        this.pendingCallbackItems.put(requestId, item);
    }

    /**
     * Called once the body length is known. An unknown or already evicted id is only logged. The
     * entry is removed after reporting, so a second call with the same id finds nothing.
     */
    public synchronized void onParseResponse(long id, long receivedBytes) {
        if (this.trafficCallback == null) {
            return;
        }
        TrafficItem item = this.pendingCallbackItems.get(id);
        if (item == null) {
            HttpLog.w("Traffic: Callback has been cleaned up!");
            return;
        }
        // Filling the callback parameter with retrieved length
        item.receivedBytes = receivedBytes;
        HttpLog.i("Traffic: Consumer pending callback");
        this.trafficCallback.onRequest(
                item.url,
                item.startTimeMillis, item.endTimeMillis,
                item.sentBytes, item.receivedBytes,
                item.success
        );
        this.pendingCallbackItems.remove(id);
    }

    /**
     * Mutable record. For pending items, receivedBytes stays -1 until onParseResponse overwrites
     * it.
     */
    static class TrafficItem {
        String url;
        long startTimeMillis;
        long endTimeMillis;
        long sentBytes;
        long receivedBytes;
        boolean success;
    }
}
