/*
 * Process-wide singleton that runs work either on a cached background thread pool or on the main
 * thread through a Handler. Posting to the main thread can be fire-and-forget or blocking, in
 * which case the caller waits on a lock-and-condition pair until its runnable has finished; a
 * caller already on the main thread just runs the runnable inline.
 */
package fox.ninetales;

import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.locks.Condition;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

public class FXThreadExecutor {

    private static FXThreadExecutor instance = new FXThreadExecutor();

    public static FXThreadExecutor getInstance(){
        return instance;
    }

    private Handler mainHandler;

    private ExecutorService threadPool;

    private FXThreadExecutor(){
        // The instance is built in a static initializer, so the handler targets the looper of
        // whichever thread first loads the class, and runOnUIThread posts there.
        this.mainHandler = new Handler(Looper.myLooper());
        this.threadPool = Executors.newCachedThreadPool();
    }

    public void runOnThread(Runnable r){
        threadPool.execute(r);
    }

    public void runOnUIThread(Runnable r){
        runOnUIThread(r,true);
    }

    private Lock lock = new ReentrantLock();

    private Condition condition = lock.newCondition();

    public void runOnUIThread(final Runnable r, boolean isAsync){
        // On the main thread the runnable runs inline in both modes, which also keeps the blocking
        // mode from waiting on a post that could only run after it returns.
        if(Looper.getMainLooper() == Looper.myLooper()){
            r.run();
            return;
        }
        if(isAsync){
        mainHandler.post(r);
        }else{
            // The lock is held before posting, so the signal cannot fire before await starts. The
            // posted runnable needs the same lock to signal, and await releases it. Each caller
            // waits until its own runnable has run, whichever runnable signalled.
            final boolean[] done = new boolean[1];
            lock.lock();
            try{
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        try{
                            r.run();
                        }finally {
                            lock.lock();
                            try{
                                done[0] = true;
                                condition.signalAll();
                            }finally {
                                lock.unlock();
                            }
                        }
                    }
                });
                // The flag is re-checked after each wake, covering spurious wakeups and signals
                // sent for other waiting callers.
                while(!done[0]){
                    condition.await();
                }
            }catch (InterruptedException e){
                Log.e("fox",e.getMessage(),e);
            }finally {
                lock.unlock();
            }
        }
    }
}
