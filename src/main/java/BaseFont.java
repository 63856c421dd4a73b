/**
 * Empty abstract base class that BitmapFont extends, declaring no members.
 */
public abstract class BaseFont {
}
