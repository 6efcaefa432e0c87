/*
 * Records seven audio history events, rebuilds the social graph and checks the clusters it
 * reports. Each party string lists id,name pairs separated by semicolons, and two of them begin
 * with the signed-in user's own formatted id. The clusters are compared as sets, so their order
 * among themselves does not matter, but the cluster holding a must also list its members in one
 * fixed order.
 */
package com.pelnerio.norlevan.graph;

import static org.junit.Assert.assertEquals;

import com.pelnerio.norlevan.AppEngine;
import com.pelnerio.norlevan.contacts.ProfileManager;

import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.norlevan.ngn.media.NgnMediaType;
import org.norlevan.ngn.model.NgnHistoryEvent;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SocialGraphBuilderTest {
    @Test
    public void meetingHistorySplitsIntoTwoTrianglesAndTheirBridgeMembersByAscendingWeight() {
        SocialGraphBuilder builder = SocialGraphBuilder.getInstance();
        String me = ProfileManager.getInstance().getProfile().getFormattedUserId();
        // triangle a-b-c (weights ab 3, ac 1, bc 2: sums c 3, a 4, b 5), triangle d-e-f, bridge c-d; a plain call to x is no meeting
        for (String party : new String[] {me + ",Me;a,A;b,B;c,C", "a,A;b,B", "b,B;a,A", "c,C;b,B",
                me + ",Me;d,D;e,E;f,F", "c,C;d,D", "x"}) {
            NgnHistoryEvent event = new NgnHistoryEvent(NgnMediaType.Audio, party);
            // Every event gets the current time as its start, so all seven carry a start time when
            // the graph is built.
            event.setStartTime(System.currentTimeMillis());
            AppEngine.getInstance().getHistoryService().addEvent(event);
        }
        // The graph is rebuilt only after every event is recorded, so all seven feed one build.
        builder.rebuildGraph();

        Set<Set<String>> clusters = new HashSet<Set<String>>();
        for (List<String> members : builder.getClusters()) {
            // Only the a-b-c cluster has its order checked. Its weight sums run c 3 (ac 1 + bc 2),
            // a 4 (ab 3 + ac 1), b 5 (ab 3 + bc 2), so ascending order gives c, a, b.
            if (members.contains("a")) assertEquals(Arrays.asList("c", "a", "b"), members);
            clusters.add(new HashSet<String>(members));
        }
        // Exactly three clusters must come out: the two triangles and the two-member bridge c-d.
        // The event with x adds no cluster of its own.
        assertEquals(new HashSet<Set<String>>(Arrays.<Set<String>>asList(new HashSet<String>(Arrays.asList("a", "b", "c")),
                new HashSet<String>(Arrays.asList("d", "e", "f")), new HashSet<String>(Arrays.asList("c", "d")))), clusters);
    }
}
