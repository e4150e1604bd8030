/*
 * Checks where Player.create gets its licence key. Without a key it throws
 * LicenseKeyMissingException, a key set on the PlayerConfig is used as given, and otherwise the
 * key is read from the application's manifest metadata.
 */
package com.bitmovin.player.api;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Bundle;

import com.bitmovin.player.api.deficiency.exception.LicenseKeyMissingException;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class PlayerLicenceTest {

    @Test
    public void aPlayerNeedsAKeyFromTheConfigOrTheManifest() {
        Application app = RuntimeEnvironment.getApplication();
        assertThrows(LicenseKeyMissingException.class, () -> Player.create(app, new PlayerConfig()));

        PlayerConfig keyed = new PlayerConfig();
        keyed.setKey("from-config");
        assertEquals("from-config", Player.create(app, keyed).getConfig().getKey());

        Bundle metaData = new Bundle();
        metaData.putString("BITMOVIN_PLAYER_LICENSE_KEY", "from-manifest");
        // Robolectric's package manager shadow lets the test set the metadata a manifest would
        // carry; it is set last so that the first two calls see none.
        shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).applicationInfo.metaData = metaData;
        assertEquals("from-manifest", Player.create(app, new PlayerConfig()).getConfig().getKey());
    }
}
