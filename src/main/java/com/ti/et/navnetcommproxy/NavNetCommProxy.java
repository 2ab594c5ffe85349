package com.ti.et.navnetcommproxy;

import com.ti.eps.navnet.ConnectionHandle;
import com.ti.eps.navnet.Context;
import com.ti.eps.navnet.FileAttributes;
import com.ti.eps.navnet.IntegerBox;
import com.ti.eps.navnet.LoginCallbackListener;
import com.ti.eps.navnet.NavNet;
import com.ti.eps.navnet.NodeHandle;
import com.ti.eps.navnet.NodeInfo;
import com.ti.eps.navnet.NodeNotificationListener;
import com.ti.eps.navnet.OpHandle;
import com.ti.eps.navnet.Rectangle;
import com.ti.eps.navnet.ServiceCallbackListener;
import com.ti.eps.navnet.SyncCallbackListener;
import com.ti.et.education.commproxy.CommProxy;
import com.ti.et.education.commproxy.IAuthenticator;
import com.ti.et.education.commproxy.IEvent;
import com.ti.et.education.commproxy.INodeConnectionListener;
import com.ti.et.education.commproxy.INodeID;
import com.ti.et.education.commproxy.INodeInfo;
import com.ti.et.education.commproxy.IProgressListener;
import com.ti.et.education.commproxy.NspireVirtualKeyStroke;
import com.ti.et.education.commproxy.events.NodeRequestEvent;
import com.ti.et.education.commproxy.events.ProcessQueueEvent;
import com.ti.et.education.commproxy.events.UnpromptedSendEvent;
import com.ti.et.education.commproxy.exceptions.BatteryException;
import com.ti.et.education.commproxy.exceptions.BusyException;
import com.ti.et.education.commproxy.exceptions.DataCorruptedException;
import com.ti.et.education.commproxy.exceptions.DataSizeExceededException;
import com.ti.et.education.commproxy.exceptions.DestFileNotAccessibleException;
import com.ti.et.education.commproxy.exceptions.DestFileNotFoundException;
import com.ti.et.education.commproxy.exceptions.DestInvalidFileException;
import com.ti.et.education.commproxy.exceptions.DeviceFileException;
import com.ti.et.education.commproxy.exceptions.DirNotEmptyException;
import com.ti.et.education.commproxy.exceptions.EnumDoneException;
import com.ti.et.education.commproxy.exceptions.FileNotAccessibleException;
import com.ti.et.education.commproxy.exceptions.FileNotFoundInNodeException;
import com.ti.et.education.commproxy.exceptions.FileTypeException;
import com.ti.et.education.commproxy.exceptions.FolderDepthException;
import com.ti.et.education.commproxy.exceptions.FolderStructureNotSupportedException;
import com.ti.et.education.commproxy.exceptions.IllegalArgumentInNodeException;
import com.ti.et.education.commproxy.exceptions.IllegalCharInNameException;
import com.ti.et.education.commproxy.exceptions.IncompleteTransactionException;
import com.ti.et.education.commproxy.exceptions.InvalidConnectionException;
import com.ti.et.education.commproxy.exceptions.InvalidFileException;
import com.ti.et.education.commproxy.exceptions.InvalidNodeHandleException;
import com.ti.et.education.commproxy.exceptions.InvalidPortException;
import com.ti.et.education.commproxy.exceptions.InvalidSessionException;
import com.ti.et.education.commproxy.exceptions.InvalidStateException;
import com.ti.et.education.commproxy.exceptions.LoginException;
import com.ti.et.education.commproxy.exceptions.MultipleCallsDifferentProcessException;
import com.ti.et.education.commproxy.exceptions.MultipleCallsException;
import com.ti.et.education.commproxy.exceptions.NodeCommException;
import com.ti.et.education.commproxy.exceptions.NodeNotResponsiveException;
import com.ti.et.education.commproxy.exceptions.NodeUnresponsibleException;
import com.ti.et.education.commproxy.exceptions.NotSupportedException;
import com.ti.et.education.commproxy.exceptions.NotSuscribedException;
import com.ti.et.education.commproxy.exceptions.OperationCancelledException;
import com.ti.et.education.commproxy.exceptions.OutMemoryException;
import com.ti.et.education.commproxy.exceptions.PathExistsException;
import com.ti.et.education.commproxy.exceptions.PathNameTooLongException;
import com.ti.et.education.commproxy.exceptions.ProtocolException;
import com.ti.et.education.commproxy.exceptions.StorageFullException;
import com.ti.et.education.commproxy.exceptions.UnknownException;
import com.ti.et.education.commproxy.exceptions.VersionException;
import com.ti.et.education.commproxy.utils.FileUtils;

import java.awt.Image;
import java.awt.image.BufferedImage;
import java.awt.image.DataBuffer;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Queue;
import java.util.Vector;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * NavNetCommProxy - Navnet implementation of comm proxy
 */
public class NavNetCommProxy extends CommProxy {

    /**
     * Node type codes returned as they are by getSupportedNodesTypeCodes; 15, 16, 31 and 32 also
     * appear in COLOR_TYPES, so of these seven only 13, 14 and 30 are drawn as grayscale by
     * getScreen.
     */
    public static final byte[] SUPPORTED_NODES_TYPE = { 30, 14, 31, 15, 32, 16, 13 };

    // Singleton pattern implementation
    private static NavNetCommProxy instance = null;
    
    /**
     * init - factory method to create an instance of the NavNetCommProxy.
     * 
     * @param logDir
     *            - User and machine specific directory
     *                                 for log files.  If null, the current 
     *                                 directory will be used instead.
     * @param incomingRootName - App Specific incomming. If null, the url for 
     * Incomming will just be "{$temp-location}/Incomming". Use 
     * CORRECT branding identifier for example "ClassLink" instead of 
     * "Nspire" specific name.
     * 
     * Use Navnet defines <0:silent, 1:error, 2:warn, 3:info, 4:debug, :5 verbose>
     *
     * @return NavNetCommProxy.
     */
    
    public static synchronized NavNetCommProxy init(File logDir,
            String incomingRootName, int overriddenNavnetLogLevelValue)
            throws NavNetInitException {
        // Only one instance can be built through init: nothing in this class clears instance, so a
        // second call throws even after shutdown.
        if (null != instance) {
            throw new IllegalStateException("NavNetCommProxy was already initialized ...");
        }
        // If the constructor throws NavNetInitException the assignment never happens and instance
        // stays null, so init may be called again.
        instance = new NavNetCommProxy(logDir, incomingRootName, overriddenNavnetLogLevelValue);
        return instance;
    }

    /**
     * getInstance For internal use only.
     * 
     * @return NavNetCommProxy.
     */
    public static synchronized NavNetCommProxy getInstance() {
        // Never creates the instance itself, because construction needs the log folder, incoming
        // name and log level that only init receives.
        if (null == instance) {
            throw new IllegalStateException(" NavNetCommProxy needs to be initialized first prior to this call.");
        }
        return instance;
    }
    
    /**
     * Besides normal logging, the level of this logger's parent picks the NavNet library log level
     * in the constructor.
     */
    private static final Logger LOGGER = Logger.getLogger("NavnetCommProxy");
    public static final int IRIS_DEVICE_MAJOR_BUILD_NUMBER = 2;

    /**
     * Values written into the userType box by the login callback: the authenticator's isTeacher
     * answer selects teacher (1), otherwise student (2).
     */
    private static final int USERTYPE_STUDENT = 2;
    private static final int USERTYPE_TEACHER = 1;

    /**
     * Node info per device ID: filled by addNode and getNodeInfo, read through getNodeInfoCached
     * by getScreen, isOSFile, getFileSeparator and the folder validation, and emptied for a device
     * by removeNode.
     */
    private final Map<INodeID, INodeInfo> deviceInfoMap = 
                    Collections.synchronizedMap(new Hashtable<INodeID, INodeInfo>());

    /**
     * At most one sync connection per node, opened lazily by getSyncConnection and reused until
     * removeSyncConnection disconnects it; removeNode drops the entry without disconnecting.
     */
    private final Map<NodeHandle, ConnectionHandle> node2SyncConnection = 
        Collections.synchronizedMap(new Hashtable<NodeHandle, ConnectionHandle>()); 
    
    // NodeHandle maps are kept in a private inner class
    private final NodeMap nodes = new NodeMap();
    
    /**
     * Milliseconds between getNodeInfo attempts in stubbornGetNodeInfo; with 8 attempts there are
     * at most 7 pauses, roughly 3.5 seconds of waiting.
     */
    private static final int NODEINFO_SLEEP = 500;
    //Constants for the message service
    private static final int MESSAGE_LENGTH = 2048;
    /**
     * One-byte message that sendSessionEndMessage sends asynchronously through the message service
     * port.
     */
    private static final int MSG_END_SESSION = 50;
    /**
     * Root-level folder that the one-argument deleteAllFilesFromNode leaves untouched, together
     * with its contents.
     */
    private static final String DEVELOPER_UNIT_FOLDER = "Developer Unit";
    
    /**
     * Temp folder handed to NavNet as the place where files received through the sync service
     * land; syncCallback creates subfolders in it and copies received files out of it.
     */
    private final File incommingRoot;
    /**
     * Passed to syncServiceStart as the outgoing folder; only the full constructor sets it, so
     * startSyncService needs an instance built through init.
     */
    private File emptyOutgoingRoot = null;
    

    /**
     * Static, so it tracks the NavNet sync service for the whole process rather than per instance;
     * startSyncService and stopSyncService change it only on success.
     */
    static boolean syncServiceStarted = false;
    /**
     * Set by shutdown so that NavNet.shutdown runs a single time.
     */
    private boolean shutdownCalled = false;
    /**
     * Volatile because stopLoginService clears it without holding the instance lock, while
     * startLoginService and shutdown read it under that lock.
     */
    private volatile boolean loginServiceStarted = false;
    /**
     * Size of the name buffer enumDirectory hands to dirEnumNext for each entry.
     */
    protected final int MAX_NAME_LENGTH = 512;
    /**
     * Progress reported to listeners runs from 0 to 100, while NavNet operation progress runs from
     * 0 to TOTAL_PROGRESS; a raw value of 2500 is reported as 25.
     */
    private static final int MAX_PROGRESS = 100;
    private static final int TOTAL_PROGRESS = 10000;

    /**
     * Authenticator
     */
    private IAuthenticator authenticator;
    
    /**
     * Max path length for an object in the device.
     */
    private static final int MAX_PATH_LENGTH = 242;
    
    /**
     * Max path length for a folder in the device.
     */
    private static final int FOLDER_MAX_PATH_LENGTH = 230;
     
    /**
     * Mask that turns a signed byte into its unsigned value 0..255 before shifting, combining or
     * hex formatting.
     */
    static final int AND_OPERAND_FF = 0xFF;
    static final int BITS_PER_BYTES = 8;
    static final int NIBBLE_SIZE = 4;

    /**
     * Width of HS screen.
     */
    public static final int NSPIRE_WIDTH = 320;

    /**
     * Height of HS screen.
     */
    public static final int NSPIRE_HEIGHT = 240;

    /**
     * Width of LEAN screen.
     */
    public static final int LEGACY_WIDTH = 96;

    /**
     * Height of LEAN screen.
     */
    public static final int LEGACY_HEIGHT = 64;
    
    /**
     * Notification worker threads are created with a requested stack size of 256 * 1024 = 262144
     * bytes.
     */
    private static final int KILOBYTE= 1024;
    private static final int KILOBYTES_PER_THREAD = 256;

    /**
     * NavNetCommProxy - constructor.
     */
    public NavNetCommProxy() {
        // Builds an instance without calling NavNet.init or registering the node callback, with an
        // empty incoming path and a null outgoing path.
        incommingRoot = new File("");
    } 

    /**
     * NavNetCommProxy - constructor.
     * 
     * @param logDir
     *            - log file directory. Defaults to current directory
     */
    protected NavNetCommProxy(File logDir, String appIncommingRootName, int overriddenNavnetLogLevelValue)
            throws NavNetInitException {

        int result = 1;
        
        // An empty File resolves against the working directory, so with a null logDir the log is
        // navnetlog.csv there.
        File logDir2Use = new File("");
        
        if (null != logDir) {
            logDir2Use = logDir;
        }
        File logFile = new File(logDir2Use,"navnetlog.csv");
        
        // If the logger level is under info (i.e. warnings & less important events)
        // we'll use log level 5 (verbose) for the NavNet Lib log level.
        // Otherwise default to log at level 3 (INFO).
        int navnetLogLevel = (LOGGER.getParent().getLevel().intValue() < Level.INFO.intValue()) ? 5 : 3;
        // An override is accepted only inside 0..5: -1 keeps the level derived from the logger (5
        // when the parent logs below INFO, else 3), and 7 is ignored the same way.
        if ((overriddenNavnetLogLevelValue >= 0) && (overriddenNavnetLogLevelValue <= 5)) {
            navnetLogLevel = overriddenNavnetLogLevelValue;            
        }
     
        LOGGER.fine("Calling NavNet.init"  );
        // The log path is wrapped in quotes so a folder name with spaces stays one argument; with
        // level 3 and log folder /tmp the string is -c 0 -d 3 -l "/tmp/navnetlog.csv".
        result = NavNet.init("-c 0 -d " + navnetLogLevel + " -l \"" + logFile.getAbsolutePath() + "\"");
        
        // -287 is tolerated; any other non-success result aborts initialization.
        if ((result != 1) && (result != -287)) {
            // Every failing code except -288 is reported as unable to start the server; -288 gets
            // its own cause.
            NavNetInitExceptionCause cause = NavNetInitExceptionCause.NAVNET_LIB_UNABLE_TO_START_SERVER;
            if (result == -288) {
                cause = NavNetInitExceptionCause.NAVNET_LIB_INCOMPATIBLE_VERSION_RUNNING;
            }
            LOGGER.severe("NavNet.init failed with return code: " + result);

            throw new NavNetInitException(cause);
        }

        LOGGER.fine("NavNet.init returned with result=" + result );
        
        LOGGER.fine("Calling NavNet.registerNotifyCallback" );       
        // Registered before any node can be reported, so every add or remove notification reaches
        // NodeListener and its queue.
        NavNet.registerNotifyCallback(new NodeListener());
        LOGGER.fine("NavNet.registerNotifyCallback returned");
        
        
        File dummyFile = null;
        try {
            // The temp file only locates the system temp folder; it is marked for deletion at exit
            // and both working folders are made next to it.
            dummyFile = File.createTempFile("ClassLink","tmp");
        }
        catch (IOException ioe) {
            LOGGER.severe("Could not create temp file.  Sync service handler has nowhere to put incomming files.");
            throw new NavNetInitException(NavNetInitExceptionCause.TMP_FOLDER_NOT_ACCESSIBLE);
        }
        dummyFile.deleteOnExit();
        String prefix = appIncommingRootName;
        if (null == prefix) {
            // Default in an empty string
            prefix = "";
        }
        
        // With prefix Lab the folder is <temp>/LabIncomming, and with a null prefix just
        // <temp>/Incomming; the mkdir result is not checked, so an existing folder is simply
        // reused.
        incommingRoot = new File(dummyFile.getParentFile(), prefix + "Incomming");
        incommingRoot.mkdir();
        
        // Empty folder given to the sync service as its outgoing root, named the same way with the
        // suffix EmptyDir.
        emptyOutgoingRoot = new File(dummyFile.getParentFile(), prefix + "EmptyDir");
        emptyOutgoingRoot.mkdir();
    }
 
    /*
     * startLoginService
     *
     * @return int - result of NavNet login service start operation.
     */
    public synchronized int startLoginService() {

        LOGGER.info("Calling NavNet.loginServiceStart"  );

        int result = 1;
        
        // The synchronized method and the flag keep two callers from starting the service twice;
        // when already started the call returns 1 without touching NavNet.
        if (!loginServiceStarted) { 
            result = NavNet.loginServiceStart(new NavNetLoginCallbackListener());
            // A result of zero or less is a failure and leaves the flag clear, so a later call
            // tries again.
            if (result <= 0) {
                LOGGER.severe("NavNet.loginServiceStart failed with return code: " + result);
            }
            else {
                LOGGER.info("NavNet.loginServiceStart succeeded. Returned result = " + result);
                loginServiceStarted = true;
            }
        }
        return result;
    }
    
    /*
     * startSyncService Starts the NavNet sync service once.
     * 
     * Returns the NavNet result.
     */
    public synchronized int startSyncService() {

        // A second start returns 1 without calling NavNet, since the flag is static and shared by
        // every caller.
        if (syncServiceStarted) {
            return 1;
        }

        int result = 1;

        LOGGER.fine("Calling NavNet.syncServiceStart" );
        SyncListener syncListener = new SyncListener();
        // Only a negative result counts as failure here; zero is treated as success and marks the
        // service started, unlike the login service where zero fails.
        if((result = NavNet.syncServiceStart(0, incommingRoot.getAbsolutePath(),
                emptyOutgoingRoot.getAbsolutePath(), syncListener)) < 0) {
            LOGGER.severe("NavNet.syncServiceStart failed with return code: " + result);
        } 
        else {
            syncServiceStarted = true;
            LOGGER.fine("NavNet.syncServiceStart returned with result=" + result);
        }

        return result;
    }

