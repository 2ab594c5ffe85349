package com.ti.et.navnetcommproxy;

import com.ti.eps.navnet.NodeHandle;
import com.ti.et.education.commproxy.IAuthenticator;
import com.ti.et.education.commproxy.IEvent;
import com.ti.et.education.commproxy.INodeID;
import com.ti.et.education.commproxy.INodeInfo;
import com.ti.et.education.commproxy.IProgressListener;
import com.ti.et.education.commproxy.events.NodeRequestEvent;
import com.ti.et.education.commproxy.exceptions.NodeCommException;
import com.ti.et.education.commproxy.exceptions.NodeNotResponsiveException;

import java.awt.Image;
import java.io.File;
import java.util.logging.Logger;

/**
 * If the navnet dll can't be loaded (since its missing, or whatever) this Proxy
 * will be loaded in it's place.
 * 
 *
 */
public class NullNavNetCommProxy extends NavNetCommProxy {

	private final static Logger LOGGER = Logger.getLogger("NullNavNetCommProxy");
	/**
	 * Constructor
	 */
	protected NullNavNetCommProxy()
	{
	}

	private static class SingletonHolderHelper {
		/**
		 * The holder class is initialised on the first getInstance call. JVM class initialisation
		 * guarantees a single instance.
		 */
		private static final NavNetCommProxy INSTANCE = new NullNavNetCommProxy();
	}

	public static synchronized NavNetCommProxy init(File logDir,
			String incomingRootName, int overriddenNavnetLogLevelValue) throws NavNetInitException {
		
		// Always throws NAVNET_LIB_NOT_FOUND, so init never hands out this proxy. Callers reach it
		// only through getInstance.
		throw new NavNetInitException(NavNetInitExceptionCause.NAVNET_LIB_NOT_FOUND);
	}
	
	public static synchronized NavNetCommProxy getInstance() {
		return SingletonHolderHelper.INSTANCE;
	}
	
    /**
     * The login service cannot be started without the NavNet library.
     * @return error code
     */
    @Override
    public synchronized int startLoginService() {
		LOGGER.severe("Login Service not started since NavNet library was not found");
		// Always fails with -272 and starts nothing. The failure is logged at SEVERE on every
		// call.
		return -272;
    }
    
	/**
     * This method initiates connectivity discovery. It tells navnet to start discovering.
     * @return errCode of NavNet
     */
    @Override
    public synchronized int startSyncService() {
		LOGGER.severe("Call to NavNet.syncServiceStart failed because NavNet library was not found");
		// Start and stop both return -2 without touching any native code.
		return -2;
	}

	/**
     * This method shuts down connectivity discovery.
     * This will close all devices, so any pending file transfers or 
     * other device operations will be aborted.
     * @return errCode of NavNet
     */
	@Override
	public int stopSyncService()
	{
		LOGGER.severe("Call to NavNet.syncServiceStop failed because NavNet library was not found");
		return -2;
	}  
        
        
        @Override
        public INodeInfo getNodeInfo(INodeID deviceID) throws NodeCommException {
            // Query methods like this one throw rather than return an empty INodeInfo.
            throw new NodeCommException("NavNet library is not available", -1);
        }

	@Override
	protected void fireNodeRequestEvent(NodeRequestEvent event) {
		// The event is dropped after logging; no listener is notified.
		LOGGER.severe("Unable to fire node request event since NavNet library was not found");
	}
	
	/**
	 * @param nodeID NodeID 
	 * @return NodeHandle associated with the NodeId
	 */
	@Override
	public NodeHandle getHandle(INodeID nodeID) {
		LOGGER.severe("Unable to get the handle since NavNet library was not found");
		// Returns null, so callers must null-check the handle before using it.
		return null;
	}
	
	/**
	 * @return All nodes connected to the host machine 
	 */
	@Override
	public INodeID[] getConnectedNodes() {
		LOGGER.severe("Unable to get connected nodes since NavNet library was not found");
		// Returns null, not an empty array. Iterating the result without a check throws
		// NullPointerException.
		return null;
	}
	/**
	 * Send file to device
	 * 
	 * @param sourceFilePath - Source filename
	 * @param destFilePath - Destination filename
	 * @param nodeID - NodeID of destination device
	 * @throws NodeCommException if the file isn't found on the node
	 */
	@Override
	public void sendFileToNode(INodeID nodeID, String sourceFilePath,
			String destFilePath) throws NodeCommException   {
		// Every transfer overload fails the same way with code -1 before any path is looked at.
		throw new NodeCommException("NavNet library is not available", -1);
	}

