// Stand-in for Firebase Remote Config (a Google service, not rebuilt here). Only the type is used
// so far.
package com.google.firebase.remoteconfig;

public class FirebaseRemoteConfig {
}
