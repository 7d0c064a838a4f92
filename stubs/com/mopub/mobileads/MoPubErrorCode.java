// Stand-in for the MoPub ad SDK's error codes (an ad service that is not served here): the one
// failure its stand-in reports, no ad to fill the request.
package com.mopub.mobileads;

public enum MoPubErrorCode {
    NO_FILL
}
