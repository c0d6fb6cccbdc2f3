package com.google.firebase.crashlytics.unity;

import androidx.annotation.StringRes;
import fun.arts.studio.rotate.baraban.R;

/**
 * Class to use as an anchor to pass the proguard mapping ID to Crashlytics.
 *
 * @hide internal use only
 */
public final class BuildIdAnchor {

  /**
   * Holds the string resource ID, not the build ID text itself.
   */
  @StringRes public static final int BUILD_ID = R.string.com_crashlytics_android_build_id;

  /**
   * Never instantiated; only static members.
   */
  private BuildIdAnchor() {}

  @StringRes
  public static int getBuildId() {
    return BUILD_ID;
  }
}
