/*
 * Checks that both 2x2 blocks of a 4 by 2 frame keep their own chroma.
 */
package com.elmerex.cameramodule;

import static org.junit.Assert.assertArrayEquals;

import org.junit.Test;

public class CameraUtilsTest {

    @Test
    public void decodesNv21WithOneVAndUPairForEachTwoByTwoBlock() {
        // Red's top byte is 0xfe because Y 81 with V 240 sums to 260488, which shifts down to 254.
        int red = 0xfffe0000, blue = 0xff0000ff;
        byte[] nv21 = {81, 81, 41, 41, 81, 81, 41, 41, (byte) 240, 90, 110, (byte) 240};
        int[] argb = new int[8];

        new CameraUtils().decodeYUV420SP(argb, nv21, 4, 2);

        assertArrayEquals(new int[]{red, red, blue, blue, red, red, blue, blue}, argb);
    }
}
