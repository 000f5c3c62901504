package cz.syvarex.bubblewrap;

/**

 Runnable which shows the dialog and then lets the owner
 know that it is done.

 */
public final class ActionRunnable implements Runnable {

    public final DialogHost.ActionOwner owner;
    public final String title;
    public final String message;

    public ActionRunnable(DialogHost.ActionOwner owner, String title, String message) {
        this.owner = owner;
        this.title = title;
        this.message = message;
    }

    /**
     * onActionFinished is called only after showDialog returns. Swapping the two calls would
     * report the action finished before the dialog is requested.
     */
    @Override
    public final void run() {
        DialogHost.showDialog(this.owner.host, this.title, this.message);
        this.owner.host.onActionFinished();
    }
}
