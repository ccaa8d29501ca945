package com.ti.dvt.debug.server.extensions;

import com.ti.debug.engine.IDspTask;
import com.ti.debug.engine.IDspUser;
import com.ti.debug.engine.events.types.IBooleanEventListener;
import com.ti.debug.engine.events.types.ISimpleEventListener;

/**
 * The layer above the {@link IDspUser} that decides upon when to "really"
 * ask the underlying connection for its status.
 * The status is cached until the connection state changes; the cache is
 * only used when chosen by the
 * {@link #createSyncDspUser(IDspTask, IDspUser) factory method}.
 */
public class ConnStatusPolicy extends ExtDspUser {

    /**
     * Read once at class load. It is true only when the cce.connStatus.cache property is "true".
     */
    private static final boolean CACHE_CONN_STATUS =
            Boolean.getBoolean("cce.connStatus.cache");
    
    /**
     * Null means nothing is cached. The boxed type keeps null apart from every ordinal. Volatile
     * lets readers see a reset made by an event thread.
     */
    private volatile Integer connectionStatus;
    
    /**
     * Any connect, connect-failed, disconnected or disconnecting event clears the cache. The next
     * connectionStatus() call then asks the connection again.
     */
    private class ConnectionStatusResetter 
            implements ISimpleEventListener, IBooleanEventListener {

        public synchronized void onEvent() {
            connectionStatus = null;
        }

        /**
         * The flag's value is ignored; either value clears the cache.
         */
        public void onEvent(boolean data) {
            onEvent();
        }
        
    }
    
    private final ConnectionStatusResetter connectionStatusResetter = 
            new ConnectionStatusResetter();
    
    private ConnStatusPolicy(IDspTask dspTask, IDspUser delegate) {
        super(dspTask, delegate);
        // Each listener added here is removed in disposeSyncInterface.
        startConnectionStatusResetter();
    }
    
    private void startConnectionStatusResetter() {
        m_task.getTargetConnection().onConnected().
                addISimpleEventListener(connectionStatusResetter);
        m_task.getTargetConnection().onConnectFailed().
                addISimpleEventListener(connectionStatusResetter);
        m_task.getTargetConnection().onDisconnected().
                addISimpleEventListener(connectionStatusResetter);
        m_task.getTargetConnection().onDisconnecting().
                addIBooleanEventListener(connectionStatusResetter);
    }
    
    private void stopConnectionStatusResetter() {
        m_task.getTargetConnection().onConnected().
                removeISimpleEventListener(connectionStatusResetter);
        m_task.getTargetConnection().onConnectFailed().
                removeISimpleEventListener(connectionStatusResetter);
        m_task.getTargetConnection().onDisconnected().
                removeISimpleEventListener(connectionStatusResetter);
        m_task.getTargetConnection().onDisconnecting().
                removeIBooleanEventListener(connectionStatusResetter);
    }

    
    
    public int connectionStatus() {
        // Non atomic but worst case we call twice the connectionStatus2() 
        // of underlying layers (that will return the right value at call 
        // time so it does not matter).
        final Integer connectionStatus = this.connectionStatus;
        if (connectionStatus == null) {
            // Fetched and stored under the resetter's lock, so a reset made meanwhile is not
            // overwritten by the older status.
            synchronized (connectionStatusResetter) {
                return this.connectionStatus = 
                        m_task.getTargetConnection().getConnectionStatus2().ordinal();
            }
        }
        else {
            return connectionStatus;
        }
    }

    @Override
    public void disposeSyncInterface() {
        // Detaches the four listeners added at construction.
        stopConnectionStatusResetter();
        super.disposeSyncInterface();
    }
    
    /**
     * Get an {@link IDspUser} layered over the provided delegate to call.
     * @param dspTask the {@link IDspTask}.
     * @param dspUser the {@link IDspUser} implementation to "decorate" with
     * this calling policy inclusion.
     * @return the {@link IDspUser} to use.
     */
    public static ExtDspUser createSyncDspUser(IDspTask dspTask, IDspUser dspUser) {
        if (CACHE_CONN_STATUS) {
            return new ConnStatusPolicy(dspTask, dspUser);
        }
        else {
            // Without caching, no listeners are registered and the status is not cached here.
            return new ExtDspUser(dspTask, dspUser);
        }
    }
    
}
