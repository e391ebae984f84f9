package com.zenratra.keosklib.viewer.loadmanager;

import android.os.Handler;

import com.zenratra.keosklib.util.Log;

import java.util.Locale;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.Callable;
import java.util.concurrent.CancellationException;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.FutureTask;
import java.util.concurrent.PriorityBlockingQueue;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;

/**
 * <p>
 * The Loadmanager is responsible for all the thread (worker) executions within its pool of threads.
 * </p>
 * <p> The result of each worker is delivered on the thread that created the load manager. </p>
 */
public class LoadManager
{    
    
    // Sets the amount of time an idle thread will wait for a task before terminating
    private static final long KEEP_ALIVE = 1L;
    
    // Sets the initial threadpool size to 5
    private static final int CORE_POOL_SIZE = 5;
    
    // Sets the maximum threadpool size to 20
    private static final int MAXIMUM_POOL_SIZE = 20;
    
    /**
     * Initial capacity of the worker queue
     */
    private static final int QUEUE_SIZE = 30;
    
    /**
     * Thread executor that supervises the worker threads which suit to each job.
     */
    private ThreadPoolExecutor mExecutor = null;
    
    /**
     * Orders the pending workers by priority
     */
    private BlockingQueue<Runnable> mWorkerRunnableQueue = null;
    
    private ExecutorType mExecutorType;
    
    private int mNumOfFixedThreads = 1;
    
    /**
     * Gives each task its creation order, used for ordering tasks of equal priority
     */
    private final AtomicLong mSequence = new AtomicLong(0);
    
    /**
     * Handler to deliver the result of a task (after the doInBackground) to the creating thread
     */
    private final Handler mHandler = new Handler();
    
    /** Creates the numbered threads of the pool */
    private ThreadFactory mThreadFactory = new ThreadFactory() {
        private final AtomicInteger mCount = new AtomicInteger(1);

        @Override
        public Thread newThread(Runnable r)
        {
            // The factory is shared by rebuilt executors, so thread numbering continues after
            // stopAllTasks.
            return new Thread(r, "LoadManager Thread #" + this.mCount.getAndIncrement());
        }
    };
    
    /**
     * The Handler is created with the LoadManager, so the constructing thread must have a Looper;
     * results are delivered there.
     */
    public LoadManager ()
    {
    		createBoundedExecutor();
    }
    
    /**
     * numberOfThreads must be positive. It is kept so that a pool stopped by stopAllTasks is
     * rebuilt with the same size.
     */
    public LoadManager (int numberOfThreads)
    {
    		mNumOfFixedThreads = numberOfThreads;
    		createFixedExecutor(numberOfThreads);
    }

    /**
     * Executes a worker to be run by a thread from the thread pool.
     * @param worker of {@link WorkerCallable} type 
     * @return {@link LoadManagerTask} instance 
     * @throws NullPointerException if the input worker is null 
     */
    public LoadManagerTask executeLoadWorker (WorkerCallable worker)
    {
    		// After stopAllTasks the executor is rebuilt with the type it had before.
    		if (mExecutor == null)
    		{
    			createExecutor();
    		}
        LoadManagerTask task = new LoadManagerTask(worker);
        // A task handed straight to a newly started thread skips the queue; priority ordering only
        // applies to tasks waiting in the queue.
        mExecutor.execute(task);
        return task;
    }
    
    /**
     * Cancels and also removes a worker from the queue
     * @param task <code>LoadManagerTask</code> 
     */
    public void removeLoadWorker (LoadManagerTask task)
    {
    	if (mExecutor != null)
    	{
    		// Cancel first so that a running task is interrupted and its result dropped; remove
    		// only takes the task out if it is still queued. Does nothing once stopAllTasks has
    		// cleared the executor.
    		task.cancel(true);
            mExecutor.remove(task);
    	}
    }
    
    /**
     * Stops the worker tasks by force 
     */
    public void stopAllTasks ()
    {
    		if (mExecutor != null)
    		{
			// Interrupts running tasks. Queued tasks are discarded without being cancelled, so
			// their done() never runs and doOnMainThread is never called for them.
			mExecutor.shutdownNow();
			// The next worker recreates the executor
	    		mExecutor = null;
    		}
    }
    
    /**
     * Creates a custom bounded {@link ThreadPoolExecutor} instance that runs
     * the queued tasks by priority.
     */
    private void createBoundedExecutor ()
    {
    		mWorkerRunnableQueue = new PriorityBlockingQueue<Runnable>(QUEUE_SIZE);
        mExecutorType = ExecutorType.BOUNDED;
        // PriorityBlockingQueue has no capacity limit (QUEUE_SIZE is only its start size), so
        // threads beyond CORE_POOL_SIZE are not created.
        mExecutor = new ThreadPoolExecutor (CORE_POOL_SIZE, MAXIMUM_POOL_SIZE, KEEP_ALIVE, TimeUnit.SECONDS, mWorkerRunnableQueue,  mThreadFactory);
    }
    
