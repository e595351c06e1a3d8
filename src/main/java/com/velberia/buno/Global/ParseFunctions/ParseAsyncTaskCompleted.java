package com.velberia.buno.Global.ParseFunctions;

/**
 * Told when a ParseAsyncTaskFetch has finished.
 */
public interface ParseAsyncTaskCompleted {

    void onParseAsyncTaskCompleted();
}
