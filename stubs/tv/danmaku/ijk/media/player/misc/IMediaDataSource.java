// Stand-in for ijkplayer's IMediaDataSource: a random-access byte source a player can read media from.
package tv.danmaku.ijk.media.player.misc;

import java.io.IOException;

public interface IMediaDataSource {

    /**
     * Copies up to size bytes from position into buffer at offset; returns the count read, or -1
     * at the end of the data.
     */
    int readAt(long position, byte[] buffer, int offset, int size) throws IOException;

    long getSize() throws IOException;

    void close() throws IOException;
}