    /*
     * stopSyncService Method
     *
     * Stops the NavNet sync service; once stopped, startSyncService can start it again.
     * Returns the NavNet result.
     */
    public synchronized int stopSyncService() {
        int result = NavNet.syncServiceStop();
        // The flag is cleared only on a positive result, so after a failed stop startSyncService
        // still sees the service as running and returns 1.
        if (result > 0) {
            syncServiceStarted = false;
        }
        return result;
    }

    // Node notifications are queued and processed in separate threads
    private Queue<NodeNotificationEvent> nodeNotificationQueue = new LinkedList<NodeNotificationEvent>();
    /**
     * Notification event code for a node appearing; the worker thread treats every other code as a
     * removal.
     */
    private static int ADD_EVENT = 1;
    /**
     * Code used only for events built by the login callback; they go straight to addNode, are
     * never queued, and stubbornGetNodeInfo skips its removal check for them.
     */
    private static int LOGIN_EVENT = 3;
    /**
     * Every queued notification with its arrival time, kept until its worker has checked it; used
     * to detect that a later notification for the same handle arrived.
     */
    private ArrayList<NodeNotificationEvent> nodesOnTime = new ArrayList<NodeNotificationEvent>();
    /**
     * Scratch fields shared by the callback and the workers; they are written only while
     * nodeNotificationQueue is locked.
     */
    NodeNotificationEvent nodeOnTime;
    NodeNotificationEvent validateNode;
    /**
     * Results of isFolderPath for a path whose attributes were read; any other NavNet result comes
     * back unchanged.
     */
    private static final int IS_FOLDER = 1;
    private static final int IS_FILE = 2;

    /*
     * Inner class
     * 
     * NodeNotificationEvent
     */

    private class NodeNotificationEvent {

        /**
         * Handle given by NavNet; events for the same node are matched by reference identity, not
         * equals.
         */
        private NodeHandle node;
        /**
         * ADD_EVENT, LOGIN_EVENT or any other code NavNet passes, which the worker treats as
         * removal.
         */
        private int event;
        /**
         * Arrival time in milliseconds; a later time for the same handle supersedes this event.
         */
        private long callBackTime;

        public NodeNotificationEvent(NodeHandle node, int event, long callBackTime) {
            this.node = node;
            this.event = event;
            this.callBackTime = callBackTime;
            
        }

        public NodeHandle getNodeHandle() {
            return node;
        }

        public int getEvent() {
            return event;
        }

        private long getCallBackTime() {
            return callBackTime;
        }
    }

    
    /*
     * NodeListener Inner class
     * 
     */
    @SuppressWarnings("synthetic-access")
    private class NodeListener implements NodeNotificationListener {

        private String name_event;
        private long time;

        /**
         * Runs on a NavNet thread; it records the event, then starts one worker thread per
         * notification so the callback returns without waiting for node info.
         */
        public void nodeNotificationCallback(NodeHandle node, int event) {

            synchronized (notificationThreadLock) {
                LOGGER.fine("nodeNotificationCallback(" + nodeHandleToString(node) + ", " + event + ")");
                // No need to synchronize entire event, just the add so no other
                // event can have the current node.
                int headEvent;
                // The queue lock guards the queue, nodesOnTime and the shared scratch fields
                // together, so an event is in both collections before any worker can look at them.
                synchronized (nodeNotificationQueue) {
                    time = System.currentTimeMillis();
                    nodeOnTime = new NodeNotificationEvent(node, event, time);
                    nodesOnTime.add(nodeOnTime);
                    nodeNotificationQueue.add(nodeOnTime);
                    // The thread name is taken from the oldest queued event, not the one just
                    // added, because the worker polls the head of the queue rather than its own
                    // event.
                    headEvent = nodeNotificationQueue.element().getEvent();
                }
                if(headEvent == ADD_EVENT){
                	name_event = "ADD NODE THREAD";
                }else{
                	name_event = "REMOVE NODE THREAD";
                }
                Runnable runner = new Runnable() {

                    public void run() {
                        NodeNotificationEvent notificationEvent;
                        synchronized (nodeNotificationQueue) {
                            // Each worker takes whichever event is oldest; with one worker per
                            // event the queue empties, though not necessarily in thread start
                            // order.
                            notificationEvent = nodeNotificationQueue.poll();
                        }
                        if(notificationEvent != null){
                            // An event is dropped when a newer notification for the same handle
                            // exists, so for an add followed quickly by a remove only the remove
                            // is acted on.
                            if(validateNodeOnTime(notificationEvent)){
                                if (notificationEvent.getEvent() == ADD_EVENT) {
                                    addNode(notificationEvent);
                                } else {
                                    removeNode(notificationEvent);
                                }
                            }else{
                                LOGGER.info("We have similar events for the same nodeHandle");
                            }
                        }else{
                            LOGGER.severe("Trying to notify on an emtpy queue");
                        }
                    }
                };
                // A null thread group places the new thread in the creating thread's group.
                Thread thread = new Thread(null,runner,name_event,KILOBYTES_PER_THREAD*KILOBYTE);
                thread.start();
            }
        }


    }
    
    /**
     * Scans every recorded event for the same handle with a later time; this event leaves the list
     * whatever the answer. Example: add at t=100 and remove at t=105 for one handle: the add's
     * check finds the remove and returns false, the remove's check finds nothing later and returns
     * true.
     */
    private boolean validateNodeOnTime(NodeNotificationEvent nodeOnTime) {
        
        // nodesOnTime and validateNode are shared with the callback and other workers
        synchronized (nodeNotificationQueue) {
            for(int i = 0; i < nodesOnTime.size(); i++){
                validateNode = nodesOnTime.get(i);
                if((nodeOnTime.getNodeHandle() == validateNode.getNodeHandle())&& (nodeOnTime.getCallBackTime() < validateNode.getCallBackTime())){                
                    nodesOnTime.remove(nodeOnTime);
                    return false;
                }
            }
            nodesOnTime.remove(nodeOnTime);
            return true;
        }
    }

    /**
     * Asks whether a non-add notification for the same handle arrived after this event; only when
     * it finds one does it take this event out of the list and return true. Later add events are
     * ignored, so stubbornGetNodeInfo keeps retrying through them.
     */
    private boolean validateNodeRemove(NodeNotificationEvent nodeOnTime) {
        
        // nodesOnTime and validateNode are shared with the callback and other workers
        synchronized (nodeNotificationQueue) {
            for(int i = 0; i < nodesOnTime.size(); i++){
                validateNode = nodesOnTime.get(i);
                if((nodeOnTime.getNodeHandle() == validateNode.getNodeHandle())&& (nodeOnTime.getCallBackTime() < validateNode.getCallBackTime())){                
                    if(validateNode.getEvent() != ADD_EVENT){

                        nodesOnTime.remove(nodeOnTime);
                        return true;
                    }
                }
            }
            return false;
        }
    }
    
    /**
     * Logs the handle of every recorded event; it reads the list without taking the queue lock.
     */
    private void printMap() {
        LOGGER.info("PRINTING MAP");
        NodeNotificationEvent validateNode;
        for(int i = 0; i < nodesOnTime.size(); i++){
            
            validateNode = nodesOnTime.get(i);            
            LOGGER.info("NODE" + validateNode.getNodeHandle());
       }
        
    }


    /*
     * getNodeInfo Fetches the node info from the device and caches it.
     */
  
    @Override
    public INodeInfo getNodeInfo(INodeID deviceID) throws NodeCommException, NodeNotResponsiveException {
    	// Always queries the node and replaces the cached entry, unlike getNodeInfoCached, which
    	// only reads the cache.
    	INodeInfo deviceInfo = null;
        
        NodeHandle nodeHandle = nodes.get(deviceID);
        NodeInfo  nodeInfo = new NodeInfo();

        // Locking the handle serializes this query with stubbornGetNodeInfo and other info queries
        // on the same node.
        synchronized (nodeHandle) {
            OpHandle opHandle = NavNet.createOperationHandle();

            LOGGER.fine("Calling NavNet.getNodeInfo node=" + nodeHandleToString(nodeHandle));
                    
            int result = NavNet.getNodeInfo(nodeHandle, opHandle, nodeInfo);

            LOGGER.fine("NavNet.getNodeInfo node=" + nodeHandleToString(nodeHandle) + " returned result="
                    + result);

            // The op handle is destroyed before the result is checked, so it is released on the
            // failure paths too.
            NavNet.destroyOperationHandle(opHandle);
       
            // On failure the cache keeps its previous entry; -259 becomes
            // NodeNotResponsiveException and any other result besides 1 a NodeCommException.
            if (result != 1) {
                if (result == -259) {
                    throw new NodeNotResponsiveException();
                } else {
                    throw new NodeCommException();
                }
            } 
            
            deviceInfo = new NavNetNodeInfo(nodeInfo);
            deviceInfoMap.put(deviceID, deviceInfo);
            
        }
        return deviceInfo;
    }
    
    /*
     * stubbornGetNodeInfo Some times when the device is just added we cannot immediatly get the
     * device info, this code forces getNodeInfo to try several times.
     */
    private int stubbornGetNodeInfo(NodeHandle node, NodeInfo nodeInfo, NodeNotificationEvent notificationEvent) {
        // Starting at -259 makes the loop run at least once; any other result ends it at once, so
        // only that code is retried.
        int result = -259;
        int retry = 8;
        // Holds the handle's lock for the whole retry loop, sleeps included, so getNodeInfo on the
        // same node can wait several seconds.
        synchronized (node) {
            while ((result == -259) && (retry > 0)) {
                OpHandle opHandle = NavNet.createOperationHandle();

                LOGGER.fine("Calling NavNet.getNodeInfo node=" + nodeHandleToString(node));

                result = NavNet.getNodeInfo(node, opHandle, nodeInfo);

                LOGGER.fine("NavNet.getNodeInfo node=" + nodeHandleToString(node) + " returned result=" + result);

                NavNet.destroyOperationHandle(opHandle);

                retry--;

                // Sleeps only when another attempt follows. Example: answers -259, -259, 1 give
                // two pauses and return 1 after about one second; eight -259 answers return -259.
                if ((result == -259) && (retry > 0)) {
                    // Give node a little time to get itself together
                    try {
                        Thread.sleep(NODEINFO_SLEEP);
                    } catch (Exception e) {
                    }

                    // Unless this is a login event, stop once a later
                    // remove event for this node has been queued
                    if (notificationEvent.getEvent() != LOGIN_EVENT) {
                        // Returning -259 early makes addNode log the failure and register nothing
                        // for a node that is already being removed.
                        if (validateNodeRemove(notificationEvent))
                            return -259;
                    }
                }
            }
        
            return result;
        }
    }

    /*
     * stopLoginService Method
     */

    public int stopLoginService() {

        // Not synchronized; the flag is cleared before the call, so it ends false even when NavNet
        // reports failure.
        LOGGER.info("Calling NavNet.loginServiceStop"  );

        int result = 1;
        
        loginServiceStarted = false;
        result =  NavNet.loginServiceStop();
        if (result <= 0) {
            LOGGER.severe("NavNet.loginServiceStop failed with return code: " + result);
        }
        else {
            LOGGER.info("NavNet.loginServiceStop succeeded. Returned result = " + result);
        }
        return result;
    }

    /*
     * Inner class
     * 
     * SyncListener
     */

    @SuppressWarnings("synthetic-access")
    private class SyncListener implements SyncCallbackListener {

        /**
         * Called by NavNet for sync requests from a node; the returned code tells NavNet whether
         * to go on, with 1 accepting.
         */
        public int syncCallback(int type, String[] args, int spaceNeeded, OpHandle op, NodeHandle node) {

            LOGGER.fine("syncCallback: node=" + nodeHandleToString(node)
                    + " type=" + type);

            int result = 1;
            IntegerBox progress = new IntegerBox(0);
            
            // For type 2 the progress value selects the phase: 0 means the node is asking
            // permission, anything else means a file has arrived.
            if (type == 2) {

                INodeID nodeID = nodes.get(node);

                result = NavNet.getOperationProgress(op, progress);
                if (progress.getValue() == 0) {
                    // Validating session and node
                    if (nodeID != null && result == 1) {
                        if (authenticator != null && authenticator.isSessionActive()) {
                          if (!authenticator.isNodeInSession(nodeID)) {
                                // -272 rejects a node outside the active session and -5 rejects
                                // every node when no session is active; the login callback answers
                                // with the same two codes.
                                result = -272;
                             }
                        } else {
                            result = -5;
                        }   
                    }
                } else if (nodeID != null && result == 1) {
                    // args[0] holds the path of the file received from the node
                    String pathname = args[0];
                    // args[0] names the received file; its parent path and name are reported as
                    // the original location, while listeners read from the copy.
                    File file = new File(pathname);
                    String originalFileName = file.getName();
                    File parentFile = file.getParentFile();
                    String originalFolderName = "";
                    if (parentFile != null) {
                        originalFolderName = parentFile.getPath();
                    }
                    // The file is copied before the event fires because the original is deleted
                    // right after. Listeners run on another thread and get only the copy.
                    // actualFilePath is null when the received file is missing or could not be
                    // copied, and then the original is kept.
                    String actualFilePath = copyFileToTempLocation(file.getAbsolutePath());
                    //
                    // TODO: Need to handle the possibility of a null filename...
                    //
                    
                    UnpromptedSendEvent event = new UnpromptedSendEvent(nodeID, originalFolderName, originalFileName,
                                                    actualFilePath);
                    fireNodeRequestEvent(event);

                    // The received file is deleted only when the copy exists, so a failed copy
                    // keeps the original and the event carries a null path.
                    if (actualFilePath != null) {
                        file.delete();
                    }
                }
            } 
            else if (type == 6) {
                // For type 6 with progress above zero, a folder named after the last element of
                // args[0] is created directly under incommingRoot, whatever folders args[0] names
                // before it.
                NavNet.getOperationProgress(op, progress);
                if (progress.getValue() > 0) {
                

                    File dir = new File(args[0]);
                    new File(incommingRoot, dir.getName()).mkdirs();
                }
            } 
            // Type 9: the node asks to process the sync queue
            else  
                if (type == 9) {
                NavNet.getOperationProgress(op, progress);
                if (progress.getValue() > 0) {
                    // deviceID is null when the handle is not in the node map, and the event is
                    // fired anyway.
                    INodeID deviceID = nodes.get(node);
                    LOGGER.fine("TI_NN_SYNCTYPE_PROCESS_QUEUE for deviceID=" + deviceID);
                    
                    ProcessQueueEvent event = new ProcessQueueEvent(deviceID);
                    fireNodeRequestEvent(event);
                }
            }

            LOGGER.fine("syncCallback node=" + nodeHandleToString(node) + " type=" + type
                    + "-> " + result);
 
            return result;
        }
    }

    /*
     * fireNodeRequestEvent Method
     */

    @Override
    protected void fireNodeRequestEvent(final NodeRequestEvent event) {

        // Fire the event on a new thread
        Thread thread = new Thread("NavNetCommProxy fireNodeRequestEvent " + event.getNodeID()) {
            @Override
            public void run() {
                // Listeners run on a new thread per event, so the NavNet callback that fired it
                // returns at once; two events may reach listeners in either order.
                NavNetCommProxy.super.fireNodeRequestEvent(event);
            }
        };
        thread.start();
    }

    /*
     * copyFileToTempLocation Method
     */

    private String copyFileToTempLocation(String filePath) {
        // Returns null when the source file does not exist, createTempFile fails or the copy
        // fails; a failed copy's temp file is deleted. The temp name gets prefix "NAV" and the
        // extension as its suffix.
        File destFile = null;
        // Temp names get prefix NAV and, as suffix, whatever FileUtils.getExtension returns for
        // the source name.
        File srcFile = new File(filePath);
        if (srcFile.exists()) {
            String srcFileName = srcFile.getName();
            String srcFileExtension = FileUtils.getExtension(srcFileName);
            File tempFile = null;
            try {
                tempFile = File.createTempFile("NAV", srcFileExtension);
                FileUtils.filecopy(srcFile, tempFile);
                destFile = tempFile;
            } catch (FileNotFoundException e) {
            } catch (IOException e) {
            }
            // A temp file created before a failed copy is deleted so no partial copy is left
            // behind.
            if (destFile == null && tempFile != null) {
                tempFile.delete();
            }
        }
        return (destFile != null) ? destFile.getAbsolutePath() : null;
    }

