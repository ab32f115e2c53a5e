/*
 * Declares the playback operations implemented by both the image and video views.
 */
package hr.zalritro.arthur.common;

interface MediaRenderer
{
    void show();

    void setSource(String path);

    void hide();

    void play();

    void reset();

    void rewind();

    int getState();

    void pause();

}
