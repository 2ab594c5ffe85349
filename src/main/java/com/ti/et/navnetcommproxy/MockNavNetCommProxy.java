package com.ti.et.navnetcommproxy;

import com.ti.eps.navnet.NodeInfo;
import com.ti.eps.navnet.Rectangle;
import com.ti.et.education.commproxy.INodeID;
import com.ti.et.education.commproxy.exceptions.NodeCommException;
import com.ti.et.education.commproxy.exceptions.NodeNotResponsiveException;
import com.ti.et.education.commproxy.utils.FileUtils;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Vector;

/**
 * This is a mock Proxy for Navnet that simulates a device with a temporary folder.
 * 
 *
 */
public class MockNavNetCommProxy extends NavNetCommProxy {

	private ProgressStatus 				mStatus = null;
	protected List<String>	mSentFileHistory = new ArrayList<String>();
	

	/**
	 * Creation of a singleton
	 */
	private static class SingletonHolderHelper {
		/**
		 * The holder class is initialised on the first getInstance call, so the temp root is
		 * created lazily. JVM class initialisation makes this creation happen exactly once across
		 * threads.
		 */
		private static final NavNetCommProxy INSTANCE = new MockNavNetCommProxy();
	}

	public static NavNetCommProxy getInstance() {
		return SingletonHolderHelper.INSTANCE;
	}

	
	File dummyRoot = null;
	private MockNavNetCommProxy(){
		try {
			// reserve a unique temp name and turn it into the simulated device root folder
		    File tempFile = File.createTempFile("FMT_DEVICE_ROOT", "");
			String folderPath = tempFile.getAbsolutePath();
		    tempFile.delete();
		    dummyRoot = new File( folderPath );
		    dummyRoot.mkdir();
		    
		    // deleteOnExit removes a folder only if it is empty at exit. Files registered later by
		    // the copy methods are deleted first, because registrations run in reverse order.
		    dummyRoot.deleteOnExit();
		} 
		catch (IOException ioe) {
		}
	}

	@Override
	public void shutdown() {
		// Nothing to do here
	}

    /**
     * Install the OS of an MCU
     * 
     * @param osFileFullPath the full path of the filename of the OS on the host
     * @param addressDeviceID the handle of the connected node
     * @param progressListener listener that supports callback methods which 
     * report progress
     */
	@Override
	public void installOS(final INodeID addressDeviceID, final String osFileFullPath,
			final ProgressStatus progressListener) {
        // do nothing
	}

    /**
     * Install the dictionary file into devices.
     * 
     * @param osFileFullPath the full path of the filename of the OS on the host
     * @param addressDeviceID the handle of the connected node
     * @param progressListener ProgressListener that can check status for progress and errors
     */
	@Override
	public void installDictionary(final INodeID addressDeviceID, final String osFileFullPath,
			final ProgressStatus progressListener) {
		// Do nothing
	}

    /**
     * This function is used to get Device Display data, and its used mainly in taking screen
     * shot functionality
     * 
     * @param progressListener ProgressListener that can check status for progress and errors 
     * from the periodic call backs progressUpdate(progressValue, maxValue) method
     */
	@Override
	public byte[] getDeviceDisplayDataArray(final INodeID handle, final int ssNumOfBytes, final ProgressStatus ssProgress, final Rectangle rectangle)
	throws NodeNotResponsiveException, NodeCommException {
		byte[] data_array = new byte[ssNumOfBytes];
		for( int ii=0; ii< ssNumOfBytes; ii++ ){
			// Each byte is (ii % 255) - 127, so values run from -127 (ii=0) to 127 (ii=254) and
			// the pattern starts again at ii=255. The result always fits in a byte without
			// wrapping. A negative ssNumOfBytes fails at the array allocation above.
			data_array[ii] = (byte)((ii%255) -127);
		}

		return data_array;
	}
	
    /**
     * @param deviceHandle The device identification object for the node
     * @return The path for user data access
     */
    @Override
	public String getUserDataPath(INodeID deviceHandle) {
    	// The whole simulated root is exposed as user data.
    	return "/";
    }
    
