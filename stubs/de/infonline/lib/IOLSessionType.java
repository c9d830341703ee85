// Stand-in for de.infonline.lib.IOLSessionType of the INFOnline (IVW/SZM) SDK, not obtainable: only the value IVW uses.
package de.infonline.lib;

public enum IOLSessionType {
    SZM
}
