// Robolectric resets after every test only the shadows that a ShadowProvider names; the host's
// shadows are listed in robolectric.properties, which no provider covers. This one resets the
// engine stand-in after every test (listed in META-INF/services).
package hr.zalritro.arthur.host;

import java.util.Collection;
import java.util.List;
import java.util.Map;

import org.robolectric.internal.ClassTracker;
import org.robolectric.internal.ShadowProvider;

public class HostShadowProvider implements ShadowProvider {

    @Override
    public void reset(ClassTracker tracker) {
        ShadowNatives.reset();
    }

    @Override
    public String[] getProvidedPackageNames() {
        return new String[0];
    }

    @Override
    public Collection<Map.Entry<String, String>> getShadows() {
        return List.of();
    }
}
