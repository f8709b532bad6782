/*
 * Robolectric tests of NotificationHelper's subscription calls to the stub WS, run after a normal
 * start with the ws url taken from DatasManager. They check that adds and removes for a device
 * token or an issue id reach the server's subscription set, how the stored per-issue status moves
 * between pending, subscribed, unsubscribed and unknown offline and once sent, and that a reply
 * other than ok leaves a pending status alone.
 */
package com.solrenor.fimtrial;

import static com.solrenor.fimtrial.Helpers.NotificationHelper.NOTIFICATION_STATUS_PENDING_SUBSCRIPTION;
import static com.solrenor.fimtrial.Helpers.NotificationHelper.NOTIFICATION_STATUS_PENDING_UNSUBSCRIPTION;
import static com.solrenor.fimtrial.Helpers.NotificationHelper.NOTIFICATION_STATUS_SUBSCRIBED;
import static com.solrenor.fimtrial.Helpers.NotificationHelper.NOTIFICATION_STATUS_UNKNOWN;
import static com.solrenor.fimtrial.Helpers.NotificationHelper.NOTIFICATION_STATUS_UNSUBSCRIBED;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;

import com.solrenor.fimtrial.Helpers.NotificationHelper;
import com.solrenor.fimtrial.Helpers.WSHelper;
import com.solrenor.fimtrial.host.AndroidHost;

import java.io.File;
import java.util.Set;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Notification subscriptions through the WS (job 10), once the app has started. */
@RunWith(RobolectricTestRunner.class)
public class NotificationHelperTest {

    String ws;
    Set<String> subscriptions;

    @Before
    public void start() throws Exception {
        AndroidHost.boot(new File("stubs/data"));
        AndroidHost.launch(null);
        // wsUrl is filled in during the start, which is why the launch comes before reading it.
        ws = DatasManager.getInstance(AndroidHost.top()).wsUrl;
        subscriptions = AndroidHost.server.subscriptions;
    }

    @Test
    public void subscriptionsAreAddedAndRemovedThroughTheWs() {
        assertTrue(NotificationHelper.addNotificationWithToken("tok", ws));
        assertTrue(subscriptions.contains("device tok"));
        assertTrue(NotificationHelper.removeNotificationWithToken("tok", ws));
        assertFalse(subscriptions.contains("device tok"));

        // An issue subscription stores SUBSCRIBED, and removing it with true as the last argument
        // leaves UNKNOWN.
        assertTrue(NotificationHelper.addNotificationForIssueId("tok", 7, ws));
        assertEquals(NOTIFICATION_STATUS_SUBSCRIBED, NotificationHelper.getNotificationStoredStatus(7));
        assertTrue(subscriptions.contains("issue 7 tok"));
        assertTrue(NotificationHelper.removeNotificationForIssueId("tok", 7, ws, true));
        assertEquals(NOTIFICATION_STATUS_UNKNOWN, NotificationHelper.getNotificationStoredStatus(7));
        assertFalse(subscriptions.contains("issue 7 tok"));
    }

    @Test
    public void offlineChangesArePendingUntilSentAndTheWsAnswersFromItsCache() {
        ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
        // The active network is kept so it can be put back after the offline step.
        android.net.NetworkInfo network = cm.getActiveNetworkInfo();
        shadowOf(cm).setActiveNetworkInfo(null);
        // Offline, both calls return false and leave pending statuses for later.
        assertFalse(NotificationHelper.addNotificationForIssueId("tok", 7, ws));
        assertFalse(NotificationHelper.removeNotificationForIssueId("tok", 8, ws, false));
        assertEquals(NOTIFICATION_STATUS_PENDING_SUBSCRIPTION, NotificationHelper.getNotificationStoredStatus(7));
        assertEquals(NOTIFICATION_STATUS_PENDING_UNSUBSCRIPTION, NotificationHelper.getNotificationStoredStatus(8));

        shadowOf(cm).setActiveNetworkInfo(network);
        // Back online, sending the pending statuses turns them into SUBSCRIBED and UNSUBSCRIBED
        // and the subscription reaches the server.
        NotificationHelper.sendAllPendingNotificationsStatus(ws);
        assertEquals(NOTIFICATION_STATUS_SUBSCRIBED, NotificationHelper.getNotificationStoredStatus(7));
        assertEquals(NOTIFICATION_STATUS_UNSUBSCRIBED, NotificationHelper.getNotificationStoredStatus(8));
        assertTrue(subscriptions.contains("issue 7 tok"));

        // Offline again, the same query string sent earlier still answers ok from the WS helper's
        // cache.
        shadowOf(cm).setActiveNetworkInfo(null);
        String qs = "m=ADD_APP_NOTIF&deviceID=tok&issueId=7&plateformId=2&applicationId=com.solrenor.fimtrial";
        assertEquals("ok", WSHelper.queryWebserviceWithQueryString(ws, qs));
    }

    @Test
    public void afterARestartPendingStatusesAreSentWithTheStoredRegistrationId() {
        NotificationHelper.updateNotificationStoredStatus(7, NOTIFICATION_STATUS_PENDING_SUBSCRIPTION);
        // Clearing the in-memory token acts as a restart; the pending status must then be sent
        // with the stored registration id.
        NotificationHelper.token = null;

        NotificationHelper.sendAllPendingNotificationsStatus(ws);

        assertTrue(subscriptions.contains("issue 7 " + NotificationHelper.getRegistrationId(AndroidHost.top())));
        assertEquals(NOTIFICATION_STATUS_SUBSCRIBED, NotificationHelper.getNotificationStoredStatus(7));
    }

    @Test
    public void anAnswerOtherThanOkLeavesTheStatus() {
        NotificationHelper.updateNotificationStoredStatus(9, NOTIFICATION_STATUS_PENDING_SUBSCRIPTION);

        // A url that does not answer ok makes the add fail and leaves the pending status as it
        // was.
        assertFalse(NotificationHelper.addNotificationForIssueId("tok", 9, AndroidHost.server.address() + "/nothing"));

        assertEquals(NOTIFICATION_STATUS_PENDING_SUBSCRIPTION, NotificationHelper.getNotificationStoredStatus(9));
    }
}
