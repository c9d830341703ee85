// Stand-in for de.infonline.lib.IOLViewEvent of the INFOnline (IVW/SZM) SDK, not obtainable: only the members IVW uses.
package de.infonline.lib;

public class IOLViewEvent {

    public enum IOLViewEventType {
        Appeared,
        Disappeared
    }

    public IOLViewEvent(IOLViewEventType type, String category, String comment) {
    }
}
