/*
 * Holds a byte array together with an offset and a length that mark a slice of it.
 */
package aldavel;

public class Chunk {
  public byte data[];
  public int offset;
  public int length;
}
