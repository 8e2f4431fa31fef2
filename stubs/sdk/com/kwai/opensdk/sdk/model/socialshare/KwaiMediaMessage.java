package com.kwai.opensdk.sdk.model.socialshare;

/**
 * Stand-in for the Kwai open SDK's message: a media object (a KwaiWebpageObject), title,
 * description and a PNG thumbnail.
 */
public class KwaiMediaMessage {
    public Object mediaObject;
    public String title;
    public String description;
    public byte[] thumbData;
}
