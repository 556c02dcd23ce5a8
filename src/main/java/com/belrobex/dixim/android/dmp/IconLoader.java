package com.belrobex.dixim.android.dmp;

import android.graphics.Bitmap;

import com.belrobex.dixim.android.util.HttpBitmapLoader;
import com.belrobex.dixim.android.util.ListItem;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Callable;
import java.util.concurrent.CancellationException;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.FutureTask;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Dispatch loading tasks of the icon image and provides cancellation and
 * listener reporting.
 */
public class IconLoader {

    /**
     * Listens the completion of icon loading.
     */
    public static interface LoadListener {
        /**
         * Invoked when the loading for the specified target has been cancelled.
         * 
         * @param target
         *            the target of loading.
         */
        void onIconLoadCancelled(ListItem target);

        /**
         * Invoked when the loading for the specified target has finished
         * without cancellation, whether or not an icon was loaded.
         * 
         * @param target
         *            the target of loading.
         */
        void onIconLoadFinished(ListItem target);
    }

    /**
     * Entry of managing tasks.
     */
    private static class LoadEntry {
        /** Load task. */
        private FutureTask<Bitmap> task;

        /** The number of current attempts. */
        private int attempts = 0;

        /**
         * Constructor.
         * 
         * @param task
         *            the task to load.
         */
        public LoadEntry(FutureTask<Bitmap> task) {
            this.task = task;
        }

        /**
         * Returns the current task.
         * 
         * @return the current task.
         */
        public FutureTask<Bitmap> getTask() {
            return task;
        }

        /**
         * Increment the <code>attempts</code>, and return the value.
         * 
         * @return attempts.
         */
        public int incrementAttempts() {
            // This is a pre-increment, so the first retry sees 1 and the initial load is never
            // counted.
            return ++attempts;
        }

        /**
         * Sets a new loading task.
         * 
         * @param task
         *            the new loading task to be set into this object.
         */
        public void setTask(FutureTask<Bitmap> task) {
            this.task = task;
        }
    }

    /** Timeout for connect. */
    private static final int CONNECT_TIMEOUT_MS = 30 * 1000;

    /** Timeout for read. */
    private static final int READ_TIMEOUT_MS = 30 * 1000;

    /** Thread pool for load tasks. */
    private final ExecutorService executor;

    /** Manages executing tasks. */
    private final Map<ListItem, LoadEntry> itemTasks = Collections
            .synchronizedMap(new HashMap<ListItem, LoadEntry>());

    /** Listeners for load task. */
    private final Set<LoadListener> listeners = Collections
            .synchronizedSet(new HashSet<LoadListener>());

    /** Maximum number of retry of load task. */
    private final int maxAttempts;

    /**
     * Constructor.
     * 
     * @param nLoadThreads
     *            the number of load threads.
     * @param threadPriority
     *            the priority of load threads.
     * @param maxAttempts
     *            the maximum number of retry of load task.
     */
    public IconLoader(int nLoadThreads, final int threadPriority,
            int maxAttempts) {
        // If the number of threads is less than one, IllegalArgumentException
        // will be thrown.
        executor = Executors.newFixedThreadPool(nLoadThreads,
                new ThreadFactory() {
                    // Thread names start at "#1" and count up per created thread.
                    private final AtomicInteger counter = new AtomicInteger(1);

                    private String createThreadName() {
                        return IconLoader.class.getSimpleName() + " #"
                                + counter.getAndIncrement();
                    }

                    @Override
                    public Thread newThread(Runnable r) {
                        Thread t = new Thread(r, createThreadName());
                        // The pool creates threads on demand, so an out-of-range priority makes
                        // Thread.setPriority throw on the first execute, not in this constructor.
                        t.setPriority(threadPriority);
                        return t;
                    }
                });

        // This is the number of retries after the first load. With 2, an icon is fetched at most
        // three times; 0 disables retrying.
        this.maxAttempts = maxAttempts;
    }

