package net.sf.ehcache.writer;

import java.util.Collection;

import net.sf.ehcache.CacheEntry;
import net.sf.ehcache.CacheException;
import net.sf.ehcache.Ehcache;
import net.sf.ehcache.Element;

/**
 * A writer for write-through caches
 * <p/>
 * The DAO can be a plain DAO, but exceptions should be managed properly by the DAO despite the eventual
 * consistency model: the DAO should cope with duplicate writes and possibility of writes having been missed.
 */
public interface CacheWriter {

    /**
     * Creates a copy of the CacheWriter. Only statically configured information should be propagated. Any state such as a backing store is not
     * required to be copied.
     * <p/>
     * Typically this method simply calls a configured object's constructor with a reference to the cache to which it is being attached.
     * 
     * @param cache the cache which will be associated with the returned CacheWriter
     * @return the newly created CacheWriter
     */
    CacheWriter clone(Ehcache cache) throws CloneNotSupportedException;

    /**
     * Removes the matching element in the underlying resource
     *
     * @param entry the entry to delete
     */
    void delete(CacheEntry entry) throws CacheException;

    /**
     * Removes the matching entries in the underlying resource
     *
     * @param entries a collection of entries to delete
     */
    void deleteAll(Collection<CacheEntry> entries) throws CacheException;

    /**
     * Notifies the writer to release all resources associated with this writer.
     * <p/>
     * After disposal, other methods must throw an Exception.
     *
     * @throws net.sf.ehcache.CacheException
     *
     */
    void dispose() throws CacheException;

    /**
     * Called immediately after construction. This method must never throw an exception.
     * <p/>
     * It is possible to block here until an underlying service is ready.
     */
    void init();

    /**
     * Stores, or updates, the element in the underlying resource
     *
     * @param element the element to write
     */
    void write(Element element) throws CacheException;

    /**
     * Stores, or updates, the entries in the underlying resource
     *
     * @param elements a collection of elements to write
     */
    void writeAll(Collection<Element> elements) throws CacheException;
    
}
