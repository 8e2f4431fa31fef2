package com.rallaria.pandora.srp;

/**
 * A render context the game hands to updateTexture, to be released by the engine.
 */
public interface ITextureReleasable {
}