    /**
     * Creates a new load task for the specified target.
     * <p>
     * When the icon URL of the specified item is malformed, no load task is
     * created, {@code setFailBitmapLoad()} of the target is called and
     * {@code null} is returned.
     * </p>
     * <p>
     * When the icon image is loaded, the target is notified through
     * {@code setIcon()}. Whether or not the loading succeeds, the target is
     * passed on to the listeners.
     * </p>
     * 
     * @param target
     *            the target item for load.
     * @return a load task created, or {@code null} when a task is not created.
     */
    private FutureTask<Bitmap> createLoadTask(final ListItem target) {
        URL iconUrl;
        try {
            // For a malformed URL the target is only marked failed. No entry is stored and no
            // listener is called from here.
            iconUrl = new URL(target.getIconUrl());
        } catch (MalformedURLException e) {
            target.setFailBitmapLoad();
            return null;
        }

        final HttpBitmapLoader loader = new HttpBitmapLoader(iconUrl, 88, 88);
        loader.setConnectTimeout(CONNECT_TIMEOUT_MS);
        loader.setReadTimeout(READ_TIMEOUT_MS);

        Callable<Bitmap> callable = new Callable<Bitmap>() {
            @Override
            public Bitmap call() throws Exception {
                return loader.load();
            }
        };

        // done() must run after setIcon so finishLoad can tell a loaded icon from a failed one.
        FutureTask<Bitmap> task = new FutureTask<Bitmap>(callable) {
            /*
             * (non-Javadoc)
             * 
             * @see java.util.concurrent.FutureTask#cancel(boolean)
             */
            @Override
            public boolean cancel(boolean mayInterruptIfRunning) {
                // The loader is stopped first, because interrupting the worker alone may not end a
                // blocking HTTP read.
                loader.cancel();
                return super.cancel(mayInterruptIfRunning);
            }

            /*
             * (non-Javadoc)
             * 
             * @see java.util.concurrent.FutureTask#done()
             */
            @Override
            protected void done() {
                // FutureTask calls done() on the worker after a normal finish, or on the
                // cancelling thread when cancel succeeds. get() only returns the bitmap on
                // success, possibly null. Cancellation and load exceptions leave the icon unset.
                try {
                    target.setIcon(get());
                } catch (InterruptedException e) {
                    // Ignore.
                } catch (ExecutionException e) {
                    // Ignore
                } catch (CancellationException e) {
                    // Ignore
                }
                finishLoad(target, isCancelled());
                // The entry is removed only while it still holds this task, so a finished load
                // does not remove the entry of a newer request or retry for the same target.
                synchronized (itemTasks) {
                    LoadEntry entry = itemTasks.get(target);
                    if ((entry != null) && (entry.getTask() == this)) {
                        itemTasks.remove(target);
                    }
                }
            }
        };
        return task;
    }

    /**
     * Finish the entire load sequence for the specified target.
     * <p>
     * When the loading was not cancelled and no icon was loaded, a retry is
     * attempted first. Otherwise the listeners of this {@code IconLoader}
     * object are called back; the calling task then removes its own entry
     * from the task list.
     * </p>
     * 
     * @param target
     *            the target item.
     * @param canceled
     *            whether or not the cancellation has accepted.
     */
    private void finishLoad(ListItem target, boolean canceled) {
        // A retry is tried only for an uncancelled load without an icon. A started retry returns
        // early and keeps the entry, so the target still counts as loading.
        if (!canceled) {
            if (target.getIcon() == null) {
                if (retryLoad(target)) {
                    return;
                }
                target.setFailBitmapLoad();
            }
        }

        // Listeners are copied first, so a callback may add or remove listeners.
        LoadListener[] toNotify = listeners.toArray(new LoadListener[] {});
        for (LoadListener listener : toNotify) {
            // A cancelled load goes to onIconLoadCancelled. Every finished load, with or without an
            // icon, goes to onIconLoadFinished.
            if (canceled) {
                listener.onIconLoadCancelled(target);
            } else {
                listener.onIconLoadFinished(target);
            }
        }
    }

    /**
     * Retries loading for the specified target while the number of attempts
     * is within the limit. This method fails when the target has no entry or
     * no new task can be created.
     * 
     * @param target
     *            the target item.
     * @return {@code true} when the task is newly put into execution, otherwise
     *         {@code false}.
     */
    private boolean retryLoad(ListItem target) {
        // This uses the same lock as requestLoad and shutdown, so no task is handed to an executor
        // that has already been shut down.
        synchronized (itemTasks) {
            if (executor.isShutdown()) {
                return false;
            }

            LoadEntry entry = itemTasks.get(target);
            // A null entry means cancelLoad removed the target while it was loading, so no retry
            // follows.
            if ((entry == null) || (entry.incrementAttempts() > maxAttempts)) {
                return false;
            }

            FutureTask<Bitmap> task = createLoadTask(target);
            if (task == null) {
                return false;
            }

            // The new task is stored so that cancelLoad cancels the running retry, not the
            // finished attempt.
            entry.setTask(task);

            executor.execute(task);
            return true;
        }
    }

