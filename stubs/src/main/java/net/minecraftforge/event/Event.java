// Stand-in for Forge 1.5.2's Event: an event that handlers may cancel.
package net.minecraftforge.event;

public class Event {
    private boolean isCanceled;

    public boolean isCanceled() {
        return isCanceled;
    }

    /**
     * Any event may be cancelled in this stub; Forge throws for events not marked cancelable.
     */
    public void setCanceled(boolean cancel) {
        isCanceled = cancel;
    }
}
