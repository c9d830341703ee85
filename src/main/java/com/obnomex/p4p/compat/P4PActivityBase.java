package com.obnomex.p4p.compat;

import androidx.appcompat.app.AppCompatActivity;

/**
 * An empty shared base class; it adds nothing to AppCompatActivity.
 */
public abstract class P4PActivityBase extends AppCompatActivity {
}
