/*
 * Queues deferred events and sends each as an HTTP GET from an endless loop in run. run swaps out
 * the whole queue under the lock, sends in order until one fails, then puts the unsent ones back
 * at the front. A failed send requeues the event at the tail if younger than five minutes and
 * slows the loop to 5000 ms; a success restores 50 ms.
 */
package vigo.sdk;

import android.os.SystemClock;

import java.util.LinkedList;
import java.util.concurrent.locks.ReentrantLock;

public class EventSender implements Runnable {
    public EventSender() {
        list = new LinkedList<DefferedEvent>();
        delay = 50;
    }

    private static long TIMEOUT = 5*60*1000;    // 5 minutes
    LinkedList<DefferedEvent> list;
    private long delay;
    private final ReentrantLock lock = new ReentrantLock();
    private static final String TAG = "vigo.eventsender";

    void addEvent(DefferedEvent event) {
        lock.lock();
        list.addLast(event);
        lock.unlock();
    }

    protected boolean process_event(DefferedEvent event) {
        VigoResponse response = utils.executeGet(event.URI.toString(), null);
        if (-1 == response.code) {
            long currentTime = System.currentTimeMillis();
            // Events older than TIMEOUT are dropped after a failure.
            if(TIMEOUT > (currentTime - event.timestamp)) {
                addEvent(event);
            }
            delay = 5*1000;
            Log.d(TAG, "sendVigoEvent: error occured while send request");
            return false;
        }
        delay = 50;
        if (response.body != null) {
        }
        return true;
    }

    @Override
    public void run() {
        while (true) {
            LinkedList<DefferedEvent> pending = null;
            lock.lock();
            pending = list;
            // The swap keeps addEvent from waiting on network calls.
            list = new LinkedList<DefferedEvent>();
            lock.unlock();
            {
                boolean status = true;
                while (status && !pending.isEmpty()) {
                    DefferedEvent event = pending.getFirst();
                    pending.removeFirst();
                    status = process_event(event);
                }
                lock.lock();
                // Unsent events go ahead of ones added meanwhile; the failed event itself was
                // already appended at the tail.
                list.addAll(0, pending);
                lock.unlock();
            }
            SystemClock.sleep(delay);
        }
    }

}
