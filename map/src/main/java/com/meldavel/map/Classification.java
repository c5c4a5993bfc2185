/*
 * Computes class breaks for a list of numbers and maps a value to its class. computeBreaks returns
 * ascending upper bounds, and classIndex picks the first bound at or above a value, so both must
 * use the same list. The quantile, equal-interval and natural-breaks methods read values by
 * position without sorting, so callers must pass them sorted ascending.
 */
package com.meldavel.map;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/** Classification-break computation. */
final class Classification {

    private Classification() {
    }

    /**
     * Null or empty input yields no breaks. n is held to 2..12, so n=1 asks for 2 classes and n=20
     * for 12, and any method other than the three named ones uses quantiles.
     */
    static List<Double> computeBreaks(final List<Double> values, final Symbology.Classification method, final int n) {
        if (values == null || values.isEmpty()) {
            return Collections.emptyList();
        }
        int k = Math.max(2, Math.min(12, n));
        switch (method) {
            case EQUAL_INTERVAL:
                return equalInterval(values, k);
            case STANDARD_DEVIATION:
                return stdDev(values, k);
            case NATURAL_BREAKS:
                return naturalBreaks(values, k);
            default:
                return quantile(values, k);
        }
    }

    /**
     * Values above the last break fall into the last class, and no breaks means class 0. Example
     * with breaks [10, 20, 30]: 15 gives 1, 30 gives 2 and 35 gives 2.
     */
    static int classIndex(final double v, final List<Double> breaks) {
        if (breaks == null || breaks.isEmpty()) {
            return 0;
        }
        for (int i = 0; i < breaks.size(); i++) {
            if (v <= breaks.get(i)) {
                return i;
            }
        }
        return breaks.size() - 1;
    }

    private static List<Double> equalInterval(final List<Double> values, final int k) {
        // The first and last elements serve as min and max. Example with min 0, max 10 and k=4:
        // breaks 2.5, 5, 7.5, 10; equal min and max give a single break.
        double min = values.get(0);
        double max = values.get(values.size() - 1);
        if (min == max) {
            return Collections.singletonList(max);
        }
        double range = max - min;
        double step = range / k;
        List<Double> breaks = new ArrayList<>(k);
        for (int i = 1; i <= k; i++) {
            breaks.add(min + step * i);
        }
        return breaks;
    }

    private static List<Double> quantile(final List<Double> values, final int k) {
        List<Double> breaks = new ArrayList<>(k);
        for (int i = 1; i <= k; i++) {
            // Interpolates at fraction i/k of the index range. Example with values 1..5 and k=2:
            // pos 2 gives 3 and pos 4 gives 5, so the last break is the maximum.
            double pos = (values.size() - 1) * ((double) i / k);
            int lo = (int) Math.floor(pos);
            int hi = (int) Math.ceil(pos);
            double frac = pos - lo;
            double val = (lo == hi) ? values.get(lo) : values.get(lo) + (values.get(hi) - values.get(lo)) * frac;
            breaks.add(val);
        }
        return breaks;
    }

    private static List<Double> stdDev(final List<Double> values, final int k) {
        double mean = 0.0;
        for (double v : values) {
            mean += v;
        }
        mean /= values.size();
        double variance = 0.0;
        for (double v : values) {
            variance += (v - mean) * (v - mean);
        }
        variance /= values.size();
        double std = Math.sqrt(variance);
        // With constant data every class would have zero width, so a step of one unit is used
        // instead.
        if (std == 0.0) {
            std = 1.0;
        }
        // Breaks sit at whole standard deviations around the mean; for example, k=4 gives
        // mean-std, mean, mean+std and mean+2std.
        int half = k / 2;
        List<Double> breaks = new ArrayList<>();
        for (int i = -half + 1; i <= half; i++) {
            breaks.add(mean + i * std);
        }
        while (breaks.size() < k) breaks.add(mean + (breaks.size() - half) * std);
        if (breaks.size() > k) breaks = new ArrayList<>(breaks.subList(0, k));
        Collections.sort(breaks);
        return breaks;
    }

    private static List<Double> naturalBreaks(final List<Double> values, final int k) {
        List<Double> data = new ArrayList<>(values);
        // When there are no more values than classes, each value becomes its own break.
        if (data.size() <= k) {
            return new ArrayList<>(data);
        }
        int n = data.size();
        double[][] varianceSums = new double[n + 1][k + 1];
        int[][] classStarts = new int[n + 1][k + 1];
        // Tables are 1-based: varianceSums holds the lowest within-class variance sum for the first
        // l values in j classes, classStarts the start index of the last class.
        for (int i = 1; i <= k; i++) {
            varianceSums[1][i] = 0;
            classStarts[1][i] = 1;
            for (int j = 2; j <= n; j++) varianceSums[j][i] = Double.POSITIVE_INFINITY;
        }
        // For each prefix length l and each possible start of its last class, the class's squared
        // deviation v is added to the best split of the earlier values into j-1 classes, and the
        // cheapest total is kept.
        for (int l = 2; l <= n; l++) {
            double s1 = 0, s2 = 0, w = 0, v = 0;
            for (int m = 1; m <= l; m++) {
                int start = l - m + 1;
                double value = data.get(start - 1);
                w++; s1 += value; s2 += value * value;
                // Running sum of squared deviations for values start..l, built by extending the
                // class one value leftward each step.
                v = s2 - s1 * s1 / w;
                int prevEnd = start - 1;
                if (prevEnd != 0) {
                    for (int j = 2; j <= k; j++) {
                        if (varianceSums[l][j] >= v + varianceSums[prevEnd][j - 1]) {
                            classStarts[l][j] = start;
                            varianceSums[l][j] = v + varianceSums[prevEnd][j - 1];
                        }
                    }
                }
            }
            // A single class over values 1..l takes the deviation accumulated when m reached l.
            classStarts[l][1] = 1; varianceSums[l][1] = v;
        }
        // Walks classStarts back from the full list. Each break is the last value before the next
        // class starts, and the top break is the maximum.
        double[] breaks = new double[k];
        breaks[k - 1] = data.get(n - 1);
        int idx = n;
        for (int i = k; i >= 2; i--) {
            breaks[i - 2] = data.get(Math.max(0, classStarts[idx][i] - 2));
            idx = classStarts[idx][i] - 1;
        }
        List<Double> out = new ArrayList<>();
        for (int i = 0; i < breaks.length; i++) {
            // Equal neighbouring breaks are dropped, so repeated values can return fewer than k
            // breaks.
            if (i == 0 || breaks[i] != breaks[i - 1]) out.add(breaks[i]);
        }
        return out;
    }
}
