/*
 * Adapts a SingleSampleExtractor configured for the image/png MIME type to the Extractor
 * interface. init, seek, read and sniff forward straight to it, and release does nothing. The
 * sniff-failure details and the underlying implementation come from ExtractorDefaults.
 */
package image.extractor;

import java.io.IOException;
import java.util.List;

import extractor.Extractor;
import extractor.ExtractorDefaults;
import extractor.ExtractorInput;
import extractor.ExtractorOutput;
import extractor.PositionHolder;
import extractor.SingleSampleExtractor;

public final class PngExtractorAdapter implements Extractor {
    /**
     * Each adapter owns one wrapped extractor, so any state set by init and seek lives there.
     */
    private final SingleSampleExtractor extractor = new SingleSampleExtractor(35152, 2, "image/png");

    @Override
    public List getSniffFailureDetails() {
        return ExtractorDefaults.getSniffFailureDetails(this);
    }

    @Override
    public Extractor getUnderlyingImplementation() {
        return ExtractorDefaults.getUnderlyingImplementation(this);
    }

    @Override
    public void init(ExtractorOutput output) {
        this.extractor.init(output);
    }

    @Override
    public void release() {
    }

    @Override
    public void seek(long position, long time) {
        this.extractor.seek(position, time);
    }

    @Override
    public int read(ExtractorInput input, PositionHolder positionHolder) throws IOException {
        return this.extractor.read(input, positionHolder);
    }

    @Override
    public boolean sniff(ExtractorInput input) throws IOException {
        return this.extractor.sniff(input);
    }
}
