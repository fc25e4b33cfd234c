/*
 * Exposes a single compile-time integer constant through an abstract holder class.
 */
package res;

public abstract class CacheHost {
	public static final int resId= 2131297067;
}