    private void createFixedExecutor (int numberOfThreads)
    {
    		mWorkerRunnableQueue = new PriorityBlockingQueue<Runnable>(QUEUE_SIZE);
    		mExecutorType = ExecutorType.FIXED;
        mExecutor = new ThreadPoolExecutor (numberOfThreads, numberOfThreads, 0L, TimeUnit.MILLISECONDS, mWorkerRunnableQueue,  mThreadFactory);
    }
    
    private void createExecutor ()
    {
    		switch (mExecutorType)
    		{
	    		case BOUNDED:  
	    			createBoundedExecutor();
	    			break;
	    		case FIXED: 	
	    			createFixedExecutor(mNumOfFixedThreads);
	    			break;
	    		default:
	    			break;
    		}
    }
    
    private enum ExecutorType
    {
    		BOUNDED, FIXED
    }
    
    public class LoadManagerTask extends FutureTask<Object> implements Comparable<LoadManagerTask>
    {
    		 private final String LOG_TAG = LoadManagerTask.class.getSimpleName();
    		 
    		 private WorkerCallable mWorker;
    		 
    		 private long mSequenceNumber;
    		 
		 public LoadManagerTask(WorkerCallable callable) 
		 {
			super(callable);
			this.mWorker = callable;
			this.mSequenceNumber = mSequence.getAndIncrement();
		 }
    		 
		 public WorkerCallable getWorker()
		 {
			 return this.mWorker;
		 }
    	 
		 @Override
		 protected void done() 
		 {
		    Object result = null;
	    	try 
	    	{
	    		if (!isCancelled())
	    		{
	    			result = this.get();
	    		}
	    	} 
	    	catch (InterruptedException ie)
	    	{
	    	    Log.e(LOG_TAG, String.format(Locale.US, "worker with prio %s interrupted: %s", mWorker.getPriority(), ie.getLocalizedMessage()));
	    	}
	    	catch (ExecutionException ee)
	    	{
	    	    ee.printStackTrace();
	    	}
	    	catch (CancellationException ce)
	    	{
	    	    ce.printStackTrace();
	    	}
	    	// Cancelled tasks deliver nothing. After an ExecutionException the result stays null
	    	// and doOnMainThread is still called with null.
	    	if (!isCancelled())
	    	{
	    	    final Object resultFinal = result;
	    	    mHandler.post(new Runnable() 
	    	    {
	    			@Override
	    			public void run() 
	    			{
		    			mWorker.doOnMainThread(resultFinal);
	    			}
	    	    });
	    	}
		 }
		 
		@Override
		public int compareTo(LoadManagerTask another) 
		{
		    // Higher levels sort first. Among equal levels the lower sequence number (earlier
		    // task) sorts first, and 0 is returned only for the same object. Example: an UNLOAD
		    // task created seventh runs before a LOAD task created second.
		    int result = -1;
		    if (this.getWorker().getPriority().getLevel() < another.getWorker().getPriority().getLevel()) 
		    {
		        result = 1;
		    } 
		    else if (this.getWorker().getPriority().getLevel() ==  another.getWorker().getPriority().getLevel()) 
		    {
		        if (this == another) 
		        {
		            result = 0;
		        } 
		        else if (this.mSequenceNumber >= another.mSequenceNumber) 
		        {
		            result = 1;
		        }
		    }
		    return result;
		}
    }
    
    public static abstract class WorkerCallable implements Callable<Object>
    {
    		public enum Priority
    		{
    			/**
    			 * PRELOAD, LOAD and RENDER share level 1, so among them the queue keeps creation
    			 * order; only UNLOAD (level 2) moves ahead.
    			 */
    			PRELOAD(1),
    			LOAD(1),
    			RENDER(1),
    			UNLOAD(2)
    			;
    			
    			private int mLevel;
    			
    			Priority(int level)
    			{
    				mLevel = level;
    			}    
    			public int getLevel() { return mLevel; }
    		}
    		
    		private Priority mPriority;
    		
        public WorkerCallable (Priority priority)
        {
            this.mPriority = priority;
        }
        
        @Override
		public Object call() throws Exception 
        {
		    	// Set on every run because pool threads are reused and would otherwise keep the
		    	// priority of the previous task.
		    	switch (this.mPriority)
			{
			    case PRELOAD:
			    	android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_DEFAULT);
				break;
			    case LOAD:
			    	android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_BACKGROUND);
			    break;
			    case RENDER:
			    case UNLOAD:
			    android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_LOWEST);
			    break;
			    default:
			    break;
			}
            return doInBackground();
		}
        
        public Priority getPriority () { return this.mPriority; }
        
	public abstract Object doInBackground();
	public abstract void doOnMainThread (Object result);
    }
}