    /*
     * getSyncConnection
     * 
     * Returns the cached sync service connection of a node, opening one if needed
     */
    private ConnectionHandle getSyncConnection(NodeHandle node) {

        // Opens port 16480 on the first request for a node and caches the handle; later calls
        // reuse it until removeSyncConnection or removeNode drops it.
        ConnectionHandle con = node2SyncConnection.get(node);
        if (con == null) {
            con = new ConnectionHandle();
            NavNet.connect(node, 16480, con);
            node2SyncConnection.put(node, con);
        }

        return con;
    }

    private void removeSyncConnection(NodeHandle node) {
        // Disconnects and forgets the cached connection, so the next getSyncConnection opens a new
        // one; nothing happens when none is cached.
        ConnectionHandle con = node2SyncConnection.get(node);
        if (con != null) {
            NavNet.disconnect(con);
            node2SyncConnection.remove(node);
        }
    }


    /*
     * getHandle Returns Handle of INodeID.
     */
    public NodeHandle getHandle(INodeID nodeID) {
        // Returns null for a device that is not in the node map.
        return nodes.get(nodeID);
    }
    public INodeID[] getConnectedNodes() {
        // getDevices already builds a new array; the clone gives the caller another copy of it.
        return nodes.getDevices().clone();
    }

    /*
     * isLostConnectivityResult Method
     */
    private boolean isLostConnectivityResult(int result) {
        // Codes treated as a lost connection; callers test this before their own switch and throw
        // NodeNotResponsiveException for them.
        return ((result == -273) 
            || (result == -258) 
            || (result == -259));
    }                


    @Override
    public void sendFileToNode(INodeID deviceID, String sourceFilePath, String destFilePath) 
                    throws NodeNotResponsiveException, NodeCommException {

        // Same as the four-argument form with no progress reporting.
        sendFileToNode(deviceID, sourceFilePath, destFilePath, null);
    }

    @Override
    public void sendFileToNode(INodeID deviceID, String sourceFilePath,
                    String destFilePath, IProgressListener progListener) 
                            throws NodeNotResponsiveException, NodeCommException {

        // Unknown devices get NodeNotResponsiveException; known ones either install an OS image or
        // put an ordinary file, as isOSFile decides.
        NodeHandle node = nodes.get(deviceID);
        if (node != null) {
            ConnectionHandle con = getSyncConnection(node);
            OpHandle op = NavNet.createOperationHandle();
            Thread t = null;

            if (progListener != null) {
                // The progress thread polls op until it reads TOTAL_PROGRESS, so it starts after
                // op exists and is joined before op is destroyed.
                t = new Thread(new ProgressRunner(progListener, op));
                t.setName("ProgressMonitorThread");
                t.start();
            }

            int result;
            
            if (isOSFile(deviceID, sourceFilePath)) {

                // Close the sync connection before installing the OS
                removeSyncConnection(node);

                LOGGER.fine("Calling NavNet.installOS for node=" + nodeHandleToString(node)
                        + " sourceFilePath=" + sourceFilePath);

                // installOS addresses the node handle rather than the connection, and the space
                // deficit box is not read here.
                result = NavNet.installOS(node, op, sourceFilePath, new IntegerBox(0));

                LOGGER.fine("NavNet.installOS for node=" + nodeHandleToString(node)
                        + " sourceFilePath=" + sourceFilePath + " returned result=" + result);
            }
            else {
                LOGGER.fine("Calling NavNet.putFile for node=" + nodeHandleToString(node)
                        + " sourceFilePath=" + sourceFilePath);
                result = NavNet.putFile(con, op, sourceFilePath, destFilePath);

                LOGGER.fine("NavNet.putFile for node=" + nodeHandleToString(node)
                        + " sourceFilePath=" + sourceFilePath + " returned result=" + result);
            }
            // On success the listener gets 100/100 and the op progress is forced to
            // TOTAL_PROGRESS, which is what ends the ProgressRunner loop that the join below waits
            // for.
            if (result > 0) {
                if (progListener != null) {
                    progListener.progressUpdate(MAX_PROGRESS,MAX_PROGRESS);
                }
                setOperationMaxProgress(op);
                
            }

            if(t!=null){
            	try{
            		t.join(); // or else t might try and call 
            						// nativeMethod to query op !!!
            	}catch(InterruptedException ie){
            	}
            }
            NavNet.destroyOperationHandle(op);

            if (isLostConnectivityResult(result)) {
                throw new NodeNotResponsiveException();
            }
            // Path-related codes throw DeviceFileException with the raw code; the others become
            // NodeCommException with a semantic code, or -1 with Error.GenericCommFailure when the
            // code is not listed. Example: -271 gives semantic -3 with Error.Battery.
            if (result < 0) {
            	int semanticResult = -1;
            	String msg = "Error.GenericCommFailure";
                switch (result) {
                    case -285:
                    case -284:
                    case -282:
                    case -278:
                    case -276:
                    case -275:
                        msg =  "Error.DeviceFileXfer.Send.BadPath";   
                        throw new DeviceFileException(msg, result);
                    case -283:
                        semanticResult = -8;
                        msg = "Error.DeviceVersionSubfoldersRule";
                        break;                    
                    case -277:
                        semanticResult = -2;
                        msg =  "Error.DeviceFileXfer.PermissionDenied";
                        break;
                    case -271:
                        semanticResult = -3;
                        msg = "Error.Battery";
                        break;
                    case -270:
                        semanticResult = -7;
                        msg = "SendFile.UnsupportedFilesSkipped.Message";
                        break;
                    case -269:
                        semanticResult = -9;
                        msg = "Error.Busy";
                        break;
                    case -264:
                        semanticResult = -2;
                        msg = "Error.DeviceFileNotFound";
                        break;
                    case -257:
                        semanticResult = -10;
                        msg = "Error.InvalidConnection";
                        break;
                    case -3:
                        semanticResult = -6;
                        msg = "Error.Version";
                        break;
                    case -1:
                        semanticResult = -4;
                        msg = "Error.Rename.DeviceDiskFull";
                        break;
                    default:
                        break;
                }
                throw new NodeCommException(msg, semanticResult);
            }
        }     
        else {
            throw new NodeNotResponsiveException();
        }
    }

    /*
     * receiveFileFromNode 
     */
    
    @Override
    public void receiveFileFromNode(INodeID deviceID, String sourceFilePath,
            String destFilePath) throws NodeNotResponsiveException, NodeCommException {
        
        // Copies a file from the node with no progress reporting; the cached sync connection stays
        // open afterwards.
        NodeHandle node = nodes.get(deviceID);
        if (node != null) {
        
            ConnectionHandle con = getSyncConnection(node);
            OpHandle op = NavNet.createOperationHandle();
            int result;
            if (con == null) {
                throw new NodeCommException("Error.InvalidConnection", -10);
            }
    
            LOGGER.fine("Calling NavNet.getFile for node=" + nodeHandleToString(node)
                    + " sourceFilePath=" + sourceFilePath);
            
            result = NavNet.getFile(con, op, sourceFilePath, destFilePath);
    
            LOGGER.fine("NavNet.getFile for node=" + nodeHandleToString(node)
                    + " sourceFilePath=" + sourceFilePath + " returned result=" + result);
    
            NavNet.destroyOperationHandle(op);    
            
            if (isLostConnectivityResult(result)) {
                throw new NodeNotResponsiveException();
            }
            // Unlike sendFileToNode, -1 keeps semantic code -1 here, and -277, -270 and -264 all
            // become DeviceFileException.
            if (result < 0) {
            	int semanticResult = -1;
            	String msg = "Error.GenericCommFailure";
                switch (result) {
                    case -277:
                    case -270:                    
                    case -264:                    
                        msg =  "Error.DeviceFileXfer.Send.BadPath";
                        throw new DeviceFileException(msg, result);
                    case -257:
                        semanticResult = -10;
                        msg = "Error.InvalidConnection";
                        break;
                    case -1:
                        semanticResult = -1;
                        msg = "Error.Rename.DeviceDiskFull";
                        break;
                    default:
                        break;
                }
                throw new NodeCommException(msg,semanticResult);
                }
            }
        else {
            throw new NodeNotResponsiveException();
        }
    }
    
    /*
     * sendPendingQueuedItemsNotification 
     */
    public void sendPendingQueuedItemsNotification(INodeID deviceID) {

        // Works on the node handle without a sync connection; the result is only logged and an
        // unknown device is ignored.
        NodeHandle node = nodes.get(deviceID);
        if (node != null) {

            OpHandle op = NavNet.createOperationHandle();

            LOGGER.fine("Calling NavNet.syncForce for node " + nodeHandleToString(node));

            int result = NavNet.syncForce(node, op);
            
            LOGGER.fine("NavNet.syncForce for node " + nodeHandleToString(node)
                                 + " returned result=" + result);

            NavNet.destroyOperationHandle(op);
        }
    }  
    

    public void releaseConnection(INodeID deviceID) {

        // Closes the node's cached sync connection so later operations open a fresh one; unknown
        // devices are ignored.
        NodeHandle node = nodes.get(deviceID);
        if (node != null) {
            removeSyncConnection(node);
        }
    }

    /*
     * sendQueueEmptyNotification 
     */
    @Override
    public void sendQueueEmptyNotification(INodeID deviceID) throws NodeNotResponsiveException {

        // The result is only logged, and an unknown device returns quietly despite the declared
        // exception.
        NodeHandle node = nodes.get(deviceID);
        if (node != null) {
            ConnectionHandle con = getSyncConnection(node);
            if (con != null) {
                OpHandle op = NavNet.createOperationHandle();    

                LOGGER.fine("Calling NavNet.syncQueueEmpty for node " + nodeHandleToString(node));

                int result = NavNet.syncQueueEmpty(con, op);

                LOGGER.fine("NavNet.syncQueueEmpty for node " + nodeHandleToString(node)
                        + " returned result=" + result);

                NavNet.destroyOperationHandle(op);
            }
        }
    }
    public void sendSessionEndMessage(INodeID deviceID){
        // Sends the single byte 50 on a background thread; errors are swallowed there, so the
        // caller never learns of a failure.
        sendMessageToNodeAsync(deviceID, new byte[] {(byte)MSG_END_SESSION}, 1);
        
    }
    /*
     * doesPathExist Method
     */

    public boolean doesPathExist(INodeID deviceID, String path) throws NodeNotResponsiveException {

        // Only 1 means the path exists; -264, -282 and -276 mean it does not; every other result,
        // lost connection included, throws NodeNotResponsiveException.
        NodeHandle node = nodes.get(deviceID);
        boolean rc = false;
        if (node != null) {
            ConnectionHandle con = getSyncConnection(node);
            OpHandle op = NavNet.createOperationHandle();
            FileAttributes fileAttrs = new FileAttributes();

            LOGGER.fine("Calling NavNet.getFileAttributes for node=" + nodeHandleToString(node)
                    + " path=" + path);
            int result = NavNet.getFileAttributes(con, op, path, fileAttrs);
            LOGGER.fine("NavNet.getFileAttributes for node=" + nodeHandleToString(node)
                    + " path=" + path + " returned result=" + result);

            NavNet.destroyOperationHandle(op);
            
            if (result == 1) {
                rc = true;
            } else if ((result == -264) ||
                       (result == -282) ||
                       (result == -276)) {
                rc = false;
            } else {
                throw new NodeNotResponsiveException();
            }
            
            
        }
        else {
            throw new NodeNotResponsiveException();
        }
        
        return rc;
    }

    @Override
    public boolean isFile(INodeID deviceID, String path) 
                    throws NodeNotResponsiveException, NodeCommException {
        // Anything that is not a folder counts as a file, including a missing path, since isFolder
        // answers false for -264.
        return(!(isFolder(deviceID, path)));
    }

    public boolean isFolder(INodeID deviceID, String path) 
                    throws NodeNotResponsiveException, NodeCommException {

        // Reads the attributes through the cached sync connection: 1 gives the directory flag,
        // -264 gives false, -259 throws NodeNotResponsiveException and any other code
        // NodeCommException.
        NodeHandle node = nodes.get(deviceID);
        boolean rc = false;
        
        if (node != null) {
            ConnectionHandle con = getSyncConnection(node);
            OpHandle op = NavNet.createOperationHandle();
            FileAttributes fileAttrs = new FileAttributes();

            LOGGER.fine("Calling NavNet.getFileAttributes for node=" + nodeHandleToString(node)
                    + " path=" + path);
            int result = NavNet.getFileAttributes(con, op, path, fileAttrs);
            LOGGER.fine("NavNet.getFileAttributes for node=" + nodeHandleToString(node)
                    + " path=" + path + " returned result=" + result);

            NavNet.destroyOperationHandle(op);
            
            if (result == 1) {
                rc = fileAttrs.isDirectory();
            } else if (result == -264) {
                rc = false;
            } else {
                if (result == -259) {
                    throw new NodeNotResponsiveException();
                } else {
                    throw new NodeCommException();
                }

            }
            
        }
        else {
            throw new NodeNotResponsiveException();
        }
        
        return rc;
    }
    public int isFolderPath(INodeID deviceID, String path) 
                    throws NodeNotResponsiveException {

        // Returns IS_FOLDER or IS_FILE when the attributes were read (result 1), or the NavNet
        // result unchanged otherwise, such as -264 for a missing path; deleteFileFromNode relies
        // on this mix.
        NodeHandle node = nodes.get(deviceID);
        int result = 0;
        
        if (node != null) {
            ConnectionHandle con = getSyncConnection(node);
            OpHandle op = NavNet.createOperationHandle();
            FileAttributes fileAttrs = new FileAttributes();

            LOGGER.fine("Calling NavNet.getFileAttributes for node=" + nodeHandleToString(node)
                    + " path=" + path);
            
            result = NavNet.getFileAttributes(con, op, path, fileAttrs);
            LOGGER.fine("NavNet.getFileAttributes for node=" + nodeHandleToString(node)
                    + " path=" + path + " returned result=" + result);

            NavNet.destroyOperationHandle(op);
            
            if (result == 1) {
                result = (fileAttrs.isDirectory()) ?
                        IS_FOLDER : IS_FILE;
            }        
        }
        else {
            throw new NodeNotResponsiveException();
        }
        return result;
    }
    @Override
    public void validateFolderStructureOnNode(INodeID deviceID,
            String folderPath) throws NodeNotResponsiveException,
            NodeCommException, FolderStructureNotSupportedException {
    // Null arguments throw IllegalArgumentException; the check compares the path's depth below the
    // root with the cached major version.
    if (null == deviceID || null == folderPath) {
        throw new IllegalArgumentException();
    }
    // Uses only the cached node info, so a device whose info was never fetched is reported as not
    // responsive.
    NavNetNodeInfo nni = (NavNetNodeInfo) getNodeInfoCached(deviceID);
    if (null == nni) {
        throw new NodeNotResponsiveException();
    }
    int deviceMajorVersion = nni.getVersion().getMajor();
    // Ensure folder path doesn't have root path
    String folders = folderPath.trim();
    if (folders.startsWith(getRoot(deviceID))) {
        // replaceFirst takes the root as a regular expression; for the root / this is a literal
        // slash.
        folders = folders.replaceFirst(getRoot(deviceID), "");
    }
    
    String fileSep = getFileSeparator(deviceID);
    // Check if folder is ending with fileSeparator, if it is remove
    // the file separator.
    if (folders.endsWith(fileSep)) {
        // Only one trailing separator is stripped.
        folders = folders.substring(0, folders.lastIndexOf(fileSep));
    }
    int numberOfFoldes = 0;
    // To check the number of the file separator occurrences in folders string
    if (folders.contains(fileSep)) {
        // split also takes the separator as a regular expression. Example with separator /: /a/b/
        // becomes a/b/, then a/b, which splits into 2 parts; a gives 1, and an empty path 0.
        String[] structure = folders.split(fileSep);
        numberOfFoldes = structure.length;
    } else if (folders.length() > 0) {
        numberOfFoldes = 1;
    }
    boolean isSupported = true;
    // Devices with a major version below 2 support exactly one folder level.
    if (deviceMajorVersion < IRIS_DEVICE_MAJOR_BUILD_NUMBER) {
        // Both zero and two or more levels are rejected on those devices; devices with major
        // version 2 or above pass any depth here.
        switch (numberOfFoldes) {
        case 1:
            isSupported = true;
            break;
        default:
            isSupported = false;
            break;
        }
    }
    if (!isSupported) {
        throw new FolderStructureNotSupportedException();
    }

}
   @Override
    public void mkDirs(INodeID deviceID, String path) 
                    throws NodeNotResponsiveException, NodeCommException {
        // Null arguments make the call do nothing at all.
        if (null != deviceID && null != path) {

            // The depth check runs first, so an unsupported structure throws
            // FolderStructureNotSupportedException before anything is created.
            validateFolderStructureOnNode(deviceID, path);

            String folders = path;
            String fileSep = getFileSeparator(deviceID);
            if (folders.endsWith(fileSep)) {
                folders = folders.substring(0, folders.lastIndexOf(fileSep));
            }    
            
            // The whole path goes to a single mkDir call; intermediate folders are not created one
            // by one here.
            if (!doesPathExist(deviceID, folders)) {
                mkDir(deviceID, folders);
            }
        }
    }
    

