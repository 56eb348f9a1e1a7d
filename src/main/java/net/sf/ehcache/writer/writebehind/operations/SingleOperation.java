package net.sf.ehcache.writer.writebehind.operations;

import java.util.List;

import net.sf.ehcache.writer.CacheWriter;

/**
 * A 'simple' (non batched) write behind operation
 * 
 */
public interface SingleOperation extends KeyBasedOperation {

    /**
     * Maps this operation to a batched one
     * 
     * @param ops batch list
     * @return a so-called batch operation
     */
    BatchOperation createBatchOperation(List<SingleOperation> ops);

    /**
      * Gets the operation type
      * @return {@link SingleOperationType}
      */
    SingleOperationType getType();

    /**
     * Performs the operation against {@code cacheWriter}
     * 
     * @param cacheWriter the actual cache writer
     */
    void performSingleOperation(CacheWriter cacheWriter);
}
