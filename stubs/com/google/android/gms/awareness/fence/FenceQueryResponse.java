// Stand-in for Google Play services' fence query response (the on-device service is not available
// here): carries the fence states FenceClient worked out.
package com.google.android.gms.awareness.fence;

/**
 * The answer to a {@link FenceQueryRequest}.
 */
public final class FenceQueryResponse {

    private final FenceStateMap fenceStateMap;

    FenceQueryResponse(FenceStateMap fenceStateMap) {
        this.fenceStateMap = fenceStateMap;
    }

    public FenceStateMap getFenceStateMap() {
        return fenceStateMap;
    }
}
