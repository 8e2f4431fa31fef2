/*
 * Groups login events by category in the order they arrive, so a caller can look at the newest one
 * and later drain a whole category as one batch. put appends, getLastEvent reads without removing,
 * consumeAll copies one category's list and removes it, and consumeAllAndReset drains one category
 * and then drops all others. All state lives in one unsynchronized HashMap, so callers must keep
 * access on one thread or coordinate it themselves.
 */
package com.tencent.gcloud.gpm.gem.core.login;

import com.tencent.gcloud.gpm.utils.GPMLogger;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Set;

final class LoginEventHub {

    /**
     * Each list holds events in the order put appended them, so the last element is always the
     * newest.
     */
    private HashMap<String, List<LoginEvent>> mStage2EventMap = new HashMap<>();

    /**
     * Creates the list on the first event of a category; a null category is accepted as an
     * ordinary HashMap key.
     */
    public void put(String eventCategory, LoginEvent event){
        if(event == null) {
            throw new IllegalArgumentException("event can not be null");
        }

        if (mStage2EventMap.get(eventCategory) == null) {
            List<LoginEvent> events = new ArrayList<>();
            events.add(event);
            mStage2EventMap.put(eventCategory, events);
        } else {
            mStage2EventMap.get(eventCategory).add(event);
        }
    }

    /**
     * Returns the map's live key view, which shrinks as categories are removed.
     */
    public Set<String> getAllEventCategory() {
        return mStage2EventMap.keySet();
    }

    public LoginEvent getLastEvent(String eventCategory) {
        List<LoginEvent> eventArray = mStage2EventMap.get(eventCategory);

        // A missing category and an empty list are treated the same.
        if((eventArray == null) || (eventArray.size() == 0)) {
            return null;
        }

        return eventArray.get(eventArray.size() - 1);
    }

    /**
     * Behaves like consumeAll, and then clears every category.
     */
    public List<LoginEvent> consumeAllAndReset(String eventCategory) {
        // Other categories are cleared even when this one had no events.
        List<LoginEvent> events = consumeAll(eventCategory);
        mStage2EventMap.clear();
        return events;
    }

    public List<LoginEvent> consumeAll(String eventCategory) {
        List<LoginEvent> eventArray = mStage2EventMap.get(eventCategory);

        if ((eventArray == null) || (eventArray.size() == 0)) {
            GPMLogger.dispatch(5, "SetEvent");
            // The returned empty list is immutable, so callers must not add to it.
            return Collections.emptyList();
        }

        List<LoginEvent> events = new ArrayList<>(eventArray.size());
        for (int i = 0; i < eventArray.size(); ++i) {
            LoginEvent event = eventArray.get(i);
            if (event == null) {
                GPMLogger.dispatch(4, "SetEvent");
                continue;
            }
            events.add(event);
        }

        // Removes only this category, so events of every other category are kept.
        mStage2EventMap.remove(eventCategory);
        return events;
    }
}
