package com.evsavel.guides.services;

/**
 * Create an interface that can be used to update the UI from the service.
 */
public interface ServiceUpdateUIListener {
    /**
     * The meaning of the status value is set by whoever calls update.
     */
    public void update(int status);
}
