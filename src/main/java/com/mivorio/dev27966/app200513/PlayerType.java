/*
 * Has one constant only, so any switch over it has a single case.
 */
package com.mivorio.dev27966.app200513;

/**
 * How a screen plays its tracks: streamed by the audio service.
 */
public enum PlayerType
{
    STREAM
}
