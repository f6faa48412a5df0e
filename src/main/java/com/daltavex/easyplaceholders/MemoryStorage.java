package com.daltavex.easyplaceholders;

/**
 * Storage backend for persisting EasyPlaceholders memory data.
 *
 * Providers load and save the complete memory structure as one unit.
 */
public interface MemoryStorage extends AutoCloseable {
    String getName();

    void load(MemoryData data) throws Exception;

    void save(MemoryData data) throws Exception;

    /**
     * Does nothing by default, so a provider that holds no open resources need not override it.
     */
    @Override
    default void close() throws Exception {
    }
}
