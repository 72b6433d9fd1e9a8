// Stand-in for the OpenConnect library's VPN profile (not served by any registry): a profile is
// known by its UUID; the app's service takes the server address from its own settings.
package com.openconnect;

import java.util.UUID;

public class VpnProfile {
    private final UUID uuid = UUID.randomUUID();

    public UUID getUUID() {
        return uuid;
    }
}
