/*
 * Callback reporting a start-to-end range change and, separately, Segment objects.
 */
package com.solvifen.swiss.listener;

import com.solvifen.swiss.core.model.Segment;

public interface ProgressListener {
    void onRangeChanged(long start, long end);

    void onSegment(Segment segment);
}
