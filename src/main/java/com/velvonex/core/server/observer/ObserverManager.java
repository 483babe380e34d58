/*
 * A process-wide broadcaster that adds each observer only once. Every EventMessage passed to
 * notifyObservers goes to the observers in the order they were added, on the caller's thread.
 */
package com.velvonex.core.server.observer;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Hands each EventMessage to every observer added; the SDK adds its analytics recorder at init.
 */
public class ObserverManager {

    public interface Observer {
        void update(EventMessage message);
    }

    private static ObserverManager sInstance;

    /**
     * Copy-on-write, so an observer can be added during a notification loop; the running loop
     * keeps the list as it was when it started.
     */
    private final List<Observer> mObservers = new CopyOnWriteArrayList<>();

    private ObserverManager() {
    }

    public static synchronized ObserverManager getInstance() {
        if (sInstance == null) {
            sInstance = new ObserverManager();
        }
        return sInstance;
    }

    public void addObserver(Observer observer) {
        if (!mObservers.contains(observer)) {
            mObservers.add(observer);
        }
    }

    public void notifyObservers(EventMessage message) {
        for (Observer observer : mObservers) {
            observer.update(message);
        }
    }
}
