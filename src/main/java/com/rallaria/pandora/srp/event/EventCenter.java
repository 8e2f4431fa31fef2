/*
 * Observers register for pairs of source name and event code. notify looks up the list for one
 * pair and copies it while holding the map's lock. It then posts a single runnable to the main
 * looper, which calls each copied observer with a new Event carrying the code. Adding or removing
 * an observer after notify has returned does not change a delivery already posted.
 */
package com.rallaria.pandora.srp.event;

import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Process-wide event bus keyed by source name and event code. UI observers are called on the main
 * thread; adding the same observer again for the same code is a no-op.
 */
public class EventCenter {
    /**
     * Keyed by key(). Lists are never taken out of the map, so a list emptied by removeObserver
     * stays in it, and notify returns early on it.
     */
    private static final Map<String, List<Observer>> sUIObservers = new LinkedHashMap<>();
    private static final Handler sMainHandler = new Handler(Looper.getMainLooper());

    /**
     * For example, source "game" with code 3 gives "game#3". addUIObserver takes a raw name while
     * the other methods take EventSource.name, so both must produce the same string.
     */
    private static String key(String source, int what) {
        return source + "#" + what;
    }

    public static void addUIObserver(Observer observer, String sourceName, int... whats) {
        synchronized (sUIObservers) {
            for (int what : whats) {
                List<Observer> list = sUIObservers.get(key(sourceName, what));
                if (list == null) {
                    list = new ArrayList<>();
                    sUIObservers.put(key(sourceName, what), list);
                }
                if (!list.contains(observer)) list.add(observer);
            }
        }
    }

    public static void removeObserver(Observer observer, EventSource source, int... whats) {
        synchronized (sUIObservers) {
            for (int what : whats) {
                List<Observer> list = sUIObservers.get(key(source.name, what));
                if (list != null) list.remove(observer);
            }
        }
    }

    public static void notify(EventSource source, int what, Event.EventRank rank, Object... args) {
        final Event event = new Event(what);
        final List<Observer> targets;
        synchronized (sUIObservers) {
            List<Observer> list = sUIObservers.get(key(source.name, what));
            if (list == null || list.isEmpty()) return;
            // The copy lets observers be added or removed, even from inside onNotify, while the
            // main-thread loop walks an unchanged list.
            targets = new ArrayList<>(list);
        }
        sMainHandler.post(new Runnable() {
            @Override
            public void run() {
                for (Observer observer : targets) {
                    observer.onNotify(event);
                }
            }
        });
    }
}