   @Override
    public String getRoot(INodeID nodeID) {
        // Same root for every node; deleteAllFilesFromNode and the folder validation build paths
        // on it.
        return ("/");
    }
   
   @Override
    public int getMaxPathLength(INodeID nodeID) {
        return MAX_PATH_LENGTH;
    }

   @Override
    public int getFolderMaxPathLength(INodeID nodeID) {
        return FOLDER_MAX_PATH_LENGTH;
    }
   
    @Override
    public void mkDir(INodeID deviceID, String path) 
                    throws NodeNotResponsiveException, NodeCommException {

        // Unlike the transfer methods, mkDir leaves the cached sync connection open after the
        // call.
        NodeHandle node = nodes.get(deviceID);
        
        if (node != null) {        
            ConnectionHandle con = getSyncConnection(node);              
            if (con != null) {
                OpHandle op = NavNet.createOperationHandle();
    
                LOGGER.fine("Calling NavNet.mkDir for node=" + nodeHandleToString(node)
                        + " path=" + path);
                int result = NavNet.mkDir(con, op, path);
                LOGGER.fine("NavNet.mkDir for node=" + nodeHandleToString(node)
                        + " path=" + path +" returned result="+result);
    
                NavNet.destroyOperationHandle(op);
            
                if (isLostConnectivityResult(result)) {
                    throw new NodeNotResponsiveException();
                }
                // Path-related codes throw DeviceFileException with the raw code; -283 becomes
                // semantic -8 and -1 semantic -4; other codes give -1 with the generic message.
                if (result < 0) {
                	int semanticResult = -1;
                	String msg = "Error.GenericCommFailure";
                    switch (result) {
                    case -285:
                    case -282:
                    case -279:
                    case -277:
                    case -276:
                    case -270:
                    case -264:
                        msg =  "Error.DeviceFileXfer.Send.BadPath";   
                        throw new DeviceFileException(msg, result);
                    case -283:
                        semanticResult = -8;
                        msg = "Error.DeviceVersionSubfoldersRule";
                        break;                    
                    case -1:
                        semanticResult = -4;
                        msg = "Error.Rename.DeviceDiskFull";
                        break;
                    default:
                        break;
                        }
                    throw new NodeCommException(msg, semanticResult);
                }
                

            }
        }
        else {
            throw new NodeNotResponsiveException();
        }            
    }   
    
    public NodeInfo getNodeInfoAPI(INodeID deviceID) 
                    throws NodeCommException, NodeNotResponsiveException {
        // Reads the cache only, and returns the raw NavNet NodeInfo kept inside the cached
        // wrapper.
        NavNetNodeInfo nni = (NavNetNodeInfo) getNodeInfoCached(deviceID);
        return (nni.getNodeInfo());
    }

    public Vector<FileAttributesProxy> enumDirectory(INodeID deviceID, String folderPath) 
                			throws NodeNotResponsiveException, NodeCommException {

        // Lists one folder as FileAttributesProxy objects holding date, flags, directory flag, raw
        // name bytes and size.
        Vector<FileAttributesProxy> fattrs = new Vector<FileAttributesProxy>();
        NodeHandle node = nodes.get(deviceID);
        // A private connection on port 16480 is opened for this listing and closed in the finally
        // block, so the cached sync connection is neither used nor changed.
        ConnectionHandle connectionHandle = new ConnectionHandle();
        	    int result = 0;

        	    // The op handle is created before the null-node check, so the finally block always
        	    // has one to release.
        	    OpHandle op = NavNet.createOperationHandle();
        	    try {
        	        if (node == null) {
        	            throw new NodeNotResponsiveException();
        	        }
        	        
        	        // Create connection internally to ensure open and closed within scope of this method.
        	        result = NavNet.connect(node, 16480, connectionHandle);
        	        
        	        LOGGER.fine("dirEnumInit(" + nodeHandleToString(node) + "," + folderPath + ")");
        
        	        result = NavNet.dirEnumInit(connectionHandle, op, folderPath);
        
        	        LOGGER.fine("dirEnumInit() returned -> " + result);
                    
        	        int semanticResult = -1;
        	        String msg = "Error.GenericCommFailure";
                    if (isLostConnectivityResult(result)) {
                    throw new NodeNotResponsiveException();
                    }
                    // -264 from dirEnumInit becomes semantic -273 with Error.Protocol; other codes
                    // give -1 with the generic message.
                    if (result < 0) {
                	    switch(result) {
                    case -264:
                        semanticResult = -273;
                        msg = "Error.Protocol";
                        break;
                    default:
                        break;
                        }
                    throw new NodeCommException(msg, semanticResult);
                    }
        
        	        // Entries are read while dirEnumNext returns 1; an answer of 2 is still
        	        // recorded but ends the loop, and -274 ends it without an entry. Example: 1,
        	        // 1, 2 yields three entries.
        	        while (result == 1) {
        	            // A fresh buffer per entry, because each FileAttributesProxy keeps the raw
        	            // array it is given rather than a decoded name.
        	            byte[] nameAsBytes = new byte[MAX_NAME_LENGTH];
        	            FileAttributes fatt = new FileAttributes();
        	            FileAttributesProxy fatProx = new FileAttributesProxy();
        	            LOGGER.fine("  dirEnumNext()");
           
        	            result = NavNet.dirEnumNext(op, nameAsBytes, MAX_NAME_LENGTH, fatt);
        
        	            LOGGER.fine("  dirEnumNext() returned -> " + result);
                        
                        if (result == 1 || result == 2) {
        		            fatProx.setDate(fatt.getDate());
        		            fatProx.setFlags(fatt.getFlags());
        		            fatProx.setIsDirectory(fatt.isDirectory());
        		            fatProx.setNameAsBytes(nameAsBytes);   
        	                fatProx.setSize(fatt.getSize());
        	                fattrs.add(fatProx);
    
                    } else {
                        // -273, -259 and -258 map to semantic -259 with Error.NodeUnresponsive;
                        // any other code besides -274 gives -1 with the generic message.
                        switch (result) {
                            case -273:
                            case -259:
                            case -258:
                                semanticResult = -259;
                                msg = "Error.NodeUnresponsive";
                                break;
                            default:
                                break;
                            }
                            // -274 ends the enumeration
                            if (result != -274) {
                                throw new NodeCommException(msg, semanticResult);
                            }
                            }
        	            }
			    } finally {
			    	// Runs after any exception too, so the enumeration is closed, the private
			    	// connection dropped and the op released on every path.
			    	LOGGER.fine(" enumDirectory returned: " + result);
			        NavNet.dirEnumDone(op);
			        LOGGER.fine("dirEnumDone() returned");
			        // Close the connection at the end of this routine.
			        NavNet.disconnect(connectionHandle);
			        NavNet.destroyOperationHandle(op);
			        connectionHandle=null;
			    }

        	    return fattrs;

    }

     
    /**
     * getFile
     * This method gets file from the node.
     * 
     */
    
    public void getFile(INodeID deviceID, String srcFullPath, 
            String destFullPath, ProgressStatus status) throws NodeNotResponsiveException,
            NodeCommException {

        // The caller's ProgressStatus holds the op handle during the transfer, and the finally
        // block sets it to 100 percent and clears the handle, failure included.
        NodeHandle node = nodes.get(deviceID);
        int result = 0;

        try {
            if (node == null) {
                throw new NodeNotResponsiveException();
            }
            ConnectionHandle con = getSyncConnection(node);              

            OpHandle op = NavNet.createOperationHandle();
            LOGGER.fine("Calling NavNet.getFile for node=" + nodeHandleToString(node)
                    + " Source Path= " + srcFullPath + " Dest Path: " + destFullPath);
            status.setOpHandle(op);
            result = NavNet.getFile(con, op, srcFullPath , destFullPath);
            NavNet.destroyOperationHandle(op);
            // The cached sync connection is closed after the transfer, so the next operation opens
            // a new one.
            removeSyncConnection(node);

            if (isLostConnectivityResult(result)) {
                throw new NodeNotResponsiveException();
            }
            
            // Most codes pass through unchanged as the semantic code with their own message key;
            // -266 also records Error.OperationCancelled in the status; unlisted codes give -1.
            if (result < 0) {
            	int semanticResult = -1;
            	String msg = "Error.GenericCommFailure";
                switch (result) {
                    case -282:
                        semanticResult = -282;
                        msg = "Error.RenamePathTooLong";
                        break;
                    case -279:
                        semanticResult = -279;
                        msg = "Error.DeviceFileXfer.HostIOFailed";
                        break;
                    case -278:
                        semanticResult = -278;
                        msg = "Error.DeviceFileXfer.PermissionDenied";
                        break;
                    case -277:
                        semanticResult = -277;
                        msg = "Error.DeviceFileXfer.PermissionDenied";
                        break;
                    case -276:
                        semanticResult = -276;
                        msg = "Error.DeviceFileXfer.Send.BadPath";
                        break;
                    case -275:
                        semanticResult = -275;
                        msg = "Error.DestinationFileNotFound";
                        break;
                    case -273:
                        semanticResult = -273;
                        msg = "Error.Protocol";
                        break;
                    case -266:
                        semanticResult = -266;
                        msg = "Error.OperationCancelled";
                        status.setError("Error.OperationCancelled");
                        break;
                    case -264:
                        semanticResult = -264;
                        msg = "Error.DeviceFileXfer.Get.BadPath";
                        break;
                    case -259:
                        semanticResult = -259;
                        msg = "Error.NodeUnresponsive";
                        break;
                    case -258:
                        semanticResult = -258;
                        msg = "Error.IncompleteTransaction";
                        break;
                    case -1:
                        semanticResult = -1;
                        msg = "Error.Rename.DeviceDiskFull";
                        break;
                    default:
                        break;
                }
                throw new NodeCommException(msg, semanticResult);
            } 
        }
        finally {          
            status.setProgressPercentage(MAX_PROGRESS);
            status.setOpHandle(null);
            LOGGER.fine(" getFile returned: " + result);
        } 
    }
 
    public void copyFile(INodeID deviceID, String srcFullPath, 
            String destFullPath, ProgressStatus status) throws NodeNotResponsiveException,
            NodeCommException {

        // Copies a file inside the node, with the same steps and status handling as getFile and
        // its own message keys.
        NodeHandle node = nodes.get(deviceID);
        int result = 0;

        try {
            if (node == null) {
                throw new NodeNotResponsiveException();
            }
            ConnectionHandle con = getSyncConnection(node);              

            OpHandle op = NavNet.createOperationHandle();
            LOGGER.fine("Calling NavNet.copyFile for node=" + nodeHandleToString(node)
                    + " Source Path= " + srcFullPath + " Dest Path: " + destFullPath);
            status.setOpHandle(op);
            
          
            result = NavNet.copyFile(con, op, srcFullPath , destFullPath);
             
            NavNet.destroyOperationHandle(op);
            removeSyncConnection(node);

            if (isLostConnectivityResult(result)) {
                throw new NodeNotResponsiveException();
            }
            
            if (result < 0) {
            	int semanticResult = -1;
            	String msg = "Error.GenericCommFailure";
                switch (result) {
                    case -283:
                        semanticResult = -283;
                        msg = "Error.DeviceVersionSubfoldersRule";
                        break;                    
                    case -282:
                        semanticResult = -282;
                        msg = "Error.RenamePathTooLong";
                        break;
                    case -278:
                        semanticResult = -278;
                        msg = "Error.DeviceFileXfer.PermissionDenied";
                        break;
                    case -277:
                        semanticResult = -277;
                        msg = "Error.DeviceFileXfer.PermissionDenied";
                        break;
                    case -276:
                        semanticResult = -276;
                        msg = "Error.DeviceFileXfer.Send.BadPath";
                        break;
                    case -275:
                        semanticResult = -275;
                        msg = "Error.DestinationFileNotFound";
                        break;
                    case -273:
                        semanticResult = -273;
                        msg = "Error.Protocol";
                        break;
                    case -266:
                        semanticResult = -266;
                        msg = "Error.OperationCancelled";
                        status.setError("Error.OperationCancelled");
                        break;
                    case -264:
                        semanticResult = -264;
                        msg = "Error.DeviceFileNotFound";
                        break;
                    case -259:
                        semanticResult = -259;
                        msg = "Error.NodeUnresponsive";
                        break;
                    case -258:
                        semanticResult = -258;
                        msg = "Error.IncompleteTransaction";
                        break;
                    case -1:
                        semanticResult = -1;
                        msg = "Error.Rename.DeviceDiskFull";
                        break;
                    default:
                        break;
                }
                throw new NodeCommException(msg, semanticResult);
            } 
        }
        finally {          
            status.setProgressPercentage(MAX_PROGRESS);
            status.setOpHandle(null);
            LOGGER.fine("    copyFile returned: " + result);
        } 
    }
  public void sendFile(INodeID deviceID, String srcFullPath, 
                    String destFullPath, ProgressStatus status) throws NodeNotResponsiveException,
                    NodeCommException {

                // Sends a host file to the node with the same steps as getFile; -284 also stores
                // its message as the status error detail, and -266 records the cancellation.
                NodeHandle node = nodes.get(deviceID);
                int result = 0;

                try {
                    if (node == null) {
                        throw new NodeNotResponsiveException();
                    }
                    ConnectionHandle con = getSyncConnection(node);              

                    OpHandle op = NavNet.createOperationHandle();
                    LOGGER.fine("Calling NavNet.putFile for node=" + nodeHandleToString(node)
                            + " Source Path= " + srcFullPath + " Dest Path: " + destFullPath);
                    status.setOpHandle(op);
                    result = NavNet.putFile(con, op, srcFullPath , destFullPath);

                    NavNet.destroyOperationHandle(op);
                    removeSyncConnection(node);

                    if (isLostConnectivityResult(result)) {
                        throw new NodeNotResponsiveException();
                    }
                    
                    if (result < 0) {
                    	int semanticResult = -1;
                    	String msg = "Error.GenericCommFailure";
                        switch (result) {
                            case -285:
                                semanticResult = -285;
                                msg = "Error.IllegalCharName";
                                break;
                            case -284:
                                semanticResult = -284;
                                msg = "SendFile.UnsupportedFilesSkipped.Message";
                                status.setErrorDetail("SendFile.UnsupportedFilesSkipped.Message");
                                break;
                            case -283:
                                semanticResult = -283;
                                msg = "Error.DeviceVersionSubfoldersRule";
                                break;                    
                            case -282:
                                semanticResult = -282;
                                msg = "Error.RenamePathTooLong";
                                break;
                            case -278:
                                semanticResult = -278;
                                msg = "Error.DeviceFileXfer.PermissionDenied";
                                break;
                            case -277:
                                semanticResult = -277;
                                msg = "Error.DeviceFileXfer.HostIOFailed";
                                break;
                            case -276:
                                semanticResult = -276;
                                msg = "Error.DeviceFileXfer.Send.DestMissing";
                                break;
                            case -275:
                                semanticResult = -275;
                                msg = "Error.DestinationFileNotFound";
                                break;
                            case -273:
                                semanticResult = -273;
                                msg = "Error.Protocol";
                                break;
                            case -266:
                                semanticResult = -266;
                                msg = "Error.OperationCancelled";
                                status.setError("Error.OperationCancelled");
                                break;
                            case -264:
                                semanticResult = -264;
                                msg = "Error.DeviceFileNotFound";
                                break;
                            case -259:
                                semanticResult = -259;
                                msg = "Error.NodeUnresponsive";
                                break;
                            case -258:
                                semanticResult = -258;
                                msg = "Error.IncompleteTransaction";
                                break;
                            case -1:
                                semanticResult = -1;
                                msg = "Error.DeviceFileXfer.DeviceDiskFull";
                                break;
                            default:
                                break;
                        }
                        throw new NodeCommException(msg, semanticResult);
                    } 
                }
                finally {          
                    status.setProgressPercentage(MAX_PROGRESS);
                    status.setOpHandle(null);
                    LOGGER.fine("    sendFile returned: " + result);
                } 
            }


