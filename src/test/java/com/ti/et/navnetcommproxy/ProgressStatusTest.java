/*
 * Checks ProgressStatus, which tracks one operation's progress, cancellation and error. Progress
 * reports become a percentage. A cancel or an error ends the operation: it then reads 100 percent
 * and is no longer in progress.
 */
package com.ti.et.navnetcommproxy;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.ti.eps.navnet.NavNet;

import org.junit.Test;

public class ProgressStatusTest {

    @Test
    public void progressIsStoredAsAPercentageUntilCancelled() {
        ProgressStatus status = new ProgressStatus();
        // 50 of 200 stores 25 percent, and the update returns true while the operation may
        // continue.
        assertTrue(status.progressUpdate(50, 200));
        assertEquals(25, status.progressPercentage());
        assertTrue(status.inProgress());

        status.cancel();
        assertTrue(status.hasBeenCancelled());
        assertFalse(status.inProgress());
        // After cancel, updates return false and are ignored, and the percentage stays 100. A
        // cancel alone does not count as an error.
        assertFalse(status.progressUpdate(60, 200));
        assertEquals(100, status.progressPercentage());
        assertFalse(status.inProgress());
        assertFalse(status.errorOccured());
    }

    @Test
    public void cancelOrErrorEndsAnOperationWhoseNativeProgressLags() {
        ProgressStatus cancelled = new ProgressStatus();
        // A fresh handle from createOperationHandle has not reached its end. inProgress must still
        // report false once cancel or setError has been called.
        cancelled.setOpHandle(NavNet.createOperationHandle());
        cancelled.cancel();
        assertFalse(cancelled.inProgress());

        ProgressStatus failed = new ProgressStatus();
        failed.setOpHandle(NavNet.createOperationHandle());
        failed.setError("Error.OperationCancelled");
        assertFalse(failed.inProgress());
    }

    @Test
    public void errorStringAndDetail() {
        // The String constructor starts the status in error, so it reads as finished at 100
        // percent.
        ProgressStatus status = new ProgressStatus("Error.Busy");
        assertTrue(status.errorOccured());
        assertEquals("Error.Busy", status.getError());
        assertEquals(100, status.progressPercentage());
        assertFalse(status.inProgress());

        status.setErrorDetail(Integer.valueOf(3));
        assertEquals(3, status.getErrorDetail());
    }
}
