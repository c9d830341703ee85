package com.obnomex.p4p.compat;

import androidx.fragment.app.Fragment;

/**
 * An empty shared base class; it adds nothing to the Fragment class.
 */
public abstract class P4PFragmentBase extends Fragment {
}