	@Override
	public void sendFileToNode(INodeID nodeID, String sourceFilePath,
			String destFilePath, IProgressListener progListener) throws NodeCommException   {
		throw new NodeCommException("NavNet library is not available", -1);
	}
	

	/**
	 * Receive file from device
	 * 
	 * @param sourceFilePath - Source filename
	 * @param destFilePath - Destination filename
	 * @param nodeID - NodeID of the source device
	 * @throws NodeCommException if the file isn't found on the node
	 */
	@Override
	public void receiveFileFromNode(INodeID nodeID, String sourceFilePath,
			String destFilePath)throws NodeCommException  {
		throw new NodeCommException("NavNet library is not available", -1);
	}

	/**
	 * Send pending queued items notification to nodes
	 * 
	 * @param nodeId node handle for the node
	 */
	@Override
	public void sendPendingQueuedItemsNotification(INodeID nodeID) {
		// These notification methods only log and return, so callers keep running without an
		// exception.
		LOGGER.severe("Unable to send pending queued items notification since NavNet library was not found");
	}


	/**
	 * Release the connection for a node
	 * 
	 * @param nodeId node handle for the node
	 * 
	 */
	@Override
	public void releaseConnection(INodeID nodeID) {
		LOGGER.severe("Unable to release connection since NavNet library was not found");
	}	
	
	/**
	 * Notify the queue is empty
	 * 
	 * @param nodeID node handle for the node
	 */
	@Override
	public void sendQueueEmptyNotification(INodeID nodeID) 
	   throws NodeNotResponsiveException {
		// Methods declared with NodeNotResponsiveException wrap a NodeCommException carrying -2.
		// Methods declared with NodeCommException throw it directly with -1. A handler keyed on
		// the code sees one value or the other.
		throw new NodeNotResponsiveException(new NodeCommException("NavNet library was not found", -2));
	}

	/**
	 * @param nodeID NodeID to get the message
	 *
	 */
	@Override
	public void sendSessionEndMessage(INodeID nodeID) {
		LOGGER.severe("Unable to send session end message since NavNet library was not found");
	}

	/**
	 * Query if a path exists
	 * 
	 * @param path (no leading / )
	 * @param nodeID 
	 * @return true if path exists
	 * @throws NodeNotResponsiveException if node is not responsive
	 */
	@Override
	public boolean doesPathExist(INodeID nodeID, String path) 
	   throws NodeNotResponsiveException {
		// Throws rather than answering false, so a missing library is not mistaken for a missing
		// path.
		throw new NodeNotResponsiveException(new NodeCommException("NavNet library was not found", -2));
	}

	/**
	 * Query if a path is a file
	 * 
	 * @param path
	 * @return true if path is pointing to a file (not a folder)
	 * @throws NodeCommException if the file doesn't exist
	 */
	@Override
	public boolean isFile(INodeID nodeID, String path) 
		throws NodeCommException {
		throw new NodeCommException("NavNet library is not available", -1);
	}
	
	/**
	 * Query if a path is a folder
	 * @param nodeID 
	 * 
	 * @param path
	 * @return true if path is pointing to folder (not a file)
	 * @throws NodeCommException if the file streaming over the network fails 
	 */
	@Override
	public boolean isFolder(INodeID nodeID, String path) 
		throws NodeCommException {
		throw new NodeCommException("NavNet library is not available", -1);
	}
    
        /**
         * Check if path is a folder or file or could be none.
         * @param nodeID the node
         * @param path the path
         * @return ERROR_TYPE_FILE, ERROR_TYPE_FOLDER or ERROR_TYPE_NONE
         * @throws NodeNotResponsiveException The node is not responsive
         * @see ERROR
         */
    	@Override
    	public int isFolderPath(INodeID nodeID, String path) throws NodeNotResponsiveException {
			// None of ERROR_TYPE_FILE, ERROR_TYPE_FOLDER or ERROR_TYPE_NONE is ever returned.
			throw new NodeNotResponsiveException(new NodeCommException("NavNet library was not found", -2));
    	}
	
