package com.obnomex.p4plib;

import com.obnomex.p4p.C;

public final class BuildConfig {
  public static final C.HOCKEY_APPID HOCKEY = C.HOCKEY_APPID.LIVE;
}
