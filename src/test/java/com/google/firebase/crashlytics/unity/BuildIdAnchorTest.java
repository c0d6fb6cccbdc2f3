/*
 * Checks under Robolectric that the resource ID from BuildIdAnchor.getBuildId names a string in
 * the app's resources with the expected value.
 */
package com.google.firebase.crashlytics.unity;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class BuildIdAnchorTest {

    @Test
    public void buildIdResolvesToTheAppString() {
        assertEquals("00000000-0000-0000-0000-000000000000",
                RuntimeEnvironment.getApplication().getString(BuildIdAnchor.getBuildId()));
    }
}
