/*
 * Contract for managing a cloud agent: install it, start or stop it, query its status, and
 * register it through a dialog.
 */
package com.norriria.connect;

public interface CloudConnector {
    boolean ensureAgentInstalled();
    boolean connect();
    boolean disconnect();
    boolean isConnected();
    String getConnectorType();
    void showRegistrationDialog(Runnable onStart, Runnable onSuccess, Runnable onFailure, Runnable onCancel);
}
