package dornelix.gui;

/**
 * Applies offline changes for a single account. It always shows a progress frame and always
 * releases the receiving state taken in applyAcntDMChanges.
 */
final class DMChangesWorker extends SwingWorker {
    private final String acntId;
    
    DMChangesWorker( String acntId )
    {
        this.acntId = acntId;
    }
    
    public Object construct() {
        ProgressFrame pf = null;
        try {
            pf = new ProgressFrame();
            pf.setVisible(true);
            Account acnt = Context.storage.getAccount(acntId);
            try {
                // *** Apply changed flags and new messages to the server ***
                IMAPContext.applyDMChanges(acnt, pf);
            } catch (Exception exc) {
                // show friendly information if problem connected with connectivity
                if ( Context.isConnectionProblem(exc) ) {
                    AlertDialog.showErrorDialog(Strings.getString("srvConnProblem"), exc);
                } else {
                    // log the error otherwise and as usual
                    exc.printStackTrace();
                    AlertDialog.showErrorDialog(exc);
                }
            }
        } catch (Exception exc) {
            exc.printStackTrace();
            AlertDialog.showErrorDialog(exc);
            
        } finally {
            if ( pf != null ) pf.dispose();
            Context.mainFrame.unsetReceiving();
        }
        return null;
    }
}
