/*
 * Narrows a lookup to the single call screens need. Its signature matches AsyncTask's cancel, so a
 * task gets the method without extra code.
 */
package com.mivorio.dev27966.app200513;

/**
 * A running track info lookup, as a screen holds it to cancel it. The lookups are AsyncTasks, whose
 * cancel(boolean) implements this; a cancelled lookup calls back nothing.
 */
public interface MetadataTask
{
    boolean cancel(boolean mayInterruptIfRunning);
}
