/*
 * Robolectric tests of TokenCheck. Each test stores an authorization token in AppSettings, or
 * stores none, calls CheckToken, and then reads the results collected by the registered listener,
 * along with the user fields that UserPermissions holds after a valid check.
 */
package com.zallara.vision2020;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.zallara.vision2020.permissions.TokenCheck;
import com.zallara.vision2020.permissions.UserPermissions;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class TokenCheckTest extends AppTestHost {

    /**
     * Every result that TokenCheck passes to the listener, in order; using a list lets each test
     * assert that exactly one result came.
     */
    private final List<Boolean> results = new ArrayList<>();

    @Before
    public void listen() {
        TokenCheck.RegisterTokenCheckListener(results::add);
    }

    @Test
    public void knownTokenStoresTheUserAndIsValid() {
        AppSettings.putString("authorization", "tok-jdriver-7f3a");
        TokenCheck.CheckToken();
        waitFor(() -> !results.isEmpty());

        assertEquals(List.of(true), results);
        assertTrue(TokenCheck.isTokenValid());
        assertEquals("Driver", UserPermissions.getUserRole());
        assertEquals("Jamie", UserPermissions.getFirstName());
        assertFalse(UserPermissions.getTSAccess());
        assertTrue(UserPermissions.getLBAccess());
        assertTrue(UserPermissions.getStlmtAccess());
        assertTrue(UserPermissions.getOrdersAccess());
        assertEquals("jdriver", UserPermissions.getNotificationProperty().username);
        assertEquals("N", UserPermissions.getNotificationProperty().loadboardOptIn);
    }

    @Test
    public void refusedTokenIsWipedAndInvalid() {
        AppSettings.putString("authorization", "tok-expired");
        TokenCheck.CheckToken();
        waitFor(() -> !results.isEmpty());

        assertEquals(List.of(false), results);
        assertEquals("", AppSettings.getString("authorization", "unset"));
    }

    @Test
    public void noTokenIsInvalidAtOnceWithoutAsking() {
        // The request count is taken first so the test can show CheckToken sent nothing; the false
        // result is checked at once, with no waitFor.
        int asked = server.requests.size();
        TokenCheck.CheckToken();

        assertEquals(List.of(false), results);
        assertEquals(asked, server.requests.size());
    }
}
