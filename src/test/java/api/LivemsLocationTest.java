package api;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * LivemsImp.getLocation, which the portal's Cordova SharePlugin calls: once the portal user is
 * attached, the talk module's location service answers with its network fix (the Baidu location
 * stand-in over the system's network provider), in the map's coordinates.
 */
@RunWith(RobolectricTestRunner.class)
public class LivemsLocationTest {

    @BeforeClass
    public static void startServer() throws Exception {
        // Starts the servers the way LivemsImpTest does; stopServer below must stay its pair.
        LivemsImpTest.startServer();
    }

    @AfterClass
    public static void stopServer() {
        LivemsImpTest.stopServer();
    }

    /** The device's network position (31.2304 N, 121.4737 E), as the system's network provider has it. */
    public static void networkFix() {
        Location fix = new Location(LocationManager.NETWORK_PROVIDER);
        fix.setLatitude(31.2304);
        fix.setLongitude(121.4737);
        fix.setTime(System.currentTimeMillis());
        // Only the network provider gets a last known fix here, so the answer checked below is
        // built from this position.
        shadowOf((LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE))
                .setLastKnownLocation(LocationManager.NETWORK_PROVIDER, fix);
    }

    @Test
    public void getLocationAnswersTheTalkModulesNetworkFix() throws Exception {
        LivemsImpTest.attach("zhangsan");
        networkFix();
        // A one-element array so that the anonymous observer can store the answer the test reads
        // afterwards.
        final LocationInfo[] got = new LocationInfo[1];
        LivemsImp.getLivemsInstance(RuntimeEnvironment.getApplication()).getLocation(new LocationObserver() {
            @Override
            public void NotifyLocation(LocationInfo location) {
                got[0] = location;
            }
        });
        // Runs what getLocation posted to the main looper, so the observer has been called before
        // got[0] is checked.
        shadowOf(Looper.getMainLooper()).idle();
        assertNotNull("no location", got[0]);
        // The answer is in the map's coordinates: 31.2304 becomes about 31.2343 (+0.0039) and
        // 121.4737 becomes about 121.4848 (+0.0111), within 0.001.
        assertEquals(31.2343, got[0].latitude, 0.001);
        assertEquals(121.4848, got[0].longitude, 0.001);
    }
}
