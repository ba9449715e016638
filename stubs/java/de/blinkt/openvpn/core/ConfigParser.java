// Stand-in for the OpenVPN for Android library (see VpnProfile): reads an OpenVPN config, one
// directive a line with its arguments, inline blocks such as <ca>...</ca>, comments skipped.
package de.blinkt.openvpn.core;

import de.blinkt.openvpn.VpnProfile;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.Reader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ConfigParser {

    public static class ConfigParseError extends Exception {
        public ConfigParseError(String message) {
            super(message);
        }
    }

    private final Map<String, List<List<String>>> options = new HashMap<>();

    public void parseConfig(Reader reader) throws IOException, ConfigParseError {
        BufferedReader lines = new BufferedReader(reader);
        String line;
        while ((line = lines.readLine()) != null) {
            line = line.trim();
            if (line.isEmpty() || line.startsWith("#") || line.startsWith(";")) {
                continue;
            }
            List<String> args;
            if (line.startsWith("<") && line.endsWith(">")) {
                String tag = line.substring(1, line.length() - 1);
                StringBuilder body = new StringBuilder();
                String inner;
                while (!("</" + tag + ">").equals(inner = lines.readLine())) {
                    if (inner == null) {
                        throw new ConfigParseError("No closing tag for <" + tag + ">");
                    }
                    body.append(inner).append('\n');
                }
                args = Arrays.asList(tag, body.toString());
            } else {
                // Arguments are split on whitespace only, while the real parser also honours
                // quotes and backslash escapes.
                args = Arrays.asList(line.split("\\s+"));
            }
            options.computeIfAbsent(args.get(0), name -> new ArrayList<>()).add(args);
        }
    }

    /** A profile for the first remote; its port comes from the remote line, else "port". */
    public VpnProfile convertProfile() throws ConfigParseError {
        List<List<String>> remotes = options.get("remote");
        if (remotes == null || remotes.get(0).size() < 2) {
            throw new ConfigParseError("No remote server in the config");
        }
        List<String> remote = remotes.get(0);
        List<List<String>> port = options.get("port");
        // Only the first remote's host and port are set here, while the real convertProfile fills
        // in much more of the profile, such as keys, certificates and every remote.
        VpnProfile profile = new VpnProfile();
        profile.mServerName = remote.get(1);
        if (remote.size() > 2) {
            profile.mServerPort = remote.get(2);
        } else if (port != null && port.get(0).size() > 1) {
            profile.mServerPort = port.get(0).get(1);
        }
        return profile;
    }
}
