package com.caldevo.gif.maker.helpers;

import android.graphics.Bitmap;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;

/**
 * Writes an animated GIF (GIF89a). Each frame gets a graphic control block with its delay, a
 * palette of at most 256 colours made from the frame by median cut, and its LZW-coded pixels; the
 * loop count goes into a NETSCAPE2.0 block.
 */
public class AnimatedGifEncoder {

    private OutputStream out;
    private int width, height;
    private int delay = 0; // hundredths of a second
    private int repeat = -1; // -1 writes no loop block, 0 loops for ever
    private int sample = 10; // one pixel in sample builds the palette
    private boolean firstFrame = true;

    public void start(OutputStream os) {
        out = os;
        firstFrame = true;
    }

    /** 1 is best; higher values sample fewer pixels to build the palette. */
    public void setQuality(int quality) {
        sample = Math.max(1, quality);
    }

    public void setSize(int w, int h) {
        width = w;
        height = h;
    }

    public void setDelay(int ms) {
        delay = Math.round(ms / 10f);
    }

    public void setRepeat(int iter) {
        repeat = iter;
    }

    public boolean addFrame(Bitmap frame) {
        try {
            int w = frame.getWidth();
            int h = frame.getHeight();
            if (firstFrame) {
                writeHeader(width > 0 ? width : w, height > 0 ? height : h);
                firstFrame = false;
            }
            int[] pixels = new int[w * h];
            frame.getPixels(pixels, 0, w, 0, 0, w, h);
            int[] palette = buildPalette(pixels);

            // graphic control block: no disposal, no transparency, the delay
            out.write(new byte[]{0x21, (byte) 0xF9, 4, 0});
            writeShort(delay);
            out.write(new byte[]{0, 0});
            // image descriptor with a local palette of 256 entries
            out.write(0x2C);
            writeShort(0);
            writeShort(0);
            writeShort(w);
            writeShort(h);
            out.write(0x87);
            for (int i = 0; i < 256; i++) {
                int c = i < palette.length ? palette[i] : 0;
                out.write(new byte[]{(byte) (c >> 16), (byte) (c >> 8), (byte) c});
            }
            writeLzw(indexPixels(pixels, palette));
            return true;
        } catch (IOException e) {
            e.printStackTrace();
            return false;
        }
    }

    public boolean finish() {
        try {
            out.write(0x3B);
            out.flush();
            return true;
        } catch (IOException e) {
            e.printStackTrace();
            return false;
        }
    }

    private void writeHeader(int w, int h) throws IOException {
        out.write("GIF89a".getBytes("US-ASCII"));
        writeShort(w);
        writeShort(h);
        out.write(new byte[]{0x70, 0, 0}); // no global palette, 8 bits a colour
        if (repeat >= 0) {
            out.write(new byte[]{0x21, (byte) 0xFF, 11});
            out.write("NETSCAPE2.0".getBytes("US-ASCII"));
            out.write(new byte[]{3, 1});
            writeShort(repeat);
            out.write(0);
        }
    }

    private void writeShort(int value) throws IOException {
        out.write(value & 0xFF);
        out.write((value >> 8) & 0xFF);
    }

    /**
     * Median cut over the sampled pixels: the box whose widest colour channel spans most is sorted
     * on that channel and split at its median, until there are 256 boxes or none can be split.
     * Each box gives the average of its colours.
     */
    private int[] buildPalette(int[] pixels) {
        int n = (pixels.length + sample - 1) / sample;
        int[] colours = new int[n];
        for (int i = 0; i < n; i++) {
            colours[i] = pixels[i * sample] & 0xFFFFFF;
        }
        ArrayList<int[]> boxes = new ArrayList<>(); // {from, to, range, shift}
        boxes.add(measure(colours, 0, n));
        while (boxes.size() < 256) {
            int[] widest = boxes.get(0);
            for (int[] box : boxes) {
                if (box[2] > widest[2]) widest = box;
            }
            if (widest[2] == 0) break;
            int from = widest[0], to = widest[1], shift = widest[3];
            // sort on the channel: it goes above the colour, the sign bit flipped for an unsigned order
            for (int i = from; i < to; i++) {
                colours[i] = (((colours[i] >> shift) & 0xFF) << 24 | colours[i]) ^ Integer.MIN_VALUE;
            }
            Arrays.sort(colours, from, to);
            for (int i = from; i < to; i++) {
                colours[i] &= 0xFFFFFF;
            }
            int mid = (from + to) / 2;
            boxes.remove(widest);
            boxes.add(measure(colours, from, mid));
            boxes.add(measure(colours, mid, to));
        }
        int[] palette = new int[boxes.size()];
        for (int b = 0; b < palette.length; b++) {
            int[] box = boxes.get(b);
            long r = 0, g = 0, bl = 0;
            for (int i = box[0]; i < box[1]; i++) {
                r += (colours[i] >> 16) & 0xFF;
                g += (colours[i] >> 8) & 0xFF;
                bl += colours[i] & 0xFF;
            }
            int count = box[1] - box[0];
            palette[b] = (int) (r / count) << 16 | (int) (g / count) << 8 | (int) (bl / count);
        }
        return palette;
    }

