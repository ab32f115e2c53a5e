package hr.zalritro.arthur.common.plugins;

/**
 * A plug-in that can take over the app's audio.
 */
public interface IPluginAudio extends IPlugin {
}