    public void installOS(INodeID deviceID, String osFileFullPath, 
            ProgressStatus status, boolean isOS) throws NodeNotResponsiveException,
			NodeCommException {

		// Installs an OS image or, with isOS false, a dictionary; isOS only picks the message
		// keys, and the NavNet call is the same.
		NodeHandle node = nodes.get(deviceID);
		int result = 0;

		try {
			if (node == null) {
				throw new NodeNotResponsiveException();
			}

			OpHandle op = NavNet.createOperationHandle();
			LOGGER.fine("Calling NavNet.installOS for node="
					+ nodeHandleToString(node) + " Path: " + osFileFullPath);
            status.setOpHandle(op);
            // NavNet fills this box with the missing space in bytes, which the -1 case reports in
            // kilobytes.
            IntegerBox osInstallSpaceDeficit = new IntegerBox(0);
			result = NavNet.installOS(node, op, osFileFullPath, osInstallSpaceDeficit);

			NavNet.destroyOperationHandle(op);
			// The cached sync connection is closed after an install too, although the install
			// itself goes through the node handle.
			removeSyncConnection(node);

            if (isLostConnectivityResult(result)) {
                throw new NodeNotResponsiveException();
            }
			
			if (result < 0) {
            	int semanticResult = -1;
            	String msg = "Error.GenericCommFailure";
                switch (result) {
                    case -277:
                        semanticResult = -277;
                        msg = "Error.DeviceFileXfer.PermissionDenied";
                        break;
                    case -273:
                        semanticResult = -273;
                        msg = "Error.Protocol";
                        break;
                    case -271:
                        semanticResult = -271;
                        msg = "Error.DeviceInstallOS.BatteryLow";
                        if (!isOS) {
                            msg = "Error.DeviceInstallDictionary.BatteryLow";
                        }
                        break;
                    case -270:
                        semanticResult = -270;
                        msg = "Error.DeviceInstallOS.BadFile";
                        if (!isOS) {
                            msg = "Error.DeviceInstallDictionary.BadFile";
                        }
                        break;
                    case -269:
                        semanticResult = -269;
                        msg = "Error.DeviceInstallOS.Busy";
                        if (!isOS) {
                            msg = "Error.DeviceInstallDictionary.Busy";
                        }
                        break;
                    case -266:
                        semanticResult = -266;
                        msg = "Error.OperationCancelled";
                        status.setError("Error.OperationCancelled");
                        break;
                    case -264:
                        semanticResult = -264;
                        msg = "Error.DeviceFileNotFound";
                        break;
                    case -259:
                        semanticResult = -259;
                        msg = "Error.NodeUnresponsive";
                        break;
                    case -258:
                        semanticResult = -258;
                        msg = "Error.IncompleteTransaction";
                        break;
                    case -3:
                        semanticResult = -3;
                        msg = "Error.CantDowngrade";
                        if (!isOS) {
                            msg = "Error.DeviceInstallDictionary.CantDowngrade";
                        }
                        break;
                    case -1:
                        // Report the missing space in kilobytes, and never as zero
                        int deficitInKB = osInstallSpaceDeficit.getValue()/KILOBYTE;
                        // Example: a deficit of 3000 bytes gives 2 KB, and a deficit of 500 bytes
                        // gives 0, which is raised to 1.
                        if (deficitInKB == 0) {
                            deficitInKB = 1;
                        }
                        status.setErrorDetail(deficitInKB);    
                        
                        semanticResult = -1;
                        msg = "Error.DeviceInstallOS.DiskFull";
                        if (!isOS) {
                            msg = "Error.DeviceInstallDictionary.DiskFull";
                        }
                        break;
                    default:
                        break;
                }
                throw new NodeCommException(msg, semanticResult);
			}
		}
        finally {          
            status.setProgressPercentage(MAX_PROGRESS);
            status.setOpHandle(null);
            LOGGER.fine("    installOS returned: " + result);
        } 
	}

    public byte[] getDeviceDisplayDataArray(INodeID deviceID, int size,
            ProgressStatus status, Rectangle rectangle) throws NodeNotResponsiveException,
            NodeCommException {

        // Reads the node screen into a buffer of the caller's size; the box passes that size to
        // NavNet, and the whole buffer is returned whether or not NavNet filled it.
        byte[] screendata = new byte[size];
        NodeHandle node = nodes.get(deviceID);   
    	int result = 0;

    	try {
    		if (node == null) {
    			throw new NodeNotResponsiveException();
    		}
    		OpHandle op = NavNet.createOperationHandle();
    		LOGGER.fine("Calling NavNet.getNodeScreen for node="
    				+ nodeHandleToString(node));
            status.setOpHandle(op);
            IntegerBox integerBox = new IntegerBox(size);
            result = NavNet.getNodeScreen(node, op, screendata, integerBox, rectangle);

    		NavNet.destroyOperationHandle(op);

            if (isLostConnectivityResult(result)) {
                throw new NodeNotResponsiveException();
            }
            
            // Here any result other than 1 fails, positive codes included.
            if (result != 1) {
            	int semanticResult = -1;
            	String msg = "Error.GenericCommFailure";
                switch (result) {
                    case -273:
                        semanticResult = -273;
                        msg = "Error.Protocol";
                        break;
                    case -259:
                        semanticResult = -259;
                        msg = "Error.NodeUnresponsive";
                        break;
                    case -258:
                        semanticResult = -258;
                        msg = "Error.IncompleteTransaction";
                        break;
                    default:
                        break;
                }
                throw new NodeCommException(msg, semanticResult);
			} 
		}
        finally {        	
            status.setProgressPercentage(MAX_PROGRESS);
            status.setOpHandle(null);
            LOGGER.fine("    getNodeScreen returned: " + result);
        } 

		return screendata;
	}

    public FileAttributes getFileAttributes(INodeID deviceID, String fullPath) throws NodeNotResponsiveException,
    		NodeCommException {
        // Reads attributes through the cached sync connection, closed right after the call; there
        // is no ProgressStatus and the result must be exactly 1.
        NodeHandle node = nodes.get(deviceID);     
        FileAttributes navNetFileAttrs = new FileAttributes();
    	int result = 0;

    	try {
    		if (node == null) {
    			throw new NodeNotResponsiveException();
    		}
    		ConnectionHandle con = getSyncConnection(node);

    		OpHandle op = NavNet.createOperationHandle();
    		LOGGER.fine("Calling NavNet.FileAttributes for node="
    				+ nodeHandleToString(node) + " path=" + fullPath);
    		result = NavNet.getFileAttributes(con, op, fullPath, navNetFileAttrs);
    		removeSyncConnection(node);

    		NavNet.destroyOperationHandle(op);

            if (isLostConnectivityResult(result)) {
                throw new NodeNotResponsiveException();
            }
            
            if (result != 1) {
            	int semanticResult = -1;
            	String msg = "Error.GenericCommFailure";
                switch (result) {
                    case -282:
                        semanticResult = -282;
                        msg = "Error.RenamePathTooLong";
                        break;
                    case -276:
                        semanticResult = -276;
                        msg = "Error.DeviceFileXfer.Send.BadPath";
                        break;
                    case -273:
                        semanticResult = -273;
                        msg = "Error.Protocol";
                        break;
                    case -270:
                        semanticResult = -270;
                        msg = "SendFile.UnsupportedFilesSkipped.Message";
                        break;
                    case -264:
                        semanticResult = -264;
                        msg = "Error.DeviceFileNotFound";
                        break;
                    case -259:
                        semanticResult = -259;
                        msg = "Error.NodeUnresponsive";
                        break;
                    case -258:
                        semanticResult = -258;
                        msg = "Error.IncompleteTransaction";
                        break;
                    default:
                        break;
                }
                throw new NodeCommException(msg, semanticResult);
			} 
		}
		finally{
    		LOGGER.fine("    getFileAttributes returned: " + result);
    	}

		return navNetFileAttrs;
    }
    
    /**
     * rmDir
     * 
     */
     public void rmDir(INodeID deviceID, String dirFullPath) 
             throws NodeNotResponsiveException, NodeCommException {

         // Removes a folder through the cached sync connection and closes that connection
         // afterwards.
         NodeHandle node = nodes.get(deviceID);
         int result = 0;
         
         try {
             if (node == null) {
                 throw new NodeNotResponsiveException();
             }
             ConnectionHandle con = getSyncConnection(node);              

             OpHandle op = NavNet.createOperationHandle();
             LOGGER.fine("Calling NavNet.rmDir for node=" + nodeHandleToString(node)
                     + " path=" + dirFullPath  );          
             result = NavNet.rmDir(con, op, dirFullPath);
            
             NavNet.destroyOperationHandle(op);
             removeSyncConnection(node);
            
             if (isLostConnectivityResult(result)) {
                 throw new NodeNotResponsiveException();
             }
             if (result < 0) {
            	int semanticResult = -1;
            	String msg = "Error.GenericCommFailure";
                 switch (result) {
                     case -273:
                         semanticResult = -273;
                         msg = "Error.Protocol";
                         break;
                     case -270:
                         semanticResult = -270;
                         msg = "SendFile.UnsupportedFilesSkipped.Message";
                         break;
                     case -268:
                         semanticResult = -268;
                         msg = "Error.InvalidNodeHandle";
                         break;
                     case -264:
                         semanticResult = -264;
                         msg = "Error.DeviceFileNotFound";
                         break;
                     case -259:
                         semanticResult = -259;
                         msg = "Error.NodeUnresponsive";
                         break;
                     case -258:
                         semanticResult = -258;
                         msg = "Error.IncompleteTransaction";
                         break;
                     case -208:
                         semanticResult = -208;
                         msg = "Error.DataCorrupted";
                         break;
                     case -2:
                         semanticResult = -2;
                         msg = "Error.GenericCommFailure";
                         break;
                     default:
                         break;
                 }
                       throw new NodeCommException(msg, semanticResult);
                 }
             }
         finally {
             LOGGER.fine("    rmDir returned: " + result);
         }
     }

    
    
    @Override
    public void rename(INodeID deviceID, String fullPath, String newName, 
    		String newName2Use) throws NodeNotResponsiveException, 
    		NodeCommException {

        NodeHandle node = nodes.get(deviceID);
        int result = 0;
        
        try {
            if (node == null) {
                throw new NodeNotResponsiveException();
            }
            ConnectionHandle con = getSyncConnection(node);              

            OpHandle op = NavNet.createOperationHandle();
            LOGGER.fine("Calling NavNet.rename for node=" + nodeHandleToString(node)
                    + " path= " + fullPath  + " new path= " + newName);          
            // newName is only logged; newName2Use is the name actually sent to the node.
            result = NavNet.rename(con, op, fullPath, newName2Use);
           
            NavNet.destroyOperationHandle(op);
            removeSyncConnection(node);
           
            if (isLostConnectivityResult(result)) {
                throw new NodeNotResponsiveException();
            }
            if (result < 0) {
            	int semanticResult = -1;
            	String msg = "Error.GenericCommFailure";
                switch (result) {
                    case -285:
                        semanticResult = -285;
                        msg = "Error.IllegalCharName";
                        break;
                    case -283:
                        semanticResult = -283;
                        msg = "Error.DeviceVersionSubfoldersRule";
                        break;
                    case -282:
                        semanticResult = -282;
                        msg = "Error.RenamePathTooLong";
                        break;
                    case -279:
                    	semanticResult = -279;
                    	msg = "Error.RenameAlreadyExists";
                    	break;
                    case -276:
                        semanticResult = -276;
                        msg = "Error.RenameInvalidFile";
                        break;
                    case -273:
                        semanticResult = -273;
                        msg = "Error.Protocol";
                        break;
                    case -270:
                        semanticResult = -270;
                        msg = "Error.RenameInvalidFile";
                        break;
                    case -269:
                        semanticResult = -269;
                        msg = "Error.Busy";
                        break;
                    case -268:
                        semanticResult = -268;
                        msg = "Error.InvalidNodeHandle";
                        break;
                    case -259:
                        semanticResult = -259;
                        msg = "Error.NodeUnresponsive";
                        break;
                    case -258:
                        semanticResult = -258;
                        msg = "Error.IncompleteTransaction";
                        break;
                    case -208:
                        semanticResult = -208;
                        msg = "Error.DataCorrupted";
                        break;
                    case -2:
                        semanticResult = -2;
                        msg = "Error.GenericCommFailure";
                        break;
                    case -1:
                        semanticResult = -1;
                        msg = "Error.Rename.DeviceDiskFull";
                        break;
                    default:
                        break;
                }
                throw new NodeCommException(msg, semanticResult);
            }
         }
        finally{
            LOGGER.fine("    rename returned: " + result);

        }
    }

    public void installOS(INodeID deviceID, String osFileFullPath, ProgressStatus status)
            throws NodeNotResponsiveException, NodeCommException {
        // OS flavour of installOS, so error keys use the Error.DeviceInstallOS and
        // Error.CantDowngrade names.
        installOS(deviceID, osFileFullPath, status, true);
    }

    public void installDictionary(INodeID deviceID, String osFileFullPath, ProgressStatus status)
            throws NodeNotResponsiveException, NodeCommException {
        // Same NavNet install call, with the dictionary error keys.
        installOS(deviceID, osFileFullPath, status, false);
    }

    /**
     * deleteFileFromNode
     * 
     * Deletes a file; if that fails and the path is a folder, removes the folder instead.
     */
    public void deleteFileFromNode(INodeID deviceID, String filePath) throws NodeNotResponsiveException,
            NodeCommException {

        NodeHandle node = nodes.get(deviceID);
        if (node != null) {
            ConnectionHandle con = getSyncConnection(node);
            OpHandle op = NavNet.createOperationHandle();
            LOGGER.fine("Calling NavNet.deleteFile for node=" + nodeHandleToString(node)
                    + " filePath=" + filePath);
            // The delete is tried first; a failure is then examined with isFolderPath to choose
            // between removing a folder and reporting the delete error.
            int result = NavNet.deleteFile(con, op, filePath);
            LOGGER.fine("NavNet.deleteFile for node=" + nodeHandleToString(node)
                    + " filePath=" + filePath + " returned result=" + result);
            NavNet.destroyOperationHandle(op);
            // The sync connection is closed after the delete and reopened below only when the
            // delete failed.
            releaseConnection(deviceID);

            if (result < 0) {
                con = getSyncConnection(node);
                int semanticResult = -1;
                String msg = "Error.GenericCommFailure";
                // isFolderPath also goes through the cached connection, so it and rmDir share the
                // one just reopened.
                int res = isFolderPath(deviceID, filePath);
                // A folder is removed with rmDir; any rmDir failure other than a lost connection
                // is reported with semantic code -5.
                if (res == IS_FOLDER) {
                    op = NavNet.createOperationHandle();
                    LOGGER.fine("Calling NavNet.rmDir for node=" + nodeHandleToString(node)
                            + " filePath=" + filePath);
                    result = NavNet.rmDir(con, op, filePath);
                    LOGGER.fine("NavNet.rmDir for node=" + nodeHandleToString(node)
                            + " filePath=" + filePath + " returned result=" + result);
                    NavNet.destroyOperationHandle(op);

                    if (isLostConnectivityResult(result)) {
                        throw new NodeNotResponsiveException();
                    }
                    if (result < 0) {
                        switch (result) {
                            case -282:
                                msg = "Error.RenamePathTooLong";
                                break;
                            case -280:
                                msg = "Error.DirectoryNotEmpty";
                                break;
                            case -277:
                                msg = "Error.DeviceFileXfer.PermissionDenied";
                                break;
                            case -270:
                                msg = "SendFile.UnsupportedFilesSkipped.Message";
                                break;
                            case -269:
                                msg = "Error.Busy";
                                break;
                            case -264:
                                msg = "Error.DeviceFileNotFound";
                                break;
                            default:
                                break;
                        }
                        semanticResult = -5;
                        throw new NodeCommException(msg, semanticResult);
                    }
                } else if (!filePath.endsWith(".csv")) {
                    if (isLostConnectivityResult(result)) {
                        throw new NodeNotResponsiveException();
                    }
                    switch (result) {
                        case -277:
                            msg = "Error.DeviceFileXfer.PermissionDenied";
                            break;
                        case -270:
                            msg = "SendFile.UnsupportedFilesSkipped.Message";
                            break;
                        case -264:
                            msg = "Error.DeviceFileNotFound";
                            break;
                        default:
                            break;
                    }
                    semanticResult = -5;
                    throw new NodeCommException(msg, semanticResult);
                }
                // For a .csv path the outcome depends only on the probe: a negative probe result
                // throws, while IS_FILE lets the failed delete return normally. Example: deleting
                // /a.csv fails while the probe says IS_FILE, so no exception is thrown.
                if (res < 0) {
                    switch (res) {
                        case -282:
                            msg = "Error.RenamePathTooLong";
                            break;
                        case -280:
                            msg = "Error.DirectoryNotEmpty";
                            break;
                        case -277:
                            msg = "Error.DeviceFileXfer.PermissionDenied";
                            break;
                        case -270:
                            msg = "SendFile.UnsupportedFilesSkipped.Message";
                            break;
                        case -269:
                            msg = "Error.Busy";
                            break;
                        case -264:
                            msg = "Error.DeviceFileNotFound";
                            break;
                        default:
                            break;
                    }
                    semanticResult = -5;
                    throw new NodeCommException(msg, semanticResult);
                }
            }
        }
        else {
            throw new NodeNotResponsiveException();
        }
    }

