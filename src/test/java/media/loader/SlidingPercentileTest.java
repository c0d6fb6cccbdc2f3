/*
 * Checks that SlidingPercentile keeps samples within a maximum total weight by trimming the oldest
 * first. It also checks that the percentile is the value at which the cumulative weight, in sorted
 * order, reaches the fraction of the total. An empty or reset instance gives NaN.
 */
package media.loader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class SlidingPercentileTest {

    @Test
    public void oldestSamplesShrinkOrGoPastMaxWeight() {
        // Total weight may not go above 10.
        SlidingPercentile percentile = new SlidingPercentile(10);
        percentile.addSample(4, 1.0f);
        percentile.addSample(4, 2.0f);
        // 13 is 3 over: the oldest sample keeps a weight of 1.
        percentile.addSample(5, 3.0f);
        // Weights 1, 4 and 5 sorted by value give cumulative 1, 5 and 10. Fraction 0.1 gives 1 and
        // value 1.0, 0.5 gives 5 and value 2.0, and 0.6 gives 6 and value 3.0. A fraction above 1
        // gives the largest value.
        assertEquals(1.0f, percentile.getPercentile(0.1f), 0f);
        assertEquals(2.0f, percentile.getPercentile(0.5f), 0f);
        assertEquals(3.0f, percentile.getPercentile(0.6f), 0f);
        assertEquals(3.0f, percentile.getPercentile(2.0f), 0f);

        // Heavier than all the others together: every older sample goes whole.
        percentile.addSample(10, 0.5f);
        // Weight 10 plus the older 10 is 10 over, so only 0.5 remains.
        assertEquals(0.5f, percentile.getPercentile(0.9f), 0f);
        // Total 15 is 5 over, so the 0.5 sample shrinks to weight 5. Fraction 0.5 gives exactly 5
        // and 0.5, while 0.51 goes past it to 7.0.
        percentile.addSample(5, 7.0f);
        assertEquals(0.5f, percentile.getPercentile(0.5f), 0f);
        assertEquals(7.0f, percentile.getPercentile(0.51f), 0f);
    }

    @Test
    public void emptyAndResetGiveNaN() {
        SlidingPercentile percentile = new SlidingPercentile(10);
        // A new instance has no samples.
        assertTrue(Float.isNaN(percentile.getPercentile(0.5f)));
        percentile.addSample(3, 4.0f);
        // reset empties the samples, and later samples count from zero again.
        percentile.reset();
        assertTrue(Float.isNaN(percentile.getPercentile(0.5f)));
        percentile.addSample(3, 8.0f);
        assertEquals(8.0f, percentile.getPercentile(0.5f), 0f);
    }
}
