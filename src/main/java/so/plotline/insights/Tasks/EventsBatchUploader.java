/*
 * Buffers analytics events in a local database table and uploads them in batches. enqueueEvent
 * writes rows on a single-thread executor. The scheduler runs an upload 5 seconds after
 * construction and then maxEventsWaitTime seconds after each run finishes. flushEvents queues an
 * extra upload on the executor. One lock serialises writes and uploads across both threads, and
 * rows are deleted only after the server reports success.
 */
package so.plotline.insights.Tasks;

import android.os.Build;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.ReentrantLock;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import so.plotline.insights.Database.EventDao;
import so.plotline.insights.Database.EventEntity;
import so.plotline.insights.Helpers.DebugHelper;
import so.plotline.insights.Models.EventPayload;
import so.plotline.insights.Network.ApiRequests;
import so.plotline.insights.Network.ResultCallback;
import so.plotline.insights.Plotline;

public class EventsBatchUploader {
    public final int maxEventsBatch;
    public final int maxEventsWaitTime;
    public final ReentrantLock lock;
    public final ScheduledExecutorService scheduler;
    public final ExecutorService executor;
    public EventDao eventDao;

    /**
     * Periodic uploads start as soon as the instance is constructed. The constructor needs the
     * Plotline database to exist already, since it takes the DAO from it here.
     */
    public EventsBatchUploader(int maxEventsBatch, int maxEventsWaitTime) {
        this.maxEventsBatch = maxEventsBatch;
        this.maxEventsWaitTime = maxEventsWaitTime;

        this.lock = new ReentrantLock();
        this.scheduler = Executors.newScheduledThreadPool(1);
        this.executor = Executors.newSingleThreadExecutor();
        this.eventDao = Plotline.getInstance().getDb().eventDao();

        DebugHelper.log("Events Batch Uploader initialized with maxEventsBatch: " + maxEventsBatch + " and maxEventsWaitTime: " + maxEventsWaitTime);
        schedulePeriodicUpload();
    }


    /**
     * When no uploader exists, for example because the metric type is not ALL or SELECTED, or
     * because shutdownUploader has run, the event is dropped.
     */
    public static void queueEvent(EventPayload payload) {
      if(Plotline.getInstance().getEventsBatchUploader() != null){
        Plotline.getInstance().getEventsBatchUploader().enqueueEvent(payload);
      }
    }

    /**
     * The reference is cleared after shutdown so that later queueEvent and lookup calls see no
     * uploader.
     */
    public static void shutdownUploader() {
      if(Plotline.getInstance().getEventsBatchUploader() != null){
          // wrap this in a try catch block
          try {
              Plotline.getInstance().getEventsBatchUploader().shutdown();
              Plotline.getInstance().setEventsBatchUploader(null);
          } catch (Exception e) {
              e.printStackTrace();
          }
      }
    }

    /**
     * The write happens on the executor thread under the lock, so it never interleaves with a
     * batch upload that is reading or deleting rows.
     */
    public void enqueueEvent(EventPayload payload) {
      executor.execute(() -> {
        lock.lock();
        DebugHelper.log("Event added: " + payload.eventName);
        try {
            saveEvent(payload);
        } finally {
            lock.unlock();
        }
      });
    }

    public void saveEvent(EventPayload payload){
      EventEntity entity = new EventEntity();
      entity.eventName = payload.eventName;
      entity.properties = payload.properties.toString();
      // The timestamp is taken when the executor writes the row, not when enqueueEvent was called.
      entity.timestamp = System.currentTimeMillis();

      eventDao.insert(entity);
    }

    public void shutdown() {
        scheduler.shutdown();
        executor.shutdown();
    }

    /**
     * Each run sends at most one batch. With 250 pending rows and a batch size of 100, three runs
     * are needed (100, 100, then 50). An empty table sends no request.
     */
    public final void uploadPendingEvents() {
        List<EventEntity> eventEntities = eventDao.fetchBatch(maxEventsBatch);
        if (eventEntities.isEmpty()) {
            return;
        }
        DebugHelper.log("Uploading events: " + eventEntities.size());
        try {
            uploadEvents(eventEntities);
        } catch(Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * The id of every fetched row is collected, including a row whose properties fail to parse.
     * That row is still sent with the fields put before the failure, and it is deleted along with
     * the rest on success.
     */
    public final void uploadEvents(List<EventEntity> eventEntities){
        JSONArray eventsJsonArray = new JSONArray();
        List<Integer> eventIds = new ArrayList<>();
        Boolean uploadSuccess = false;
        for (EventEntity entity : eventEntities) {
            JSONObject event = new JSONObject();
            eventIds.add(entity.id);

            try {
                event.put("eventName", entity.eventName);
                event.put("properties", new JSONObject(entity.properties));
                event.put("timestamp", entity.timestamp);
            } catch (JSONException e) {
                e.printStackTrace();
            }

            eventsJsonArray.put(event);

        }

        // Below API 24 nothing is sent, so uploadSuccess stays false and the batch is kept.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            CompletableFuture<Void> future = new CompletableFuture<>();
            ApiRequests.sendEvents(eventsJsonArray, new ResultCallback() {
                @Override
                public void onSuccess(JSONObject res) {
                    future.complete(null);
                }

                @Override
                public void onFailure() {
                    // join then throws, and the batch is kept for a later run.
                    future.completeExceptionally(new Exception("Events upload failed"));
                }
            });

            try {
                // join blocks the scheduler or executor thread until the callback fires. The lock
                // is still held during that wait, so no saves run while a batch is in flight.
                future.join();
                uploadSuccess = true;
            } catch (Exception e) {
                uploadSuccess = false;
            }

        }

        if(uploadSuccess) {
            // On failure the rows stay in the table and are fetched again by the next run.
            eventDao.deleteByIds(eventIds);
        }
    }

    public final void schedulePeriodicUpload() {
        // Fixed delay means a slow upload pushes back the next run. The catch keeps a thrown
        // exception from cancelling all later runs, which ScheduledExecutorService does when a
        // periodic task throws.
        scheduler.scheduleWithFixedDelay(() -> {
            lock.lock();
            try {
                uploadPendingEvents();
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                lock.unlock();
            }
        }, 5, maxEventsWaitTime, TimeUnit.SECONDS);
    }

    /**
     * The upload is queued behind any pending saves on the same single-thread executor, so events
     * enqueued before the flush reach the table before the batch is read. The try absorbs the
     * rejection that execute throws after shutdown.
     */
    public void flushEvents(){
        try{
            executor.execute(() -> {
                lock.lock();
                DebugHelper.log("Flushing Events");
                try {
                    uploadPendingEvents();
                } finally {
                    lock.unlock();
                }
            });
        }catch(Exception e){
            e.printStackTrace();
        }
    }
}