    /**
     * listChildren
     * 
     * Returns the entry names of a folder, or null if the folder is not found.
     */
    public String[] listChildren(INodeID deviceID, String folderName) throws NodeNotResponsiveException,
            NodeCommException {

        NodeHandle node = nodes.get(deviceID);
        FileAttributes fattrs = new FileAttributes();
        Vector<String> children = new Vector<String>();
        // One 1024-byte buffer is reused for every entry name.
        byte[] dirEntryName = new byte[KILOBYTE];

        if (node != null) {
            // Uses the cached sync connection and leaves it open.
            ConnectionHandle con = getSyncConnection(node);
            OpHandle op = NavNet.createOperationHandle();
            int result = NavNet.dirEnumInit(con, op, folderName);
            // Reads entries while the result is positive; a non-positive result ends the loop and
            // is examined below.
            while (result > 0) {
                result = NavNet.dirEnumNext(op, dirEntryName, dirEntryName.length, fattrs);
                if (result > 0) {
                    try {
                        // Entry names are NUL terminated
                        String entryName = new String(dirEntryName, "UTF-8");
                        // The name ends at the first NUL; a buffer without one makes indexOf
                        // return -1, substring throws, and the entry is logged and skipped.
                        entryName = entryName.substring(0, entryName.indexOf(0));
                        children.add(entryName);
                    } catch (Exception e) {
                        LOGGER.severe("listChildren() could not parse dirEntryName as a UTF-8 encoded string!");
                    }
                }
            }
            NavNet.dirEnumDone(op);
            NavNet.destroyOperationHandle(op);

            // -264, whether from dirEnumInit or a later entry, means the folder is missing and
            // gives null rather than an exception; -274 is the normal end.
            if (result == -264) {
                return null;
            }
            if (result < 0 && result != -274) {
                if (isLostConnectivityResult(result)) {
                    throw new NodeNotResponsiveException();
                }
                int semanticResult = -1;
                String msg = "Error.GenericCommFailure";
                switch (result) {
                    case -270:
                        semanticResult = -270;
                        msg = "SendFile.UnsupportedFilesSkipped.Message";
                        break;
                    case -264:
                        semanticResult = -264;
                        msg = "Error.DeviceFileNotFound";
                        break;
                    default:
                        break;
                }
                throw new NodeCommException(msg, semanticResult);
            }
            return children.toArray(new String[children.size()]);
        }
        else {
            throw new NodeNotResponsiveException();
        }
    }

    /**
     * login. Not needed for NavNet implementation
     * 
     */
    
        public int login(INodeID nodeID, String username, String password)
            throws NodeNotResponsiveException, NodeCommException {
            // Always throws a RuntimeException; logins arrive through the login service callback
            // instead.
            throw new RuntimeException("This should not be called for NavnetCommProxy...");
        
    }

    /**
     * logOut. 
     *  
     * Not needed for NavNet implementation.
     * 
     */
    
        public void logout(INodeID nodeID) throws NodeNotResponsiveException, NodeCommException {
            // Always throws a RuntimeException, like login.
            throw new RuntimeException("This should not be called for NavnetCommProxy...");
        
    }
    
    /**
     * reportResponseChange. 
     *  
     * Not needed for NavNet Implementation.
     * 
     */
        
    public void reportResponseChange(INodeID nodeID, String guid, String response, boolean finalResponse) 
                                                    throws NodeNotResponsiveException, NodeCommException {
        // Always throws a RuntimeException.
        throw new RuntimeException("method not implemented yet");
        
        
    }

/**
 * getScreen Method
 * 
*/
    public Image getScreen (INodeID deviceID, boolean wholeScreen) throws NodeNotResponsiveException {

        OpHandle opHandle = null;
        
        // Screen geometry comes from the cached node info, so getNodeInfo or addNode must have
        // cached this device first.
        NodeInfo nInfo =((NavNetNodeInfo) getNodeInfoCached(deviceID)).getNodeInfo();
        IntegerBox byteLength = new IntegerBox();
        Rectangle rect = new Rectangle();
        
        int width = nInfo.getScreen().getWidth(); 
        int height = nInfo.getScreen().getHeight();
        int bitsPerPixel = nInfo.getScreen().getBitsPerPixel();
        // Buffer size in bytes: 320 x 240 at 4 bits per pixel gives 38400, and at 16 bits per
        // pixel 153600.
        byte[] imgArr = new byte[(bitsPerPixel * width * height)/BITS_PER_BYTES];
        BufferedImage image = null;        

        byteLength.setValue((bitsPerPixel * width * height)/BITS_PER_BYTES);

        opHandle = NavNet.createOperationHandle();

        // The handle comes from the device ID itself rather than the node map.
        int response = NavNet.getNodeScreen(((NodeHandle)deviceID.getHandle()),
                                    opHandle,
                                    imgArr, 
                                    byteLength,
                                    rect);

        NavNet.destroyOperationHandle(opHandle);
        
        // Any result of zero or less is reported as an unresponsive node.
        if( response <= 0) {
            throw new NodeNotResponsiveException();         
        }
        
        if (null != imgArr) {
            // isColorNode picks the pixel layout from the node type code, not from bitsPerPixel.
            if (!isColorNode(deviceID)) {
                // Grayscale: two 4-bit pixels per byte
                image = new BufferedImage(width, height, BufferedImage.TYPE_BYTE_GRAY);
                DataBuffer dataBuffer = image.getRaster().getDataBuffer();

                int j = 0;
                
                for (int i = 0; i < imgArr.length; i++) {

                    // Two pixels per byte, high nibble first, each kept as the top nibble of an
                    // 8-bit gray: byte 0x3C gives 0x30, then 0xC0. This fills width x height
                    // pixels only when bitsPerPixel is 4.
                    dataBuffer.setElem(j++,imgArr[i]&0xF0);
                    dataBuffer.setElem(j++,(imgArr[i] << NIBBLE_SIZE)&0xF0);

                }

            } else {
                // Color: one little-endian 16-bit RGB565 pixel per two bytes
                image = new BufferedImage(width, height, BufferedImage.TYPE_USHORT_565_RGB);
                DataBuffer dataBuffer = image.getRaster().getDataBuffer();

                for (int i = 0; i < imgArr.length; i+=2) {
                    // Low byte first: bytes 0x1F and 0xF8 give the 16-bit pixel 0xF81F.
                    dataBuffer.setElem(i/2, ((imgArr[i]&AND_OPERAND_FF) | ((imgArr[i+1]&AND_OPERAND_FF) << BITS_PER_BYTES)));

                }

            }   
        }                     

        return image;
    }

    /**
     * deleteAllFilesFromNode
     * 
     * Will call deleteAllFilesFromNode(INodeID deviceID, List<String>exempt) with the
     * "Developer Unit" folder exempted.
     */
    public void deleteAllFilesFromNode(INodeID deviceID) throws NodeNotResponsiveException, NodeCommException {
        List<String> exempt = new LinkedList<String>();
        // The exempt entry is the root followed by the folder name, /Developer Unit, with no
        // trailing separator, matching how deleteFolderContents builds paths.
        exempt.add(getRoot(deviceID) + DEVELOPER_UNIT_FOLDER);
        deleteAllFilesFromNode(deviceID, exempt);
    }    

    /**
     * deleteAllFilesFromNode
     * 
     * Deletes every file and folder under the root whose path is not in exempt, a folder's
     * contents before the folder. An exempt folder keeps its contents.
     */
    public void deleteAllFilesFromNode(INodeID deviceID, List<String> exempt)
            throws NodeNotResponsiveException, NodeCommException {
        // Starts the recursive walk at the node root.
        deleteFolderContents(deviceID, getRoot(deviceID), exempt);
    }

    private void deleteFolderContents(INodeID deviceID, String folder, List<String> exempt)
            throws NodeNotResponsiveException, NodeCommException {
        // A null list means the folder does not exist, and nothing is deleted.
        String[] children = listChildren(deviceID, folder);
        if (children != null) {
            for (String child : children) {
                // folder always ends with the separator here, so none is added. Example: / and
                // docs give /docs, which is checked against exempt and, being a folder, emptied
                // through /docs/ before /docs itself is deleted.
                String path = folder + child;
                // An exempt path is skipped entirely, contents included.
                if (!exempt.contains(path)) {
                    if (isFolder(deviceID, path)) {
                        deleteFolderContents(deviceID, path + getFileSeparator(deviceID), exempt);
                    }
                    deleteFileFromNode(deviceID, path);
                }
            }
        }
    }

    /**
     * identifyNode 
     * 
     */
    
    public void identifyNode(INodeID nodeID, boolean state) throws NodeNotResponsiveException, NodeCommException {
        
        // Blink on or off is chosen from state; the message goes out on a background thread, so
        // failures are only logged.
        byte[] data = MessageFactory.createBlinkOFFMessage().toByteArray();
        if (state) {
            data = MessageFactory.createBlinkONMessage().toByteArray();
        }
        sendMessage2Node(nodeID, data);
    }
    
    private void sendMessage2Node(INodeID nodeID, final byte[] msg) 
        throws NodeNotResponsiveException {
        
        // Arguments and node are checked on the caller's thread; connecting to port 16465, writing
        // and disconnecting happen on a new thread, which only logs failures.
        if ((null == nodeID) || (null == msg)) {
            throw new IllegalArgumentException("node or msg cannot be null...");
        }
        final NodeHandle connectedNode = nodes.get(nodeID);
        if (null == connectedNode) {
            throw new NodeNotResponsiveException();
        }
        
        new Thread("Sending message to " + nodeID) {
            public void run() {
                ConnectionHandle ch = new ConnectionHandle();
                int result = NavNet.connect(connectedNode, 
                                            16465, 
                                            ch);
                if (result == 1) {
                    result = NavNet.write(ch, msg, msg.length);
                    NavNet.disconnect(ch);
                    if (result == 1) {
                        LOGGER.log(Level.FINE, "Message sent to " + printableNodePtr(connectedNode));
                    }
                    else {
                        LOGGER.log(Level.SEVERE, "Unable to send message to " + printableNodePtr(connectedNode));
                    }            
                }
                else {
                    LOGGER.log(Level.SEVERE, "Unable to connect to Navnet Msg service");          
                }
            }
        }.start();          
    }

    private String printableNodePtr(NodeHandle node) {
        // Shows the handle's hashCode in hex, not a native pointer, giving the same text as
        // nodeHandleToString.
        if (node == null) {
            return "NULL";
        }
        return Integer.toHexString(node.hashCode());
    }
    
    private String nodeHandleToString(NodeHandle node) {

        String result;

        if (node == null) {
            result = "NULL";
        } else {
            result = Integer.toHexString(node.hashCode());
        }

        return result;
    }

    /**
     * setOperationMaxProgress
     * 
     * @param op
     *            - OpHandle of the operation
     * 
     *            Sets the progress of the operation to its maximum (TOTAL_PROGRESS).
     */
    private void setOperationMaxProgress(OpHandle op) {

        // Pushing the op to TOTAL_PROGRESS is what lets ProgressRunner leave its polling loop.
        NavNet.setOperationProgress(op, TOTAL_PROGRESS);
    }

    /**
     * sendEventToNode
     * @param deviceID
     *            - id of the node being sent the event
     * @param event
     *            - event to send to a remote device
     * 
     *            Generates an input event on a remote device through its
     *            TE service. Currently supports NspireVirtualKeyStroke objects.
     */

    public void sendEventToNode(INodeID deviceID, IEvent event) throws NodeNotResponsiveException,
        NodeCommException {   
        NodeHandle connectedNode = nodes.get(deviceID);
        if(connectedNode != null)
        {
            // Only virtual key stroke events are handled: any other IEvent fails this cast with
            // ClassCastException, and the key code needs at least three bytes.
            NspireVirtualKeyStroke key = (NspireVirtualKeyStroke)event;
            byte[] keyBytesCode = key.getKeyCode();
            if(keyBytesCode != null)
            {
                ConnectionHandle ch = new ConnectionHandle();
                
                // Each key event uses a new connection to port 16450 carrying a command header,
                // then the event record.
                int result= NavNet.connect(connectedNode, 16450, ch);
                if(result == 1)
                {
                    result = NavNet.write(ch, NspireVirtualKeyStroke.VIRTUAL_KEY_STROKE_EVENT_COMMAND, NspireVirtualKeyStroke.VIRTUAL_KEY_STROKE_EVENT_COMMAND.length);
                    if(result == 1)
                    {
                        // 26-byte record: four zeros, the event type at offset 4, the value 2 at
                        // offset 5, key code bytes at offsets 6, 8 and 24 each followed by a zero,
                        // and zeros in between.
                        byte[] keyEvent = {
                            0, 0, 0, 0, 
                            (byte)(key.getEventType() & AND_OPERAND_FF),
                            2, 
                            (byte)(keyBytesCode[0] & AND_OPERAND_FF), 0, 
                            (byte)(keyBytesCode[1] & AND_OPERAND_FF), 0,
                            0,0,0,0,0,0,0,0,0,0,0,0,0,0,
                            (byte)(keyBytesCode[2] & AND_OPERAND_FF), 0};
                        result = NavNet.write(ch, keyEvent, keyEvent.length);
                        if(result != 1) {
                            NavNet.disconnect(ch);
                            if (isLostConnectivityResult(result)) {
                                throw new NodeNotResponsiveException();
                            }
                            throw new NodeCommException("Sending key event failure ", -1);   
                        }
                        try{
                        // After a good write the connection is held 250 ms before it is closed; an
                        // interrupt only shortens the wait.
                        Thread.sleep(250);
                        } catch(InterruptedException ie){
                        
                        }
                      
                        NavNet.disconnect(ch);
                    } else {
                        NavNet.disconnect(ch);
                        if (isLostConnectivityResult(result)) {
                            throw new NodeNotResponsiveException();
                        }                        
                        throw new NodeCommException("Sending key event command failure ", -1);   
                    }
                } 
                else {
                    
                    // A failed connect has nothing to disconnect; lost-connection codes still map
                    // to NodeNotResponsiveException.
                    if (isLostConnectivityResult(result)) {
                        throw new NodeNotResponsiveException();
                    }                    
                    throw new NodeCommException("Connectig to TE service failed ", -1);   
                }
            }
            else {
                throw new NodeCommException("Can not send null key object to device ", -1);    
            }
        }
        else 
        {          
            throw new NodeNotResponsiveException();
        }
    }
    
    
    /**
     * shutdown
     * 
     * This method will cleanup any allocated proxy resources.
     * Once shutdown has been instantiated, no further calls
     * will be accepted to this CommProxy instance.
     *
     */
    public synchronized void shutdown()
    {
    	// Runs once: the login service is stopped if started, then NavNet.shutdown; the sync
    	// service flag and the singleton are left as they are, and a failed shutdown still counts
    	// as done.
    	if (shutdownCalled == false) {

    		if (loginServiceStarted)
    		{
    			LOGGER.info("Stopping login service...");
    			stopLoginService();
    		}

    		LOGGER.info("Calling NavNet.shutdown..."  );

    		int result;
    		if ((result = NavNet.shutdown()) < 0) {
    			LOGGER.severe("NavNet.shutdown failed with return code: " + result);
    		}

    		shutdownCalled = true;
    	}
    	else {
    		LOGGER.info("NavNet.shutdown was already Called");
    	}
    }

    /**
     * isConnected(INodeID deviceID)
     * 
     * this will return a boolean value that represents whether or not the 
     * INodeID object represents an actual connected node.
     * 
     * @param deviceID INodeID representing a connected node
     * 
     * @return boolean value representing a node is currently maintained by 
     * NavNetCommProxy.
     */
    @Override
    public boolean isConnected(INodeID deviceID) {
    	
    	boolean isConnected = false;
    	
        // Only a NavNetNodeID with a handle in the node map counts; null or another ID type gives
        // false.
        if(null != deviceID) {
            if (deviceID instanceof NavNetNodeID) {
            	
            	NodeHandle foundHandle = nodes.get(deviceID);
            	
            	if(null != foundHandle) {
            		isConnected = true;
            	}
            }
        }

        return isConnected; 
    }
    
    private void sendMessageToNode(INodeID nodeID, byte[] data, int length) throws NodeNotResponsiveException {
        
        if ((null == nodeID) || (null == data)) {
            throw new IllegalArgumentException("node and / or data can not be null...");
        }
        
        // Synchronous send: a new connection to port 16465 per message, closed after the write,
        // and only the first length bytes of data are written. An unknown device returns without
        // sending or throwing.
        final NodeHandle connectedNode = nodes.get(nodeID);
        if(connectedNode != null)
        {
            ConnectionHandle ch = new ConnectionHandle();                
            int result = NavNet.connect(connectedNode, 16465, ch);
            if (result != 1) {
                LOGGER.log(Level.SEVERE, "Unable to connect to Navnet Msg service" + nodeHandleToString(connectedNode));
                throw new NodeNotResponsiveException();
            }
            result = NavNet.write(ch, data, length);
            NavNet.disconnect(ch);
            if (result != 1) {
                LOGGER.log(Level.SEVERE, "Unable to send message to " + nodeHandleToString(connectedNode));
                throw new NodeNotResponsiveException();
            }
            // Logs the first byte, which is the command code of every message built in this class.
            LOGGER.log(Level.INFO, "Message sent to " + nodeHandleToString(connectedNode) + "msg:" + data[0] +" Thread id: " +  Thread.currentThread().getId());             
        }
        
    }

