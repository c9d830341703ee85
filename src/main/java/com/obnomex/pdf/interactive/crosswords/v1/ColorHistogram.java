/*
 * Builds a histogram of pixel values over a rectangle of an indexed pixel grid and derives a set
 * of selected values from it. The constructor clamps the rectangle, counts each pixel with
 * countColor, sorts by count, picks dominant colors, then marks every value within colorTolerance
 * of one. dominantFraction measures the share of selected values in another rectangle, so values
 * must lie in 0–255 to index selected.
 */
package com.obnomex.pdf.interactive.crosswords.v1;

import java.util.Arrays;
import java.util.Comparator;

class ColorHistogram {
  final int maxColors = 256;
  int colorCount = 0;
  int[][] histogram;
  double minFrequency, minMatch;
  float[] frequencies;
  boolean[] selected;
  float coverage;
  int colorTolerance, dominantCount;
  int[] dominantColors;

  public ColorHistogram(int[][] pixels, int left, int top, int width, int height, double aMinFrequency, double aMinMatch, int aColorTolerance) throws Exception {
    if (left < 0) left = 0;
    if (top < 0) top = 0;
    // A rectangle past the right or bottom edge is shifted back, not shrunk; e.g. 100 columns,
    // left 90 and width 20 give left 80.
    int farRight = (left + width) - pixels[0].length;
    if (farRight > 0)
      left -= farRight;
    int farBottom = (top + height) - pixels.length;
    if (farBottom > 0)
      top -= farBottom;
    minFrequency = aMinFrequency;
    minMatch = aMinMatch;
    colorTolerance = aColorTolerance;
    histogram = new int[maxColors][2];

    for (int y = top; y < (top + height); ++y)
      for (int x = left; x < (left + width); ++x)
        countColor(pixels[y][x]);

    // most frequent colors first
    Arrays.sort(histogram, new Comparator<int[]>() {
      @Override
      public int compare(final int[] right, final int[] left) {
        int leftCount = left[1];
        int rightCount = right[1];
        return leftCount - rightCount;
      }
    });
    frequencies = new float[colorCount];
    selected = new boolean[256];
    dominantColors = new int[maxColors];
    final int maxPixels = width * height;
    for (int i = 0; i < colorCount; ++i) {
      frequencies[i] = histogram[i][1] / (float) maxPixels;

      // The most frequent color is taken even below minFrequency, so one dominant color exists
      // once any pixel was counted. Example: 100 pixels counted 60, 30, 10 with minFrequency 0.2
      // select the first two, coverage 0.9.
      if (frequencies[i] >= minFrequency || dominantCount == 0) {
        coverage += frequencies[i];
        int color = histogram[i][0];
        selected[color] = true;
        dominantColors[dominantCount] = color;
        dominantCount++;
      }
    }

    for (int i = 0; i < colorCount; ++i) {
      final int color = histogram[i][0];

      if (isNearDominantColor(color)) {
        coverage += frequencies[i];
        selected[color] = true;
      }
    }

    // Values near a dominant color are marked even if they never occurred in the rectangle.
    for (int i = 0; i < 256; i++) {
      if (isNearDominantColor(i)) {
        selected[i] = true;
      }
    }

    // Values 0 to 99 are cleared last, so dominantFraction never counts them.
    for (int i = 0; i < 100; i++) {
      selected[i] = false;
    }
  }

  protected final void countColor(final int color) throws Exception {
    int i = 0;
    for (; i < colorCount; ++i) {
      if (histogram[i][0] == color) {
        histogram[i][1]++;
        return;
      }
    }
    // The table holds maxColors distinct values; the next new one aborts construction.
    if (colorCount >= maxColors)
      throw new Exception("Too many colors for reasonable crossword histogram");
    ++colorCount;
    histogram[i][0] = color;
    histogram[i][1] = 1;
  }

  public final float dominantFraction(int[][] rgb, int left, int top, int width, int height) {
    float f = Float.NaN;

    int ww = rgb[0].length;
    int hh = rgb.length;

    if (left < 0 || top < 0 || left >= ww || top >= hh)
      return f;

    // The test uses >=, so a rectangle ending exactly at the right or bottom edge also gives NaN.
    if (left + width >= ww || top + height >= hh)
      return f;

    int pix = 0;
    float max = width * height;

    for (int y = top; y < top + height; y++)
      for (int x = left; x < left + width; x++) {
        int color = rgb[y][x];

        if (selected[color]) {
          pix++;
        }
      }

    f = ((float) pix) / max;

    return f;
  }

  public final boolean isNearDominantColor(int color) {
    for (int i = 0; i < dominantCount; ++i)
      if (Math.abs(dominantColors[i] - color) < colorTolerance) {
        return true;
      }
    return false;
  }
}
