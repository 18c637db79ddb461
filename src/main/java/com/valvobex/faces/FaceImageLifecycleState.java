package com.valvobex.faces;

/**
 * Stores the state of a face.
 */
public enum FaceImageLifecycleState {
    /**
     * Usual path: PRISTINE, then REQUESTED_FROM_SERVER, then RECEIVED_FROM_SERVER, then LOADED or
     * FAILED_TO_LOAD. A local file hit goes straight from PRISTINE to LOADED.
     */
    PRISTINE, // hasn't been requested from server yet
    REQUESTED_FROM_SERVER, // requested from server but not received yet
    RECEIVED_FROM_SERVER, // received from server, but not loaded yet
    FAILED_TO_LOAD, // received from server, but could not be loaded
    LOADED,
    LOADING_ICON // Is loading, show an icon
}
