// Stand-in for the Fabric SDK's kit type, which no reachable registry serves.
package io.fabric.sdk.android;

public abstract class Kit {
}
