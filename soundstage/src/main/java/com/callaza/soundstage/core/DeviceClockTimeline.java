/*
 * Estimates the group sample position at a target device-clock time. It extrapolates each recent
 * observation forward at the sample rate and takes the median, which limits the pull of any single
 * outlier.
 */
package com.callaza.soundstage.core;

import java.util.ArrayList;
import java.util.Collection;
import java.util.OptionalDouble;

/** Projects group sample positions to a device clock time from recent observations. */
public final class DeviceClockTimeline {
    private DeviceClockTimeline() {
    }

    public record Point(double groupSample, long deviceClockNanos) {
    }

    public static OptionalDouble medianAt(Collection<Point> points, long targetDeviceClockNanos,
                                          int sampleRate, long maximumAgeNanos) {
        if (points == null || points.isEmpty() || sampleRate <= 0 || maximumAgeNanos < 0L) {
            return OptionalDouble.empty();
        }
        var projected = new ArrayList<Double>(points.size());
        for (Point point : points) {
            if (point == null || !Double.isFinite(point.groupSample())) continue;
            long ageNanos = targetDeviceClockNanos - point.deviceClockNanos();
            // Observations after the target or older than maximumAgeNanos are left out, as are
            // null points and non-finite positions.
            if (ageNanos < 0L || ageNanos > maximumAgeNanos) continue;
            // At 48000 Hz, an age of 10 ms adds 480 samples.
            projected.add(point.groupSample() + ageNanos * (sampleRate / 1_000_000_000d));
        }
        if (projected.isEmpty()) return OptionalDouble.empty();
        projected.sort(Double::compareTo);
        int middle = projected.size() / 2;
        double median = projected.size() % 2 == 0
                ? (projected.get(middle - 1) + projected.get(middle)) / 2.0
                : projected.get(middle);
        return OptionalDouble.of(median);
    }
}
