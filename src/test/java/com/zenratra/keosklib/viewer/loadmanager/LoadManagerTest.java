/*
 * Checks the order in which LoadManager runs queued workers by priority, and that each result
 * reaches doOnMainThread. worker builds a WorkerCallable that blocks on a latch, records its name
 * in mRun and returns it; mDelivered collects the results as they are delivered. The first worker
 * waits on a latch that opens only after everything else is queued, so the queue decides the order
 * of the rest, not their arrival.
 */
package com.zenratra.keosklib.viewer.loadmanager;

import static org.junit.Assert.assertEquals;

import com.zenratra.keosklib.TestSupport;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CountDownLatch;

@RunWith(RobolectricTestRunner.class)
public class LoadManagerTest {

    /**
     * Synchronized because doInBackground adds to it off the main thread; mDelivered is written
     * only from doOnMainThread.
     */
    private final List<String> mRun = Collections.synchronizedList(new ArrayList<String>());
    private final List<Object> mDelivered = new ArrayList<Object>();

    private LoadManager.WorkerCallable worker(LoadManager.WorkerCallable.Priority priority, final String name, final CountDownLatch waitFor) {
        return new LoadManager.WorkerCallable(priority) {
            @Override
            public Object doInBackground() {
                try {
                    waitFor.await();
                } catch (InterruptedException e) {
                    // An interrupted worker returns null without recording its name.
                    return null;
                }
                mRun.add(name);
                return name;
            }

            @Override
            public void doOnMainThread(Object result) {
                mDelivered.add(result);
            }
        };
    }

    @Test
    public void aWaitingUnloadRunsBeforeEarlierLoadsAndResultsComeBackOnTheMainThread() throws Exception {
        LoadManager manager = new LoadManager(1);
        CountDownLatch busy = new CountDownLatch(1);
        CountDownLatch none = new CountDownLatch(0);
        manager.executeLoadWorker(worker(LoadManager.WorkerCallable.Priority.LOAD, "first", busy));
        manager.executeLoadWorker(worker(LoadManager.WorkerCallable.Priority.LOAD, "load", none));
        LoadManager.LoadManagerTask removed = manager.executeLoadWorker(worker(LoadManager.WorkerCallable.Priority.PRELOAD, "removed", none));
        manager.executeLoadWorker(worker(LoadManager.WorkerCallable.Priority.UNLOAD, "unload", none));
        // The preload is withdrawn before it can run, so it appears in neither list.
        manager.removeLoadWorker(removed);
        // Releasing the first worker lets the queue drain, and the unload runs ahead of the load
        // queued before it.
        busy.countDown();

        // Three deliveries are expected: first, unload and load.
        TestSupport.waitFor(() -> mDelivered.size() == 3);
        assertEquals(Arrays.asList("first", "unload", "load"), mRun);
        assertEquals(Arrays.asList("first", "unload", "load"), mDelivered);
    }
}
