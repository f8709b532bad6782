/*
 * Lets download code check cancellation and report percent progress through one interface.
 */
package com.solrenor.fimtrial;

public interface IAsyncTaskWithProgress {
    public boolean isCancelled();
    public void onProgressUpdate(Integer... percent);
}
