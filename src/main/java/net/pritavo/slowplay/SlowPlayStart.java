/*
 * Inherits all behaviour from SlowPlay without adding or overriding anything.
 */
package net.pritavo.slowplay;

public class SlowPlayStart extends SlowPlay {
}
