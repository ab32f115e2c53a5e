/*
 * Holds one requested surface size; a 0 by 0 request counts as empty.
 */
package hr.zalritro.arthur.common;

class ResizeRequest
{
    final int width;
    final int height;

    ResizeRequest(int width, int height) {
        this.width = width;
        this.height = height;
    }

    final boolean isEmpty() {
        return width == 0 && height == 0;
    }
}