    /** The box's widest channel range and that channel's shift; a box of one colour has range 0. */
    private static int[] measure(int[] colours, int from, int to) {
        int[] box = {from, to, 0, 0};
        if (to - from < 2) return box;
        for (int shift = 0; shift <= 16; shift += 8) {
            int min = 255, max = 0;
            for (int i = from; i < to; i++) {
                int c = (colours[i] >> shift) & 0xFF;
                min = Math.min(min, c);
                max = Math.max(max, c);
            }
            if (max - min > box[2]) {
                box[2] = max - min;
                box[3] = shift;
            }
        }
        return box;
    }

    /** Each pixel's nearest palette entry. */
    private static byte[] indexPixels(int[] pixels, int[] palette) {
        byte[] indices = new byte[pixels.length];
        HashMap<Integer, Integer> nearest = new HashMap<>();
        for (int p = 0; p < pixels.length; p++) {
            int c = pixels[p] & 0xFFFFFF;
            Integer index = nearest.get(c);
            if (index == null) {
                int best = 0, bestDistance = Integer.MAX_VALUE;
                for (int i = 0; i < palette.length; i++) {
                    int dr = ((c >> 16) & 0xFF) - ((palette[i] >> 16) & 0xFF);
                    int dg = ((c >> 8) & 0xFF) - ((palette[i] >> 8) & 0xFF);
                    int db = (c & 0xFF) - (palette[i] & 0xFF);
                    int distance = dr * dr + dg * dg + db * db;
                    if (distance < bestDistance) {
                        bestDistance = distance;
                        best = i;
                    }
                }
                index = best;
                nearest.put(c, index);
            }
            indices[p] = (byte) (int) index;
        }
        return indices;
    }

    private int bitBuffer, bitCount;

    /**
     * LZW with 8-bit roots: codes start at 9 bits and grow to 12; when the table is full a clear
     * code starts it again. The codes go out least significant bit first in sub-blocks of at most
     * 255 bytes.
     */
    private void writeLzw(byte[] indices) throws IOException {
        final int clear = 256, end = 257;
        ByteArrayOutputStream codes = new ByteArrayOutputStream();
        HashMap<Integer, Integer> table = new HashMap<>();
        int codeSize = 9, next = end + 1;
        bitBuffer = 0;
        bitCount = 0;
        writeCode(codes, clear, codeSize);
        int prefix = indices[0] & 0xFF;
        for (int i = 1; i < indices.length; i++) {
            int k = indices[i] & 0xFF;
            Integer code = table.get(prefix << 8 | k);
            if (code != null) {
                prefix = code;
                continue;
            }
            writeCode(codes, prefix, codeSize);
            if (next < 4096) {
                table.put(prefix << 8 | k, next++);
                if (next > (1 << codeSize) && codeSize < 12) codeSize++;
            } else {
                writeCode(codes, clear, codeSize);
                table.clear();
                codeSize = 9;
                next = end + 1;
            }
            prefix = k;
        }
        writeCode(codes, prefix, codeSize);
        writeCode(codes, end, codeSize);
        if (bitCount > 0) codes.write(bitBuffer);

        byte[] data = codes.toByteArray();
        out.write(8);
        for (int i = 0; i < data.length; i += 255) {
            int length = Math.min(255, data.length - i);
            out.write(length);
            out.write(data, i, length);
        }
        out.write(0);
    }

    private void writeCode(ByteArrayOutputStream codes, int code, int codeSize) {
        bitBuffer |= code << bitCount;
        bitCount += codeSize;
        while (bitCount >= 8) {
            codes.write(bitBuffer & 0xFF);
            bitBuffer >>>= 8;
            bitCount -= 8;
        }
    }
}
