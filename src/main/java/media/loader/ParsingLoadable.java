/*
 * Loads one resource through a DataSource and turns it into an object with a caller-supplied
 * Parser. The upstream source is wrapped in a StatsDataSource, so the byte count, response headers
 * and last opened URI can be read after a load. load is the only step that sets the result, and
 * getResult returns null until a load has parsed successfully.
 */
package media.loader;

import android.net.Uri;

import datasource.DataSource;
import datasource.DataSourceInputStream;
import datasource.DataSpec;
import datasource.StatsDataSource;

import java.io.IOException;
import java.io.InputStream;
import java.util.Map;

import source.LoadIds;

import util.Assertions;
import util.Util;

public final class ParsingLoadable implements Loader.Loadable {
    public final DataSpec dataSpec;
    private final StatsDataSource dataSource;
    /**
     * Volatile, so a thread calling getResult sees the value written by the thread that ran load.
     */
    private volatile Object loadedResult;
    public final long loadTaskId;
    private final Parser parser;
    public final int priority;

    public interface Parser {
        Object parse(Uri uri, InputStream inputStream) throws IOException;
    }

    public ParsingLoadable(DataSource upstream, Uri uri, int priority, Parser parser) {
        // Builds a DataSpec holding only the URI, with flags set to 1.
        this(upstream, new DataSpec.Builder().setUri(uri).setFlags(1).build(), priority, parser);
    }

    public long getBytesLoaded() {
        return this.dataSource.getBytesRead();
    }

    public Map getResponseHeaders() {
        return this.dataSource.getLastResponseHeaders();
    }

    public final Object getResult() {
        return this.loadedResult;
    }

    public Uri getUri() {
        return this.dataSource.getLastOpenedUri();
    }

    @Override
    public final void load() throws IOException {
        // Resets the byte count so that getBytesLoaded reflects only this load.
        this.dataSource.resetBytesRead();
        DataSourceInputStream inputStream = new DataSourceInputStream(this.dataSource, this.dataSpec);
        try {
            inputStream.open();
            // The parser gets the data source's current URI, which must not be null, together with
            // the open stream.
            this.loadedResult = this.parser.parse((Uri) Assertions.checkNotNull(this.dataSource.getUri()), inputStream);
        } finally {
            // The stream is closed whether parsing succeeded or threw. A parse error leaves any
            // previous result in place.
            Util.closeQuietly(inputStream);
        }
    }

    @Override
    public final void cancelLoad() {
    }

    public ParsingLoadable(DataSource upstream, DataSpec dataSpec, int priority, Parser parser) {
        this.dataSource = new StatsDataSource(upstream);
        this.dataSpec = dataSpec;
        this.priority = priority;
        this.parser = parser;
        // Each instance takes a fresh id from LoadIds.next when it is constructed.
        this.loadTaskId = LoadIds.next();
    }
}
