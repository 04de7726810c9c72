package de.selsavel.server.events;

import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.Consumer;

public class ListenerUtil {
    /**
     * Returns a consumer that batches elements and hands them on after delayMs in one list.
     */
    public static <T> Consumer<T> throttle(final long delayMs, final Consumer<List<T>> throttled) {
        // collect the elements and pass them on together once the delay has passed.
        if (delayMs > 0) {
            // One timer thread per throttled consumer, never cancelled here.
            final Timer timer = new Timer();
            final Object lock = new Object();
            final ArrayList<T> list = new ArrayList<>();
            final AtomicBoolean timerRunning = new AtomicBoolean(false);
            return t -> {
                synchronized (lock) {
                    list.add(t);
                    // Only the first element of a batch schedules a run; later ones within the
                    // delay just join the list.
                    if (!timerRunning.getAndSet(true)) {
                        // timer not started
                        final TimerTask timerTask = new TimerTask() {
                            @Override
                            public void run() {
                                synchronized (lock) {
                                    // A copy is passed so that clearing the list does not change
                                    // what the consumer received; the consumer runs while the lock
                                    // is held, which blocks new elements.
                                    try {
                                        throttled.accept(new ArrayList<>(list));
                                    } catch (RuntimeException e) {
                                        // keep the timer thread alive for later batches
                                        e.printStackTrace();
                                    } finally {
                                        list.clear();
                                        timerRunning.set(false);
                                    }
                                }
                            }
                        };
                        timer.schedule(timerTask, delayMs);
                    }
                }

            };
        } else {
            // without a delay every element is passed on directly as a single element list.
            return t -> {throttled.accept(List.of(t));};
        }
    }
}
