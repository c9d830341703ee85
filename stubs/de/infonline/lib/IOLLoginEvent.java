// Stand-in for de.infonline.lib.IOLLoginEvent of the INFOnline (IVW/SZM) SDK, not obtainable: only the members IVW uses.
package de.infonline.lib;

public class IOLLoginEvent {

    public enum IOLLoginEventType {
        Succeeded,
        Failed
    }

    public IOLLoginEvent(IOLLoginEventType type, String category, String comment) {
    }
}
