/*
 * Keeps a weighted window of recent float samples and answers percentile queries over it.
 * addSample appends samples in arrival order and trims the oldest weight until the total is at
 * most maxWeight. getPercentile sorts by value and walks the cumulative weight. The list is
 * re-sorted lazily, only when the wanted order differs from the current one, and up to five
 * dropped Sample objects are pooled for reuse.
 */
package media.loader;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

public class SlidingPercentile {
    private static final Comparator<Sample> INDEX_COMPARATOR = (first, second) -> compareByIndex(first, second);
    private static final Comparator<Sample> VALUE_COMPARATOR = (first, second) -> compareByValue(first, second);
    private int currentSortOrder;
    private final int maxWeight;
    private int nextIndex;
    private final Sample[] recycledSamples;
    private int recycledSamplesSize;
    private final ArrayList<Sample> samples;
    private int totalWeight;

    private static class Sample {
        public int index;
        public float value;
        public int weight;

        private Sample() {
        }
    }

    public SlidingPercentile(int maxWeight) {
        this.maxWeight = maxWeight;
        // Pool for removed samples. Anything beyond five is left to the garbage collector.
        this.recycledSamples = new Sample[5];
        this.samples = new ArrayList<>();
        this.currentSortOrder = -1;
    }

    // Sort order 1 means sorted by index, 0 by value, -1 unsorted.
    private void ensureSortedByIndex() {
        if (this.currentSortOrder != 1) {
            Collections.sort(this.samples, INDEX_COMPARATOR);
            this.currentSortOrder = 1;
        }
    }

    private void ensureSortedByValue() {
        if (this.currentSortOrder != 0) {
            Collections.sort(this.samples, VALUE_COMPARATOR);
            this.currentSortOrder = 0;
        }
    }

    private static int compareByIndex(Sample sample, Sample other) {
        return sample.index - other.index;
    }

    private static int compareByValue(Sample sample, Sample other) {
        return Float.compare(sample.value, other.value);
    }

    public void addSample(int weight, float value) {
        Sample sample;
        // Index order puts the oldest sample at position 0, which the trimming loop relies on.
        ensureSortedByIndex();
        if (this.recycledSamplesSize > 0) {
            sample = this.recycledSamples[--this.recycledSamplesSize];
        } else {
            sample = new Sample();
        }
        sample.index = this.nextIndex++;
        sample.weight = weight;
        sample.value = value;
        this.samples.add(sample);
        this.totalWeight += weight;
        // Drop or shrink the oldest samples until the total weight fits again.
        while (this.totalWeight > this.maxWeight) {
            // Example: with maxWeight 10 and weights 4 and 4, adding 5 gives a total of 13 and an
            // excess of 3. The oldest weight, 4, exceeds 3, so it shrinks to 1 and the total
            // returns to 10.
            int excess = this.totalWeight - this.maxWeight;
            Sample oldest = this.samples.get(0);
            int oldestWeight = oldest.weight;
            if (oldestWeight <= excess) {
                this.totalWeight -= oldestWeight;
                this.samples.remove(0);
                if (this.recycledSamplesSize < 5) {
                    this.recycledSamples[this.recycledSamplesSize++] = oldest;
                }
            } else {
                oldest.weight = oldestWeight - excess;
                this.totalWeight -= excess;
            }
        }
    }

    public float getPercentile(float percentile) {
        ensureSortedByValue();
        // Example: for values 1, 5 and 9 with weights 2, 3 and 5, percentile 0.5 wants weight 5.
        // The running sum reaches 5 at the second sample, so 5 is returned.
        float desiredWeight = percentile * this.totalWeight;
        int accumulatedWeight = 0;
        for (int i = 0; i < this.samples.size(); i++) {
            Sample sample = this.samples.get(i);
            accumulatedWeight += sample.weight;
            if (accumulatedWeight >= desiredWeight) {
                return sample.value;
            }
        }
        // An empty window gives NaN. Otherwise, when the running sum never reaches the target, as
        // with a percentile above 1, the largest value is returned.
        return this.samples.isEmpty() ? Float.NaN : this.samples.get(this.samples.size() - 1).value;
    }

    /**
     * The pooled samples are kept. The sort order is marked unknown, so the next call sorts again.
     */
    public void reset() {
        this.samples.clear();
        this.currentSortOrder = -1;
        this.nextIndex = 0;
        this.totalWeight = 0;
    }
}
