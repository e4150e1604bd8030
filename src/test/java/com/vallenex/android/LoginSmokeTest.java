package com.vallenex.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.app.Application;

import com.vallenex.android.support.BackendSession;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class LoginSmokeTest {
    @Test
    public void logsIn() throws Exception {
        try (BackendSession s = BackendSession.login("demo", "demo", "2001")) {
            assertNotNull(s.managers.sessionData);
            assertEquals("2001", s.managers.sessionData.getAccountId());
        }
    }
}
