package net.sf.ehcache.writer.writebehind;

import net.sf.ehcache.CacheEntry;
import net.sf.ehcache.CacheException;
import net.sf.ehcache.Element;
import net.sf.ehcache.writer.CacheWriter;

/**
 * SPI for write-behind strategies.
 * <p/>
 * This interface defines the operations that can be sent to an asynchronous write-behind to an external resource
 * defined by a CacheWriter as well as the internal mechanism invoked when the write-behind is (de-)activated.
 * 
 * @see net.sf.ehcache.writer.CacheWriter
 */
public interface WriteBehind {

    /**
     * Signals a delete to the external resource.
     *
     * @param cacheEntry
     */
    void delete(CacheEntry cacheEntry);

    /**
     * Defines the filter of operation that are sent down to the {@link CacheWriter}.
     * <p/>
     * A {@code null} filter is ok.
     * 
     * @param filter an operations filter
     */
    void setOperationsFilter(OperationsFilter filter);

    /**
     * Hook called before the operations are sent and the write-behind internal mechanisms are started.
     * 
     * @param next the cache writer that consumes the operations
     */
    void start(CacheWriter next) throws CacheException;

    /**
     * Hook called when (de-)activating the write-behind. Implementations must be smart when dealing with data still in transit.
     * 
     * @see #start(net.sf.ehcache.writer.CacheWriter)
     */
    void stop() throws CacheException;

    /**
     * Signals a write to the external resource.
     * 
     * @param element the element to write
     */
    void write(Element element);
}
