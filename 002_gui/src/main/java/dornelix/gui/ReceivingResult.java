package dornelix.gui;

/**
 * Receive operation result
 */
public class ReceivingResult {
    
    /**
     * Initializes object
     */
    public ReceivingResult() {
    }

    /**
     * Public fields can also be changed directly, bypassing the increment methods.
     */
    public int received = 0;
    public int skipped = 0;
    public int deleted = 0;
    
    /**
     * Counter "Received"
     */
    public void incrementReceived() {
        received++;
    }

    /**
     * Counter "Skipped"
     */
    public void incrementSkipped() {
        skipped++;
    }

    /**
     * Counter "Deleted"
     */
    public void incrementDeleted() {
        deleted++;
    }

    /**
     * Returns content of "Received" count value
     */
    public int getReceived() {
        return received;
    }
    
    /**
     * Returns content of "Skipped" count value
     */
    public int getSkipped() {
        return skipped;
    }
    
    /**
     * Returns content of "Deleted" count value
     */
    public int getDeleted() {
        return deleted;
    }

    /**
     * Sum of received and skipped
     */
    public int getNew() {
	// Deleted messages are not counted: 3 received and 2 skipped give 5.
	return received + skipped;
    }
    
    /**
     * Appends value of another instance
     */
    public void append(ReceivingResult result) {
	// A null result leaves the counters unchanged.
	if (result == null)
	    return;
        received += result.received;
        skipped += result.skipped;
        deleted += result.deleted;
    }
    
    /**
     * Sets counters to zero
     */
    public void reset() {
        received = 0;
        skipped = 0;
        deleted = 0;
    }
    
}
