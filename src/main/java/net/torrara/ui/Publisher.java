/*
 * Routes events to handlers by short topic id. subscribe and unsubscribe edit the shared topic
 * table under the class lock. publish queues delivery on the main looper, where the handlers are
 * read at delivery time and called outside the lock.
 */
package net.torrara.ui;

import android.os.Handler;
import android.os.Looper;
import android.util.SparseArray;

import java.util.ArrayList;
import java.util.List;

import unnamed.EventHandler;

/** Topics that the terminal publishes to; subscribers are called on the main thread. */
public final class Publisher {
    private static final SparseArray<List<EventHandler>> topics = new SparseArray<>();

    private Publisher() {
    }

    public static synchronized void subscribe(short topic, EventHandler handler) {
        List<EventHandler> handlers = topics.get(topic);
        if (handlers == null) {
            handlers = new ArrayList<>();
            topics.put(topic, handlers);
        }
        // A handler added twice to one topic is kept once, so a single unsubscribe removes it.
        if (!handlers.contains(handler)) {
            handlers.add(handler);
        }
    }

    public static synchronized void unsubscribe(short topic, EventHandler handler) {
        List<EventHandler> handlers = topics.get(topic);
        if (handlers != null) {
            handlers.remove(handler);
        }
    }

    /** Posts the event to the main thread for each handler subscribed when it is delivered. */
    public static void publish(final short topic, final int size, final Object object) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                List<EventHandler> handlers;
                synchronized (Publisher.class) {
                    List<EventHandler> subscribed = topics.get(topic);
                    // Copying the list lets a handler subscribe or unsubscribe during delivery
                    // without a ConcurrentModificationException; such changes apply from the next
                    // event.
                    handlers = subscribed == null ? new ArrayList<EventHandler>() : new ArrayList<>(subscribed);
                }
                for (EventHandler handler : handlers) {
                    handler.onEvent(topic, size, object);
                }
            }
        });
    }
}
