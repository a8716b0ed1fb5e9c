package com.welletec.devocionales.cristianos;

/** How an episode is played: streamed, or downloaded first and then played. */
public enum PlayerType {
    STREAM, DOWNLOAD
}
