package com.rallaria.pandora.srp.media.record;

/**
 * Base of the helpers that fetch frames on a thread of their own and draw them into an encoder.
 */
public abstract class GetData {
}
