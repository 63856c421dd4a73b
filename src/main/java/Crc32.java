// The CRC-32 table of PNG chunks, built on first use by BitmapFont.
final class Crc32 {
    static int[] table;
}