    /**
     * Enum full directory
     * 
     * @param ethDeviceID ETHDeviceID instance for the device on which full directory to be returned
     * @param directory directory to be enum
     * @return attributes of the directory's children, empty if there are none
     */
    @Override
   public synchronized Vector<FileAttributesProxy> enumDirectory(
    		final INodeID ethDeviceID, final String directory 
    		) {
    	
    	File actualFolder = new File( dummyRoot, directory );
    	File[] children = actualFolder.listFiles();
        if (children == null || children.length == 0)
           return new Vector<FileAttributesProxy>();
        
        Vector<FileAttributesProxy> attrArray = new Vector<FileAttributesProxy>();
        for (int i = 0; i < children.length; i++) {
        	FileAttributesProxy attrs = new FileAttributesProxy();
        	// Every entry reports size 42 whatever the real file length. A missing path, or one
        	// that is not a folder, makes listFiles return null, and that gives the same empty
        	// Vector as an empty folder.
        	attrs.setSize(42);
        	attrs.setIsDirectory(children[i].isDirectory());
        	attrs.setName(children[i].getName());
        	// getBytes uses the platform default charset.
        	attrs.setNameAsBytes(children[i].getName().getBytes());
        	attrArray.add(attrs);
        }
        
        return attrArray;
    	
    }
    /**
     * Delivers the fileAttributes of file
     * 
     * @param ethDeviceID ETHDeviceID instance for the device on which the 
     * @param fullPath
     * @return FileAttributes
     * @throws NodeNotResponsiveException when attributes is not accessible
     * @throws NodeCommException
     */
    @Override
	public synchronized FileAttributesProxy getFileAttributes(
    		final INodeID ethDeviceID, final String fullPath)  
    throws NodeNotResponsiveException, NodeCommException {
    	
    	File file = new File( dummyRoot, fullPath);
    	if( !file.exists() ){
    		// Only this lookup uses code -264; the other failures in this class use -1.
    		throw new NodeCommException( "Error.DeviceFileNotFound", -264);
    	}
    	
    	FileAttributesProxy attrs = new FileAttributesProxy();
    	attrs.setSize(42);
    	attrs.setIsDirectory( file.isDirectory() );
    	attrs.setName( file.getName() );
    	
    	return attrs;
    }

    /**
     * clear history of files that were sent out via sendFile* API's
     * 
     * @see getSentFileHistory
     * @param node handle for the node
     */
	public synchronized void clearSentFileHistory(INodeID node) {
    	mSentFileHistory.clear();
    }
	    
    
    /**
     * get the list of all files that were sent from the host to the device
     * 
     * @see sendFile
     * @param node handle for the node
     * @return list of file paths of all files sent
     */
	public synchronized List<String> getSentFileHistory(INodeID node) {
		// Returns the live list itself, so later transfers and clearSentFileHistory show through
		// it.
		return mSentFileHistory; 
	}
	

    /**
     * Transfer file from host to device.
     * 
     * @param fullSourcePath full path (including fileName) of the file to be 
     * 			put onto the device
     * @param fullDestinationPath full path (including fileName) of the 
     * 			destination file
     * @param progressListener ProgressListener getting progress updates 
     * 			for the request  
     * @param ethDeviceID ETHDeviceID instance for the device on which 
     * 			the file is to be sent
     * @throws NodeNotResponsiveException
     * @throws NodeCommException
     * @see #getFile
     */
	@Override
	public synchronized void sendFile(final INodeID ethDeviceID, 
			final String fullSourcePath, final String fullDestinationPath, 
			final ProgressStatus progressListener) 
	throws NodeNotResponsiveException  , NodeCommException {
		
		// mStatus is overwritten by every transfer. The synchronized methods keep one transfer at
		// a time per instance.
		mStatus = progressListener;
		
		System.out.println("Mock sendFile() called:  srcFullPath=" + fullSourcePath + " destFullPath=" + fullDestinationPath);
		// simulate progress
		for( int ii=0; ii< 100; ii+= 50 ){
			try {
				Thread.sleep( 20 );
			} catch (InterruptedException e) { }
			if( mStatus.hasBeenCancelled() ) {
				mStatus.setError("Error.OperationCancelled");
				return;
			}
			mStatus.setProgressPercentage( ii );
		}
		
    	File srcFile = new File( fullSourcePath);
    	// The source is a host path as given. The destination is resolved under the simulated
    	// root.
    	File destFile = new File( dummyRoot, fullDestinationPath);

		if( !srcFile.exists()  ){
			throw new NodeCommException( "Error.DeviceFileXfer.HostIOFailed", -1 );
		}

		// Only the parent folder must exist. An existing destination file is handed to
		// FileUtils.filecopy without a check.
		if( !(destFile.getParentFile()).exists()  ){
			throw new NodeCommException( "Error.DestinationFileNotFound", -1 );
		}

    	try {
			FileUtils.filecopy( srcFile, destFile);			
    		destFile.deleteOnExit();
		} 
		catch (IOException ioe) {
			throw new NodeCommException( "Error.DeviceFileXfer.HostIOFailed", -1 );
		}		
		
		progressListener.setProgressPercentage(100); 

		// The host source path is recorded only after a successful copy. Cancelled or failed calls
		// leave the history unchanged.
		mSentFileHistory.add( fullSourcePath );
		return;
	}

