/*
 * Output aspect ratios a stream can use, each stored as a width:height pair, where (0, 0) means
 * the input ratio is kept.
 */
package net.lanvarel.nanoStream.streamer;

public enum AspectRatio {

    /**
     * Keep input aspect ratio.
     */
    RATIO_KEEP_INPUT(0, 0),

    /**
     * Aspect ratio 16:9. (Landscape)
     */
    RATIO_16_9(16, 9),

    /**
     * Aspect ratio 4:3. (Landscape)
     */
    RATIO_4_3(4, 3),

    /**
     * Aspect ratio 1:1.
     */
    RATIO_1_1(1, 1),

    /**
     * Aspect ratio 9:16. (Portrait)
     */
    RATIO_9_16(9, 16),

    /**
     * Aspect ratio 3:4. (Portrait)
     */
    RATIO_3_4(3, 4);

    int x;
    int y;

    AspectRatio(int x, int y)
    {
        this.x = x;
        this.y = y;
    }

    /**
     * Maps the stored pair back to a label, for example (16, 9) to "16:9" and (0, 0) to the
     * keep-input text.
     */
    public String toString(){

        return  ((x == 0) && (y == 0)) ? "Keep input aspect ratio" :
                ((x == 16) && (y == 9)) ? "16:9" :
                        ((x == 9) && (y == 16)) ? "9:16" :
                                ((x == 3) && (y == 4)) ? "3:4" :
                                        ((x == 4) && (y == 3)) ? "4:3" :
                                                ((x == 1) && (y == 1)) ? "1:1" : null;

    }

    /**
     * Compares the x and y values rather than identity; a null argument throws
     * NullPointerException.
     */
    public boolean compare(AspectRatio ratio) {
        return x == ratio.x  && y == ratio.y;
    }
}
