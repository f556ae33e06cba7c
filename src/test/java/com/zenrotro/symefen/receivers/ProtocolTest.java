package com.zenrotro.symefen.receivers;

import static org.junit.Assert.assertEquals;

import android.app.Activity;

import com.zenrotro.symefen.Host;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import symefen.request.DistanceRequest;
import symefen.request.StatusChangeRequest;

@RunWith(RobolectricTestRunner.class)
public class ProtocolTest {

    private final Host host = new Host();

    @Test
    public void distanceIsAnsweredInMetres() {
        Host.Answer answer = host.fire(DistanceRequest.createDistanceBundle(host.app, "45.4642", "9.1900", "41.9028", "12.4964"));
        assertEquals(Activity.RESULT_OK, answer.code);
        assertEquals(477, Float.parseFloat(answer.vars.getString("%gtdistance")) / 1000, 1);
    }

    @Test
    public void startMonitoringWithoutAreasFails() {
        host.grantLocation();
        assertEquals(3, host.fire(StatusChangeRequest.createStatusChangeBundle(host.app, true)).code);
        host.runServices();
        Host.Answer done = host.awaitCompletion();
        assertEquals(2, done.code);
        assertEquals("There are no areas to monitor", done.vars.getString("%errmsg"));
    }
}
