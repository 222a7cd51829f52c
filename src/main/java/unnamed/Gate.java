package unnamed;

// A gate that is open or shut: threads wait at it while it is shut.
public final class Gate {

    private boolean open;

    public Gate(boolean open) {
        this.open = open;
    }

    /**
     * Returns at once when open. An interrupt also ends the wait while the gate is still shut.
     */
    public final synchronized void await() {
        while (!open) {
            try {
                wait();
            } catch (InterruptedException e) {
                return;
            }
        }
    }

    public final synchronized void signal() {
        open = true;
        notifyAll();
    }

    /**
     * Shuts the gate without waking anyone.
     */
    public final synchronized void reset() {
        open = false;
    }

    // Waits ms at most, or until the gate is signalled.
    public final synchronized void awaitTimeout(long ms) throws InterruptedException {
        // wait(0) would wait with no limit, so 0 or less returns at once. The open flag is not
        // checked here.
        if (ms > 0) {
            wait(ms);
        }
    }
}
