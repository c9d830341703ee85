package com.obnomex.p4p.compat;

import androidx.fragment.app.DialogFragment;

/**
 * An empty shared base class; it adds nothing to DialogFragment.
 */
public abstract class P4PDialogFragmentBase extends DialogFragment {
}
