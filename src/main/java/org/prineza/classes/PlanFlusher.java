/*
 * Batches traffic updates for plans before writing them to the repository. Any thread may call put
 * to queue plan snapshots. start submits one loop to the executor that takes them in order, keeps
 * one FlusherObject per plan id in mAllPlans, and writes a plan's traffic once that object says to
 * flush. shutdown sets a flag, cancels the loop, stops the executor and clears the map, and
 * awaitTermination then waits for the executor to finish. start must run before shutdown, since
 * only start sets mFuture.
 */
package org.prineza.classes;

import java.sql.SQLException;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

import org.prineza.database.Repository;

public class PlanFlusher {

    private static final MyLog logger = new MyLog(PlanFlusher.class);

    private volatile ExecutorService mExecutorService;
    private final LinkedBlockingQueue<UserTrafficPlan> mQueue;
    private final Map<String, FlusherObject> mAllPlans = new HashMap<>();
    private final Repository mRepository;
    private volatile Future mFuture;
    private final AtomicBoolean mIsShutdown = new AtomicBoolean(false);


    public PlanFlusher(Repository repository) {
        // A single-thread executor keeps one consumer, so snapshots are handled in queue order.
        this(Executors.newSingleThreadExecutor(), new LinkedBlockingQueue<UserTrafficPlan>(), repository);
    }

    public PlanFlusher(ExecutorService executorService, LinkedBlockingQueue<UserTrafficPlan> queue, Repository repository) {
        mExecutorService = executorService;
        mQueue = queue;
        mRepository = repository;
    }

    public void put(UserTrafficPlan plan) {
        // After shutdown, new snapshots are dropped without notice.
        if (mIsShutdown.get()) {
            return;
        }
        // offer on this unbounded queue does not block and only fails once Integer.MAX_VALUE
        // elements are waiting.
        mQueue.offer(plan);
    }

    public void start() {
        mFuture = mExecutorService.submit(() -> {
            while (true) {
                // The flag is checked only between snapshots; a loop blocked in take() leaves only
                // through the interrupt sent by cancel(true).
                if (mIsShutdown.get()) {
                    break;
                }
                try {
                    UserTrafficPlan plan = mQueue.take(); // blocks until a plan is queued
                    // putIfAbsent returns null for an id's first snapshot, which is stored as the
                    // baseline without a flush check, and later snapshots merge into it. E.g. a 10
                    // MB baseline followed by 70 MB adds 60 MB, which reaches the 50 MB threshold,
                    // so the plan is written and removed and the next snapshot starts a new
                    // baseline.
                    FlusherObject flusherObject = mAllPlans.putIfAbsent(plan.id, new FlusherObject(plan));
                    if (flusherObject != null) {
                        flusherObject.addTraffic(plan);
                        if (flusherObject.shouldFlush()) {
                            flush(flusherObject);
                        }
                    }
                } catch (InterruptedException e) {
                    if (!mIsShutdown.get()) {
                        // recreate the executor and start again
                        logger.getLogger().error("Flusher interrupted when it is not shutdown. try starting it again");
                        // mFuture still holds this loop's own future here; start() submits a fresh
                        // loop to the new executor and break ends this one, while mAllPlans keeps
                        // its cached traffic.
                        mFuture.cancel(true);
                        mExecutorService.shutdown();
                        // Replaces even an executor given to the constructor with a default
                        // single-thread one; the field is volatile so shutdown and
                        // awaitTermination see the new executor.
                        mExecutorService = Executors.newSingleThreadExecutor();
                        start();
                    }
                    break;
                }
            }
        });
    }

    private void flush(FlusherObject flusherObject) {
        try {
            // Writes the plan's absolute traffic, not the cached difference. The entry is removed
            // only after a successful write, so after an SQLException it stays, its cache stays
            // over the threshold, and the next snapshot tries the write again.
            mRepository.updateTraffic(flusherObject.getPlan(), flusherObject.getPlan().traffic);
            mAllPlans.remove(flusherObject.getPlan().id);
        } catch (SQLException e) {
            logger.getLogger().error("Error when flushing plan for user {}", flusherObject.getPlan().username, e);
        }
    }

    public void shutdown() {
        // getAndSet lets only the first call proceed; any later call returns at once.
        if (mIsShutdown.getAndSet(true)) {
            return;
        }
        // Needs start() to have run, because mFuture is null before that; cancel(true) interrupts
        // a take() in progress.
        mFuture.cancel(true);
        mExecutorService.shutdown();
        // Traffic cached but not yet flushed is discarded here without a database write.
        mAllPlans.clear();
    }

    public void awaitTermination() {
        boolean terminated = false;
        while (!terminated) {
            try {
                // Waits in two-second slices until the executor terminates; an interrupt ends the
                // wait early, even if work is still running.
                terminated = mExecutorService.awaitTermination(2, TimeUnit.SECONDS);
            } catch (InterruptedException e) {
                break;
            }
        }
    }


    public boolean isShutdown() {
        return mIsShutdown.get();
    }
}
