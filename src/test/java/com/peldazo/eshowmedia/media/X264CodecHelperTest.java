/*
 * Checks that X264CodecHelper turns RGBA frames whose rows carry padding into an H.264 Annex B
 * stream. Ten frames go in through writeArgb between start and stop, and the listener copies each
 * encoded buffer it receives. The first buffer must begin with a four-byte start code and contain
 * SPS, PPS and IDR NAL units.
 */
package com.peldazo.eshowmedia.media;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class X264CodecHelperTest {

    @Test
    public void rgbaFramesWithPaddedRowsBecomeH264Frames() throws Exception {
        // Each row is 640 pixel bytes followed by 64 bytes of padding, so with a stride of 704
        // writeArgb has to skip bytes that are not part of the image.
        int width = 160, height = 120, stride = width * 4 + 64;
        List<byte[]> frames = Collections.synchronizedList(new ArrayList<>());
        X264CodecHelper helper = new X264CodecHelper(width, height, 30, 500000);
        // Only size bytes are copied, in case the helper reuses data for later frames; the list is
        // synchronized because the listener may run off the test thread.
        helper.setListener((data, size) -> frames.add(Arrays.copyOf(data, size)));
        helper.start();
        for (int i = 0; i < 10; i++) {
            byte[] rgba = new byte[stride * height];
            for (int y = 0; y < height; y++) {
                for (int x = 0; x < width * 4; x++) {
                    // Only pixel bytes are filled, leaving the padding zero; the i * 8 term
                    // changes every frame so the encoder sees motion.
                    rgba[y * stride + x] = (byte) (x + y + i * 8);
                }
            }
            helper.writeArgb(rgba, width, height, stride);
            Thread.sleep(20);
        }
        // Waits up to about 2 seconds for all ten outputs, though the assertions below need only
        // the first.
        for (int wait = 0; wait < 200 && frames.size() < 10; wait++) {
            Thread.sleep(10);
        }
        helper.stop();

        assertFalse(frames.isEmpty());
        byte[] first = frames.get(0);
        assertArrayEquals(new byte[] {0, 0, 0, 1}, Arrays.copyOf(first, 4));
        Set<Integer> nalTypes = new HashSet<>();
        // Looks for three-byte start codes 00 00 01, which also match the tail of a four-byte one;
        // the low five bits of the next byte are the NAL type: 7 SPS, 8 PPS, 5 IDR slice.
        for (int i = 0; i + 3 < first.length; i++) {
            if (first[i] == 0 && first[i + 1] == 0 && first[i + 2] == 1) {
                nalTypes.add(first[i + 3] & 0x1f);
            }
        }
        assertTrue(nalTypes.toString(), nalTypes.containsAll(Arrays.asList(7, 8, 5)));
    }
}