    /**
     * sendMessageToNodeAsync
     * 
     * @param nodeID
     *            - id of the node being sent the message
     * @param data
     *            - data to send to device, which must be a byte array in a format
     *            that the message service daemon on the device can un-marshall
     * 
     *            Sends the message to the node's message service on a separate thread.
     * 
     */
    private void sendMessageToNodeAsync(final INodeID nodeID, final byte[] data, final int length) {
        
        // Arguments are checked on the caller's thread; an unknown device is dropped quietly, and
        // NodeNotResponsiveException on the worker thread is swallowed.
        if ((null == nodeID) || (null == data)) {
            throw new IllegalArgumentException("node and / or data can not be null...");
        }
        
        final NodeHandle connectedNode = nodes.get(nodeID);
        if(connectedNode != null)
        {
            new Thread("Sending message to " + nodeID) {
                public void run() {
                    try
                    {
                        sendMessageToNode(nodeID, data, length);
                    }
                    catch (NodeNotResponsiveException nnre)
                    {}                   
                }
            }.start();          
        }        
    }
    
    /**
     * updateTransferState
     * 
     * This function sets the the node's wireless transfer state.
     * 
     * @param nodeID id of the node to update the state
     * @param state The state (legal values are 0 for start, 
     * 1 for stop and 2 for finished)
     * @throws IllegalArgumentException if the state passed in is invalid
     */
    public void updateTransferState(INodeID nodeID, int state) throws NodeNotResponsiveException {
        
        byte[] data = null;
        
        // 0 start, 1 stop and 2 finished pick the MessageFactory message; any other value leaves
        // data null and throws before anything is sent.
        switch (state) {
        case 0:
            data = MessageFactory.createTransferStartStateMessage().toByteArray();
            break;
        case 1:
            data = MessageFactory.createTransferStopStateMessage().toByteArray();
            break;
        case 2:
            data = MessageFactory.createTransferFinishedStateMessage().toByteArray();
            break;
        default:
            break;
        }
        
        if (null == data) {
        	throw new IllegalArgumentException("Invalid state value...");
        }

        sendMessageToNodeAsync(nodeID, data, data.length);        
    }
    
    /**
     * isUSBConnection
     * 
     * @param deviceID NavNetNodeID for which to get transfer stats
     * 
     * @return boolean true if connection is USB
     * 
     * @throws IllegalArgumentException
     */
    public boolean isUSBConnection(NavNetNodeID deviceID) {
        if (null == deviceID) {
            throw new IllegalArgumentException("Invalid NavNetNodeID object");
        }
        NodeHandle nodeHandle = nodes.get(deviceID);
        
        if (null == nodeHandle) {
        	throw new IllegalArgumentException("Invalid NavNetNodeID object");
        }
        
        // A transport value of 1 is taken as USB.
        return (NavNet.getCurrentTransport(nodeHandle) == 1);
    }    
    
    private boolean isOSFile(INodeID deviceID, String sourceFilePath) {
	    boolean isOS = false;
        // Falls back to a fresh getNodeInfo when nothing is cached; a failure there prints the
        // stack trace and the file is treated as not an OS image.
        INodeInfo deviceInfo = getNodeInfoCached(deviceID);
        if (deviceInfo == null) {
            try {
                deviceInfo = getNodeInfo(deviceID);
            } catch (NodeCommException e) {
                e.printStackTrace();
            } catch (NodeNotResponsiveException e) {
                e.printStackTrace();
            }
        }
        if (deviceInfo != null) {
            String ext = FileUtils.getExtension(sourceFilePath);
            if (ext != null) {
                for (String osExt : deviceInfo.getOsExtensions()) {
                    // Each OS extension is used as a regular expression that must match the whole
                    // extension, through String.matches.
                    if (ext.matches(osExt)) {
                        isOS = true;
                        break;
                    }
                }
            }
        }
	    return isOS;
	}
    
    /**
     * getNodeInfoCached
     * 
     * @param deviceID id of the node
     * 
     * @return the cached node info, or null if none is cached
     */
    public INodeInfo getNodeInfoCached(INodeID deviceID) {
        return deviceInfoMap.get(deviceID);
    }

    /**
     * getFileSeparator Method
     */
    public String getFileSeparator(INodeID deviceID) {

        // Defaults to / whenever the node info cannot be obtained.
        String fileSeparator = "/";

        INodeInfo deviceInfo = getNodeInfoCached(deviceID);
        if (deviceInfo == null) {
            try {
                deviceInfo = getNodeInfo(deviceID);
            } catch (NodeNotResponsiveException e) {
                e.printStackTrace();
            } catch (NodeCommException e) {
                e.printStackTrace();
            }
        }
        if (deviceInfo != null) {
            fileSeparator = deviceInfo.getFileSeparator();
        }

        return fileSeparator;
    }

    /*
     * startClassSession Method
     */

    public void startClassSession(IAuthenticator auth) {
        // One session at a time: endClassSession must run before another authenticator is
        // accepted. The sync and login callbacks read this field to accept or reject nodes.
        if (auth == null) {
            throw new IllegalArgumentException("authenticator cannot be null");
        }
        if (authenticator != null) {
            throw new IllegalStateException("cannot start a class while another class is already started");  
        }

        authenticator = auth;
 
    }

    /*
     * endClassSession Method
     */
    public void endClassSession() {

        // Clearing the authenticator makes both callbacks answer -5 from then on.
        if (authenticator != null) {
            authenticator = null;
        }
    }

    /**
     * Quick poll response layout: byte 0 is the command 54, byte 1 the state (WORKING, 0, means a
     * change rather than a submission), bytes 4 to 35 a 32-character GUID, and the response text
     * from byte 36.
     */
    private final int QUICK_POLL_CMD = 54;
    private final int GUID_LENGTH = 32;
    private final int HEADER_LENGTH = 4;
    private final int RESPONSE_OFFSET = 36;
    private final byte WORKING = 0;

    /*
     * startMessageService
     * 
     * Starts the message service that receives responses sent by the nodes.
     */
    public void startMessageService() {
        // Listens on port 16465 for messages sent by nodes; the callback runs once per incoming
        // connection and disconnects it at the end whatever happened. The start result is only
        // logged.
        Context context = new Context();
        int retval = NavNet.startService(16465, context, new ServiceCallbackListener() {
            public void serviceCallback(ConnectionHandle connectionHandle, Context context) {
                LOGGER.fine("message service handler called");
                byte[] data = new byte[MESSAGE_LENGTH];
                // Up to 2048 bytes are read; the box carries the capacity in and the received
                // length out.
                IntegerBox length = new IntegerBox(MESSAGE_LENGTH);
                NodeHandle nodeHandle = new NodeHandle();
                int result = NavNet.getNodeHandle(connectionHandle, nodeHandle);
                if (result == 1) {
                    INodeID deviceID = nodes.get(nodeHandle);
                    if (deviceID != null) {
                        int readResult = NavNet.read(connectionHandle, 0L, data, length);
                        int lengthResult = length.getValue();
                        // A failed read or fewer than three bytes is logged and ignored.
                        if (readResult == 1 && lengthResult > 2) {
                            int pos = 0;
                            // The command byte is signed, so codes above 127 would appear
                            // negative; 66 and 54 are both below that.
                            int command = data[pos++];
                            if (LOGGER.isLoggable(Level.FINE)) {
                                LOGGER.fine("COMMAND " + command);
                            }
                            if (command == 66) {
                                // 16 byte binary GUID followed by the response text
                                try {
                                    // Command 66 layout: bytes 1 to 16 form a binary GUID, turned
                                    // into 32 lowercase hex characters with zero padding (byte
                                    // 0x0A becomes 0a), and the text starts at byte 17.
                                    String response = new String(data, 17, length.getValue() - 17, "UTF-8");
                                    StringBuffer guidBuffer = new StringBuffer(GUID_LENGTH);
                                    for (int i = 1; i < 17; i++) {
                                        String s = Integer.toHexString(data[i] & AND_OPERAND_FF);
                                        if (s.length() < 2) {
                                            guidBuffer.append('0');
                                        }
                                        guidBuffer.append(s);
                                    }
                                    fireResponseChange(deviceID, guidBuffer.toString(), response);
                                } catch (UnsupportedEncodingException e) {
                                    e.printStackTrace();
                                }
                            }
                            else if (command == QUICK_POLL_CMD) {
                                // Header, 32 character GUID, then the response text
                                try {
                                    // Messages shorter than 36 bytes are ignored without a log
                                    // entry.
                                    if (length.getValue() >= RESPONSE_OFFSET) {
                                        String response = new String(data, RESPONSE_OFFSET,
                                                length.getValue() - RESPONSE_OFFSET, "UTF-8");
                                        StringBuffer guidBuffer = new StringBuffer(GUID_LENGTH);
                                        for (int i = HEADER_LENGTH; i < RESPONSE_OFFSET; i++) {
                                            // Each GUID byte becomes one char directly, with no
                                            // charset decoding.
                                            guidBuffer.append((char) data[i]);
                                        }
                                        if (data[1] == WORKING) {
                                            fireResponseChange(deviceID, guidBuffer.toString(), response);
                                        } else {
                                            fireResponseSubmit(deviceID, guidBuffer.toString(), response);
                                        }
                                    }
                                } catch (Exception e) {
                                    LOGGER.log(Level.SEVERE, "Error parsing quick poll message", e);
                                }
                            } else {
                                LOGGER.info("unknown command value=" + command);
                            }
                        } else {
                            LOGGER.info("read failed result=" + readResult);
                        }
                    } else {
                        LOGGER.info("DeviceID was null for nodeHandle=" + nodeHandle.getCPtr());
                        LOGGER.info("Known nodes:");
                        for (NodeHandle nh : nodes.getNodes()) {
                            LOGGER.info("  node:" + nh.getCPtr());
                        }
                    }
                } else {
                    LOGGER.info("get node handle failed result=" + result);
                }
                NavNet.disconnect(connectionHandle);
            }
        });
        LOGGER.info("startService(MESSAGE_SERVICE) returned: " + retval);
    }

    /*
     * NavNetLoginCallbackListener - Inner class
     */
    @SuppressWarnings("synthetic-access")
    private class NavNetLoginCallbackListener implements LoginCallbackListener {

        
        NodeNotificationEvent loginNode;
        /**
         * Called by NavNet when a node logs in; the node is registered on this same thread first,
         * so the device ID lookup below finds it.
         */
        public int loginCallback(NodeHandle nodeHandle, String username, String password,
                IntegerBox sessionHandle, IntegerBox userType, IntegerBox actions) {

            LOGGER.info("loginCallback"
                            + "- nodeHandle:" + nodeHandle.getCPtr()
                            + "  username:" + username
                            );
          
            // LOGIN_EVENT events bypass the queue and the timing checks, and stubbornGetNodeInfo
            // does not abort their retries for pending removals.
            loginNode = new NodeNotificationEvent(nodeHandle, LOGIN_EVENT, System.currentTimeMillis());
            addNode(loginNode);
            INodeID deviceID = nodes.get(nodeHandle);
            
            int loginResult;
            // A local copy keeps one authenticator for the whole call even if endClassSession
            // clears the field meanwhile.
            IAuthenticator auth = authenticator;
            if (auth != null) {
                                
                int handle = 0;
                // A null password means the node is resuming a session: the handle it already
                // holds is checked with validateSession and kept if valid.
                if (password == null) {           
                    LOGGER.info("VALIDATING... UserName: " + username + " SessionHandle: " + sessionHandle.getValue() + " NodeID: " + deviceID);
                    boolean isValidSession = auth.validateSession(username, sessionHandle.getValue(), deviceID);
                    LOGGER.info("loginCallback- " +
                    		" isValidSession?: " + isValidSession);
                    
                    if (isValidSession) {
                        handle = sessionHandle.getValue();
                    }
                    
                } else {

                    LOGGER.info("loginCallback valid sesion: ");
                    // With a password the user is authenticated and then logged in, which yields
                    // the session handle.
                    boolean authenticated = auth.authenticate(username, password);
                
                    if (authenticated) {
                        handle = auth.login(username, deviceID);
                    }               
                } 
     
                // Only a positive handle accepts: it is written back with the user type and zero
                // actions and the result is 1; otherwise -272. With no authenticator the answer is
                // -5.
                if (handle > 0) {
                    sessionHandle.setValue(handle);
                    userType.setValue((auth.isTeacher(username)) ? USERTYPE_TEACHER : USERTYPE_STUDENT);
                    actions.setValue(0);
                    loginResult = 1;
                } else {
                    loginResult = -272;
                }
            } else {
                loginResult = -5;
            }
            
            return loginResult;
        }
    }
    
    

    public byte[] getSupportedNodesTypeCodes() {
        // Returns the shared static array itself, not a copy.
        return SUPPORTED_NODES_TYPE;
    }
    
    /**
     * Command bytes that start the quick poll message and make up the one-byte stop, monitoring,
     * pause and resume messages.
     */
    private static byte NAV_POLL_START = 0x35;
    private static byte NAV_POLL_STOP = 0x34;
    private static byte NAV_MONITOR_START = 0x50;
    private static byte NAV_MONITOR_STOP = 0x51;
    private static byte NAV_PAUSE = 0x37;
    private static byte NAV_RESUME = 0x39;
    
    /**
     * <b>startQuickPoll</b><br>
     * <b><i>See javadoc of: See {@link CommProxy#startQuickPoll(INodeID, boolean, boolean, int)}</i></b>
     * 
     * @see CommProxy#startQuickPoll(INodeID, boolean, boolean, int)
     */
    @Override
    public void startQuickPoll(INodeID node, boolean resubmit, boolean allowDocAccess, int qpid) 
        throws NodeNotResponsiveException {
        
        // Code to send the quick poll message
        byte[] ret=new byte[9];
        // Nine-byte message: command, document-access flag, resubmit flag, the byte 4, the qpid in
        // little-endian order and a closing zero. Example: qpid 0x01020304 is sent as 04 03 02 01.
        int i=0;
        ret[i++] = NAV_POLL_START;
        ret[i++] = (byte) (allowDocAccess ? 1 : 0); // allow doc access
        ret[i++] = (byte) (resubmit ? 1 : 0); // resubmit
        ret[i++] = 0x04; // encoding
        ret[i++] = (byte) (qpid); // QPID, little endian
        ret[i++] = (byte) (qpid>>8);
        ret[i++] = (byte) (qpid>>16);
        ret[i++] = (byte) (qpid>>24);
        ret[i++] = 0;
        
        sendMessageToNode(node, ret, 9);
    }

    /**
     * <b>stopQuickPoll</b><br>
     * <b><i>See javadoc of: See {@link CommProxy#stopQuickPoll(INodeID)}</i></b>
     * 
     * @see CommProxy#stopQuickPoll(INodeID)
     */
    @Override
    public void stopQuickPoll(INodeID node) throws NodeNotResponsiveException {
        // Stopping, like the monitoring calls below, is synchronous, so a failed send throws
        // NodeNotResponsiveException to the caller.
        sendMessageToNode(node, new byte[] { NAV_POLL_STOP }, 1);
    }
    
    
    /**
     * <b>startMonitoring</b><br>
     * <b><i>See javadoc of: See {@link CommProxy#startMonitoring(INodeID)}</i></b>
     * 
     * @see CommProxy#startMonitoring(INodeID)
     */
    @Override
    public void startMonitoring(INodeID node) throws NodeNotResponsiveException {
        sendMessageToNode(node, new byte[] { NAV_MONITOR_START }, 1);
    }

    /**
     * <b>stopMonitoring</b><br>
     * <b><i>See javadoc of: See {@link CommProxy#stopMonitoring(INodeID)}</i></b>
     * 
     * @see CommProxy#stopMonitoring(INodeID)
     */
    @Override
    public void stopMonitoring(INodeID node) throws NodeNotResponsiveException {
        sendMessageToNode(node, new byte[] { NAV_MONITOR_STOP }, 1);
    }

    public void pauseNodes(INodeID node) throws NodeCommException, NodeNotResponsiveException{
        // Pause and resume are sent on a background thread; despite the declared exceptions,
        // failures are not reported.
        sendMessageToNodeAsync(node, new byte[] {NAV_PAUSE}, 1);
    }

