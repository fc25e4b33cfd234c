/*
 * Declares an empty abstract class hierarchy nested in an interface. PlaceholderA is the root, and
 * the other seven classes all extend it directly; none of them has members.
 */
package app.accessibility;

public interface Placeholders {

    abstract class PlaceholderA {
    }
    abstract class PlaceholderB extends PlaceholderA {
    }
    abstract class PlaceholderC extends PlaceholderA {
    }
    abstract class PlaceholderD extends PlaceholderA {
    }
    abstract class PlaceholderE extends PlaceholderA {
    }
    abstract class PlaceholderF extends PlaceholderA {
    }
    abstract class PlaceholderG extends PlaceholderA {
    }
    abstract class PlaceholderH extends PlaceholderA {
    }
}
