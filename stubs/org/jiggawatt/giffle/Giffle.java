/*
 * Stand-in for the native GIF encoder Giffle (not served). The app only constructs it and
 * encodes with helpers.AnimatedGifEncoder.
 */
package org.jiggawatt.giffle;

public class Giffle {
}
