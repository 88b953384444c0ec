// Stand-in for the Intune App SDK (MAM), which no registry serves: options of an identity switch
// (the app asks for none).
package com.microsoft.intune.mam.client.app;

public enum IdentitySwitchOption {
}
