/*
 * Declares an abstract IDStore subtype that adds nothing of its own.
 */
package net.sf.zenrilio.identity;

public abstract class HashIDStore extends IDStore {}