    /**
     * Transfer file from device to host
     * 
     * @param fullSourcePath full path (including filename) of source file on the device
     * @param fullDestinationPath full path (including filename) on the host to locate file
     * @param progressListener listener that supports callback methods which 
     * report progress
     * @param ethDeviceID the handle of the connected node
     * @throws NodeNotResponsiveException
     * @throws NodeCommException
     * @see #copyFile
     * @see #sendFile
     */
    @Override
	public synchronized void getFile(INodeID ethDeviceID,
			String fullSourcePath, String fullDestinationPath,
			ProgressStatus progressListener) throws NodeNotResponsiveException,
			NodeCommException {
	
		mStatus = progressListener;
		
		System.out.println("Mock getFile() called:  srcFullPath=" + fullSourcePath + " destFullPath=" + fullDestinationPath);
		// simulate progress
		for( int ii=0; ii< 100; ii+= 50 ){
			try {
				Thread.sleep( 20 );
			} catch (InterruptedException e) { }
			if( mStatus.hasBeenCancelled() ) {
				mStatus.setError("Error.OperationCancelled");
				return;
			}
			mStatus.setProgressPercentage( ii );
		}
		
    	// The reverse of sendFile: the source is under the simulated root and the destination is a
    	// host path.
    	File srcFile = new File( dummyRoot, fullSourcePath);
    	File destFile = new File( fullDestinationPath);

		if( !srcFile.exists()  ){
			throw new NodeCommException( "Error.DeviceFileNotFound", -1 );
		}

		if( !(destFile.getParentFile()).exists()  ){
			throw new NodeCommException( "Error.DeviceFileXfer.HostIOFailed", -1 );
		}

    	try {
			FileUtils.filecopy( srcFile, destFile);			
    		destFile.deleteOnExit();
		} 
		catch (IOException ioe) {
			throw new NodeCommException( "Error.DeviceFileXfer.HostIOFailed", -1 );
		}		
		
		progressListener.setProgressPercentage(100); 

		// Files received from the device are recorded in the same history as sent files, using the
		// device-side path.
		mSentFileHistory.add( fullSourcePath );
    }

    /**
	 * Copy a file from source to destination path.
	 * 
	 * @param fullSourcePath
	 *            full path (including fileName) of the file to be put onto the
	 *            device
	 * @param fullDestinationPath
	 *            full path (including fileName) of the destination file
	 * @param progressListener
	 *            ProgressListener getting progress updates for the request
	 * @param ethDeviceID
	 *            ETHDeviceID instance for the device on which the file is to be
	 *            sent
	 * @throws NodeNotResponsiveException
	 * @throws NodeCommException
	 * @see #sendFile
	 * @see #getFile
	 */
	@Override
	public synchronized void copyFile(INodeID ethDeviceID,
			String fullSourcePath, String fullDestinationPath,
			ProgressStatus progressListener) throws NodeNotResponsiveException,
			NodeCommException {
		mStatus = progressListener;
		
		System.out.println("Mock copyFile() called:  srcFullPath=" + fullSourcePath + " destFullPath=" + fullDestinationPath);
		// simulate progress
		for( int ii=0; ii< 100; ii+= 50 ){
			try {
				Thread.sleep( 20 );
			} catch (InterruptedException e) { }
			if( mStatus.hasBeenCancelled() ) {
				mStatus.setError("Error.OperationCancelled");
				return;
			}
			mStatus.setProgressPercentage( ii );
		}
		
		// Both paths resolve under the simulated root.
		File srcFile = new File( dummyRoot, fullSourcePath);
    	File destFile = new File( dummyRoot, fullDestinationPath);

		if( !srcFile.exists()  ){
			throw new NodeCommException( "Error.DeviceFileNotFound", -1 );
		}

		if( !(destFile.getParentFile()).exists()  ){
			throw new NodeCommException( "Error.DestinationFileNotFound", -1 );
		}

    	try {
			FileUtils.filecopy( srcFile, destFile);			
    		destFile.deleteOnExit();
		} 
		catch (IOException ioe) {
			// A copy failure here reports "Error.DeviceFileNotFound", not the host I/O error used
			// by sendFile and getFile.
			throw new NodeCommException( "Error.DeviceFileNotFound", -1);
		}		
		
		progressListener.setProgressPercentage(100); 

		mSentFileHistory.add( fullSourcePath );	}

