/*
 * Checks how the activity reacts to network changes. A connectivity broadcast shows a toast that
 * depends on the active network. A refresh with no active network starts neither the PDF task nor
 * the XML task and leaves every candidate pending.
 */
package cz.obmerio.iaip;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import org.junit.Test;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowToast;

public class NetworkTest extends AppTestBase {

    /**
     * Both tests get the same system service here, so the shadow they change is the one the
     * activity reads.
     */
    private ConnectivityManager connectivity() {
        return (ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE);
    }

    @Test
    public void theConnectivityBroadcastToastsByTheWifiPreference() throws Exception {
        start();

        // The network state is left as the test started it, and this first broadcast is expected
        // to toast the lost-connection text.
        activity.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        idle();
        assertEquals(activity.getString(R.string.lost_connection), ShadowToast.getTextOfLatestToast());

        // Makes a connected Wi-Fi network the active one, so the next broadcast takes the Wi-Fi
        // branch.
        shadowOf(connectivity()).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        activity.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        idle();
        assertEquals(activity.getString(R.string.wifi_connected), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void refreshWithoutANetworkDoesNothing() throws Exception {
        serve(FEED);
        freeSpace();
        start();
        shadowOf(connectivity()).setActiveNetworkInfo(null);
        // The network is cleared before this lifecycle cycle, so the restart and resume code runs
        // with no active network before the menu click.
        controller.pause().stop().restart().start().resume();

        shadowOf(activity).clickMenuItem(R.id.action_refresh);

        assertFalse(activity.tm.isRunningPdfs());
        assertFalse(activity.tm.isRunningXML());
        // All 8 update candidates are still listed, which shows that the refresh fetched nothing.
        assertEquals(8, activity.db.getUpdateCandidates().size());
    }
}
