/*
 * Stops and starts the CodeMeter service; CmServiceControl brackets code between the two calls.
 */
package com.vector.licensing.client.server;

interface ICmServiceControl {

    void stopCmService();
    void startCmService();
}