    /**
     * make individual new Dir in ETH device.
     * @param dirFullPath
     * @param ethDeviceID ETHDeviceID instance for the device on which the dir is to be created
     * @throws NodeNotResponsiveException
     * @throws NodeCommException
     * @see #mkDirs
     */
	@Override
	public synchronized void mkDir(INodeID ethDeviceID, String dirFullPath)
			throws NodeNotResponsiveException, NodeCommException {
		
		System.out.println("Mock mkDir( " + dirFullPath + " ) called.");
		File dir = new File( dummyRoot, dirFullPath);
		// Only the last folder of the path is registered for deletion on exit. mkdirs returns
		// false when the folder already exists, so an existing path raises
		// "Error.MakeDirectoryFailed".
		dir.deleteOnExit();

		if( !dir.mkdirs() ){
			throw new NodeCommException( "Error.MakeDirectoryFailed", -1 );
		}		
		

	}

	/**
	 * Deletes a file/folder from the device
	 * 
	 * @param fullPath Pathname string of the folder to be deleted.
	 * @param ethDeviceID ETHDeviceID instance for the device on which the folder is to be deleted
	 * 
	 * @throws NodeNotResponsiveException
	 * @throws NodeCommException
	 * @see #rmDir(INodeID, String)
	 */
	public synchronized  void  delete(INodeID ethDeviceID, String fullPath) 
	throws NodeNotResponsiveException, NodeCommException{
		
		System.out.println("Mock delete() called.");
		File file = new File( dummyRoot, fullPath);
		// File.delete fails for a missing path and for a non-empty folder. Both are reported as
		// "Error.DeviceFileNotFound".
		if( !file.delete() ){
			throw new NodeCommException( "Error.DeviceFileNotFound", -1 );
		}

	}

	/**
	 * Renames a file/folder from the device
	 * 
         * @throws NodeCommException 
         * @throws NodeNotResponsiveException 
	 * @param fullPath Path of the file/Folder to be renamed.
	 * @param newName New name of the file/folder.
	 */
	public void rename(INodeID ethDeviceID, String fullPath,
			String newName) throws NodeNotResponsiveException, NodeCommException {
		
		File file = new File( dummyRoot, fullPath);
		// The new name is placed in the same parent folder. This method is not synchronized,
		// unlike the other file operations.
		if( !file.renameTo( new File(file.getParentFile(), newName)) ){
			throw new NodeCommException("Error.RenameFailed", -1 );
		}		
		
	}
	
	/**
	 * Deletes an empty folder from the device.
	 * 
	 * @param fullPath Pathname string of the folder to be deleted.
	 * @param ethDeviceID ETHDeviceID instance for the device on which the folder is to be deleted
	 * 
	 * @throws NodeNotResponsiveException
	 * @throws NodeCommException
	 */
	@Override
	public synchronized void rmDir(INodeID ethDeviceID, String fullPath) 
	throws NodeNotResponsiveException, NodeCommException {
		
		System.out.println("Mock rmDir() called.");
		File file = new File( dummyRoot, fullPath);
		if( !file.delete() ){
			throw new NodeCommException( "Error.DeviceFileNotFound", -1 );
		}
	}

    /**
     * get device information
     * 
     * @param devInfo <OUT> device info.
     */
	public void getDeviceInfo(INodeID ethDeviceID, NodeInfo devInfo) {
		// Fixed values. The electronic id is the node id's toString, and devInfo must not be null.
		devInfo.setRam(64000);
		devInfo.setRamAvailable(32000);
		devInfo.setBattery(100);
		devInfo.setElectronicId(ethDeviceID.toString());
	}

	/**
	 * This call determines whether the device is still responding or not.
	 * The mock device always responds.
	 * 
	 * @param ethDeviceID device to test against
	 */	
	@Override
	public boolean isDeviceStillResponsive(INodeID ethDeviceID) {
		return true;
	}
}
