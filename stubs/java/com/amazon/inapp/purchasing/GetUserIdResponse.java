/*
 * Stand-in for the Amazon In-App Purchasing SDK's GetUserIdResponse: the store user's id.
 */
package com.amazon.inapp.purchasing;

public class GetUserIdResponse {

    public enum GetUserIdRequestStatus {
        /**
         * Only SUCCESSFUL here; the SDK's status can also be FAILED.
         */
        SUCCESSFUL
    }

    private final GetUserIdRequestStatus mStatus;
    private final String mUserId;

    GetUserIdResponse(GetUserIdRequestStatus status, String userId) {
        mStatus = status;
        mUserId = userId;
    }

    public GetUserIdRequestStatus getUserIdRequestStatus() {
        return mStatus;
    }

    public String getUserId() {
        return mUserId;
    }
}
