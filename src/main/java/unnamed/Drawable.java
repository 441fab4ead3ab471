package unnamed;

/**
 * Marks the classes that draw to the screen. It declares nothing: TextRenderer, which
 * implements it, has no instance method.
 */
public interface Drawable {
}
