// Robolectric calls the @Resetter of shadows only through a ShadowProvider; this one, listed in
// META-INF/services, clears the engine stand-in's record after every test.
package hr.zalritro.arthur.host;

import java.util.Collection;
import java.util.Collections;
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
        return Collections.emptyList();
    }
}
