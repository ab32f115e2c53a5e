package hr.zalritro.arthur.common.plugins;

/**
 * A plug-in that can supply locations.
 */
public interface IPluginLocation extends IPlugin {
}
