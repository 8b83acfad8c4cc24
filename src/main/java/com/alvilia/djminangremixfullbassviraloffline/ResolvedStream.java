package com.alvilia.djminangremixfullbassviraloffline;

/**
 * The stream that StreamResolver hands to its listener: an AudioItemResult under the name its
 * callers use.
 */
public class ResolvedStream extends AudioItemResult {
    public ResolvedStream(AudioItemResult result) {
        // Only location and isAsset are carried over from the result.
        super(result.location, result.isAsset);
    }
}
