/*
 * Five anchor kinds, named in anchor bindings: four box corners and PATH.
 */
package anchor;

public enum AnchorType {
	UPPER_LEFT, UPPER_RIGHT, LOWER_LEFT, LOWER_RIGHT, PATH
}
