// Stand-in for Fabric's Kit: the type of what Fabric.with starts. Fabric is not served, so the app's
// calls go to these plain classes.
package io.fabric.sdk.android;

/**
 * Not generic and declares no abstract methods, unlike Fabric's Kit<Result>, which declares
 * getVersion, getIdentifier and doInBackground.
 */
public abstract class Kit {
}
