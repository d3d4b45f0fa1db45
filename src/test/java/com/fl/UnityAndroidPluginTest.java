/*
 * Checks two static queries of unityandroidplugin under Robolectric, whose shadows play the
 * device: ShadowStatFs supplies the disk figures and ShadowBuild the model name.
 */
package com.fl;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowStatFs;

@RunWith(RobolectricTestRunner.class)
public class UnityAndroidPluginTest {

    @Test
    public void availableDiskSpaceIsAvailableBlocksTimesBlockSize() {
        ShadowStatFs.registerStats("/data/game", 100, 50, 30);
        // ShadowStatFs uses 4096-byte blocks, so the 30 available blocks must give 30 × 4096 =
        // 122880 bytes, with the total (100) and free (50) counts playing no part.
        assertEquals(30L * 4096, unityandroidplugin.getAvailableDiskSpace("/data/game"));
    }

    @Test
    public void availableDiskSpaceOfPathThatCannotBeQueriedIsMinusOne() {
        // With a path registered, as on a device with a disk, StatFs(null) throws inside.
        ShadowStatFs.registerStats("/data/game", 100, 50, 30);
        assertEquals(-1L, unityandroidplugin.getAvailableDiskSpace(null));
    }

    @Test
    public void deviceModelIsTheBuildModel() {
        ShadowBuild.setModel("Test Phone 7");
        assertEquals("Test Phone 7", unityandroidplugin.getDeviceModel());
    }
}
