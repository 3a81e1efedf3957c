/*
 * Empty abstract base with no members; subclasses supply all behaviour.
 */
package com.prirono.bio2.greenhouse;

public abstract class PlaybackListener
{
}
