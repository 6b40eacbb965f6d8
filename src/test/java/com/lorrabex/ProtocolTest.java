/*
 * Feeds frames built by the Panel straight into DataFromSmartParser.BtParser. It checks that
 * frames are reassembled and unescaped and that CRC failures are dropped. It also checks that tags
 * fill FulShIndData and that the reply written into SendBuffer carries the command chosen by
 * MakeFlag. Each feed clears SendBufferLen first, so replyTags decodes only the reply to that
 * frame.
 */
package com.lorrabex;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.lorrabex.stubs.Panel;
import com.lorrabex.transport.DataFromSmartParser;
import com.lorrabex.transport.FulShIndData;
import com.lorrabex.transport.IndState;

import java.io.ByteArrayOutputStream;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The frame protocol: framing, escaping, CRC, the tags read and the replies written. */
@RunWith(RobolectricTestRunner.class)
public class ProtocolTest {
    private final FulShIndData data = new FulShIndData();
    private final DataFromSmartParser parser = new DataFromSmartParser(data);

    /**
     * Eight zones and three outputs, with access code 1234 and device password 5678, split into
     * two partitions of four.
     */
    private Panel panel() {
        return new Panel("00:12:6F:20:11:05", "Пульт", 8, 3, "1234", "5678")
                .partition("Офис", 0, 1, 2, 3).partition("Склад", 4, 5, 6, 7);
    }

    /**
     * Resetting the reply length keeps output from an earlier frame out of the next decode.
     */
    private byte feed(byte[] frame) {
        data.SendBufferLen = 0;
        return parser.BtParser(frame, frame.length);
    }

    /** The tags of the app's last reply, each as type followed by its data. */
    private List<byte[]> replyTags() {
        // Decodes the reply with the Panel's own decoder and expects exactly one frame in it.
        List<byte[]> frames = new Panel.Decoder().feed(data.SendBuffer, data.SendBufferLen);
        assertEquals(1, frames.size());
        byte[] raw = frames.get(0);
        java.util.ArrayList<byte[]> tags = new java.util.ArrayList<>();
        // Tags start at offset 8, and the frame's last byte is left out. Each tag is a length byte
        // followed by that many bytes, so p advances by the length plus one; for example, a length
        // of 2 at p=8 puts the next tag at 11.
        for (int p = 8; p < raw.length - 1; p += (raw[p] & 0xFF) + 1)
            tags.add(Arrays.copyOfRange(raw, p + 1, p + 1 + (raw[p] & 0xFF)));
        return tags;
    }

    @Test
    public void framesAreUnescapedAcrossChunksAndBadCrcIsRejected() {
        Panel panel = panel();
        // zone 2 of type 1 with tactic 14 is the byte 0xE1, which goes escaped
        panel.zoneTactics[1] = 14;
        byte[] frame = panel.stateFrame();
        int escapes = 0;
        for (byte b : frame)
            if (b == 0x7D)
                escapes++;
        // 0x7D is the escape byte, so a nonzero count shows the tactic byte went out escaped.
        assertTrue(escapes > 0);
        // fed in two pieces, the split inside the frame
        byte[] first = Arrays.copyOf(frame, 7), rest = Arrays.copyOfRange(frame, 7, frame.length);
        parser.BtParser(first, first.length);
        parser.BtParser(rest, rest.length);
        assertEquals(12, data.Vers);
        assertEquals(14, data.GetFullShState(1).Tactics);
        assertTrue(data.SendBufferLen > 0);

        FulShIndData other = new FulShIndData();
        byte[] bad = panel.stateFrame();
        // Flipping one bit near the end breaks the CRC check, so BtParser returns 1, Vers stays at
        // its initial -1 and no reply is written.
        bad[bad.length - 3] ^= 0x01;
        assertEquals(1, new DataFromSmartParser(other).BtParser(bad, bad.length));
        assertEquals(-1, other.Vers);
        assertEquals(0, other.SendBufferLen);
    }

