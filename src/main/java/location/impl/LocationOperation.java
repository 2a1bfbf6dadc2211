/*
 * Base for the fused-location api-client operations, bound to LocationApi.API. e returns the given
 * Status itself as the operation's result, and b casts the incoming result to ApiResult before
 * passing it to the superclass.
 */
package location.impl;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.Status;

import api.ApiResult;

abstract class LocationOperation extends com.google.android.gms.common.api.internal.b_2 {
    public LocationOperation(GoogleApiClient apiClient) {
        super(LocationApi.API, apiClient);
    }

    @Override
    public final void b(Object result) {
        super.i(((ApiResult) result));
    }

    @Override
    public final ApiResult e(Status status) {
        return status;
    }
}
