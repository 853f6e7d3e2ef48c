/*
 * Tests FecPacker and FecUnpacker together: a random frame is packed into units collected through
 * the data-unit callback, feed() withholds some units of each group, and the frames the unpacker
 * hands back are compared with the originals. Both callbacks are static, so each test sets them
 * again before packing.
 */
package com.brinetix.fec;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Random;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class FecTest {
    private final List<byte[]> units = new ArrayList<>();
    private final List<byte[]> frames = new ArrayList<>();
    /**
     * A fixed seed gives the same frame bytes on every run.
     */
    private final Random random = new Random(1);

    private byte[] pack(FecPacker packer, int length) {
        byte[] frame = new byte[length];
        random.nextBytes(frame);
        // Units of the previous frame are dropped first, so feed() sends only this frame's units.
        units.clear();
        packer.nativeFecPackerWriteFrame(1, frame, length);
        return frame;
    }

    /** Feeds the units, leaving out the first `lost` of every group (4 data + 2 repair units). */
    private void feed(int lost) {
        for (int i = 0; i < units.size(); i++) {
            // i % 6 is the unit's place in its group of six, and places below lost are skipped;
            // the tests expect a frame back with lost = 2 and a dropped frame with lost = 3.
            if (i % 6 >= lost) {
                FecUnpacker.nativeFecUnpackerWriteDataUnit(units.get(i), units.get(i).length);
            }
        }
    }

    @Test
    public void frameComesBackWithUpToRedundancyUnitsLostPerGroup() {
        FecPacker packer = new FecPacker(4, 2);
        FecPacker.setOnDataUnitCallback((unit, size) -> {
            // No unit may exceed 1024 bytes, so a 7000-byte frame needs at least seven data units
            // and spans more than one group of four.
            assertTrue(size <= 1024);
            units.add(Arrays.copyOf(unit, size));
        });
        new FecUnpacker();
        FecUnpacker.setOnFrameCallback((frame, size) -> frames.add(Arrays.copyOf(frame, size)));

        byte[] frame = pack(packer, 7000);
        feed(0);
        byte[] again = pack(packer, 7000);
        feed(2);
        assertEquals(2, frames.size());
        assertArrayEquals(frame, frames.get(0));
        assertArrayEquals(again, frames.get(1));
    }

    @Test
    public void frameWithTooManyLostUnitsIsDroppedAndTheNextComesOut() {
        FecPacker packer = new FecPacker(4, 2);
        FecPacker.setOnDataUnitCallback((unit, size) -> units.add(Arrays.copyOf(unit, size)));
        new FecUnpacker();
        FecUnpacker.setOnFrameCallback((frame, size) -> frames.add(Arrays.copyOf(frame, size)));

        pack(packer, 7000);
        // Three losses per group exceed the two repair units, so this frame is expected never to
        // come out, while the next one, fed whole, must.
        feed(3);
        byte[] next = pack(packer, 3000);
        feed(0);
        assertEquals(1, frames.size());
        assertArrayEquals(next, frames.get(0));
    }
}
