/*
 * Checks how FulShIndData.UpDateData turns zone logic states and tactics into a state for each
 * partition and an overall state, and how it packs the current group's zones into the partition
 * list. The zones helper sets version 12, two partitions and the full zone list, then calls
 * UpDateData, which every assertion depends on.
 */
package com.lorrabex;

import static org.junit.Assert.assertEquals;

import com.lorrabex.transport.FulShIndData;
import com.lorrabex.transport.IndState;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Partition state precedence and the zone list of the current group. */
@RunWith(RobolectricTestRunner.class)
public class FulShIndDataTest {
    private final FulShIndData data = new FulShIndData();

    /** Zones 0..3 in partition 0 with the given logic states and tactics; partition 1 empty. */
    private void zones(int[] logic, int[] tactics) {
        data.Vers = 12;
        data.PartitionMask = 0x3;
        data.ShSize = logic.length;
        data.Partition[0].ShMsk[0] = 0x0F;
        for (int i = 0; i < logic.length; i++) {
            IndState zone = data.GetFullShState(i);
            zone.LogicState = logic[i];
            zone.Tactics = tactics[i];
            zone.FullShNumber = i;
            data.SetFullShState(i, zone);
        }
        data.UpDateData();
    }

    @Test
    public void partitionStatePrecedence() {
        // Four zones in logic state 2 make the partition armed, while partition 1, which has no
        // zones, stays 0.
        zones(new int[] {2, 2, 2, 2}, new int[] {0, 0, 0, 0});
        assertEquals(FulShIndData.Vz, data.Partition[0].State);
        assertEquals(0, data.Partition[1].State);

        // a disarmed zone after an armed one: partly armed
        zones(new int[] {2, 1, 2, 2}, new int[] {0, 0, 0, 0});
        assertEquals(FulShIndData.PartialPartitionVz, data.Partition[0].State);
        assertEquals(FulShIndData.PartialPartitionVz, data.AllShTrevSatate);

        // a zone error loses to an alarm
        zones(new int[] {5, 3, 2, 2}, new int[] {0, 0, 0, 0});
        assertEquals(FulShIndData.Trv, data.Partition[0].State);
        zones(new int[] {5, 2, 2, 2}, new int[] {0, 0, 0, 0});
        assertEquals(FulShIndData.PartitionShError, data.Partition[0].State);

        // a tactic wins over the alarm, and disarm tactics over arm tactics
        zones(new int[] {3, 2, 2, 2}, new int[] {3, 0, 0, 0});
        assertEquals(FulShIndData.PartitionVzAndGoProc, data.Partition[0].State);
        // With tactics 1, 2 and 4 added next to 3, the state becomes PartitionSnProc, and the
        // overall state follows it.
        zones(new int[] {3, 2, 2, 2}, new int[] {3, 1, 2, 4});
        assertEquals(FulShIndData.PartitionSnProc, data.Partition[0].State);
        assertEquals(FulShIndData.PartitionSnProc, data.AllShTrevSatate);
        zones(new int[] {1, 1, 1, 1}, new int[] {4, 0, 0, 0});
        assertEquals(FulShIndData.PartitionVzProc, data.Partition[0].State);
    }

    @Test
    public void currentGroupPacksItsZones() {
        // Mask bytes 0x90 and 0x01 set bits 4, 7 and 8, so group 1 holds full zones 4, 7 and 8 in
        // that order.
        data.Partition[1].ShMsk[0] = (byte) 0x90;
        data.Partition[1].ShMsk[1] = 0x01;
        data.MyGroup = 1;
        zones(new int[] {1, 1, 1, 1, 2, 1, 1, 2, 1}, new int[9]);
        assertEquals(3, data.PartitionShSize);
        assertEquals(4, data.GetPartitionShState(0).FullShNumber);
        assertEquals(7, data.GetPartitionShState(1).FullShNumber);
        assertEquals(8, data.GetPartitionShState(2).FullShNumber);
        assertEquals(2, data.GetPartitionShState(1).LogicState);

        // MyGroup -1 applies no group filter, so all nine zones are listed in full order.
        data.MyGroup = -1;
        data.UpDateData();
        assertEquals(9, data.PartitionShSize);
        assertEquals(8, data.GetPartitionShState(8).FullShNumber);
    }
}