	/**
	 * Creates File/Folder structure on the node. 
	 * It doesn't include Json file and Bundle ID's.
	 * 
	 * @param rootPath path under the root to sync to. This path must exist already
         * @param nodeID 
	 * @throws NodeCommException MCL_EXCEPTION 
	 */	
	@Override
	public void validateFolderStructureOnNode(INodeID nodeID, String rootPath) 
	   throws NodeCommException  {
		throw new NodeCommException("NavNet library is not available", -1);
	}
	
	/**
	 * Make directories on the node. (Like mkDir -p). 
	 * Skips the last node of a path so that the last token can be renamed later.
	 * 
	 * @param path path including all folders to creative
         * @param nodeID 
	 * @throws NodeCommException if the folders could not be created
	 */
	@Override
	public void mkDirs(INodeID nodeID, String path) 
	   throws NodeCommException   {
		throw new NodeCommException("NavNet library is not available", -1);
	}

	/**
	 * Root path where all of the content goes to
	 * @param nodeId 
	 * @return root
	 */
	@Override
	public String getRoot(INodeID nodeID) {
		LOGGER.severe("Unable to get root since NavNet library was not found");
		// null root; path building that concatenates onto it yields the text "null".
		return null;
	}

	/**
	 * @param nodeId
	 * @return the maximum path length used by NavNet for a node in the non-windows OS case and NAVNET_MAX_PATH_LEN in windows
	 */
	@Override
	public int getMaxPathLength(INodeID nodeID) {
		LOGGER.severe("Unable to get max path length since NavNet library was not found");
		// A limit of 0 means every path is longer than the reported maximum.
		return 0;
	}

	/**
	 * @return the maximum path length used by NavNet for a folder name for a node
	 */
	@Override
	public int getFolderMaxPathLength(INodeID nodeID) {
		LOGGER.severe("Unable to get folder max path length since NavNet library was not found");
		// Same as getMaxPathLength: every folder name exceeds the reported limit of 0.
		return 0;
	}

	/**
	 * Make the directory on the device.
	 * 
	 * @param path -- Path of the folder to be created.
	 * @param nodeID 
	 * 
	 * @throws NodeCommException
	 */
	@Override
	public void mkDir(INodeID nodeID, String path) 
	   throws NodeCommException  {
		throw new NodeCommException("NavNet library is not available", -1);
	}

	/**
	 * Delete a file from node
	 *
	 * @param path of the file including the filename
	 * @param nodeID
	 * @throws NodeCommException
	 */
	@Override
	public void deleteFileFromNode(INodeID nodeID, String path) throws NodeCommException  {
		throw new NodeCommException("NavNet library is not available", -1);
	}

	/**
	 * Return the children of a node directory
	 * 
	 * @param path path to parent directory
	 * @param nodeID 
	 * @return String array of children.  Empty array if no children
	 * @throws NodeCommException
	 */
	@Override
	public String[] listChildren(INodeID nodeID, String path) throws NodeCommException    {
		// Throws instead of returning the empty array the contract promises for a folder with no
		// children.
		throw new NodeCommException("NavNet library is not available", -1);
	}

	/**
	 * Sends an XML file to the device
	 * 
	 * @param xmlEvent IEvent instance
	 * @param deviceID node handle to send event to
	 * @throws NodeCommException If there is a problem sending the file
	 */
	@Override
	public void sendEventToNode(INodeID deviceID, IEvent xmlEvent) throws NodeCommException
	{
		throw new NodeCommException("NavNet library is not available", -1);
	}

	/**
	 * Faking shutdown
	 */
	@Override
	public synchronized void shutdown() {

		// Only logs, so calling it more than once is harmless.
		LOGGER.severe("Unable to call NavNet.shutdown because NavNet library was not found");
	}	

	/**
	 * Checks whether the connection is available
	 * 
	 * @param nodeID node handle
	 * @return true if the connection is available
	 */
	@Override
	public boolean isConnected(INodeID nodeID) {
		LOGGER.severe("Unable to verify if node is connected since NavNet library was not found");
		// Every node reports as disconnected.
		return false;
	}
	
