package com.amazon.alexa.vsk.clientlib.internal.endpoint;

import com.amazon.alexa.vsk.clientlib.internal.util.DataStorageHelper;
import com.amazon.alexa.vsk.clientlib.internal.util.EventType;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * This class represents all the events that the client will not fire.
 */
public class AlexaApiEndpointConfig {
    private final static String ENDPOINT_CONFIG_KEY = "AlexaApiEndpointConfig";
    
    private final List<EventType> blockedEvents;
    
    public AlexaApiEndpointConfig(List<EventType> blockedEvents) {
        this.blockedEvents = blockedEvents;
    }
    
    /**
     * Saves the config to data storage under a key
     */
    void writeToDataStorage(DataStorageHelper dataStorageHelper) {
        Set<String> blockedEventsAsStrings = new HashSet<>();
        
        // The blocked events are stored as a set, so duplicates collapse and order is lost on a
        // round trip.
        for (int i = 0; i < blockedEvents.size(); i++) {
            blockedEventsAsStrings.add(blockedEvents.get(i).toString());
        }
        
        dataStorageHelper.putSet(ENDPOINT_CONFIG_KEY, blockedEventsAsStrings);
    }
    
    /**
     * Makes an AlexaApiEndpointConfig from dataStorage
     * @return An AlexaApiEndpointConfig that is what was saved last
     */
    static AlexaApiEndpointConfig getFromDataStorage(DataStorageHelper dataStorageHelper) {
        // The contains check comes after this read, so an absent key gives an empty list rather
        // than the default set.
        Set<String> blockedEvents = dataStorageHelper.getSet(ENDPOINT_CONFIG_KEY, new HashSet<>());
        List<EventType> blockedEventsList = new ArrayList<>();
        
        if (!dataStorageHelper.contains(ENDPOINT_CONFIG_KEY)) {
            return new AlexaApiEndpointConfig(blockedEventsList);
        }
        
        for (String item : blockedEvents) {
            // valueOf throws IllegalArgumentException for any stored name that no longer matches
            // an EventType constant.
            EventType eventType = EventType.valueOf(item);
            blockedEventsList.add(eventType);
        }
        
        return new AlexaApiEndpointConfig(blockedEventsList);
    }
    
    /**
     * Deletes config from data storage
     */
    static void clearCachedConfig(DataStorageHelper dataStorageHelper) {
        dataStorageHelper.remove(ENDPOINT_CONFIG_KEY);
    }
    
    public List<EventType> getBlockedEvents() {
        return blockedEvents;
    }
}