    /**
     * Adds the specified listener.
     * <p>
     * Once the icon loading for the item is completed, the loaded icon bitmap
     * can be accessed by <code>ListItem.getIcon()</code>.
     * </p>
     * <p>
     * The load listener is used for updating the view of the item.
     * </p>
     * 
     * @param listener
     *            the listener to be added.
     */
    public void addListener(LoadListener listener) {
        listeners.add(listener);
    }

    /**
     * Cancels the load task for the specified item.
     * <p>
     * The listener is notified of the result of canceling.
     * </p>
     * 
     * @param target
     *            the item to cancel.
     */
    public void cancelLoad(ListItem target) {
        // The entry is removed before cancelling, so requestLoad can accept the target again.
        // Cancelling a task that has already finished returns false and does not call done()
        // again, so no listener fires.
        LoadEntry entry = itemTasks.remove(target);
        if (entry != null) {
            // A successful cancel runs done() on this thread, so listeners are invoked from inside
            // this call.
            entry.getTask().cancel(true);
        }
    }

    /**
     * Cancels loading of all icons.
     * <p>
     * Loading of icons is cancelled and the listener is notified. Note that the
     * result of cancel will be asynchronously notified to listeners.
     * </p>
     */
    public void cancelAll() {
        ListItem[] items;

        synchronized (itemTasks) {
            // Iterating a synchronizedMap view needs the map's own lock, so the keys are copied
            // under it and cancelled afterwards.
            items = itemTasks.keySet().toArray(new ListItem[] {});
        }

        for (ListItem item : items) {
            cancelLoad(item);
        }
    }

    /**
     * Removes the specified listener.
     * 
     * @param listener
     *            the listener to be removed.
     */
    public void removeListener(LoadListener listener) {
        listeners.remove(listener);
    }

    /**
     * Shuts down this {@code IconLoader} object.
     * <p>
     * After calling this method, <code>requestLoad()</code> will return
     * {@code false} immediately.
     * </p>
     */
    public void shutdown() {
        synchronized (itemTasks) {
            // The executor is shut down first, so any retryLoad that wakes inside done() sees
            // isShutdown and gives up. shutdownNow drops queued tasks; cancelAll then cancels
            // every entry so its listeners are still told. The lock is reentrant, so cancelLoad's
            // map calls do not block here.
            executor.shutdownNow();
            cancelAll();
        }
    }

    /**
     * Requests loading of the icon image for the specified item.
     * <p>
     * This method does nothing, and returns immediately in any of the following
     * cases:
     * <ul>
     * <li>icon is already loaded.</li>
     * <li>item has no loadable icon.</li>
     * <li>item is already marked loading.</li>
     * </ul>
     * </p>
     * <p>
     * This method may fail when the icon URL of the item is malformed.
     * </p>
     * 
     * @param target
     *            the target item to request loading of its icon image.
     * @return {@code true} when the loading has successfully started, otherwise
     *         {@code false}.
     */
    public boolean requestLoad(ListItem target) {
        // These two checks run outside the lock and only read the item.
        if (target.getIcon() != null) {
            // Icon is already loaded.
            return false;
        }

        if (!target.hasLoadableIcon()) {
            // Cannot load the icon of the specified item.
            return false;
        }

        synchronized (itemTasks) {
            if (executor.isShutdown()) {
                return false;
            }

            // The map is keyed by the ListItem, so a second request for an item already loading is
            // refused until finishLoad or cancelLoad removes it.
            if (itemTasks.containsKey(target)) {
                // Item is already marked loading.
                return false;
            }

            FutureTask<Bitmap> task = createLoadTask(target);
            if (task == null) {
                return false;
            }

            // The entry is stored before execute, while the lock is held, so a task that finishes
            // at once still finds its entry in retryLoad and finishLoad.
            itemTasks.put(target, new LoadEntry(task));
            executor.execute(task);
        }
        return true;
    }

}
