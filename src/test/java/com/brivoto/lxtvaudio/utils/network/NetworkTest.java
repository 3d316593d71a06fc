/*
 * Checks EncodeNetWorkUtils and Json from outside. A cancelled call must still report failure, two
 * overlapping guide calls must each get their own reply, and lists must serialize as JSON arrays.
 * Every callback lands in the shared results list through keep, and the tests poll that list with
 * waitFor because replies arrive asynchronously.
 */
package com.brivoto.lxtvaudio.utils.network;

import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import com.brivoto.lxtvaudio.AppTest;
import com.brivoto.lxtvaudio.utils.KeyUtils;

import java.net.InetAddress;
import java.net.ServerSocket;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.robolectric.Robolectric;

public class NetworkTest extends AppTest {
    /**
     * JUnit builds a new test instance for each test, so each test gets its own activity and an
     * empty results list.
     */
    private final Activity activity = Robolectric.setupActivity(Activity.class);
    /**
     * Synchronized because callbacks may add to it from other threads while the test thread reads
     * it.
     */
    private final List<String> results = Collections.synchronizedList(new ArrayList<>());

    /** Keeps what each call ends with, its reply or its failure. */
    private final NetworkResult keep = new NetworkResult() {
        @Override
        public void sucess(Map<String, Object> data, String str) {
            results.add(str);
        }

        @Override
        public void failed(Object msg) {
            results.add("failed " + msg);
        }
    };

    @Test
    public void cancelledAddressStopsTheCallOnItsWay() throws Exception {
        // Port 0 lets the system pick a free port. The socket never accepts, so the request sits
        // unanswered until it is cancelled, and try-with-resources closes it at the end.
        try (ServerSocket silent = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            // netUrl is assigned directly below, so the address passed to the constructor is
            // replaced.
            RequestAction action = new RequestAction("");
            action.netUrl = "http://127.0.0.1:" + silent.getLocalPort() + "/guide";
            action.contentType = RequestAction.APPLICATIONURLENCODED;
            EncodeNetWorkUtils utils = new EncodeNetWorkUtils(activity);
            utils.post(action, keep);
            // Cancelling right after posting must still make the callback fire with a failure;
            // otherwise waitFor would never end.
            utils.cancalUrl(action, keep);
            waitFor(() -> !results.isEmpty());
            assertTrue(results.get(0).startsWith("failed"));
        }
    }

    @Test
    public void overlappingGuideCallsEachGetTheirOwnCount() throws Exception {
        EncodeNetWorkUtils utils = new EncodeNetWorkUtils(activity);
        // the backend's lock holds both replies back until both calls are sent
        synchronized (backend) {
            // The counts 1 and 2 tag the two requests so that their replies can be told apart.
            for (int count = 1; count <= 2; count++) {
                RequestAction action = new RequestAction(NetUrl.userGuide);
                action.putBody("data", new KeyUtils().EncodeHttpDate("{}"));
                action.putBody("count", count);
                action.contentType = RequestAction.APPLICATIONURLENCODED;
                utils.postGuid(false, action, keep);
            }
        }
        waitFor(() -> results.size() == 2);
        List<String> counts = new ArrayList<>();
        for (String reply : results) {
            // Takes the text after the last '-' of each reply as the count it echoes; for example,
            // a reply ending in "-2" gives "2".
            counts.add(reply.substring(reply.lastIndexOf('-') + 1));
        }
        // Sorted because the order in which the two replies arrive is not fixed.
        Collections.sort(counts);
        assertEquals(asList("1", "2"), counts);
    }

    @Test
    public void listsOfPlainValuesBecomeJsonArrays() {
        Map<String, Object> map = new HashMap<>();
        map.put("keys", asList("up", 2));
        // Strings keep their quotes and numbers stay bare, both inside a map value and at the top
        // level in the next line.
        assertEquals("{\"keys\":[\"up\",2]}", Json.getJsonStr(map));
        assertEquals("[\"up\",2]", Json.getJsonStr(asList("up", 2)));
    }
}
