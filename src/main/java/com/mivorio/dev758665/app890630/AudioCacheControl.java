package com.mivorio.dev758665.app890630;

/**
 * The audio cache as a type: AudioCacheService implements it, and the audio screens hold
 * references of this type. The screens call the cache methods on AudioCacheService itself.
 */
public interface AudioCacheControl {
}