    @Test
    public void tagsFillTheSharedData() {
        Panel panel = panel();
        panel.zoneLogic[5] = Panel.ARMED;
        panel.alarm(6);
        panel.outputs[2] = Panel.ON;
        feed(panel.stateFrame());
        assertEquals(8, data.ShSize);
        assertEquals(0x3, data.PartitionMask);
        assertEquals("Склад", data.Partition[1].PartitionName);
        // The second partition holds zones 4..7, so its first mask byte is 0xF0.
        assertEquals((byte) 0xF0, data.Partition[1].ShMsk[0]);
        // partition 2 holds an alarm zone, partition 1 is all disarmed
        assertEquals(FulShIndData.Trv, data.Partition[1].State);
        assertEquals(FulShIndData.Sn, data.Partition[0].State);
        assertEquals(FulShIndData.Trv, data.AllShTrevSatate);
        assertEquals(3, data.PowerKeyAmount);
        assertEquals(Panel.ON, data.OutKeyState[2].KeyState);
        assertTrue(data.ArmConnect);
        assertTrue(data.BtmPolling);
        assertEquals(3, data.kop_ethernet);
        assertEquals(17, data.kop_sim1_csq);
        assertEquals("5678", data.DevicePSW);
        assertTrue(data.IndFlag);

        ByteArrayOutputStream tags = new ByteArrayOutputStream();
        // A leading zero and two text bytes come out as the InfoSting asserted below, and MakeFlag
        // becomes 5.
        Panel.tag(tags, Panel.TAG_INFO, new byte[] {0, (byte) 0xCE, (byte) 0xEA});
        feed(Panel.uiFrame(tags.toByteArray()));
        assertEquals("Ок", data.InfoSting);
        assertEquals(5, data.MakeFlag);

        // a message as long as the frame's length byte allows
        byte[] text = new byte[249];
        Arrays.fill(text, 1, text.length, (byte) 'a');
        tags.reset();
        Panel.tag(tags, Panel.TAG_INFO, text);
        feed(Panel.uiFrame(tags.toByteArray()));
        assertEquals(248, data.InfoSting.length());
    }

    @Test
    public void replyCarriesTheCommandUntilUa() {
        Panel panel = panel();
        panel.zoneLogic[1] = Panel.ARMED;
        feed(panel.stateFrame());
        // Group 0 and a fresh UpDateData put zones 0..3 in the partition list before they are
        // selected.
        data.MyGroup = 0;
        data.UpDateData();
        for (int zone = 0; zone < 3; zone++) {
            // as the zone grid selects: the zone in the full list and in the partition list
            IndState state = data.GetFullShState(zone);
            state.Select = true;
            data.SetFullShState(zone, state);
            data.SetPartitionShState(zone, state);
        }
        data.Pin = "91234";
        // MakeFlag 1 requests arming, and the command rides on the reply to the next state frame.
        data.MakeFlag = 1;
        feed(panel.stateFrame());
        List<byte[]> tags = replyTags();
        assertArrayEquals(new byte[] {0x6F, (byte) 0xFF}, tags.get(0));
        // arm: code 91234 as BCD 00 00 00 09 12 34, then zones 1 and 3 (zone 2 is armed already)
        assertArrayEquals(new byte[] {0x73, 0, 0, 0, 0x09, 0x12, 0x34, 0, 2}, tags.get(1));
        // Sending the command loads AckWaitCount with 10.
        assertEquals(10, data.AckWaitCount);

        // while the acknowledgement is awaited the replies carry no command
        feed(panel.stateFrame());
        assertEquals(1, replyTags().size());

        // disarm lists the selected zones that are not disarmed
        data.AckWaitCount = 0;
        data.MakeFlag = 2;
        data.Pin = "1234";
        feed(panel.stateFrame());
        // Of the three selected zones, only index 1 is armed, so the disarm lists just 1; the code
        // 1234 pads to 00 00 00 00 12 34.
        assertArrayEquals(new byte[] {0x74, 0, 0, 0, 0, 0x12, 0x34, 1}, replyTags().get(1));

        // A UA frame clears MakeFlag and AckWaitCount, sets CurrentState to 1 and drops the zone
        // selections.
        feed(Panel.encode(Panel.UA, new byte[] {0, 0}));
        assertEquals(0, data.MakeFlag);
        assertEquals(0, data.AckWaitCount);
        assertEquals(1, data.CurrentState);
        assertFalse(data.GetPartitionShState(0).Select);

        data.NewPSW = "4321";
        data.MakeFlag = 4;
        feed(panel.stateFrame());
        // The password change, MakeFlag 4, sends the new password as ASCII characters after type
        // 0x75.
        assertArrayEquals(new byte[] {0x75, '4', '3', '2', '1'}, replyTags().get(1));
        feed(Panel.encode(Panel.UA, new byte[] {0, 0}));
        // On UA the new password becomes BlueToothPin and fNewPSW is raised.
        assertTrue(data.fNewPSW);
        assertEquals("4321", data.BlueToothPin);
    }

    @Test
    public void outputCommandListsTheSelectedOutputs() {
        Panel panel = panel();
        feed(panel.stateFrame());
        data.OutKeyState[0].Select = true;
        data.OutKeyState[2].Select = true;
        data.MakeFlag = 6;
        feed(panel.stateFrame());
        byte[] keys = replyTags().get(1);
        assertNotNull(keys);
        // The tag type 0x7D equals the escape byte, so this check also shows that the reply
        // escaped it and the decoder restored it.
        assertArrayEquals(new byte[] {0x7D, 2, 0, 2}, keys);
    }
}