    public void resumeNodes(INodeID node) throws NodeCommException, NodeNotResponsiveException{
        sendMessageToNodeAsync(node, new byte[] {NAV_RESUME}, 1);
    }
    
    /**
     * Control byte and subcommands of the network name messages built below.
     */
    private static byte WCM_AP_LIST_CONTROL = (byte) 0xF2;
    private static byte WCM_AP_LIST_ADD = 0x00;
    private static byte WCM_AP_LIST_REMOVE_ALL = 0x01;
    
    /**
     * <b>sendNetworkNameToNode<br>
     * <b><i>This function sends the network name to a node.
     * @param nodeID
     * @param networkName
     * @throws NodeNotResponsiveException 
     */
    @Override
    public void sendNetworkNameToNode(INodeID nodeID, String networkName) throws NodeNotResponsiveException {
        
        char[] networkNameInCharArray = networkName.toCharArray();
        // Two header bytes plus two bytes per char: Lab gives 8 bytes, F2 00 00 4C 00 61 00 62.
        int lenght = (networkName.length() * 2) + 2; // 2 bytes per char + control and command bytes
        byte[] message = new byte[lenght];
        // The networkName char needs to be treated in order to compose the message array
        int i = 0;
        message[i] = WCM_AP_LIST_CONTROL;
        i++;
        message[i] = WCM_AP_LIST_ADD;
        for(char c : networkNameInCharArray) // each char is sent as 2 bytes, high byte first
        {
            i++;
            message[i] =  (byte) (c >> BITS_PER_BYTES);
            i++;
            message[i] =  (byte) (c & AND_OPERAND_FF);
        }
        sendMessageToNode(nodeID, message, message.length);
    }

    /**
     * <b>clearNetworkNameFromNode<br>
     * <b><i>This function clears the network name from a node.
     * @param nodeID
     */
    @Override
    public void clearNetworkNameFromNode(INodeID nodeID) throws NodeNotResponsiveException {
        // Two-byte message: the control byte and the remove-all subcommand.
        byte[] message = new byte[] {WCM_AP_LIST_CONTROL, WCM_AP_LIST_REMOVE_ALL};
        sendMessageToNode(nodeID, message, message.length);
    }
    
    private static byte[] COLOR_TYPES = new byte[] { 15, 31, 16, 32 }; 

    public static boolean isColorNode(INodeID deviceID) {

        // Static and independent of the node map: only the type code carried by the ID is checked,
        // and a null ID throws IllegalArgumentException.
        boolean isColorNode = false;

        if(deviceID == null) {
            throw new IllegalArgumentException();
        }

        for (byte colorType : COLOR_TYPES) {
            if (deviceID.getNodeTypeCode()  == colorType) {
                isColorNode = true;
                break;
            }
        }
        return isColorNode;
    }
    
    
    public synchronized String getUserDataPath(INodeID node) {
        // Same / for every node.
        return "/";
    }
    
    
    /**
     * <b>isDeviceStillResponsive()</b>
     * <b><i>See {@link CommProxy#isDeviceStillResponsive(INodeID)}</i></b>
     */
    public synchronized boolean isDeviceStillResponsive(INodeID deviceID) {
        
        // A node that is not connected, or does not answer the node info request, is not responsive.
        boolean isDeviceStillConnected = false;
        NodeHandle node = nodes.get(deviceID);
        if (node != null) {
            OpHandle op = NavNet.createOperationHandle();
            // A single fresh getNodeInfo attempt with no retry; the info read is discarded and
            // only a result of 1 counts.
            isDeviceStillConnected = (NavNet.getNodeInfo(node, op, new NodeInfo()) == 1);
            NavNet.destroyOperationHandle(op);
        }
        
        return isDeviceStillConnected;
    }
    /**
     * getNavnetMsg(int result)
     * 
     * Throws the typed exception matching a NavNet result code.
     * @param result
     * @throws NodeCommException
     */
    private void getNavnetMsg(int result) throws NodeCommException {

        // Maps each listed NavNet code to its typed NodeCommException subclass with a message key;
        // an unlisted code, any positive one included, returns normally.
        switch (result){
        case -288:
            throw new MultipleCallsDifferentProcessException("Error.MultipleCallDifferentProcess", result);
        case -287:
            throw new MultipleCallsException("Error.MultipleCall", result);
        case -285:
            throw new IllegalCharInNameException("Error.IllegalCharName", result);
        case -284:
            throw new FileTypeException("Error.FileType", result);
        case -283:
            throw new FolderDepthException("Error.DeviceVersionSubfoldersRule", result);
        case -282:
            throw new PathNameTooLongException("Error.RenamePathTooLong", result);
        case -281:
            throw new InvalidPortException("Error.InvalidPort", result);
        case -280:
            throw new DirNotEmptyException("Error.DirectoryNotEmpty", result);
        case -279:
            throw new PathExistsException("Error.RenameAlreadyExists", result);
        case -278:
            throw new DestFileNotAccessibleException("Error.DeviceFileXfer.PermissionDenied", result);
        case -277:
            throw new FileNotAccessibleException("Error.DeviceFileXfer.PermissionDenied", result);
        case -276:
            throw new DestInvalidFileException("Error.DeviceFileXfer.Send.BadPath", result);
        case -275:
            throw new DestFileNotFoundException("Error.DestinationFileNotFound", result);
        case -274:
            throw new EnumDoneException("Error.EnumDone", result);
        case -273:
            throw new ProtocolException("Error.Protocol", result);
        case -272:
            throw new LoginException("Error.Login", result);
        case -271:
            throw new BatteryException("Error.Battery", result);
        case -270:
            throw new InvalidFileException("SendFile.UnsupportedFilesSkipped.Message", result);
        case -269:
            throw new BusyException("Error.Busy", result);
        case -268:
            throw new InvalidNodeHandleException("Error.InvalidNodeHandle", result);
        case -267:
            throw new InvalidStateException("Error.InvalidState", result);
        case -266:
            throw new OperationCancelledException("Error.OperationCancelled", result);
        case -265:
            throw new IllegalArgumentInNodeException("Error.IllegalArgument", result);
        case -264:
            throw new FileNotFoundInNodeException("Error.DeviceFileNotFound", result);
        case -263:
            throw new StorageFullException("Error.Rename.DeviceDiskFull", result);
        case -262:
            throw new NotSupportedException("Error.NotSupported", result);
        case -261:
            throw new DataSizeExceededException("Error.DataSizeExceeded", result);
        case -259:
            throw new NodeUnresponsibleException("Error.NodeUnresponsive", result);
        case -258:
            throw new IncompleteTransactionException("Error.IncompleteTransaction", result);
        case -257:
            throw new InvalidConnectionException("Error.InvalidConnection", result);
        case -256:
            throw new OutMemoryException("Error.OutMemory", result);
        case -208:
            throw new DataCorruptedException("Error.DataCorrupted", result);
        case -5:
            throw new InvalidSessionException("Error.InvalidSession", result);
        case -4:
            throw new NotSuscribedException("Error.NotSubscribed", result);
        case -3:
            throw new VersionException("Error.Version", result);
        case -2:
            throw new UnknownException("Error.GenericCommFailure", result);
        case -1:
            throw new StorageFullException("Error.Rename.DeviceDiskFull", result);
        default:
            return;
        }

    }

    @Override
    public synchronized void addNodeConnectionListener(INodeConnectionListener dcl) {
        synchronized (notificationThreadLock) {
            // The new listener is then told about every device already in the node map, whether or
            // not validateListener accepted it.
            if(validateListener(dcl)) {
                this.nodeConnectionListenerList.add(dcl);    
            }
            //Notify in case that we have nodes on the listener registration
            if(nodes.getDevices().length != 0) {
                //Getting all the devices connected so far
                for (INodeID node : nodes.getDevices()) {
                    dcl.nodeConnected(node);
                }
                LOGGER.info("We found nodes on the listener registration.");
            }
        }            
    }

    /*
     * addNode
     * 
     * This method treats a node appearing on the wire. It will then get the attributes
     * of this node as well as populate the node in the device info.
     *
     */
    private void addNode(
                          NodeNotificationEvent notificationEvent) {
  
            // Runs on a notification worker thread or, for logins, on the login callback thread.
            NodeHandle node = notificationEvent.getNodeHandle();
            NodeInfo nodeInfo = new NodeInfo();
            int result = stubbornGetNodeInfo(node, nodeInfo, notificationEvent);
            
            // Failed info retrieval, including an early stop because a removal is pending, only
            // logs and registers nothing.
            if (result > 0) {
                byte deviceCode = (byte) nodeInfo.getDeviceCode();
                byte[] eidAsBytes = eidStringToByteArray(nodeInfo.getElectronicId());
                // The device ID is built from the device code and the electronic ID decoded from
                // hex.
                INodeID deviceID = new NavNetNodeID(deviceCode, eidAsBytes);
                
                // When this handle already maps to this same ID the event is a repeat and nothing
                // changes; otherwise any old mapping of the handle is removed first, which fires a
                // disconnect for its former device.
                if (!validateHandleId(node, deviceID)) {
                    removeNode(notificationEvent);
                    LOGGER.info("Adding to map (Listener) : " +deviceID);
                
                    nodes.put(node, deviceID);
                    deviceInfoMap.put(deviceID, new NavNetNodeInfo(nodeInfo));
                    
                    // Close the sync connection; it is reopened on demand
                    releaseConnection(deviceID);
                
                    // Listeners hear of the device only after the map and cache are filled, so
                    // they can query it at once.
                    fireNodeConnected(deviceID);
                } else {                
                    
                    LOGGER.info("We are adding the same deviceID and handle ");
                }
                
            } else {
                LOGGER.severe("Could not get the node info for node handle: " + node.getCPtr());                
            }          
    }
    /*
     * validateHandleId(NodeHandle node, INodeID deviceID)
     * returns true if the handle is already registered to that deviceID
     */
    
    private boolean validateHandleId(NodeHandle node, INodeID deviceID) {
        
        // True only when both directions exist, the stored handle has the same native pointer and
        // the stored ID has the same string form as deviceID.
        NodeHandle handleValidate = nodes.get(deviceID);
        INodeID idValidate = nodes.get(node);
        if(handleValidate != null && idValidate != null){
            if (handleValidate.getCPtr() == node.getCPtr()){
                //Loking deeper in the object
                if (idValidate.toString().equals(deviceID.toString())){
                    return true;
                 }
            } 
        }
        return false;
    }
    /* removeNode
     * 
     * This method will remove a node from the node map, the connection map and the
     * device info map.
     *
     */
    private void removeNode(NodeNotificationEvent notificationEvent) {

        // Forgets the handle, its cached connection and the node info, then fires a disconnect
        // only if the handle was mapped; the connection leaves the cache without a NavNet
        // disconnect.
        INodeID deviceID = nodes.get(notificationEvent.getNodeHandle());
        nodes.remove(notificationEvent.getNodeHandle());
        node2SyncConnection.remove(notificationEvent.getNodeHandle());

        if (deviceID != null) {
            deviceInfoMap.remove(deviceID);
            fireNodeDisconnected(deviceID);
        }
    }

    public String dumpDevices() {
        // Text dump of both directions of the node map, for logging.
        return nodes.dumpDevices();
    }

    // Map that stores NodeHandles to CommProxy DeviceIDs
    // (for speed when identifying nodes originating message events)
    private class NodeMap {

        /**
         * Forward and reverse maps, both changed inside the synchronized put and remove.
         */
        private final Map<NodeHandle, INodeID> node2Device = Collections.synchronizedMap(new HashMap<NodeHandle, INodeID>());
        private final Map<INodeID, NodeHandle> device2Node = Collections.synchronizedMap(new HashMap<INodeID, NodeHandle>()); // reverse

        // Lookup
        public synchronized void put(NodeHandle nodeHandle, INodeID deviceID) {
            LOGGER.fine("Doing a Put in node2Device - Node Handle: "+ nodeHandle.getCPtr() + "   Device ID: " + deviceID);
            node2Device.put(nodeHandle, deviceID);

            LOGGER.fine("Doing a Put in device2Node - Node Handle: "+ nodeHandle.getCPtr() + "   Device ID: " + deviceID);
            device2Node.put(deviceID, nodeHandle);
        }

        /**
         * Removes both directions only when the handle is known; an unknown handle is only logged.
         */
        public synchronized void remove(NodeHandle nodeHandle) {
            LOGGER.info("remove(NodeHandle)" + nodeHandle.getCPtr());
            if (node2Device.containsKey(nodeHandle)) {

                INodeID deviceID = node2Device.get(nodeHandle);

                node2Device.remove(nodeHandle);
                device2Node.remove(deviceID);
            }

        }

        /**
         * Returns a new array of the current device IDs, a snapshot that later changes do not
         * affect.
         */
        public synchronized INodeID[] getDevices() {
            return device2Node.keySet().toArray(new INodeID[device2Node.size()]);
        }

        public synchronized NodeHandle[] getNodes() {
            return node2Device.keySet().toArray(new NodeHandle[node2Device.size()]);
        }

        public synchronized INodeID get(NodeHandle nodeHandle) {
            return node2Device.get(nodeHandle);
        }

        /**
         * Not synchronized on the NodeMap; it relies on the synchronized map wrapper alone.
         */
        public NodeHandle get(INodeID deviceID) {
            return device2Node.get(deviceID);
        }

        /**
         * One key:value line per entry for each map, with handles shown by native pointer.
         */
        public String dumpDevices() {

            String dump = "Node 2 Device\n";
            for (NodeHandle key : node2Device.keySet()) {
                dump += key.getCPtr()+ ":" + node2Device.get(key) + "\n";
            }
            dump += "Device 2 Node\n";
            for (INodeID key : device2Node.keySet()) { 
                dump += key + ":" + device2Node.get(key).getCPtr() + "\n";
            }
            
            return dump;
        }
    }

    /* eidStringToByteArray() 
     * 
     * takes a String of hex characters and converts
     * that string into a byte array.
     */
    private static byte[] eidStringToByteArray(String eidAsString)
    {
        // Two hex characters per byte, the first giving the high nibble. An odd-length string gets
        // a leading 0: 1A2 becomes 01A2 and then the bytes 0x01 and 0xA2.
        int numBytes = eidAsString.length() / 2;
        if ((eidAsString.length() % 2) == 1)
        {
            eidAsString ="0"+eidAsString;
            numBytes++;
        }
        byte[] eidAsBytes = new byte[numBytes];
        for (int i = 0; i < numBytes; ++i)
        {
            char aChar = eidAsString.charAt(i * 2);
            if ((aChar >= '0') && (aChar <= '9'))
            {
                eidAsBytes[i] = (byte) ((aChar - '0') * 16);
            }
            else
            {
                // Anything that is not a digit is counted from A, so A gives 10 and F gives 15.
                eidAsBytes[i] = (byte) (((aChar - 'A') + 10) * 16);
            }
            aChar = eidAsString.charAt((i * 2) + 1);
            if ((aChar >= '0') && (aChar <= '9'))
            {
                eidAsBytes[i] |= (byte) (aChar - '0');
            }
            else
            {
                eidAsBytes[i] |= (byte) ((aChar - 'A') + 10);
            }
        }
        return eidAsBytes;
    }

    /*
     * Inner class
     *
     * ProgressRunner
     *
     * Polls the progress of an operation and reports it through progressUpdate().
     */
    private class ProgressRunner implements Runnable {
        /**
         * Poll period in milliseconds; MAX_PROGRESS here hides the outer constant with the same
         * value, 100.
         */
        private static final int INTERVAL = 500;
        private static final int MAX_PROGRESS = 100;

        private final IProgressListener listener;
        private final OpHandle op;

        /**
         * ProgressRunner() - Constructor.
         */
        public ProgressRunner(IProgressListener listener, OpHandle op) {
            this.listener = listener;
            this.op = op;
        }

        /**
         * run() - reports progress until the operation completes; cancels the
         * operation when the listener returns false.
         */
        public void run() {
            // Starts at 0 so the loop runs, then polls every 500 ms; each reading below
            // TOTAL_PROGRESS is reported scaled to 0..100 (4200 becomes 42), and the loop ends at
            // the first reading of TOTAL_PROGRESS or more.
            IntegerBox progress = new IntegerBox();

            while (progress.getValue() < TOTAL_PROGRESS) {
                NavNet.getOperationProgress(op, progress);
                if (progress.getValue() < TOTAL_PROGRESS) {
                    if (listener.progressUpdate((progress.getValue() * MAX_PROGRESS) / TOTAL_PROGRESS, MAX_PROGRESS) == false) {
                        // A false answer from the listener cancels the NavNet operation, but the
                        // loop itself still runs until a reading of TOTAL_PROGRESS or more.
                        NavNet.cancelOperation(op);
                    }
                    try {
                        Thread.sleep(INTERVAL);
                    } catch (Exception e) {
                    }
                }
            }
        }
    }
}