	/**
	 * Update the transfer state on the local data
	 * @param nodeID
	 * @param postUpdateFlag
	 * @throws NodeNotResponsiveException
	 */
	@Override
	public void updateTransferState(INodeID nodeID, int postUpdateFlag) 
			throws NodeNotResponsiveException {
		throw new NodeNotResponsiveException(new NodeCommException("NavNet library was not found", -2));
	}
	/**
	 * Check if the connection is use USB
	 * @param nodeID node handle
	 * @return false
	 */
	@Override
	public boolean isUSBConnection(NavNetNodeID nodeID) {
		LOGGER.severe("Unable to verify if USB is connected since NavNet library was not found");
		// Takes NavNetNodeID rather than INodeID, matching the overridden signature. It always
		// returns false.
		return false;
	}

	/**
	 * Returns the INodeInfo map. This is a local, cached version. Does not make the call
	 * to NavNet to get the info.
	 * 
	 * @param handle node handle
	 * @return a INodeInfo object for a connected handle. Can return null if the handle is not connected
	 */
	@Override
	public INodeInfo getNodeInfoCached(INodeID handle) {
		LOGGER.severe("Unable to get node info cached since NavNet library was not found");
		// null here cannot be told apart from a node that is simply not connected.
		return null;
	}

	/**
	 * Returns a String containing the correct file separator for the connected node
	 * @param deviceID NodeID instance of the device in question
	 * @return file separator string for the OS of the device
	 */
	@Override
	public String getFileSeparator(INodeID deviceID) {
		LOGGER.severe("Unable to file separator since NavNet library was not found");
		// null separator; callers joining paths with it must check first.
		return null;
	}

	@Override
	public void startClassSession(IAuthenticator authenticator) {
		// The session calls below only log. The authenticator is never used.
		LOGGER.severe("Unable to start class session since NavNet library was not found");
	}

	@Override
	public void endClassSession() {
		LOGGER.severe("Unable to end class session since NavNet library was not found");
	} 

	@Override
	public void startMessageService() {
		LOGGER.severe("Unable to start message service since NavNet library was not found");
	}


	@Override
	public String dumpDevices() {
		LOGGER.severe("Unable to dump devices since NavNet library was not found");
		// null rather than an empty dump.
		return null;
	} 
    
	/**
	 * This function is used to login to node.
	 * 
	 * @param node Node Id to log into
	 * @param userName user name to use
	 * @param password password to use
	 * @return errCode of the operation - 0 or positive integer indicates the operation initiated
	 * ERROR_OPERATION_FAILED indicates that no operation was scheduled and probably it 
	 * will not be able to do any future operation as well for this node. user should reconnect
	 * before doing another attempt
	 * @throws NodeCommException 
	 */
	@Override
	public int login(INodeID node, String userName, String password
			) throws NodeCommException {
		// Throws instead of returning an error code, so no login is ever scheduled.
		throw new NodeCommException("NavNet library is not available", -1);

	} 

	/**
	 * Logs out of the node.
	 * 
	 * @param node Node Id to log out of
	 * @throws NodeCommException 
	 */
	@Override
	public void logout(INodeID node) throws NodeCommException {
		throw new NodeCommException("NavNet library is not available", -1);
	}

	/**
	 * Reports the students response status back to the host. 
	 * 
	 * @param node Node Id to send status to 
	 * @param pollGUID the GUID (using the repository namespace) of this particular quick poll instance
	 * @param response the student response.
	 * @param isFinal This response is the final response to the poll.
	 * @throws NodeCommException 
	 */
	@Override
	public void reportResponseChange(INodeID node, String pollGUID, String response,
    		boolean isFinal) throws NodeCommException {
		throw new NodeCommException("NavNet library is not available", -1);
	} 
	
	/**
	 * This function is used to take/get node screen for showing thumbnails 
	 * or dynamic view in proto window.
	 * 
	 * @param handle node handle
	 * @return the node screen image
	 */
	@Override
	public Image getScreen(INodeID handle, boolean isThumbNail)
	   throws NodeNotResponsiveException {
		// No image is produced, for thumbnails or full views.
		throw new NodeNotResponsiveException(new NodeCommException("NavNet library was not found", -2));
	}

