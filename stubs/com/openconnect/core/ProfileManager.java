// Stand-in for the OpenConnect library's profile store (not served by any registry): keeps the
// profiles of this process by UUID.
package com.openconnect.core;

import com.openconnect.VpnProfile;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.Map;

public class ProfileManager {
    private static final Map<String, VpnProfile> profiles = new LinkedHashMap<>();

    public static synchronized Collection<VpnProfile> getProfiles() {
        return new ArrayList<>(profiles.values());
    }

    /** A new profile; the host is not kept, as the service connects to the stored server. */
    public static synchronized VpnProfile create(String hostname) {
        VpnProfile profile = new VpnProfile();
        profiles.put(profile.getUUID().toString(), profile);
        return profile;
    }

    public static synchronized VpnProfile get(String uuid) {
        return profiles.get(uuid);
    }
}
