package com.ti.et.navnetcommproxy;

import com.ti.eps.navnet.IntegerBox;
import com.ti.eps.navnet.NavNet;
import com.ti.eps.navnet.OpHandle;
import com.ti.et.education.commproxy.IProgressListener;
import com.ti.et.education.commproxy.exceptions.INavNetErrors;

/**
 * Tracks progress, cancellation and error state of an operation.
 * 
 * 
 */
public class ProgressStatus implements IProgressListener, INavNetErrors {

	private boolean mErrorOccured;
	private String mErrorString;
	private int							mProgressPercentage;
	private boolean						mHasBeenCancelled;
	private OpHandle					opHandle = null;
	private Object						mErrorDetail = null;
	private boolean 					mOperationInProgress = true;
	
	/**
	 * Creates and initializes a ProgressStatus instance that assumes that
	 * no error occurred
	 */
	public ProgressStatus() {
		mErrorOccured = false;
		mErrorString = "";
		mProgressPercentage = 0;
		mHasBeenCancelled = false;	
	}
	
	/**
	 * Stores the reported progress as a percentage. Once the operation has been
	 * cancelled a report changes nothing.
	 * 
	 * @return false, asking to cancel, once the operation has been cancelled
	 */
	public synchronized boolean progressUpdate(int currentProgress, int totalProgress){
		if( mHasBeenCancelled ){
			return false;
		}
		setProgressPercentage( (currentProgress * 100) / totalProgress );
		return true;
	}

	/**
	 * Creates and initializes a ProgressStatus instance that forces the
	 * caller to specify the error string.
	 * 
	 * @param errorString the error string
	 */
	public ProgressStatus( String errorString ) {
		mErrorOccured = false;
		mErrorString = "";
		mProgressPercentage = 0;
		mHasBeenCancelled = false;	

		// Starts out already failed: progress 100 and not in progress.
		setError( errorString );		
	}
	
	/**
	 * 
	 * @return Object associated with this error.
	 */
	public synchronized Object getErrorDetail(){
		return mErrorDetail;
	}
	
	/**
	 * internal function to set an error detail Object.
	 * @param errorDetail
	 */
	public synchronized void setErrorDetail( final Object errorDetail ){
		mErrorDetail = errorDetail;
	}

	/**
	 * marks the operation as failed and no longer in progress
	 */
	public synchronized void setErrorOccured() {
		mErrorOccured = true;
		setProgressPercentage( 100 );
		mOperationInProgress = false;
	}
		
	/**
	 * public method that indicates whether an error has occurred or not
	 * 
	 * @return true if there has been an error 
	 */
	public synchronized boolean errorOccured() {
		return mErrorOccured;
	}
	/**
	 * public method to set the error string value
	 */
	public synchronized void setError( String errorString ) {
    	mErrorString = errorString;
    	setErrorOccured();
    }

    /**
     * public method to get the error string, if any.
     */
    public synchronized String getError() {
    	// Writes the error string to stdout on every call.
    	System.out.println( mErrorString  );
    	return mErrorString;
    }
	
    /**
     * internal function to get the OpHandle's progress status
     */
    protected void updateProgressFromOpHandle(){
    	if( mHasBeenCancelled || mErrorOccured ){
    		// Cancel and errors set 100%, which the native progress must not lower
    		return;
    	}
    	IntegerBox integerBoxProgress = new IntegerBox( 0 );
    	NavNet.getOperationProgress( opHandle, integerBoxProgress);
    	// NavNet reports progress scaled to 10000, and this maps it to a percentage, for example
    	// 5000 -> 50. Integer division truncates, so 9999 -> 99 and the operation is not yet
    	// treated as complete.
    	setProgressPercentage( (integerBoxProgress.getValue() * 100) / 10000 );
    }

    /**
     * returns whether the progress is complete or not
     * @return true if not complete, false otherwise.
     */
    public synchronized boolean inProgress( ) {
    	
    	if( opHandle != null ){
    	  // Polls NavNet here, and again inside progressPercentage below.
    	  updateProgressFromOpHandle();
    	}
    	
    	// Stays true until the percentage reaches 100 and the in-progress flag is cleared. The
    	// flag starts true and is cleared only by setOpInProgress(false), setErrorOccured or
    	// cancel.
    	return (progressPercentage() < 100) || mOperationInProgress ;
    }

    /**
     * Sets the progress percentage
	 * @param progressPercentage 
	 */
	public synchronized void setProgressPercentage( int progressPercentage ) {

		// No range check; values outside 0..100 are stored as given.
		mProgressPercentage = progressPercentage;
	}

	/**
	 * provides the progress as a percentage complete
	 */
	public synchronized int progressPercentage( )
	{		
	  if( opHandle != null ){
	    updateProgressFromOpHandle();
	  }
	  return mProgressPercentage; 
	}
	
	/**
	 * Causes the operation to cancel.
	 */
	public synchronized void cancel( )
   {
     mHasBeenCancelled = true;
		 setProgressPercentage( 100 );
		
		 if( opHandle != null ){
		    // The native operation is cancelled only when a handle was set.
		    NavNet.cancelOperation(opHandle);
		 }	
     mOperationInProgress = false;
   }
	
	/**
	 * provides the cancelled flag
	 */
	public synchronized boolean hasBeenCancelled( ) {
		return mHasBeenCancelled;
	}
	

	/**
	 * Set the NavNet operation handle associated with this particular 
	 * operation 
	 * @param opHandle
	 */
	public synchronized void setOpHandle(OpHandle opHandle) {
		this.opHandle = opHandle;
	}

	/**
	 * Get the associated OpHandle with this particular operation
	 */
	public synchronized OpHandle getOpHandle() {
		return opHandle;
	}


	/**
	 * set the flag to indicate whether the operation is in progress or not.
	 * @param operationInProgress
	 */
	public synchronized void setOpInProgress(boolean operationInProgress) {
		this.mOperationInProgress = operationInProgress;
	}
	

}