	/**
	 * Delete all the files on the node.
	 * @param nodeID NodeID of the node to delete 
	 * @throws NodeCommException if the operation fails
	 */	
	@Override
	public void deleteAllFilesFromNode(INodeID nodeID)
		throws NodeCommException {
		throw new NodeCommException("NavNet library is not available", -1);
	}

   /**
	* Toggle identification for the node.
	* @param handle NavNet NodeID/Handle of the node to identify.
	* @param enable
	* 			Start the node identification
	* 		    false
	* 			Stop the node identification
	* @throws NodeCommException NodeCommException if the operation initiates in error
	*/	
   @Override
   public void identifyNode(INodeID nodeID, boolean enable) 
   		throws NodeCommException {
	   
	   throw new NodeCommException("NavNet library is not available", -1);
	}
   
   @Override
   public byte[] getSupportedNodesTypeCodes(){
	   LOGGER.severe("Unable to get supported node type codes since NavNet library was not found");
	   // null, not an empty byte array.
	   return null;
   }

	/**
	 * Starts a quick poll on the node
	 *
	 * @param resubmit 
	 * 			true when user wants the student to be able to change their answer over
	 * 			and over again.
	 * @param allowDocumentAccess 
	 * 			true will open the reference/instruction doc or link of the poll.
	 * 			false will not open the doc or link.
	 * @param qpType a byte code that is defined as the Type Code of the node to start quickpoll on
	 * @param node Node Id to start the quick poll on 
	 * @throws NodeNotResponsiveException 
	 */
	@Override
	public void startQuickPoll(INodeID node, boolean allowResubmit,
			boolean allowDocumentAccess, int qpType) throws NodeNotResponsiveException  { 
		throw new NodeNotResponsiveException(new NodeCommException("NavNet library was not found", -2));
	}

	/**
	 * Stops the quick poll on the node.
	 *   
	 * @param node Node Id to stop the quickpoll on
	 * @throws NodeNotResponsiveException 
	 */
	@Override
	public void stopQuickPoll(INodeID node) throws NodeNotResponsiveException {
		throw new NodeNotResponsiveException(new NodeCommException("NavNet library was not found", -2));
	}

	/**
	 * Start monitoring on the node
	 *   
	 * @param node Node Id to start monitoring on
	 * @throws NodeNotResponsiveException 
	 */
	@Override
	public void startMonitoring(INodeID node) throws NodeNotResponsiveException {
		throw new NodeNotResponsiveException(new NodeCommException("NavNet library was not found", -2));
	}

	/**
	 * Stops monitoring on the node.
	 *   
	 * @param node Node Id to stop monitoring on
	 * @throws NodeNotResponsiveException 
	 */
	@Override
	public void stopMonitoring(INodeID node) throws NodeNotResponsiveException {
		throw new NodeNotResponsiveException(new NodeCommException("NavNet library was not found", -2));
	}

	/**
	 * Pause currently running quickpoll and/or monitoring services, if any
	 *   
	 * @param node Node Id to stop the quickpoll on
	 * @throws NodeNotResponsiveException 
	 */
	@Override
	public void pauseNodes(INodeID node) throws NodeNotResponsiveException {
		throw new NodeNotResponsiveException(new NodeCommException("NavNet library was not found", -2));
	}

	/**
	 * Resume previously paused quickpoll and/or monitoring services, if any
	 *   
	 * @param node Node Id to stop the quickpoll on
	 * @throws NodeNotResponsiveException 
	 */
	@Override
	public void resumeNodes(INodeID node) throws NodeNotResponsiveException {
		throw new NodeNotResponsiveException(new NodeCommException("NavNet library was not found", -2));
	}

	/**
	 * Tells whether the node is a color one.
	 * 
	 * @param deviceID deviceID to check
	 * @return
	 * 	"true" for a color node otherwise "false"
	 */
	public static boolean isColorNode(INodeID deviceID) {
		// Static, so a call binds to the declared class at compile time rather than to the runtime
		// proxy type. It always answers false.
		LOGGER.severe("Unable to verify if is color node since NavNet library was not found");
		return false;
	}
	   
}
