package app.widget2;

/**
 * Maps an index to another int value.
 */
public
interface ItemIndexer {
	/**
	 * Returns the int that the given data position maps to.
	 */
	int map(int dataPosition);
}
