// Stand-in for the MoPub SDK's error codes (the SDK is not rebuilt here).
package com.mopub.mobileads;

/**
 * The SDK's enum has many more codes than these two.
 */
public enum MoPubErrorCode {
    NO_FILL,
    UNSPECIFIED
}
