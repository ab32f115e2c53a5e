// Host stand-in glue: Robolectric resets shadows through ShadowProviders found by ServiceLoader,
// and none is generated for the host shadows listed in robolectric.properties. This one resets
// the engine stand-in after every test, as a fresh process would start it.
package hr.zalritro.arthur.host;

import java.util.Collection;
import java.util.Collections;
import java.util.Map;

import org.robolectric.internal.ClassTracker;
import org.robolectric.internal.ShadowProvider;

public class HostShadowProvider implements ShadowProvider {

    @Override
    public void reset(ClassTracker classTracker) {
        ShadowNatives.reset();
    }

    @Override
    public String[] getProvidedPackageNames() {
        return new String[0];
    }

    @Override
    public Collection<Map.Entry<String, String>> getShadows() {
        return Collections.emptyList();
    }
}
